#!/bin/bash
# Run by Maven before compiling: unpacks the AARs that it copied to target/aar, puts their classes
# on the class path, and links the app's, Capacitor's and every AAR's resources with aapt into the
# R classes and the resource APK that Robolectric loads. $1 is Capacitor's src/main.
set -e
res=(-S src/main/res -S "$1/res")
packages=
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 takes ids declared as <item type="id">, not as <id>.
    find "$dir/res" -path '*/values*' -type f -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res+=(-S "$dir/res")
  fi
  packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
mkdir -p target/generated-sources/r target/classes/com/android/tools
# The app's own R.java is kept: R classes are written for Capacitor's and the libraries' packages.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -A "$1/assets" -I target/android-all.jar -J target/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "${packages#:}" -F target/app.ap_
echo "android_resource_apk=$PWD/target/app.ap_" > target/classes/com/android/tools/test_config.properties
