#!/usr/bin/env bash
# Run by Maven at generate-sources. Installs Debian's aapt, android-framework-res and unzip when
# they are missing, then unpacks the AARs that Maven resolved (listed in target/aars-main.txt and
# target/aars-test.txt): their classes go to target/classes, or to target/test-classes for
# test-only ones, and their res/ is compiled with the app's. aapt then writes R for the app and
# for every library into target/generated-sources/r, and the resource package that Robolectric
# reads into target/android/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update
    apt-get install -y aapt android-framework-res unzip
fi
target=target
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/android"

res_args=()
packages=()
main_aars=$(tr ':' '\n' < "$target/aars-main.txt")

unpack() {
    local aar=$1 classes=$2
    # Two artifacts share the name "runtime": name each folder by group and artifact.
    local dir="$target/aar/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar)"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    local jar
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        # unzip exits 11 on an empty jar (support-v4 has one).
        [ -f "$jar" ] && { unzip -q -o "$jar" -d "$classes" || [ $? -eq 11 ]; }
    done
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}

for aar in $main_aars; do
    unpack "$aar" "$target/classes"
done
for aar in $(tr ':' '\n' < "$target/aars-test.txt"); do
    grep -qxF "$aar" <<< "$main_aars" || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package com.brivolix.streamhub --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/android/resources.ap_"
