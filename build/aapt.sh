#!/usr/bin/env bash
# Puts the unpacked AARs' classes on the class paths and makes R.java and the resource
# package with Debian's aapt, the AARs' res merged with the app's.
# Usage: aapt.sh PROJECT_DIR TARGET_DIR
set -euo pipefail
base=$1; target=$2
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/res"
for scope in main test; do
  out=$target/classes; [ "$scope" = test ] && out=$target/test-classes
  for aar in "$target"/aar/$scope/*.aar; do
    rm -rf "${aar%.aar}" && unzip -qo "$aar" -d "${aar%.aar}"
  done
  for jar in "$target"/aar/$scope/*/classes.jar "$target"/aar/$scope/*/libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$out" && unzip -qo "$jar" -x 'META-INF/*' 2>/dev/null) || [ $? = 11 ]; fi
  done
done
resargs=(); packages=()
for aar in "$target"/aar/main/*/; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] && resargs+=(-S "$aar/res")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resargs[@]}" \
  -A "$base/src/main/assets" -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/res/resources.ap_"
props=$target/test-classes/com/android/tools/test_config.properties
mkdir -p "$(dirname "$props")"
cat > "$props" <<PROPS
android_resource_apk=$target/res/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.belnorex.bible.king.james
PROPS
