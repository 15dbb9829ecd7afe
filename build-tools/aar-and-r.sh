#!/usr/bin/env bash
# Usage: aar-and-r.sh <target-dir> <manifest> <framework-res.apk> <extra-pkgs colon list> <part src/main dir>...
# Expects AARs copied by maven-dependency-plugin into <target>/aar-files/; unzips them to <target>/aars/<artifact>/.
#  1. unzips each AAR's classes.jar (+ libs/*.jar) into <target>/classes  (compile + test classpath)
#  2. runs aapt once over the parts' res and assets + every AAR res dir -> R.java for app pkg, extra pkgs and every AAR pkg,
#     and <target>/resources.ap_ (used by Robolectric via test_config.properties)
set -euo pipefail
T=$1; MANIFEST=$2; FRAMEWORK=$3; EXTRA=$4; shift 4
AARS=$T/aars; CLASSES=$T/classes; GEN=$T/generated-sources/r
mkdir -p "$CLASSES" "$GEN" "$AARS"
for f in "$T"/aar-files/*.aar; do
  d="$AARS/$(basename "$f" .aar)"
  [ "$d/.stamp" -nt "$f" ] && continue
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; touch "$d/.stamp"
done
RES_ARGS=(); ASSETS=$T/assets; rm -rf "$ASSETS"; mkdir -p "$ASSETS"
for p in "$@"; do
  [ -d "$p/res" ] && RES_ARGS+=(-S "$p/res")
  [ -d "$p/assets" ] && cp -r "$p/assets/." "$ASSETS/"
done
PKGS="$EXTRA"
for d in "$AARS"/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$CLASSES"
  done
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    fixed="$T/aar-res/$(basename "$d")"
    python3 "$(dirname "$0")/fix-aar-res.py" "${d}res" "$fixed"
    RES_ARGS+=(-S "$fixed")
  fi
  if [ -f "$d"AndroidManifest.xml ] && [ -f "$d"R.txt ] && [ -s "$d"R.txt ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)
    [ -n "$pkg" ] && PKGS="$PKGS:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${RES_ARGS[@]}" -A "$ASSETS" -I "$FRAMEWORK" \
  -J "$GEN" -F "$T/resources.ap_" --extra-packages "$PKGS"
# android:lStar (API 31) was stripped from ColorStateListItem: alias its index to the app-namespace lStar
for r in $(grep -rl 'ColorStateListItem_lStar' "$GEN"); do
  sed -i -E 's/^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);/&\n\1public static \2int ColorStateListItem_android_lStar = \3;/' "$r"
done
echo "aapt: $(find "$GEN" -name R.java | wc -l) R.java files, res dirs: $(( ${#RES_ARGS[@]} / 2 ))"
