#!/usr/bin/env bash
# Run by the build (pom.xml, generate-sources): unpacks the androidx AARs, puts their classes on the
# class paths, makes R from src/main/res and theirs with Debian's aapt, and tells Robolectric where
# the resources are.
set -eu
cd target
res=() packages=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d classes; done
    [ -d "$dir/res" ] || continue
    # aapt1 reads aapt2's <id name="x"/> as an error.
    grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
# Robolectric's AARs (androidx.test:monitor and others) go to the test classes only.
for aar in aar-test/*.aar; do
    [ -f "aar/${aar#aar-test/}" ] && continue
    unzip -qo -p "$aar" classes.jar > aar-test/classes.jar && unzip -qo aar-test/classes.jar -d test-classes
done
rm -rf r && mkdir -p r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.ap_ \
    -S ../src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R is the hand-written one in src/main/java; public.xml keeps its ids.
rm r/ru/obrito/app/R.java
javac --release 17 -nowarn -d classes $(find r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/resources.ap_" \
    "$(cd ../src/main && pwd)/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
