#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the AARs' classes on the class path, rewrites a copy of
# their resources so that Debian's aapt v1 reads them, and makes R for the app and every library package
# together with the resource table (target/resources.ap_) that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
aars=target/aars res=target/aar-res gen=target/generated-sources/r
rm -rf "$res" "$gen"
mkdir -p "$res" "$gen" target/classes
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  [ "$dir" -nt "$aar" ] || { rm -rf "$dir"; unzip -qo "$aar" -d "$dir"; }
done
args=() pkgs=()
for dir in "$aars"/*/; do
  dir=${dir%/}
  name=$(basename "$dir")
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$res/$name"
    args+=(-S "$res/$name")
  fi
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
find "$res" -path '*/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
find "$res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id -J "$gen" -M src/main/AndroidManifest.xml \
  -S src/main/res -A src/main/assets "${args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F target/resources.ap_
