#!/usr/bin/env bash
# Builds each stubs/native/<name>.c into <out>/lib<name>.so with gcc, for this machine's own
# architecture. A file's extra link flags stand on a line "// LIBS: ..." near its top.
set -e
out=$1
mkdir -p "$out"
jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for c in "$(dirname "$0")"/*.c; do
  [ -e "$c" ] || continue
  n=$(basename "$c" .c)
  libs=$(sed -n 's|^// LIBS: ||p' "$c")
  gcc -O2 -shared -fPIC -Wall -I"$jh/include" -I"$jh/include/linux" -o "$out/lib$n.so" "$c" $libs -lm
done
