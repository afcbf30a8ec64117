#!/usr/bin/env bash
# Run by Maven in generate-sources. Needs: apt-get install -y aapt android-framework-res unzip
# 1. Unpacks each AAR that Maven copied to target/aars (main) or target/test-aars (test) and puts its
#    classes.jar on the class path by extracting it into target/classes or target/test-classes.
# 2. aapt: R.java for the app and for every main AAR's package, and target/resources.ap_ for Robolectric.
set -euo pipefail
B=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r"
unpack() { # $1 = .aar, $2 = where its classes go
  local d=${1%.aar}; rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$1" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
}
res=(-S src/main/res) pkgs=()
for a in "$B"/aars/*.aar; do
  unpack "$a" "$B/classes"; d=${a%.aar}
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for a in "$B"/test-aars/*.aar; do unpack "$a" "$B/test-classes"; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" "${res[@]}" \
  -J "$B/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$B/resources.ap_"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$B/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.melvitro.admin.cloud_ctrl
P
