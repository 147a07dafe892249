#!/usr/bin/env bash
# Build step run by Maven: unpacks the AARs that Maven gathered in target/aars (classes to target/classes,
# res/ to aapt), makes target/resources.ap_ for Robolectric with Debian's aapt, and compiles the libraries' R classes.
set -e
cd "$(dirname "$0")"
t=target; res=(); pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  # This aapt reads <id name="x"/> only as <item type="id" name="x"/>
  grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/'
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
rm -rf $t/gen; mkdir -p $t/gen
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -m -J $t/gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
# The app's own R.java is the committed one
rm $t/gen/com/gallazo/R.java
javac --release 17 -d $t/classes $(find $t/gen -name R.java)
