#!/usr/bin/env bash
# Build step: AAR and R classes into target/classes, resources into target/app.apk.
set -e
t=target
mkdir -p $t/aar $t/r $t/pinned/values
for a; do d=$t/aar/$(basename $a .aar); unzip -qo $a -d $d; unzip -qo $d/classes.jar -d $t/classes; done
sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' $t/aar/*/res/values/values.xml
awk 'BEGIN{print "<resources>"} /class /{t=$5} /0x7f/{print "<public type=\"" t "\" name=\"" $4 "\" id=\"" substr($6,1,10) "\"/>"}
  END{print "</resources>"}' src/main/java/ir/talvobex/admin/R.java > $t/pinned/values/public.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $t/pinned -S src/main/res $(printf -- '-S %s ' $t/aar/*/res) \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/app.apk -J $t/r --custom-package androidx.core \
  --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar/*/AndroidManifest.xml | paste -sd:)
javac -d $t/classes $(find $t/r -name R.java)
