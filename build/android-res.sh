#!/usr/bin/env bash
# Called by the pom in generate-sources: unpacks the support library AARs copied into
# target/aars, puts their classes on the class path, makes R and the resources apk with
# Debian's aapt, and writes the test config that tells Robolectric where they are.
set -e
t=target; rdir=$1; framework=$2
rm -rf $t/unpacked "$rdir"; mkdir -p $t/unpacked "$rdir" $t/classes $t/test-classes/com/android/tools
res=
for aar in $(find $t/aars -name '*.aar' | sort); do
  d=$t/unpacked/$(echo ${aar#$t/aars/} | tr / _)
  mkdir -p $d; unzip -q -o $aar -d $d
  case $aar in *androidx/test*) out=$t/test-classes;; *) out=$t/classes;; esac
  for j in $d/classes.jar $d/libs/*.jar; do if [ -f $j ]; then unzip -q -o $j -d $out; fi; done
  if [ -d $d/res ]; then res="$res -S $d/res"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res $res -A src/main/assets -J "$rdir" \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat \
  -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.bralavio.indihitsong2018\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" "$PWD/$t/resources.ap_" \
  > $t/test-classes/com/android/tools/test_config.properties
