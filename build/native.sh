#!/usr/bin/env bash
# Builds the stand-in of the native library "verify" (stubs/native/*.c, C with JNI) for this
# machine into target/native/libverify.so, which the tests find through java.library.path.
# Plain gcc flags only, so it builds the same on Arm and x86.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out="$root/target/native"
if [ -z "${JAVA_HOME:-}" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
  JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
fi
inc="$JAVA_HOME/include"
[ -f "$inc/jni.h" ] || { echo "native.sh: no jni.h under $inc" >&2; exit 1; }
mkdir -p "$out"
lib="$out/libverify.so"
# Rebuilt only when a source is newer; built aside and moved in, as others may be testing.
if [ -f "$lib" ] && [ -z "$(find "$root/stubs/native" -name '*.c' -newer "$lib")" ]; then
  exit 0
fi
tmp=$(mktemp "$out/libverify.XXXXXX")
gcc -shared -fPIC -O2 -Wall -I"$inc" -I"$inc/linux" -o "$tmp" "$root"/stubs/native/*.c
chmod 755 "$tmp"
mv -f "$tmp" "$lib"
