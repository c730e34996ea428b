#!/usr/bin/env bash
# Puts the AARs that Maven copied into target/aars on the class path (their classes.jar and libs/*.jar
# unpacked into target/classes, test-only AARs into target/test-classes) and compiles the app's and the
# libraries' resources with Debian's aapt into target/resources.ap_, writing the libraries' R classes.
# Usage: scripts/android-build.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
t=target
mkdir -p $t/classes $t/test-classes $t/aar-res $t/generated-sources/r

unpack() { # aar, destination of its classes
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -q -o "$jar" -x "META-INF/MANIFEST.MF" -d "$2" || [ $? -eq 11 ]; }
  done
  rm -rf "$tmp"
}

stamp=$t/aar-res/.stamp
packages=()
res_dirs=()
for aar in $t/aars/main/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-res/$name
  if [ ! -f "$stamp" ] || [ "$aar" -nt "$stamp" ]; then
    unpack "$aar" $t/classes
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    if [ -d "$dir/res" ]; then
      # aapt2 syntax and attributes newer than the framework that aapt links against.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      rm -rf "$dir/res/values-v31"
    fi
  fi
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    res_dirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in $t/aars/test/*.aar; do
  [ -f "$t/aars/main/$(basename "$aar")" ] && continue
  if [ ! -f "$stamp" ] || [ "$aar" -nt "$stamp" ]; then unpack "$aar" $t/test-classes; fi
done
touch "$stamp"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -I "$framework" -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.ap_
# The app's own R.java is kept in the sources, with the ids that res/values/public.xml pins.
rm -f $t/generated-sources/r/com/brirevel/app/R.java
