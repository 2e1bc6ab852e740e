#!/usr/bin/env bash
# Does what the Android Gradle plugin does for this app, for the Maven build (run from pom.xml):
# unpacks the AARs that Maven copied to target/aar/{main,test} onto the main and test class outputs,
# and links Capacitor's and the AARs' resources with Debian's aapt into target/resources.apk, writing
# their R classes (not the app's own R, which is src/main/java/no/zenteto/app/R.java).
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar/x $t/generated-sources/r
mkdir -p $t/aar/x $t/classes $t/test-classes $t/generated-sources/r $t/aar/lstar/res/values
res=() pkgs=()
for side in main test; do
  out=$t/classes; [ $side = test ] && out=$t/test-classes
  for aar in $t/aar/$side/*.aar; do
    x=$t/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
    done
    if [ $side = main ] && [ -s "$x/R.txt" ] && [ -d "$x/res" ]; then
      # Debian's aapt (Android 10) takes ids only as items
      find "$x/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res+=(-S "$x/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
# androidx.core 1.12 uses android:lStar, which Debian's framework-res lacks: declare it at its real id
# (aapt then warns of that id beyond framework-res's attrs, into aapt.log)
echo '<manifest package="android"/>' > $t/aar/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $t/aar/lstar/res/values/attrs.xml
aapt package -f -x -M $t/aar/lstar/AndroidManifest.xml -S $t/aar/lstar/res -F $t/aar/lstar/lstar.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $cap/res "${res[@]}" \
  -I $fw -I $t/aar/lstar/lstar.apk -A $cap/assets -F $t/resources.apk -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  2> $t/aar/aapt.log || { cat $t/aar/aapt.log; exit 1; }
