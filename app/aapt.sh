#!/usr/bin/env bash
# Runs Debian's aapt over the app's resources and each unpacked AAR's: R.java for the app, for the
# shared package and for each library package, and the resource package that Robolectric loads.
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
top=$(dirname "$app")
libs=$top/android-libs/target/unpacked
out=$app/target
res=(-S "$top/src/main/res")
pkgs=de.pelrelin.android.openvpn.shared
for d in "$libs"/*; do
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
done
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --non-constant-id -J "$out/generated-sources/r" \
    -M "$top/src/main/AndroidManifest.xml" "${res[@]}" --extra-packages "$pkgs" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=net.qualelio.openvpn.client\n' \
    "$top/src/main/AndroidManifest.xml" "$out/resources.ap_" > "$out/test-classes/com/android/tools/test_config.properties"
