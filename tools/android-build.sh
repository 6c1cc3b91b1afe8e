#!/bin/bash
# The Android part of the Maven build (pom.xml runs it at generate-sources):
#  - unpacks the AARs that Maven copied to target/aars and target/test-aars, puts each AAR's classes.jar on the class path (test-scope AARs on the test class path),
#  - runs Debian's aapt over src/main/res and every AAR's res/: R classes for com.valrotro,
#    com.obvotra.components and each AAR package, and a resource apk,
#  - writes com/android/tools/test_config.properties so that Robolectric finds the manifest and that apk,
#  - compiles the effect engine stand-in (stubs/native) into target/native.
set -euo pipefail
T=$1
FW=$2
B=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/native"

unpack_classes() { # aar dir, destination
  local d=$1 dest=$2 jar
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  return 0
}

for a in "$T"/aars/*.aar "$T"/test-aars/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
done

pkgs=com.obvotra.components
res=(-S "$B/src/main/res")
for d in "$T"/aars/*/; do
  unpack_classes "$d" "$T/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
for d in "$T"/test-aars/*/; do
  [ -d "$d" ] && unpack_classes "$d" "$T/test-classes"
done

assets=()
[ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$FW" --extra-packages "$pkgs" -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.valrotro
PROPS

if [ -d "$B/stubs/native" ]; then
  JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
  for lib in "$B"/stubs/native/*.c; do
    gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" "$lib" -o "$T/native/lib$(basename "$lib" .c).so"
  done
fi
