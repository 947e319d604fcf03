#!/bin/sh
# Compiles the app's and the support library's resources: R.java for each package, and the resource APK the tests load.
set -e
cd "$(dirname "$0")"
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' target/aar/*/AndroidManifest.xml | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets -0 wav \
  $(for d in target/aar/*/res; do echo "-S $d"; done) --extra-packages "$packages" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_
