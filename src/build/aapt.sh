#!/bin/bash
# Android resource + AAR step of the Maven build (exec-maven-plugin, phase generate-sources).
#  1. unpacks every AAR that maven-dependency-plugin copied to target/aar-files/{main,test}
#     into target/aars/{main,test}/<groupId path>/<artifactId>/<version>/
#  2. puts each AAR's classes.jar (and libs/*.jar) contents into target/classes (main AARs:
#     compile + test class path) or target/aar-test-classes (test-only AARs, e.g. androidx.test:monitor;
#     surefire's additionalClasspathElements; not test-classes, where surefire would scan them for tests)
#  3. runs Debian's aapt over src/main/res + every AAR's res/ (app first: it wins conflicts),
#     writing R.java for the app package and for each AAR package with a non-empty R.txt
#     (target/generated-sources/r), and the binary resource package target/aapt/resources.ap_
#     that Robolectric loads (test_config.properties: android_resource_apk).
# usage: aapt.sh <project basedir> <project build dir>
set -euo pipefail
base=$1
build=$2
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install android-framework-res" >&2; exit 1; }

# unzip, accepting exit code 11 ("nothing matched")
unz() { unzip -qq -o "$@" || [ $? -eq 11 ]; }

rm -rf "$build/aars"
for kind in main test; do
  case $kind in main) classes=$build/classes ;; test) classes=$build/aar-test-classes ;; esac
  mkdir -p "$classes"
  src=$build/aar-files/$kind
  [ -d "$src" ] || continue
  while read -r aar; do
    rel=${aar#"$src"/}
    dir=$build/aars/$kind/$(dirname "$rel")
    mkdir -p "$dir"
    unz "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unz "$jar" -d "$classes"; fi
    done
  done < <(find "$src" -name '*.aar' | sort)
done
# the copies are consumed: a later build copies afresh, so no stale AAR survives a dependency change
rm -rf "$build/aar-files"

gen=$build/generated-sources/r
out=$build/aapt
rm -rf "$gen" "$out"
mkdir -p "$gen" "$out"
res_args=(-S "$base/src/main/res")
pkgs=()
while read -r manifest; do
  dir=$(dirname "$manifest")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)")
  fi
done < <(find "$build/aars/main" -name AndroidManifest.xml -not -path '*/aapt/*' | sort)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$gen" \
  -F "$out/resources.ap_"
echo "aapt: $(( ${#res_args[@]} / 2 )) res dirs, R for the app + $(echo "$extra" | tr ':' '\n' | wc -l) library packages"
