#!/bin/sh
# Opens the AARs (main ones, then test ones) into target/, makes R for the app and every library
# package and the resource apk with aapt, and writes the config that Robolectric reads.
# Arguments: main AARs, test AARs (each ':'-joined), the folder for R.java.
set -e
t=target
mkdir -p $t/tmp $t/aar $t/classes $t/test-classes/com/android/tools "$3"
res=
pkgs=
open() {
  for a in $(echo "$1" | tr ':' ' '); do
    d=$t/aar/$(basename "$a" .aar)
    [ -d "$d" ] || unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    [ "$2" = $t/classes ] || continue
    [ -d "$d/res" ] && res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  done
}
open "$1" $t/classes
open "$2" $t/test-classes
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
  -J "$3" --extra-packages "${pkgs#:}" -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=de.bralaro.simplisticremotepowerswitch\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
