#!/usr/bin/env python3
"""Backend stand-in: the app's real backend can't be had here.

Serves status, domain, assets, language and proxy as {"data": ...} for each web_id and currency from
a JSON data file, refuses a wrong Bearer token, records each device report (download) and receives
the Slack webhook's posts, printing both, and serves the .png files beside the data file.
Tests read what it recorded at GET /records (DELETE clears it) and put a site's answers, or null for
none, with PUT /sites?web_id=&currency= (kept in memory, never written to the data file); an answer
left out is a 404.
Usage: backend.py [--port 8731] [--data stubs/backend/data.json]
"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ENDPOINTS = ("status", "domain", "assets", "language", "proxy")
RECORDS = {"download": [], "slack": []}


class Backend(BaseHTTPRequestHandler):
    def answer(self, code, body, content_type="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_request(self):
        url = urlsplit(self.path)
        name = url.path.strip("/")
        query = {key: values[0] for key, values in parse_qs(url.query).items()}
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if name == "slack":
            text = json.loads(body)["text"]
            RECORDS["slack"].append(text)
            print("[slack] " + text, flush=True)
            return self.answer(200, {"ok": True})
        if name == "records":
            if self.command == "DELETE":
                RECORDS["download"].clear()
                RECORDS["slack"].clear()
            return self.answer(200, RECORDS)
        file = os.path.join(os.path.dirname(DATA_FILE), os.path.basename(name))
        if name.endswith(".png") and os.path.isfile(file):
            with open(file, "rb") as image:
                return self.answer(200, image.read(), "image/png")
        if self.headers.get("Authorization") != "Bearer " + DATA["token"]:
            return self.answer(401, {"message": "Unauthenticated"})
        site_key = "%s-%s" % (query.get("web_id", query.get("branchId")), query.get("currency"))
        if name == "sites" and self.command == "PUT":
            DATA["sites"][site_key] = json.loads(body)
            return self.answer(200, {"data": site_key})
        if name == "download":
            RECORDS["download"].append(query)
            print("[download] " + json.dumps(query), flush=True)
            return self.answer(200, {"data": "recorded"})
        site = DATA["sites"].get(site_key) or {}
        if name not in ENDPOINTS or site.get(name) is None:
            return self.answer(404, {"message": "Not found"})
        return self.answer(200, {"data": site[name]})

    do_GET = do_POST = do_PUT = do_DELETE = handle_request

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8731)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(__file__), "data.json"))
    args = parser.parse_args()
    DATA_FILE = args.data
    with open(DATA_FILE) as data_file:
        DATA = json.load(data_file)
    print("backend stand-in on 127.0.0.1:%d with %s" % (args.port, DATA_FILE), flush=True)
    ThreadingHTTPServer(("127.0.0.1", args.port), Backend).serve_forever()
