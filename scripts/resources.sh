#!/bin/bash
# Unpacks the AARs and runs aapt: R.java for the app and its library packages, and the resource package Robolectric loads.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar/abs $T/aar/monitor
unzip -qo $T/aar/actionbarsherlock.aar -d $T/aar/abs
unzip -qo $T/aar/monitor.aar -d $T/aar/monitor
mkdir -p $T/classes $T/generated-sources/r
unzip -qo $T/aar/abs/classes.jar -d $T/classes -x 'META-INF/*'
ASSETS=
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml -S src/main/res -S $T/aar/abs/res $ASSETS \
	-I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages com.weltenex:com.selrolor.common:com.actionbarsherlock \
	-J $T/generated-sources/r -F $T/aalborglife.ap_
