#!/usr/bin/env bash
# Android half of the Maven build (run by exec-maven-plugin in generate-sources):
# puts the AARs' classes on the class path, links all resources with Debian's aapt into
# target/app.ap_ (assets included), generates the libraries' R classes and tells Robolectric
# where the manifest and the linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"
res=(-S src/main/res -S "$CAP/res")
pkgs=(com.getcapacitor.android)
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  unzip -q -o "$a" -d "$d"
  # Maven puts no AAR on a class path: their classes go where compile and tests see them.
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt 10 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    { grep -rlE '<id name=|android:lStar' "$d/res" || true; } | xargs -r sed -i -E \
      -e 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' -e '/android:lStar/d'
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
cp "$CAP"/assets/* src/main/assets/* "$T/assets/"
# Debian's framework-res is API 29, which knows no "microphone" service type (API 30);
# Robolectric reads the type from the manifest itself (test_config below).
sed 's/ android:foregroundServiceType="microphone"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$T/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A "$T/assets" -F "$T/app.ap_" \
  -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R.java (first commit) stays the one that compiles.
rm "$T/generated-sources/r/com/zalrefen/app/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.zalrefen.app
PROPS
