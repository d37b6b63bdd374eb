#!/bin/bash
# Resources with Debian's aapt (v1): the app's res/ first, then every library AAR's res/, into one
# resource table (target/app.apk) and the libraries' R classes; the app's own R.java stays the
# project's file. Writes test_config.properties for Robolectric's binary resource mode.
set -e
racine=$(cd "$1" && pwd); cible="$2"
gen="$cible/generated-sources/aapt"; libres="$cible/res-libs"; src="$cible/app-src"
rm -rf "$gen" "$libres" "$src"; mkdir -p "$gen" "$libres" "$src" "$cible/aapt"

# Sources: src/main/java, less the files that app/exclus.txt names (parts left out, see README).
cp -r "$racine/src/main/java/." "$src/"
if [ -f "$racine/app/exclus.txt" ]; then
  grep -v '^#' "$racine/app/exclus.txt" | while read -r f; do [ -n "$f" ] && rm -f "$src/$f"; done
fi

paquets=()
for d in "$racine"/libs/main/target/aar/*/ "$racine"/libs/test/target/aar/*/; do
  [ -d "$d/res" ] || continue
  [ -s "$d/R.txt" ] || continue
  nom=$(basename "$d")
  paquets+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  cp -r "$d/res" "$libres/$nom"
  # aapt v1: <id name="x"/> is written <item type="id" name="x"/>; android:lStar (API 31) is unknown.
  find "$libres/$nom" -name '*.xml' -path '*/values*' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\s*\/>/d' {} +
done
extra=$(printf '%s\n' "${paquets[@]}" | sort -u | paste -sd: -)
args=(-S "$racine/src/main/res")
for d in "$libres"/*/; do args+=(-S "$d"); done
actifs=()
[ -d "$racine/src/main/assets" ] && actifs=(-A "$racine/src/main/assets")
# aapt v1 (Android 10) lacks foregroundServiceType="remoteMessaging" (API 34): it reads a copy
# without it; Robolectric reads the manifest itself.
sed 's/ android:foregroundServiceType="[^"]*"//' "$racine/src/main/AndroidManifest.xml" > "$cible/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$cible/aapt/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  "${args[@]}" "${actifs[@]}" --extra-packages "$extra" -J "$gen" -F "$cible/app.apk"
# One R class per package: the app's is src/main/java/ca/dalrilio/android/R.java.
rm -f "$gen/ca/dalrilio/android/R.java"

mkdir -p "$cible/generated-test-resources/com/android/tools"
cat > "$cible/generated-test-resources/com/android/tools/test_config.properties" <<FIN
android_merged_manifest=$racine/src/main/AndroidManifest.xml
android_resource_apk=$cible/app.apk
android_custom_package=ca.dalrilio.android
FIN
