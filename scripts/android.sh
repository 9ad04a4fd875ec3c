#!/bin/bash
# Does what Gradle's Android plugin would: unpacks the AARs that Maven copied to target/aar, puts their
# classes beside the app's, and links all resources and assets with aapt into target/app.ap_, writing R.
set -e
npm install --no-audit --no-fund
t=target cap=node_modules/@capacitor/android/capacitor/src/main
for a in $t/aar/*.aar; do
  d=${a%.aar}
  [ -d "$d" ] || unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $t/classes; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
# aapt v1 reads neither <id name="x"/> nor core 1.15's android:lStar (API 31, past the framework it links against).
sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' $t/aar/*/res/values/values.xml
rm -rf $t/assets && mkdir -p $t/assets $t/generated-sources/r
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/app.ap_ -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:com.google.android.gms.base:com.google.android.gms.common
sed -i 's|\(.*\)int ColorStateListItem_lStar =\(.*\)|&\n\1int ColorStateListItem_android_lStar =\2|' $t/generated-sources/r/androidx/core/R.java
