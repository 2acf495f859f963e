#!/bin/sh
# Unpacks the AARs (their classes go to the build's classes), then makes R (app, base,
# flutter_sdk_ad, sdk.common, libraries) and the resource APK that Robolectric reads.
# $1: the build folder, $2: framework-res.apk
set -e
out=$(cd "$1" && pwd)
res=""
packages="com.dorrerix.base:com.dorrerix.flutter_sdk_ad:com.dorrerix.sdk.common"
mkdir -p "$out/classes"
for file in "$out"/aar-files/*.aar; do
  aar="$out/aar/$(basename "$file" .aar)"
  if [ ! -d "$aar" ]; then
    mkdir -p "$aar"
    (cd "$aar" && jar xf "$file" && cd "$out/classes" && for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
      [ -f "$jar" ] && jar xf "$jar"; done; rm -f "$out/classes/META-INF/MANIFEST.MF")
    # Old aapt reads neither <id> tags a new format given to an android: attribute,
    # nor an @id/ that a layout names before it defines it.
    find "$aar" -path '*/res/values*' -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
    find "$aar" -path '*/res/layout*' -name '*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
  fi
  [ -d "$aar/res" ] && res="$res -S $aar/res"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)"
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res $res -A src/main/assets -I "$2" --extra-packages "$packages" -F "$out/resources.ap_"
