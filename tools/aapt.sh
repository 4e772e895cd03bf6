#!/usr/bin/env bash
# Android build steps that Maven lacks, run by the pom (maven-antrun-plugin) as
# tools/aapt.sh TARGET_DIR R_DIR. It unpacks the aars that copy-dependencies put in TARGET/aars
# (compile and runtime) and TARGET/aars-all (every scope), puts each classes.jar into
# TARGET/classes (test-only aars into TARGET/test-classes), writes the androidx libraries' R
# classes into R_DIR with Debian's aapt and packages the app's manifest and resources, with the
# libraries' resources, as TARGET/app.apk for Robolectric. The app's own R.java is not generated:
# res/values/public.xml pins its numbers.
set -euo pipefail
target=$1 r=$2 project=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$target/aar" "$r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$r"
res=()
for aar in "$target"/aars-all/*/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    unzip -q -o "$aar" -d "$dir"
    dest=test-classes
    [ -e "$target/aars/$(basename "$(dirname "$aar")")" ] && dest=classes
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$target/$dest"
    if [ "$dest" = classes ] && [ -d "$dir/res" ]; then
        # Debian's aapt (framework API 29) rejects both of these forms.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>##g' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay -J "$r" \
    -M "$project/src/main/AndroidManifest.xml" -S "$project/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package androidx.core \
    --extra-packages androidx.browser:androidx.lifecycle.runtime:androidx.startup:androidx.work \
    -F "$target/app.apk"
