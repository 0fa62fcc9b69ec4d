#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that Maven copied, links the app's and the
# AARs' resources with Debian's aapt (R.java per package, resources.ap_ for Robolectric) and
# builds native-lib with gcc against Debian's FFmpeg libraries.
set -euo pipefail
target=$1
java_home=$2
cd "$(dirname "$0")"

unpack() { # aar, classes dir, res dir
  local aar=$1 classes=$2 out=$3/$(basename "$1" .aar)
  rm -rf "$out" && mkdir -p "$out" "$classes"
  unzip -qo "$aar" -d "$out"
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  return 0
}

res_args=() packages=()
for aar in "$target"/aar/main/*.aar; do
  unpack "$aar" "$target/classes" "$target/aar/unpacked"
  dir=$target/aar/unpacked/$(basename "$aar" .aar)
  if [ -d "$dir/res" ]; then
    grep -rlZ '<id name=' "$dir/res" | xargs -0r sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' || true
    res_args+=(-S "$dir/res")
  fi
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done
for aar in "$target"/aar/test/*.aar; do
  [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes" "$target/aar/unpacked-test"
done

mkdir -p "$target/generated-sources/r" "$target/android"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/android/resources.ap_"

mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" src/main/cpp/*.c \
  $(pkg-config --cflags --libs libavformat libavcodec libswscale libavutil) \
  -o "$target/native/libnative-lib.so"
