#!/usr/bin/env bash
# Run by the build (generate-sources): takes the AARs that Maven copied to target/aar, puts their classes
# into target/classes (Maven puts no AAR on a class path), links src/main/res with their res through
# Debian's aapt into R.java and target/resources.ap_, and tells Robolectric where the linked files are.
set -eu
base=$1; target=${2:-$base/target}
aar=$target/aar; res=$target/aar-res; gen=$target/generated-sources/r
rm -rf "$res" "$gen"; mkdir -p "$res" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
S=(); P=""
for f in "$aar"/*.aar; do
  n=$(basename "$f" .aar)
  unzip -p "$f" classes.jar > "$res/$n.jar"
  unzip -q -o "$res/$n.jar" -d "$target/classes" -x 'META-INF/*' || true
  rm "$res/$n.jar"
  if unzip -l "$f" 'res/*' > /dev/null 2>&1; then
    mkdir -p "$res/$n"; unzip -q -o "$f" 'res/*' AndroidManifest.xml -d "$res/$n"
    # this aapt takes ids in values files only as <item type="id">
    sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$res/$n"/res/values/*.xml 2>/dev/null || true
    S+=(-S "$res/$n/res"); P="$P:$(grep -o 'package="[^"]*"' "$res/$n/AndroidManifest.xml" | cut -d'"' -f2)"
  fi
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${S[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "${P#:}" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=ru.talvovan.app_288000059642
PROPS
