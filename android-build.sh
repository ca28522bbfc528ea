#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of the AARs that Maven copied into target/aar
# into target/classes (androidx.test's, which Robolectric brings, into target/aar-test-classes,
# which surefire adds to the tests' class path), makes
# R for the app and the libraries with Debian's aapt, packs the resources apk, and points
# Robolectric at it and at the manifest through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
t=target
res=(-S src/main/res)
for aar in $(find $t/aar -name '*.aar' | sort); do
    dir=$t/aar-unpacked/${aar#$t/aar/}
    dir=${dir%.aar}
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    case $aar in
        */androidx/test/*) classes=$t/aar-test-classes ;;
        *) classes=$t/classes ;;
    esac
    mkdir -p $classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $classes; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r "${res[@]}" -A src/main/assets \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.mediacompat:android.support.coordinatorlayout:com.google.android.gms.base:com.google.android.gms.common \
    -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" \
    > $t/test-classes/com/android/tools/test_config.properties
