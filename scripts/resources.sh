#!/usr/bin/env bash
# Run by Maven in generate-sources: opens the AARs that copy-dependencies left in target/aar and
# target/test-aar, puts their classes on the class path, and makes the R classes and the
# resource apk (target/iraisers.ap_, read by Robolectric) with Debian's aapt.
set -e
cd "$(dirname "$0")/../target"
mkdir -p classes test-classes generated-sources/r
res=()
packages=in.ioss.infinitechat
for aar in aar/*/*.aar test-aar/*/*.aar; do
    dir=$(dirname "$aar")
    (cd "$dir" && jar xf "$(basename "$aar")")
    case "$aar" in aar/*) into=classes ;; *) into=test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$into" && jar xf "../$jar" && rm -rf META-INF)
    done
    if [ "$into" = classes ]; then
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" -A ../src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F iraisers.ap_
