#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied into target/aars: their classes go into
# target/classes (test AARs into target/test-classes), and aapt builds R and the resource apk
# from src/main/res plus every AAR's res/.
# Usage: aars.sh <framework-res.apk>
set -e
framework=$1
t=target
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
res=""
packages=""
for kind in main test; do
  for aar in "$t/aars/$kind"/*.aar; do
    [ -f "$aar" ] || continue
    dir="$t/aar-unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    out="$t/classes"; [ "$kind" = test ] && out="$t/test-classes"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
    if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res="$res -S $dir/res"
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
      case ":$packages:" in *":$pkg:"*) ;; *) packages="${packages:+$packages:}$pkg" ;; esac
    fi
  done
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml -S src/main/res $res -I "$framework" \
  -J "$t/generated-sources/r" -F "$t/resources.apk"
# The project keeps its own copy of the Manifest class that aapt makes from the permissions.
rm -f "$t/generated-sources/r/com/peldafen/passenger/Manifest.java"
