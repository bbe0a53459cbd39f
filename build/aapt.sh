#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied (target/aar/main, target/aar/test) on the class
# paths, then links the app's resources with theirs by Debian's aapt: R.java for the app and each
# library package, and target/resources.ap_ for Robolectric.
set -euo pipefail
target=$1 rdir=$2
base=$(cd "$(dirname "$0")/.." && pwd)
res=() packages=()
for kind in main test; do
  classes=$target/classes
  [ $kind = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target"/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes" -x META-INF/MANIFEST.MF
    done
    [ $kind = main ] || continue
    if [ -d "$dir/res" ]; then
      # aapt v1 reads no <id name="x"/> in values files: the same as an item of type id.
      find "$dir/res" -name '*.xml' -exec sed -i 's|<id name=|<item type="id" name=|g; s|</id>|</item>|g' {} +
      res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
mkdir -p "$rdir"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
  -J "$rdir" --extra-packages "$extra" -F "$target/resources.ap_"
