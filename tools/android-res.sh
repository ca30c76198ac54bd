#!/usr/bin/env bash
# Android resource step of the Maven build (run by maven-antrun-plugin in generate-sources).
#   $1 project basedir   $2 work dir (target/aar, holds files/*.aar copied by maven-dependency-plugin)
#   $3 main classes dir  $4 test classes dir
# 1. unpacks every AAR to <work>/libs/<name>/ and its classes.jar (+ libs/*.jar) into the classes dir
# 2. writes <work>/res-main = src/main/res + values/public.xml generated from the checked-in R.java
#    for the resources that src/main/res defines
# 3. runs Debian's aapt (v1) -> <work>/resources.ap_ and <work>/gen/<lib package>/R.java
# 4. checks that aapt gave every resource the id that the checked-in R.java has
# 5. writes com/android/tools/test_config.properties for Robolectric into the test classes dir
set -euo pipefail
BASE=$1; WORK=$2; CLASSES=$3; TESTCLASSES=$4
APP_PKG=com.sytevel.MAHJONG222
APP_R=$BASE/src/main/java/com/sytevel/MAHJONG222/R.java
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# aapt v1 aborts ("First type is not attr!") unless attr is type 0x01, but the checked-in R.java
# (made by aapt2) has anim at 0x7f01: anim ids cannot be pinned and are left to aapt
UNPINNABLE_TYPES="anim"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$WORK/libs" "$CLASSES" "$TESTCLASSES/com/android/tools"

# 1. unpack (only AARs that changed since the last run)
for aar in "$WORK"/files/*.aar; do
  name=$(basename "$aar" .aar); dir=$WORK/libs/$name
  if [ ! -f "$dir/.stamp" ] || [ "$aar" -nt "$dir/.stamp" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    # neutralise attributes that API-29 framework-res does not know (aapt v1 cannot resolve them)
    # and rewrite the <id name=".."/> short form, which aapt v1 rejects ("Found tag id where item is expected")
    if [ -d "$dir/res" ]; then
      grep -rlE 'android:lStar|<id name=' "$dir/res" | while read -r f; do
        sed -i -E 's#<attr name="android:lStar"\s*/>##g; s#android:lStar="[^"]*"##g; s#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' "$f"
      done || true
    fi
    touch "$dir/.stamp"
  fi
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] || continue
    if [ ! -f "$CLASSES/.aar-$name-$(basename "$j").stamp" ] || [ "$j" -nt "$CLASSES/.aar-$name-$(basename "$j").stamp" ]; then
      (cd "$CLASSES" && jar xf "$j" && rm -f META-INF/MANIFEST.MF)
      touch "$CLASSES/.aar-$name-$(basename "$j").stamp"
    fi
  done
done

# 2. main res dir with generated public.xml pinning the ids of the checked-in R.java that src/main/res defines
#    (a file res/<type>/<name>.*, a values entry name="<name>" or an @+id/<name>)
RES=$BASE/src/main/res
{ ls "$RES"/*/ | sed 's/\..*//'; grep -rhoE 'name="[^"]+"' "$RES"/values* | sed -E 's/name="(.*)"/\1/'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "$RES" | sed 's#@+id/##'; } | sort -u > "$WORK/defined.names"
rm -rf "$WORK/res-main"; cp -r "$RES" "$WORK/res-main"; mkdir -p "$WORK/res-main/values"
awk '
  NR==FNR { defined[$1]=1; next }
  /public static final class [a-z_]+/ { for (i=1;i<=NF;i++) if ($i=="class") type=$(i+1); next }
  /public static int [A-Za-z0-9_]+ = [0-9]+;/ && index(" '"$UNPINNABLE_TYPES"' ", " " type " ") == 0 {
    name=$4; id=$6; sub(/;/,"",id)
    if (type=="style") gsub(/_/,".",name)
    if (name in defined) printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id
  }' "$WORK/defined.names" "$APP_R" > "$WORK/public.entries"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'; cat "$WORK/public.entries"; echo '</resources>'; } \
  > "$WORK/res-main/values/public.xml"
# aapt v1 checks public.xml before it sees the layouts' @+id, so the ids must also be declared as values
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  grep 'type="id"' "$WORK/public.entries" | sed -E 's#.*name="([^"]+)".*#  <item type="id" name="\1"/>#'
  echo '</resources>'; } > "$WORK/res-main/values/public_ids.xml"

# 3. aapt
res_args=(-S "$WORK/res-main"); extra=()
for dir in "$WORK"/libs/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && extra+=("$pkg")
  fi
done
extra_pkgs=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)
rm -rf "$WORK/gen"; mkdir -p "$WORK/gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$BASE/src/main/assets" \
  -I "$FRAMEWORK" -J "$WORK/gen" --extra-packages "$extra_pkgs" \
  -F "$WORK/resources.ap_"

# 4. the app package R that aapt wrote must carry exactly the checked-in ids; then drop it (R.java is checked in)
GEN_R=$WORK/gen/${APP_PKG//.//}/R.java
awk '/public static final class [a-z_]+/ { for (i=1;i<=NF;i++) if ($i=="class") type=$(i+1); next }
     match($0, /int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/) {
       s=substr($0, RSTART+4, RLENGTH-4); gsub(/ /,"",s); split(s,a,"="); print type "/" a[1] " " a[2] }' "$GEN_R" | sort > "$WORK/ids.aapt"
awk '{ split($0,a,"\""); printf "%s/%s %s\n", a[2], a[4], a[6] }' "$WORK/public.entries" \
  | awk '{ n=$1; if (n ~ /^style\//) gsub(/\./,"_",n); print n " " $2 }' | sort > "$WORK/ids.checked-in"
missing=$(comm -23 "$WORK/ids.checked-in" "$WORK/ids.aapt")
if [ -n "$missing" ]; then echo "aapt ids differ from the checked-in R.java:" >&2; echo "$missing" >&2; exit 1; fi
rm -f "$GEN_R"

# 5. Robolectric build-system API file
cat > "$TESTCLASSES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$WORK/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-res: $(echo "$extra_pkgs" | tr ':' '\n' | wc -l) library R classes, resources at $WORK/resources.ap_"
