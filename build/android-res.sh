#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in target/aars,
# puts their classes on the class path (target/classes, or target/test-classes for test AARs),
# compiles every res/ folder with Debian's aapt into R classes and target/resources.ap_,
# builds the native stand-ins of stubs/native, and tells Robolectric where the resources are.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t="${1:-$root/target}"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/native"

res_args=(-S "$root/src/main/res")
packages=(com.ralrelix.assetreader com.ralrelix.domain)
for kind in main test; do
  out="$t/classes"; [ "$kind" = test ] && out="$t/test-classes"
  for aar in "$t/aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$t/aar/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null
      for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null; done
      # The old aapt reads <id name="x"/> only as <item type="id" name="x"/>, and takes a format
      # given to a framework attribute as a second definition of it
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[a-z|]*" name="android:#<attr name="android:#g' {} + 2>/dev/null || true
      # and a layout may name an id that a later view declares only with @+id
      find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i 's#"@id/#"@+id/#g' {} + 2>/dev/null || true
    fi
    if [ "$kind" = main ] && [ -d "$dir/res" ]; then
      res_args+=(-S "$dir/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      # the first commit holds its own R for these two, with their ids
      case "$pkg" in ""|com.google.android.play.corecommon|me.dm7.barcodescanner.zxing) ;; *) packages+=("$pkg");; esac
    fi
  done
done

assets=(); [ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
  "${assets[@]}" -I "$framework" -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"

for src in "$root"/stubs/native/*.c; do
  [ -e "$src" ] || continue
  jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -I"$jh/include" -I"$jh/include/linux" -o "$t/native/lib$(basename "$src" .c).so" "$src"
done

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.ap_" "$root/src/main/AndroidManifest.xml" \
  > "$t/test-classes/com/android/tools/test_config.properties"
