#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the classes of each AAR dependency into
# target/classes (Maven puts no AAR on a class path), makes R.java and the packaged resources
# with aapt from the app's and the libraries' res/, and writes the test_config.properties that tells Robolectric where the resources, manifest and assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
aar=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$aar/res"
mkdir -p "$target/classes" "$aar/res" "$target/generated-sources/r" "$target/robolectric-config/com/android/tools"
for file in "$aar"/*.aar; do
    unzip -qo "$file" classes.jar -d "$aar/tmp" && unzip -qo "$aar/tmp/classes.jar" -d "$target/classes"
    rm -rf "$aar/tmp"
done

# Resources of the libraries whose R classes the code reaches.
overlays=()
packages=()
for name in core-1.6.0 play-services-base-18.1.0 play-services-basement-18.1.0; do
    unzip -qo "$aar/$name.aar" 'res/*' AndroidManifest.xml -d "$aar/res/$name"
    overlays+=(-S "$aar/res/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/res/$name/AndroidManifest.xml")")
done

aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${overlays[@]}" -A src/main/assets \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/robolectric-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=de.rentano
PROPS
