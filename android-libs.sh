#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AAR libraries that copy-dependencies put into
# target/aars, puts their classes into target/classes, and links all resources with Debian's
# aapt against framework-res.apk into R classes (app and library packages) and target/resources.ap_.
set -euo pipefail
fw=$1; t=target
ls $t/aars > $t/aars.txt
cmp -s $t/aars.txt $t/aar/list.txt || rm -rf $t/aar $t/classes   # another set of libraries
mkdir -p $t/aar $t/classes $t/generated-sources/r
res=(); pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then
    unzip -q -o "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $t/classes; done
    if [ -d "$d/res" ]; then
      rm -rf "$d"/res/*-v3[0-9]*   # framework-res.apk is API 29
      # aapt v1 knows neither aapt2's <id name=".."/> nor attributes newer than API 29
      find "$d/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"( */)>#<item type="id" name="\1"/>#g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//g' {} +
      find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
  fi
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
cp $t/aars.txt $t/aar/list.txt
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" -I "$fw" -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# androidx.core reads ColorStateListItem_android_lStar, dropped above: let it read its own lStar attr
grep -rl 'ColorStateListItem_lStar = ' $t/generated-sources/r | xargs -r sed -i -E \
  's/^( *public static final int ColorStateListItem_)lStar = ([0-9]+);/&\n\1android_lStar = \2;/'
