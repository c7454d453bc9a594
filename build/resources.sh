#!/usr/bin/env bash
# Build step (run by maven-antrun in generate-sources): unpacks the AARs that copy-dependencies put in
# target/aars, puts their classes on the compile and test class paths, and runs Debian's aapt over the
# app's and the libraries' resources. It makes target/resources.ap_, the R classes of the libraries
# (the app keeps its own R.java) and the Robolectric config that points at both.
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
EX=$T/aar
GEN=$T/generated-sources/aapt
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/tmp" "$EX"
for scope in compile test; do
  out=$T/classes
  [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T/aars/$scope"/*.aar; do
    d=$EX/$(basename "$aar" .aar)
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
  done
done

# aapt 1 reads neither <id name=".."/> nor core's android:lStar (API 31): fix copies of the library res.
RES=()
for d in "$EX"/*/; do
  name=$(basename "$d")
  if [ -d "$d/res" ] && [ -f "$T/aars/compile/$name.aar" ]; then
    rm -rf "$EX/res-$name"
    cp -r "$d/res" "$EX/res-$name"
    find "$EX/res-$name" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    RES+=(-S "$EX/res-$name")
  fi
done
PKGS=androidx.activity:androidx.compose.foundation:androidx.compose.material3:androidx.compose.ui:androidx.compose.ui.graphics:androidx.core:androidx.customview.poolingcontainer:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
rm -rf "$GEN" && mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$PKGS" -J "$GEN" -F "$T/resources.ap_"
# The app's R is the first commit's src/main/java/com/dradebex/transmitter/R.java (res/values/public.xml
# keeps its ids); only the libraries' R classes are compiled from here.
rm -f "$GEN/com/dradebex/transmitter/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=com.dradebex.transmitter
PROPS
