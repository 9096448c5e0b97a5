#!/usr/bin/env bash
# For information: compiles every first-commit source (with stubs/java, the generated R and the
# build's class path) and prints javac's error count. Run after `mvn generate-sources`.
# With -v it prints javac's whole output.
root=$(cd "$(dirname "$0")/.." && pwd); t="$root/target"
out=$(mktemp -d)
find "$root/src/main/java" "$root/stubs/java" "$t/generated-sources/r" -name '*.java' 2>/dev/null > "$out/files"
javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -d "$out" -cp "$t/classes:$(cat "$t/classpath.txt")" @"$out/files" > "$out/log" 2>&1
[ "${1:-}" = -v ] && cat "$out/log"
echo "javac errors over all sources: $(grep -c ': error:' "$out/log")"
rm -rf "$out"
