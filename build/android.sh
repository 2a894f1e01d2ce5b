#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into $1: their classes go into target/classes (test-only ones,
# androidx.test, into $1/test-classes), then aapt links the app's resources with theirs, writing R
# for every package and the resource apk that Robolectric loads.
set -euo pipefail
aars="$1"
target="$(dirname "$aars")"
cd "$(dirname "$0")/.."
mkdir -p "$target/classes" "$aars/test-classes" "$target/generated-sources/r"
res=() packages=()
for aar in "$aars"/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$aars/$name"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  case "$name" in androidx.test.*) classes="$aars/test-classes" ;; *) classes="$target/classes" ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
