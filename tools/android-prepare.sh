#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): does what the Android Gradle
# plugin would. It puts each AAR's classes on the class paths, makes the bundled word list, and
# packs the app's manifest, res and assets with every library's res into the resource APK that
# Robolectric reads, writing the libraries' R classes beside it.
# Needs Debian's aapt, android-framework-res, unzip and wamerican (see README.md).
set -euo pipefail
base=$1
target=$2
framework=$3
aars=$target/aars
work=$target/android
mkdir -p "$work/res" "$work/assets" "$target/classes" "$target/test-classes"

# 1. Classes: main AARs into target/classes, test AARs into target/test-classes.
extract_classes() {
  local aar=$1 dest=$2 name tmp
  name=$(basename "$aar" .aar)
  [ -f "$work/done/$name" ] && [ "$work/done/$name" -nt "$aar" ] && return 0
  tmp=$(mktemp -d)
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  rm -rf "$tmp"
  mkdir -p "$work/done" && touch "$work/done/$name"
}
for aar in "$aars"/compile/*.aar "$aars"/provided/*.aar; do
  [ -f "$aar" ] && extract_classes "$aar" "$target/classes"
done
for aar in "$aars"/test/*.aar; do
  [ -f "$aar" ] && extract_classes "$aar" "$target/test-classes"
done

# 2. Each AAR's res folder, with the two forms aapt v1 can't read rewritten, and its package.
res_args=(-S "$base/src/main/res")
packages=()
for aar in "$aars"/*/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/res/$name
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# 3. The bundled word list: Debian's wamerican, lowercase a-z words only, one a line.
if [ ! -s "$work/assets/words.txt" ]; then
  grep -E '^[a-z]+$' /usr/share/dict/american-english | LC_ALL=C sort -u > "$work/assets/words.txt"
fi

# 4. One aapt run over everything. The app's own R stays the checked-in one (its ids are pinned
#    by res/values/public.xml); the library R classes are kept.
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^app\.selbefen$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$work/assets" \
  -I "$framework" --custom-package app.selbefen --extra-packages "$extra" \
  -J "$gen" -F "$work/resources.ap_"
rm -f "$gen/app/selbefen/R.java"

# android:lStar was dropped above: let its styleable index read the app attribute's slot.
for r in $(grep -rl 'ColorStateListItem_lStar' "$gen"); do
  sed -i 's#^\([[:space:]]*\)public static \(final \)\?int ColorStateListItem_lStar *= *\([0-9]*\);#&\n\1public static \2int ColorStateListItem_android_lStar = \3;#' "$r"
done
