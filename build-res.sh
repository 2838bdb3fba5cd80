#!/bin/bash
# Unpacks the support-library AARs into target/classes and makes R for every R package the
# code names with Debian's aapt (run by Maven at generate-sources).
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
t="$base/target"
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools" "$t/aar-unpacked"

res=(-S "$base/src/main/res")
pkgs="net.seldatro.android.res:net.seldatro.android.resource:net.seldatro.android.app:net.seldatro.android.sound:net.seldatro.android.preference:net.seldatro.android.dialog"
for aar in "$t"/aar/*.aar; do
    d="$t/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$d"
    unzip -q -o "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        # exit 11: the jar holds nothing but META-INF
        unzip -q -o "$d/classes.jar" -x 'META-INF/*' -d "$t/classes" || [ $? -eq 11 ]
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done

# Robolectric needs the classes of the androidx.test AARs on the test class path (pom: surefire)
for aar in "$t"/aartest/*.aar; do
    d="$t/aartest/$(basename "$aar" .aar)"
    rm -rf "$d"
    unzip -q -o "$aar" classes.jar -d "$d"
done

aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
    -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=net.seldatro.android.voiceclock
PROPS
