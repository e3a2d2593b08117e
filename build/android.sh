#!/usr/bin/env bash
# Android build steps Maven has no plugin for, run in generate-sources (see pom.xml):
# unpacks the AARs that copy-dependencies put in target/aars, generates the AIDL interfaces with
# Debian's aidl, and compiles the resources with Debian's aapt into R.java and a resource apk that
# Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
GEN=$T/generated-sources/android
mkdir -p $GEN $T/classes $T/test-classes/com/android/tools $T/aar-x

res_args=()
packages=()
for aar in $(find $T/aars -name '*.aar' | sort); do
  # two artifacts share the name runtime-1.1.1, so the folder takes the whole repository path
  name=$(dirname "${aar#$T/aars/}" | tr / _)
  dir=$T/aar-x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # Robolectric's androidx.test AARs serve the tests alone; the rest join the app's classes.
    case "$aar" in */androidx/test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

for f in $(find src/main/aidl -name '*.aidl'); do
  aidl -Isrc/main/aidl -o$GEN "$f"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $GEN --extra-packages "$extra" -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.samsung.android.gametuner.thin
EOF
