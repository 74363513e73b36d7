#!/bin/sh
# Maven puts no AAR on a class path: unpack each AAR that the dependency plugin copied into target/aar
# (compile) and target/aar-test (test), put its classes on the class path, and make R with aapt.
set -e
cd "$(dirname "$0")/../target"
rm -rf aarx generated-sources/r && mkdir -p aarx generated-sources/r classes test-classes/com/android/tools
res="" pkgs=""
for aar in aar/*.aar aar-test/*.aar; do
    [ -f "$aar" ] || continue
    d=aarx/$(basename "$aar" .aar) out=classes
    case $aar in aar-test/*) out=test-classes ;; esac
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
    [ $out = classes ] || continue
    [ -d "$d/res" ] && res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --extra-packages "${pkgs#:}" -F resources.ap_
# Robolectric reads the binary resources and the manifest from here.
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=vk.photo.downloader\n' \
    "$PWD/resources.ap_" "$(dirname "$PWD")/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
