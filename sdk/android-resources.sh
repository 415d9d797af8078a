#!/usr/bin/env bash
# Builds what Robolectric loads beside the classes: the resource APK (Debian's aapt, with
# androidx.core's resources and its R), the C stand-ins of the native libraries (gcc), and
# Robolectric's test config naming the APK and the manifest.
# Usage: android-resources.sh ROOT_DIR TARGET_DIR FRAMEWORK_RES JAVA_HOME
set -e
root=$1 t=$2 framework=$3 jhome=$4
cd "$root"
mkdir -p "$t/generated-test-sources/r" "$t/native" "$t/test-classes/com/android/tools"
args=(-S aar-classes/target/aar/core/res)
[ -d src/main/res ] && args=(-S src/main/res "${args[@]}")
[ -d src/main/assets ] && args+=(-A src/main/assets)
aapt package -f --auto-add-overlay --extra-packages androidx.core -M src/main/AndroidManifest.xml \
    "${args[@]}" -I "$framework" -F "$t/resources.apk" -J "$t/generated-test-sources/r"
for c in stubs/native/*.c; do
    [ -f "$c" ] || continue
    gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" -o "$t/native/lib$(basename "$c" .c).so" "$c"
done
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.apk" "$root/src/main/AndroidManifest.xml" \
    > "$t/test-classes/com/android/tools/test_config.properties"
