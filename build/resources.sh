#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs' classes into target/classes (test-only ones into
# target/test-aar-classes), merges their res with src/main/res through Debian's aapt, and writes the
# R classes (app, common and each library package) and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/generated-sources/r && mkdir -p $T/aar-x $T/classes $T/test-aar-classes $T/generated-sources/r
packages=jp.melledex.MelledexApp.common
resdirs=()
unpack() { # aar, classes folder
  local name; name=$(basename "$1" .aar); local d=$T/aar-x/$name
  mkdir -p "$d" && unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 does not take the <id name=".."/> shorthand inside values
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    resdirs+=("$d/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
}
for a in $T/aars/*.aar; do [ -f "$a" ] && unpack "$a" $T/classes; done
for a in $T/test-aars/*.aar; do [ -f "$a" ] && [ ! -f $T/aars/$(basename "$a") ] && unpack "$a" $T/test-aar-classes; done
# android:attr/lStar (API 31) is missing from the API-29 framework-res that aapt links against
mkdir -p $T/lstar/res/values
cat > $T/lstar/res/values/public.xml <<'XML'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
XML
printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' > $T/lstar/AndroidManifest.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -I $FRAMEWORK -F $T/lstar.apk
args=(-S src/main/res)
for r in "${resdirs[@]}"; do args+=(-S "$r"); done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${args[@]}" "${assets[@]}" \
  -I $FRAMEWORK -I $T/lstar.apk --extra-packages "$packages" -J $T/generated-sources/r -F $T/resources.ap_ 2>&1 \
  | grep -v 'is beyond type entryCount' || true
[ -f $T/resources.ap_ ] || { echo "aapt failed" >&2; exit 1; }
