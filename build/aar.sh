#!/usr/bin/env bash
# Build step run by Maven (generate-sources): Maven puts no AAR on a class path, so this unpacks the
# AARs that the dependency plugin copied to target/aars, puts each one's classes.jar into
# target/classes (the test-only androidx.test monitor into target/test-classes), and gives the
# app's and the libraries' res/ to Debian's aapt, which writes every R class and the resource apk
# that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
t=$base/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S "$base/src/main/res")
packages=()
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    dest=$t/classes
    case "$name" in androidx.test.*) dest=$t/test-classes ;; esac
    if [ -f "$dir/classes.jar" ]; then
        (cd "$dest" && jar xf "$dir/classes.jar")
    fi
    if [ -s "$dir/R.txt" ]; then
        if [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
        fi
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
rm -rf "$t/classes/META-INF" "$t/test-classes/META-INF"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=sk.quavebex.winiptv
PROPS
