#!/usr/bin/env bash
# Android part of the Maven build (run in generate-sources): unpacks the AARs' classes, makes R
# and the resource package with Debian's aapt, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/gen"
mkdir -p "$T/aar/x" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools" src/main/assets
res=() pkgs=()
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar) dir="$T/aar/x/$name"
  unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
  out="$T/test-classes"; [ -f "$T/aar/main/$name.aar" ] && out="$T/classes"
  [ -f "$dir/classes.jar" ] && (cd "$out" && unzip -q -o "../aar/x/$name/classes.jar")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt (API 29) reads neither <id name=> nor the API 31 attr lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
pkgs+=(ir.jalvara.core)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$FW" -J "$T/gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ir.jalvara.app
CFG
