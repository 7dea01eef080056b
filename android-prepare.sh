#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs to
# target/aar/main and target/aar/test. Does what the Android Gradle plugin would otherwise do:
#   1. unzips every AAR's classes.jar (and libs/*.jar) into target/classes (main AARs) or
#      target/test-classes (test-only AARs), which are on Maven's compile/test class paths;
#   2. compiles the app's res/ plus every AAR's res/ with aapt (v1) against the framework-res.apk of
#      Debian's android-framework-res, giving target/android/resources.ap_ and the libraries' R.java
#      in target/generated-sources/aapt (the app's own R.java is hand-written and pinned by public.xml);
#   3. writes com/android/tools/test_config.properties so Robolectric loads those resources.
set -euo pipefail

BASE=$1                       # ${project.basedir}
T=$2                          # ${project.build.directory}
APP_PACKAGE=com.evvitor.semainier
MANIFEST=$BASE/src/main/AndroidManifest.xml
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "android-prepare.sh: needs aapt and $FRAMEWORK: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

X=$T/aar-exploded
GEN=$T/generated-sources/aapt
OUT=$T/android
rm -rf "$X" "$GEN" "$OUT"
mkdir -p "$X" "$GEN" "$OUT/assets" "$T/classes" "$T/test-classes"

res_dirs=()
packages=()
for scope in main test; do
  dest=$T/classes
  [ "$scope" = test ] && dest=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    d=$X/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qo "$jar" -d "$dest"   # keeps META-INF/*.kotlin_module: Kotlin needs them
    done
    # every AAR gets an R class (its R.txt may list resources of its dependencies)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -n "$(find "$d/res" -type f 2>/dev/null | head -1)" ]; then
      res_dirs+=(-S "$d/res")
    fi
  done
done

rm -rf "$T"/classes/META-INF/versions "$T"/test-classes/META-INF/versions \
       "$T"/classes/module-info.class "$T"/test-classes/module-info.class

# AAR res/ is written for aapt2; make it acceptable to aapt v1:
#  - <id name="x"/> is aapt2 shorthand for <item type="id" name="x"/>;
#  - android:lStar (API 31) is unknown to Debian's API 29 framework-res (used in androidx.core).
find "$X" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
  -e 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar" *\/>/d'

assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets") && cp -r "$BASE/src/main/assets/." "$OUT/assets"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -S "$BASE/src/main/res" "${res_dirs[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J "$GEN" --extra-packages "$extra" \
  -F "$OUT/resources.ap_"

# The app's R is hand-written (src/main/java/.../R.java); drop aapt's copy to avoid a duplicate class.
rm -f "$GEN/${APP_PACKAGE//.//}/R.java"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_merged_assets=$OUT/assets
android_custom_package=$APP_PACKAGE
EOF
