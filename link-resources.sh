#!/usr/bin/env bash
# Run by the Maven build (generate-sources). Unpacks the AARs that Maven copied to target/aars,
# puts their classes in target/classes, links the app's, Capacitor's and the AARs' resources and
# assets with Debian's aapt into target/resources.apk, writes the R classes that Capacitor and
# androidx read, and tells Robolectric where the linked app is.
set -euo pipefail
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/assets target/generated-sources/r
mkdir -p target/aar target/classes target/assets target/generated-sources/r target/test-classes/com/android/tools
res=() packages=()
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d target/classes -x 'META-INF/*'; done
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  [ -f "$dir/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/g' "$dir/res/values/values.xml"
done
# android:lStar is an API 31 attribute that Debian's framework-res lacks.
sed -i 's/name="android:lStar"/name="android_lStar" format="float"/' target/aar/core-1.15.0/res/values/values.xml
cp -r src/main/assets/. "$capacitor/assets/." target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S "$capacitor/res" "${res[@]}" \
  -A target/assets -J target/generated-sources/r -F target/resources.apk \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/target/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ir.melnovel.app
EOF
