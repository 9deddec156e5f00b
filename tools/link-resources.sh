#!/bin/sh
# Build step (Maven's generate-sources): unpacks the AARs that maven-dependency-plugin copied, puts their
# classes on the class path (target/classes), links the app's, Capacitor's and every AAR's resources with
# Debian's aapt into target/app.apk and the libraries' R classes, makes the subscription stand-in's TLS
# key and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target CAP=$PWD/node_modules/@capacitor
rm -rf "$T/aar-x" "$T/r"; mkdir -p "$T/aar-x" "$T/r" "$T/classes" "$T/test-classes/com/android/tools"
RES="-S src/main/res -S $CAP/android/capacitor/src/main/res -S $CAP/local-notifications/android/src/main/res"
PKGS=com.capacitorjs.plugins.localnotifications
for aar in "$T"/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
  done
  PKGS=$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  [ -d "$d/res" ] || continue
  # aapt (v1) reads neither aapt2's <id name="x"/>, API 30+ folders nor android:lStar (API 31).
  rm -rf "$d"/res/*-v3[0-9]*
  find "$d/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' -e 's/android:lStar/lStar/g' {} +
  RES="$RES -S $d/res"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $RES -A "$CAP/android/capacitor/src/main/assets" \
  -J "$T/r" --custom-package com.getcapacitor.android --extra-packages "$PKGS" -F "$T/app.apk"
[ -f "$T/stub.jks" ] || keytool -genkeypair -keystore "$T/stub.jks" -storepass changeit -keypass changeit -alias api \
  -keyalg RSA -validity 365 -dname CN=api.tracker.example -ext SAN=dns:api.tracker.example,dns:localhost
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$CAP/android/capacitor/src/main/assets
android_resource_apk=$T/app.apk
android_custom_package=net.cylatix.youthsatellite
PROPS
