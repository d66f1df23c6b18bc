#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources), before android-prepare.sh.
# Copies src/main/java and the library stand-ins in stubs/libs into target/generated-sources/app,
# leaving out the files named in the pom's <keep.out> list (paths under src/main/java, one a line:
# the first commit's files that don't compile yet). Kotlin and javac both compile that folder.
set -euo pipefail
: "${BASEDIR:?}" "${TARGET:?}"
OUT="$TARGET/generated-sources/app"
rm -rf "$OUT"
mkdir -p "$OUT"
cp -r "$BASEDIR/src/main/java/." "$OUT/"
if [ -d "$BASEDIR/stubs/libs" ]; then cp -r "$BASEDIR/stubs/libs/." "$OUT/"; fi
n=0
while IFS= read -r line; do
  line="$(echo "$line" | tr -d '[:space:]')"
  [ -n "$line" ] || continue
  rm -rf "${OUT:?}/$line"
  n=$((n + 1))
done <<< "${KEEP_OUT:-}"
echo "select-sources: $(find "$OUT" -name '*.java' -o -name '*.kt' | wc -l) source files, $n kept out"
