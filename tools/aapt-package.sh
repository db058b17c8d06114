#!/usr/bin/env bash
# Compile app res + every unpacked AAR's res with aapt (v1, Debian) against framework-res.apk.
# Produces: target/generated-sources/aapt/**/R.java for every library package (app's own R dropped),
#           target/resources.ap_ (resource APK for Robolectric), and
#           target/generated-test-resources/robolectric/com/android/tools/test_config.properties
# usage: aapt-package.sh FRAMEWORK_RES_APK TARGET_DIR   (AARs were copied to TARGET_DIR/aar-files)
set -euo pipefail
FW=$1; TGT=$2; AARS=$TGT/aars; CLASSES=$TGT/classes
BASE=$(pwd)
APP_RES=$BASE/src/main/res
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
# highest API level whose android: attributes framework-res knows (29 for Debian's android-framework-res)
MAX_API=${MAX_API:-29}

# unpack each AAR once; its classes.jar (+ libs/*.jar) go into target/classes (= compile & test classpath)
mkdir -p "$AARS" "$CLASSES"
for aar in "$TGT"/aar-files/*.aar; do
  d=$AARS/$(basename "$aar" .aar)
  [[ -f $d/.unpacked && $d/.unpacked -nt $aar ]] && continue
  rm -rf "$d"; mkdir -p "$d"
  unzip -qq -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [[ -f $j ]]; then unzip -qq -o "$j" -d "$CLASSES"; fi
  done
  touch "$d/.unpacked"
done

rm -f "$CLASSES/META-INF/MANIFEST.MF"

GEN=$TGT/aapt-gen; SRC_OUT=$TGT/generated-sources/aapt
rm -rf "$GEN" "$SRC_OUT"; mkdir -p "$GEN" "$SRC_OUT"

# resource dirs in AAR-dependency order if tools/aar-order.txt exists (dependents first), else sorted
res_args=(-S "$APP_RES"); pkgs=()
order_file=$TGT/aar-order.txt
if [[ -s $order_file ]]; then mapfile -t dirs < <(sed "s|^|$AARS/|" "$order_file")
else mapfile -t dirs < <(for a in "$TGT"/aar-files/*.aar; do echo "$AARS/$(basename "$a" .aar)"; done); fi
for d in "${dirs[@]}"; do
  if [[ -d $d/res ]]; then
    # rewrite aapt2-only syntax / API>MAX_API folders (once per unpack)
    if [[ ! -f $d/.resfixed ]]; then python3 "$BASE/tools/aar-res-fix.py" "$d/res" "$MAX_API"; touch "$d/.resfixed"; fi
    res_args+=(-S "$d/res")
  fi
  # every library with resources gets its own R class (R.txt non-empty)
  if [[ -s $d/R.txt && -f $d/AndroidManifest.xml ]]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [[ -n $p && $p != "$APP_PKG" ]]; then pkgs+=("$p"); fi
  fi
done
# source packages without a hand-written R that still import their own R (tools/r-packages.txt)
if [[ -f $BASE/tools/r-packages.txt ]]; then while read -r p; do [[ -n $p ]] && pkgs+=("$p"); done < "$BASE/tools/r-packages.txt"; fi
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# the app's assets (key files, web pages) go into the resource APK, where AssetManager finds them
asset_args=(); if [[ -d $BASE/src/main/assets ]]; then asset_args=(-A "$BASE/src/main/assets"); fi
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$MANIFEST" -I "$FW" "${res_args[@]}" "${asset_args[@]}" \
  -J "$GEN" --extra-packages "$extra" \
  -F "$TGT/resources.ap_" > "$TGT/aapt.log" 2>&1 || { cat "$TGT/aapt.log" >&2; exit 1; }

# keep every library R.java, drop those written by hand
( cd "$GEN" && find . -name R.java ) | while read -r f; do
  pkgdir=$(dirname "$f"); pkgdir=${pkgdir#./}
  # the app's own R and every R that src/main/java holds by hand are what the code compiles against
  if [[ $pkgdir == "${APP_PKG//.//}" || -f $BASE/src/main/java/$pkgdir/R.java ]]; then continue; fi
  mkdir -p "$SRC_OUT/$pkgdir"
  # core >= 1.7 reads R.styleable.ColorStateListItem_android_lStar; android:lStar (API 31) was stripped
  # from the styleable, so alias it to the library's own app:lStar slot
  sed -E 's/^([[:space:]]*)public static int ColorStateListItem_lStar *= *([0-9]+);/&\n\1public static int ColorStateListItem_android_lStar = \2;/' "$GEN/$f" > "$SRC_OUT/$f"
done

CFG=$TGT/generated-test-resources/robolectric/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$TGT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "aapt: $(( ${#res_args[@]} / 2 )) res dirs, ${#pkgs[@]} library R packages -> $TGT/resources.ap_"
