#!/usr/bin/env bash
# Turn the AARs that Maven resolved (copied by maven-dependency-plugin:copy-dependencies) into
# something javac, surefire and aapt can use, then compile the resources with Debian's aapt (aapt1).
#
# Usage: android-prepare.sh TARGET_DIR MANIFEST APP_RES FRAMEWORK_RES_APK RESOURCE_APK_OUT [ASSETS_DIR]
#   TARGET_DIR/aar-files/*.aar       compile-scope AARs  -> classes unzipped into TARGET_DIR/classes
#   TARGET_DIR/test-aar-files/*.aar  test-scope AARs     -> classes unzipped into TARGET_DIR/test-aar-classes
#                                    (surefire additionalClasspathElements; NOT test-classes, which
#                                    surefire scans for tests: androidx.test's TestDirCalculator etc. match
#                                    **/Test*.java and need kotlin -> NoClassDefFoundError in the fork)
#   TARGET_DIR/aars/<name>/          each compile AAR unpacked (res/, AndroidManifest.xml, R.txt, ...)
#   TARGET_DIR/generated-sources/r   R.java for the app package and for every AAR package
#   RESOURCE_APK_OUT                 binary resources (resources.arsc + compiled xml + manifest [+ assets])
set -euo pipefail
target=$1 manifest=$2 app_res=$3 framework=$4 apk_out=$5 assets=${6:-}

command -v aapt >/dev/null || { echo "aapt not found (apt-get install aapt)" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found (apt-get install unzip)" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing (apt-get install android-framework-res)" >&2; exit 1; }

classes=$target/classes test_classes=$target/test-aar-classes aars=$target/aars r_out=$target/generated-sources/r
rm -rf "$aars" "$r_out" "$test_classes"
mkdir -p "$classes" "$test_classes" "$aars" "$r_out" "$(dirname "$apk_out")"

# 1. unpack the compile-scope AARs; their classes.jar (and libs/*.jar) go into target/classes,
#    which Maven already puts on the compile and test class paths.
shopt -s nullglob
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$aars/$name"
  for jar in "$aars/$name"/classes.jar "$aars/$name"/libs/*.jar; do
    unzip -qo "$jar" -d "$classes"
  done
done
# 2. test-scope AARs (Robolectric's androidx.test:monitor, espresso-idling-resource): test class path only
#    (target/test-aar-classes, added by surefire's additionalClasspathElements).
for aar in "$target"/test-aar-files/*.aar; do
  tmp=$(mktemp -d)
  unzip -qo "$aar" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    unzip -qo "$jar" -d "$test_classes"
  done
  rm -rf "$tmp"
done

# 3. aapt: app res first (it wins over the libraries), then every AAR res/ as an overlay.
res_args=(-S "$app_res")
pkgs=()
for dir in "$aars"/*; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ -f "$dir/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
asset_args=()
[ -n "$assets" ] && [ -d "$assets" ] && asset_args=(-A "$assets")

cmd=(aapt package -f -m --auto-add-overlay
  -M "$manifest"
  "${res_args[@]}"
  "${asset_args[@]}"
  --extra-packages "$extra"
  -I "$framework"
  -J "$r_out"
  -F "$apk_out")
echo "${cmd[*]}" > "$target/aapt-command.txt"
"${cmd[@]}"
