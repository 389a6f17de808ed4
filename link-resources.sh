#!/bin/sh
# Puts the classes of the AARs that Maven copied to target/aar into target/classes, and links
# their resources and the app's with aapt2: R classes go to target/generated-sources/r and the
# linked resources, which Robolectric loads, to target/resources.ap_.
set -e
cd target
rm -rf aar-unpacked compiled generated-sources/r
mkdir -p aar-unpacked compiled classes generated-sources/r
overlays=""
packages=""
for aar in aar/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "aar-unpacked/$name"
    if [ -f "aar-unpacked/$name/classes.jar" ]; then
        unzip -qo "aar-unpacked/$name/classes.jar" -d classes
    fi
    if [ -d "aar-unpacked/$name/res" ]; then
        aapt2 compile --dir "aar-unpacked/$name/res" -o "compiled/$name.zip"
        overlays="$overlays -R compiled/$name.zip"
    fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar-unpacked/$name/AndroidManifest.xml" | head -n 1)"
done
aapt2 compile --dir ../src/main/res -o compiled/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
    --manifest ../src/main/AndroidManifest.xml --auto-add-overlay $overlays -R compiled/app.zip \
    --java generated-sources/r --extra-packages "${packages#:}" -o resources.ap_
