#!/usr/bin/env bash
# Puts the AAR libraries' classes on the class path, builds R and the resource table with
# Debian's aapt, and tells Robolectric where they are. Run by Maven (generate-sources).
set -euo pipefail
top=$(pwd)
target=$top/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
packages=()
res=()
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
  dir=$target/aar/unpacked/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  case "$aar" in */aar/test/*) out=$target/test-classes ;; *) out=$target/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  [[ $aar == */aar/test/* ]] && continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  # androidx.core's res clashes with support-compat's; its R is still made from the others.
  [[ -d $dir/res && $aar != */androidx.core.core-* ]] && res+=(-S "$dir/res")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/app.ap_" --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=com.example.tangela.m006_android_project
PROPS
