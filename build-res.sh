#!/usr/bin/env bash
# Run by Maven: puts the AARs on the class path, links resources with Debian's aapt into target/res.apk.
set -e
T=target
rm -rf $T/gen $T/ids $T/names && mkdir -p $T/gen $T/ids/values
res=() pk=
for a in $T/aar/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  pk+=$(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -d'"' -f2):
  unzip -qo $d/classes.jar -d $T/classes
  grep '^int id ' $d/R.txt | cut -d' ' -f3 >>$T/names || true
  [ -d $d/res ] || continue
  # aapt 10 reads no <id/>, nor format= on android: attributes.
  find $d/res -path '*/values*' -name '*.xml' -exec sed -i -E -e 's/<id /<item type="id" /g' \
    -e 's/<attr (format="[^"]*" )?(name="android:[^"]*")( format="[^"]*")?/<attr \2/g' {} +
  res+=(-S $d/res)
done
# Pins the app's resources to their R.java ids, and declares the ids.
awk -F'[ ;]+' '/class/{t=$6} /int/{print t, $5, $7}' src/main/java/com/selvoto/phonemirror/R.java |
while read t n v; do
  [ $t = style ] && n=${n//_/.}
  grep -rqE "(id/|name=\")$n\"" src/main/res || ls src/main/res/$t*/$n.* &>/dev/null || continue
  [ $t = id ] && echo $n >>$T/names
  echo "<public type=\"$t\" name=\"$n\" id=\"$v\"/>"
done >$T/pins
{ sort -u $T/names | sed 's/.*/<item type="id" name="&"\/>/'; cat $T/pins; } | sed -e '1i<resources>' -e '$a</resources>' >$T/ids/values/public.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S $T/ids -S src/main/res "${res[@]}" -J $T/gen -F $T/res.apk --custom-package androidx.appcompat --extra-packages $pk
javac -d $T/classes $(find $T/gen -name '*.java')
