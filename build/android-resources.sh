#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml):
#  - unpacks each AAR that Maven copied to target/aar: its classes.jar and libs/*.jar go straight
#    into target/classes (test-only AARs into target/test-classes), its res/ is kept for aapt;
#  - runs Debian's aapt over the app's and the libraries' resources, making R for the app and for
#    every library package that reads its own R, and the resource package Robolectric loads;
#  - writes Robolectric's test_config.properties.
set -euo pipefail
base=$1
target=$2
aars=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }

mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/android"
rm -rf "$aars/unpacked"
res_args=()
packages=()
for aar in "$aars"/all/*.aar; do
  name=$(basename "$aar" .aar)
  out=$aars/unpacked/$name
  mkdir -p "$out"
  unzip -q -o "$aar" -d "$out"
  if [ -f "$aars/main/$name.aar" ]; then classes=$target/classes; else classes=$target/test-classes; fi
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || true; fi
    # Kotlin finds a library's top-level functions (setContent, viewModels, Compose's Text)
    # through its META-INF/*.kotlin_module.
    if [ -f "$jar" ]; then unzip -qq -o "$jar" 'META-INF/*.kotlin_module' -d "$classes" 2>/dev/null || true; fi
  done
  if [ -d "$out/res" ]; then
    # aapt v1 does not take the <id name=".."/> shorthand.
    { grep -rl '<id name=' "$out/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    res_args+=(-S "$out/res")
  fi
  if [ -s "$out/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -J "$target/generated-sources/r" --custom-package com.alravik.android.news \
  --extra-packages "$extra" -F "$target/android/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/android/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.alravik.android.news
PROPS
