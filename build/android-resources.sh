#!/usr/bin/env bash
# Android resources without the Android SDK or Gradle.
# Run by exec-maven-plugin in generate-sources, cwd = project basedir, $1 = ${project.build.directory}.
#  1. unpacks the AARs that maven-dependency-plugin copied to $T/aar-files/{main,test}
#     (main also holds the support-library AARs after build/Jetify.java rewrote them to AndroidX)
#  2. puts their classes.jar (+ libs/*.jar) contents into $T/classes resp. $T/test-classes
#  3. rewrites the few aapt2-only constructs in the AARs' res that Debian's aapt (v1) rejects
#  4. runs aapt: resource APK for Robolectric ($T/resources.ap_, with the app's and the AARs' assets),
#     R.java for the app package and for every library package ($T/generated-sources/r), R.txt ($T/R.txt)
set -euo pipefail
T=${1:-target}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
R_PACKAGE=${R_PACKAGE:-com.solrabex.beam}
MANIFEST=src/main/AndroidManifest.xml

for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

unpack() { # $1 = dir of .aar files, $2 = unpack root, $3 = class output dir
  rm -rf "$2"; mkdir -p "$2" "$3"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$2/$(basename "$f" .aar)"
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] || continue
      unzip -q -o "$j" -d "$3" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]   # 11: no META-INF to leave out
    done
  done
}
unpack "$T/aar-files/main" "$T/aar" "$T/classes"
unpack "$T/aar-files/test" "$T/aar-test" "$T/test-classes"

S=(); PKGS=(); LIB_ASSETS=()
for d in "$T"/aar/*/; do
  d=${d%/}
  if [ -d "$d/res" ]; then
    S+=(-S "$d/res")
    # (a) res for API 30+ (values-v31, color-v31, ...) names framework resources that the API-29
    #     framework-res.apk lacks (@android:color/system_neutral1_1000): drop it; the unqualified
    #     defaults remain and are used (also by Robolectric at SDK 35)
    rm -rf "$d"/res/*-v3[0-9]*
    # (b) <id name="x"/>                           -> <item type="id" name="x"/>
    # (c) <attr format="float" name="android:alpha"/> inside a declare-styleable -> drop the format
    # (d) <dimen name="x">30%</dimen>              -> <item type="dimen" format="fraction" name="x">30%</item>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([-0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
    # (e) a layout using "@id/x" before x is declared -> "@+id/x"
    find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  fi
  # (f) library assets (e.g. materialdatetimepicker's fonts/Roboto-Medium.ttf, read with
  #     Typeface.createFromAsset) go into the resource APK too; aapt v1 takes several -A, first wins
  if [ -d "$d/assets" ] && [ -n "$(find "$d/assets" -type f -print -quit)" ]; then
    LIB_ASSETS+=(-A "$d/assets")
  fi
  # every library with a non-empty R.txt gets its own R class: library code reads its R at run time
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

EXTRA=$(IFS=:; echo "${PKGS[*]}")
printf '%s\n' "${PKGS[@]}" > "$T/r-packages.txt"
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)   # the app's assets win over the libraries'
ASSETS+=("${LIB_ASSETS[@]}")

rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK" \
  -S src/main/res "${S[@]}" \
  "${ASSETS[@]}" \
  --custom-package "$R_PACKAGE" \
  --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" \
  --output-text-symbols "$T" \
  -F "$T/resources.ap_"
