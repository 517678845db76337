#!/usr/bin/env bash
# Unpacks the support library's AARs (classes into the class path, resources for aapt) and
# makes R and the resource package with Debian's aapt. Argument: the build folder.
set -euo pipefail
out=$1
base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/aar-unpacked"
res=() packages=()
for aar in "$out"/aar/*.aar; do
  dir="$out/aar-unpacked/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/resources.ap_"
