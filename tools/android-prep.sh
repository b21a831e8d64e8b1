#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that maven-dependency-plugin
# copied to target/aars/{main,test}, puts their classes on the class paths, and packages the app's
# and the libraries' resources with Debian's aapt into target/resources.apk, writing the
# libraries' R classes (the app keeps its checked-in R.java).
set -euo pipefail
framework=$1
t=target
# Up to date: nothing under res/, the manifest or the pom changed since the last packaging.
if [ -f $t/resources.apk ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml -newer $t/resources.apk)" ]; then exit 0; fi
rm -rf $t/aar $t/generated-sources/r && mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r

unpack() { # aar file, class output dir
  local d=$t/aar/$(basename "$1" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$1")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$2" && jar xf "$OLDPWD/$j"); fi
  done
}

resdirs=(); packages=()
for a in $t/aars/main/*.aar; do
  unpack "$a" $t/classes
  d=$t/aar/$(basename "$a" .aar)
  if [ -d "$d/res" ]; then
    # aapt v1 does not read two aapt2-only forms: <id name="x"/> and the API 31 android:lStar attr.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    resdirs+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for a in $t/aars/test/*.aar; do
  if [ ! -f "$t/aars/main/$(basename "$a")" ]; then unpack "$a" $t/test-classes; fi
done

aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -S src/main/res \
  "${resdirs[@]}" -I "$framework" -F $t/resources.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R.java is checked in under src/main/java.
rm -f $t/generated-sources/r/com/vellania/app/R.java
