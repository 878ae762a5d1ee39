#!/usr/bin/env bash
# Run by Maven (generate-sources) with the target folder as its argument, after the AARs were copied
# into target/aar. Unpacks them, puts their classes into target/aar-classes, and runs Debian's aapt
# over src/main/res and their res: it writes com.galrorex.wellwebview.R and the libraries' R,
# the resources APK, and the test_config.properties that Robolectric's binary resource mode reads.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar-unpacked classes=$target/aar-classes generated=$target/generated-sources/r
config=$target/robolectric-config/com/android/tools
rm -rf "$unpacked" "$classes" "$generated"
mkdir -p "$unpacked" "$classes" "$generated" "$config"

res_args=() packages=()
for aar in "$target"/aar/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/*' -d "$classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 10 refuses short <id name="x"/> tags, and android:lStar, which its API 29 framework lacks.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar" *\/>/d' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" -I "$framework" \
  -J "$generated" --custom-package com.galrorex.wellwebview \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

# core's ColorStateListInflaterCompat reads the dropped android:lStar by its own index name.
find "$generated" -name R.java -exec sed -i -E \
  's/^( *public static (final )?int )ColorStateListItem_lStar( *= *[0-9]+;)/&\n\1ColorStateListItem_android_lStar\3/' {} +

cat > "$config/test_config.properties" <<CONFIG
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.galrorex.wellwebview
CONFIG
