#!/usr/bin/env bash
# Build step run by Maven: unpacks the AARs that it copied to target/aar, makes R for the library
# packages and packages the manifest, all resources and assets with Debian's aapt.
set -e
t=$PWD/target cap=node_modules/@capacitor/android/capacitor/src/main
fw=/usr/share/android-framework-res/framework-res.apk
aapt() { command aapt "$@" 2> >(grep -v ResourceType >&2); }
rm -rf $t/x $t/gen && mkdir -p $t/x/l/res/values $t/gen $t/classes $t/test-classes/com/android/tools
S= pk=com.getcapacitor.android
for a in $t/aar/*.aar; do
  d=$t/x/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $t/classes; done
  if [ -d $d/res ]; then
    find $d/res -path '*/values*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    S="$S -S $d/res"
  fi
  [ -s $d/R.txt ] && pk=$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# android:lStar (API 31) is missing from Debian's framework-res (API 29): a tiny extra android package holds it.
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $t/x/l/res/values/a.xml
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $t/x/l/AndroidManifest.xml
aapt package -f -x -M $t/x/l/AndroidManifest.xml -S $t/x/l/res -I $fw -F $t/x/lstar.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res $S \
  -A src/main/assets -A $cap/assets -I $fw -I $t/x/lstar.apk --extra-packages $pk -J $t/gen -F $t/app.apk
rm $t/gen/de/fenrino/app/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=de.fenrino.app\n' \
  $PWD/src/main/AndroidManifest.xml $t/app.apk > $t/test-classes/com/android/tools/test_config.properties
