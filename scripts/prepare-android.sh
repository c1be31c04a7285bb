#!/usr/bin/env bash
# Unpacks the AAR libraries (classes into target/classes, test AARs into target/test-classes), makes
# their resources readable for aapt v1, runs aapt once for the app and all libraries (R.java and the
# resource APK) and writes Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools"
if [ ! -f "$t/aar/.done" ]; then
  rm -rf "$t/aar"; mkdir -p "$t/aar"
  for f in "$t"/aars/main/*.aar; do
    d=$t/aar/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"; done
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e '/android:lStar/d' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
      find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    fi
  done
  for f in "$t"/aars/test/*.aar; do
    [ -f "$t/aars/main/$(basename "$f")" ] && continue
    d=$(mktemp -d); unzip -qo "$f" classes.jar -d "$d" && unzip -qo "$d/classes.jar" -d "$t/test-classes"; rm -rf "$d"
  done
  touch "$t/aar/.done"
fi
res=(); pkgs=()
for d in "$t"/aar/*/; do
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
gen=$t/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F "$t/resources.apk"
find "$gen" -name R.java -exec sed -i -E \
  's/^(\s*public static (final )?int) ColorStateListItem_lStar\s*=\s*([0-9a-fx]+);/&\n\1 ColorStateListItem_android_lStar=\3;/' {} +
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.lorrenix.proapp\n' \
  "$t/resources.apk" "$base/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
# R classes are compiled here, ahead of kotlinc and javac, which then read them from target/classes.
javac -nowarn -cp "$t/classes" -d "$t/classes" $(find "$gen" -name R.java)
