#!/usr/bin/env bash
# Android resource step for the Maven build (run by exec-maven-plugin in generate-sources).
# Input : target/aars/*.aar, *.jar     (copied by maven-dependency-plugin)
#         $ANDROID_FRAMEWORK_RES        (framework resources for aapt -I)
# Output: target/generated-sources/r/**/R.java   (app R + a stub R per library package)
#         target/resources.ap_                  (binary resources for Robolectric)
#         target/classes/                      (AAR classes.jar, libs/*.jar and plain jars unpacked: classpath)
#         target/test-classes/                 (Robolectric's AAR dependencies from target/test-aars, and
#                                               com/android/tools/test_config.properties)
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
out=$base/target
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -n1)
res_args=() asset_args=() pkgs=()
[ -d "$base/src/main/assets" ] && asset_args+=(-A "$base/src/main/assets")
for f in "$out"/aars/*.aar; do
  aar=${f%.aar}; rm -rf "$aar"; unzip -qo "$f" -d "$aar"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] && res_args+=(-S "$aar/res")
  [ -d "$aar/assets" ] && asset_args+=(-A "$aar/assets")
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
  done
done
for f in "$out"/test-aars/*.aar; do unzip -p "$f" classes.jar > "$f.jar" && unzip -qo "$f.jar" -d "$out/test-classes"; done
for jar in "$out"/aars/*.jar; do unzip -qo "$jar" -d "$out/classes"; done
# Debian's aapt is aapt1 (Android 10); AARs are written for aapt2: rewrite what aapt1 rejects.
perl "$base/tools/aapt1-compat.pl" "$out"/aars/*/res

rm -rf "$out/generated-sources/r" && mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" "${asset_args[@]}" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"

# Library R classes. aapt's --extra-packages would write a full ~3 MB R.java per library (300+ MB for this
# app); instead the app R's nested classes are made non-final and every library gets a stub R whose nested
# classes extend them: library bytecode's getstatic lib/R$attr.x resolves through the superclass.
app_r=$out/generated-sources/r/${app_pkg//.//}/R.java
sed -i 's/public static final class/public static class/' "$app_r"
types=$(sed -n 's/^ *public static class \([a-z_]*\) {/\1/p' "$app_r")
for pkg in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$pkg" = "$app_pkg" ] && continue
  mkdir -p "$out/generated-sources/r/${pkg//.//}"
  { echo "package $pkg;"; echo "public final class R {"
    for t in $types; do echo "  public static final class $t extends $app_pkg.R.$t {}"; done
    echo "}"; } > "$out/generated-sources/r/${pkg//.//}/R.java"
done

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$app_pkg
PROPS
