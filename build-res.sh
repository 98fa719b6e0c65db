#!/usr/bin/env bash
# Run by mvn at generate-sources: puts the AARs' classes on the class path (target/classes),
# compiles and links the Android resources with Debian's aapt2 (ids of R.java kept), writes the
# libraries' R classes and the test_config.properties through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
t=$PWD/target
rm -rf "$t/flat" "$t/assets" "$t/r"
mkdir -p "$t/flat" "$t/assets" "$t/r" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir "$d" && (cd "$d" && jar xf "$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$t/classes" && jar xf "$j"); fi
  done
  if [ -d "$d/res" ]; then
    aapt2 compile --dir "$d/res" -o "$d.zip" && res+=(-R "$d.zip")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
rm -rf "$t/classes/META-INF"
aapt2 compile --dir "$cap/res" -o "$t/flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$t/flat/app.zip"
# R.java's ids, as aapt2's stable ids (a style's "_" is a "." in the resource's name).
awk '/ class /{type=$5} / = 0x/{n=$4; if (type == "style") gsub("_", ".", n); sub(";", "", $6);
  print "com.dorberio.app:" type "/" n " = " $6}' src/main/java/com/dorberio/app/R.java > "$t/flat/ids.txt"
aapt2 link -o "$t/resources.apk" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml "${res[@]}" -R "$t/flat/capacitor.zip" -R "$t/flat/app.zip" \
  --auto-add-overlay --stable-ids "$t/flat/ids.txt" --non-final-ids --java "$t/r" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cp -r "$cap/assets/." src/main/assets/. "$t/assets"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.apk
android_custom_package=com.dorberio.app
END
