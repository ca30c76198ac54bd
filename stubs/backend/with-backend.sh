#!/usr/bin/env bash
# Starts the backend stand-in (settings: BACKEND_PORT, BACKEND_DATA), runs the given command, then stops it.
set -u
cd "$(dirname "$0")/../.."
port=${BACKEND_PORT:-8731}
python3 stubs/backend/backend.py --port "$port" --data "${BACKEND_DATA:-stubs/backend/data.json}" &
trap "kill $!" EXIT
for _ in $(seq 50); do
  python3 -c "import socket; socket.create_connection(('127.0.0.1', $port))" 2>/dev/null && break
  sleep 0.2
done
"$@"
