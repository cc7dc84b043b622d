#!/usr/bin/env bash
# Build step run by Maven (generate-sources): compiles SimpleLame's native side
# (src/main/jni/simplelame.c) against Debian's libmp3lame into <target>/jni/libsimplelame.so.
# The tests find it through -Djava.library.path=<target>/jni (surefire's argLine).
set -euo pipefail
target="$1"
src=src/main/jni/simplelame.c
out="$target/jni/libsimplelame.so"

if [ -z "${JAVA_HOME:-}" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
  JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
[ -f "$JAVA_HOME/include/jni.h" ] || { echo "jni.sh: no jni.h under $JAVA_HOME/include" >&2; exit 1; }
[ -f /usr/include/lame/lame.h ] || { echo "jni.sh: /usr/include/lame/lame.h missing (apt-get install libmp3lame-dev)" >&2; exit 1; }

mkdir -p "$target/jni"
if [ ! -f "$out" ] || [ "$src" -nt "$out" ] || [ "$0" -nt "$out" ]; then
  gcc -shared -fPIC -O2 -Wall -Wextra -Wno-unused-parameter \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    "$src" -lmp3lame -o "$out"
fi
