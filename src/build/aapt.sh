#!/usr/bin/env bash
# Runs from the project dir (exec-maven-plugin, generate-sources), after
# maven-dependency-plugin:copy-dependencies put the resolved AARs in target/aar/{main,test}.
#  1. unpacks each AAR to target/aar/<scope>/<name>/ and puts its classes.jar (+ libs/*.jar)
#     on the class path by unzipping it into target/classes (main) or target/test-classes (test);
#  2. runs aapt v1: R.java for the app and every library package, and target/resources.ap_.
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r

res=() pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $(find $T/aar/$scope -maxdepth 1 -name '*.aar' 2>/dev/null | sort); do
    d=${aar%.aar}
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
    done
    if [ $scope = main ]; then
      if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
      p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
      if [ -n "$p" ]; then pkgs+=("$p"); fi
    fi
  done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" \
  -A src/main/assets \
  -I "$FRAMEWORK" \
  -J $T/generated-sources/r \
  --extra-packages "$extra" \
  -F $T/resources.ap_
