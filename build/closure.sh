#!/usr/bin/env bash
# Finds the first-commit sources that compile as a closed set (nothing in it refers to a file with
# errors), and prints the <exclude> patterns for the rest, for pom.xml. Run after `mvn generate-sources`.
# With -w it writes them into pom.xml in place.
root=$(cd "$(dirname "$0")/.." && pwd); t="$root/target"; w=$(mktemp -d)
find "$root/src/main/java" -name '*.java' | sort > "$w/set"
find "$root/stubs/java" "$t/generated-sources/r" -name '*.java' 2>/dev/null > "$w/always"
while :; do
  rm -rf "$w/out"; mkdir -p "$w/out"
  cat "$w/set" "$w/always" > "$w/files"
  javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -implicit:none -d "$w/out" \
    -cp "$t/classes:$(cat "$t/classpath.txt")" @"$w/files" > "$w/log" 2>&1
  grep -oE '^/[^:]+\.java' "$w/log" | sort -u > "$w/bad"
  if grep -q -v -F -f "$w/set" "$w/bad" 2>/dev/null; then echo "errors outside src/main/java:" >&2; grep -v -F -f "$w/set" "$w/bad" >&2; exit 1; fi
  [ -s "$w/bad" ] || break
  comm -23 "$w/set" "$w/bad" > "$w/set2"; mv "$w/set2" "$w/set"
done
echo "$(wc -l < "$w/set") files compile as a closed set" >&2
python3 - "$root" "$w/set" "${1:-}" <<'PY'
import os, sys, re
root, setfile, mode = sys.argv[1], sys.argv[2], sys.argv[3]
src = root + '/src/main/java/'
good = {l.strip()[len(src):] for l in open(setfile) if l.strip()}
allf = [os.path.join(d, f)[len(src):] for d, _, fs in os.walk(src) for f in fs if f.endswith('.java')]
bad = set(allf) - good
pats, covered = [], []
for d in sorted({os.path.dirname(f) for f in allf}, key=lambda x: (x.count('/'), x)):
    if any(d == c or d.startswith(c + '/') for c in covered): continue
    under = [f for f in allf if f.startswith(d + '/')]
    if under and all(f in bad for f in under): covered.append(d); pats.append(d + '/**')
pats += sorted(f for f in bad if not any(f.startswith(c + '/') for c in covered))
lines = ''.join('            <exclude>%s</exclude>\n' % p for p in pats)
if mode == '-w':
    pom = open(root + '/pom.xml').read()
    pom = re.sub(r'(          <excludes>\n).*?(          </excludes>)', lambda m: m.group(1) + lines + m.group(2), pom, flags=re.S)
    open(root + '/pom.xml', 'w').write(pom)
else:
    sys.stdout.write(lines)
PY
rm -rf "$w"
