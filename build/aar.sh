# Run by exec-maven-plugin (generate-sources) in the project dir; target/m and target/t list the main and
# test-only AARs (dependency:build-classpath). Unpacks each AAR, its jars into target/classes (test AARs:
# target/test-classes), fixes library res for aapt v1, runs aapt: R.java for the app and each library
# (--extra-packages), target/resources.ap_ for Robolectric.
set -e
cd target
mkdir -p aar r test-classes/com/android/tools
u() {
  for a in $(tr : ' ' <$1); do
    d=aar/${a##*/}
    unzip -qo $a -d $d
    find $d -name '*.xml' -exec sed -Ei 's/<id /<item type="id" /g;s/format="[^"]*" (name="android:)/\1/g;s|"@id/|"@+id/|g' {} +
    for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $2; done
    [ ! -d $d/res ] || S+=" -S $d/res"
    [ ! -s $d/R.txt ] || E+=:$(grep -Po ' package="\K[^"]*' $d/AndroidManifest.xml)
  done
}
u t test-classes
S= E=
u m classes
rm -f */module-info.class
m=../src/main
aapt p -f -m --auto-add-overlay --no-version-vectors -M $m/AndroidManifest.xml -S $m/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.ap_ ${E:+--extra-packages ${E#:}}
printf 'android_merged_manifest=%s/src/main/AndroidManifest.xml\nandroid_resource_apk=%s/resources.ap_\n' \
  ${PWD%/target} $PWD >test-classes/com/android/tools/test_config.properties
