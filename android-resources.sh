#!/bin/sh
# Builds the app's R classes and resource package with Debian's aapt, from src/main/res and the
# resources of the AAR dependencies (target/aar), so that the libraries' own R classes exist too.
# Debian's aapt predates two things the AARs use: <id/> tags (rewritten as <item type="id"/>) and
# the android:lStar attribute (dropped).
set -e
target=$1
rm -rf "$target/aar-res" && mkdir -p "$target/aar-res" "$target/generated-sources/r"
sources="-S src/main/res"
packages=evnedor.android.lib
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    if unzip -l "$aar" | grep -q ' res/values/'; then
        unzip -q -o "$aar" 'res/*' -d "$target/aar-res/$name"
        find "$target/aar-res/$name" -path '*values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
        sources="$sources -S $target/aar-res/$name/res"
        packages="$packages:$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)"
    fi
done
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml $sources \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" --extra-packages "$packages"
