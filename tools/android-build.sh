#!/usr/bin/env bash
# The Android part of the Maven build (generate-sources): unpacks the AARs onto the class paths,
# makes R with Debian's aapt 1, merges the manifests and writes Robolectric's test config.
# $1: the class path of the manifest merger (exec-maven-plugin hands it in).
set -euo pipefail
t=target
x=$t/aar/x
rm -rf "$x"
mkdir -p "$x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() libs=() pkgs=(com.sysanor.axonifylib)

for aar in "$t"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    d=$x/$name
    unzip -q -o "$aar" -d "$d"
    main=false; [ -e "$t/aar/main/$name.aar" ] && main=true
    out=$t/test-classes; $main && out=$t/classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    $main || continue
    libs+=("$d/AndroidManifest.xml")
    if [ -d "$d/res" ]; then
        # aapt 1 reads neither <id name="x"/> nor a format on an android: attr.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g' \
            -e 's#<attr[[:space:]]+format="[^"]*"[[:space:]]+(name="android:[^"]+")#<attr \1#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done

# android:lStar (API 31) is newer than Debian's framework-res (API 29): a small "android"
# package gives it its real id.
mkdir -p "$x/lstar/res/values"
echo '<manifest package="android"/>' > "$x/lstar/AndroidManifest.xml"
cat > "$x/lstar/res/values/lstar.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$x/lstar/AndroidManifest.xml" -S "$x/lstar/res" -F "$x/lstar.apk"

java -cp "$1" com.android.manifmerger.Merger --main src/main/AndroidManifest.xml \
    --libs "$(IFS=:; echo "${libs[*]}")" \
    --placeholder applicationId=com.sysanor.sysanor \
    --placeholder appAuthRedirectScheme=com.sysanor.sysanor \
    --out "$t/AndroidManifest.xml"

# Robolectric reads the package (activities, meta-data) from the apk: it gets the merged manifest.
aapt package -f -m --auto-add-overlay \
    -M "$t/AndroidManifest.xml" -S src/main/res "${res[@]}" \
    -I "$x/lstar.apk" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" 2>&1 | { grep -vE 'entryCount|entry count' || true; }

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$t/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.sysanor.sysanor
PROPS
