#!/bin/bash
# Called by Maven (generate-sources) with the JDK's home: unpacks the androidx AARs that
# copy-dependencies left in target/aars, makes R and the resources file with Debian's aapt,
# and builds the engine stand-in's native library with gcc.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/native
res=()
packages=com.valvodex.generic
for aar in $T/aars/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  out=$T/classes
  case "$aar" in *monitor*|*espresso*) out=$T/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out
  done
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/blockapix.ap_ --extra-packages "$packages"
gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" stubs/engine/engine.c -o $T/native/libgame.so
