#!/usr/bin/env bash
# javac cannot read an .aar: unpack the AARs that Maven copied into target/aars (and target/test-aars),
# put their classes where javac and the tests find them, and hand the app's and their res/ to aapt,
# which writes R and packs the resource apk that Robolectric loads.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

unpack() {  # unpack AAR into target/aar/NAME and its classes into DEST
    local dir=$t/aar/$(basename "$1" .aar)
    mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$2"; fi
}

res=(-S "$root/src/main/res")
pkgs=de.blinkt.openvpn
for aar in "$t"/aars/*.aar; do
    unpack "$aar" "$t/classes"
    dir=$t/aar/$(basename "$aar" .aar)
    if [ -d "$dir/res" ]; then
        # aapt 1 rejects <id name=".."/> and a format on an android: attribute in a declare-styleable.
        { grep -rlE '<id name=|<attr (format="[^"]*" )?name="android:' "$dir/res" || true; } | while read -r f; do
            sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g;
                       s#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g;
                       s#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' "$f"
        done
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkgs=$pkgs:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done
for aar in "$t"/test-aars/*.aar; do
    [ -f "$t/aars/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
    -I "$fw" -J "$t/generated-sources/r" -F "$t/resources.apk" --extra-packages "$pkgs"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=org.tellarel.x
PROPS
