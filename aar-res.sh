#!/usr/bin/env bash
# Makes the AARs that maven-dependency-plugin copied to $T/aars usable by a plain Maven build:
#  1. unzips every AAR, and its classes.jar (+ libs/*.jar) into $T/classes (compile + test class path);
#  2. packages src/main/res + every AAR's res/ with Debian's aapt (v1) into $T/app.ap_ for Robolectric;
#  3. writes an R.java per library package (its own R.txt symbols, ids from the APK) into
#     $T/generated-sources/aar-r; no com.calriza.app.R is generated (src has the hand-written one);
#  4. writes com/android/tools/test_config.properties into $T/test-classes for Robolectric.
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
B=$(cd "$(dirname "$0")" && pwd)   # project dir
T=${1:-$B/target}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
X=$T/aar-x; GEN=$T/generated-sources/aar-r
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
res=(); libs=()
for aar in "$T"/aars/*.aar; do
  d=$X/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither <id name=".."/> (aapt2 only) nor android:lStar (API 31; Debian's framework-res is API 29)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && libs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1) $d/R.txt")
done
# A copy of the app's res with values/public.xml (and values/ids.xml) written from the hand-written
# R.java, so aapt puts each resource the project defines at R.java's id (aapt fails on a public name
# it cannot find, so only resources that exist are pinned).
APP=$T/app-res; rm -rf "$APP"; cp -r "$B/src/main/res" "$APP"
{ echo '<resources>'; ids='<resources>'
  while read -r type name id; do
    xml=${name//_/.}; [ "$type" = style ] || xml=$name
    if [ "$type" = id ]; then ids+=$'\n'"  <item type=\"id\" name=\"$name\"/>"
    elif [[ $type =~ ^(string|color|array|style)$ ]]; then grep -qs --exclude=public.xml "name=\"$xml\"" "$APP"/values*/*.xml || continue
    else compgen -G "$APP/$type*/$name.*" > /dev/null || continue; fi
    printf '  <public type="%s" name="%s" id="0x%08x"/>\n' "$type" "$xml" "$id"
  done < <(awk '/static final class/ { t=$5 } /public static int/ { sub(";", "", $6); print t, $4, $6 }' \
    "$B/src/main/java/com/calriza/app/R.java")
  echo '</resources>'; echo "$ids"$'\n</resources>' > "$APP/values/ids.xml"; } > "$APP/values/public.xml"
assets=(); [ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
# App res first: with --auto-add-overlay the first -S wins; res/values/public.xml pins the app's ids.
aapt package -f --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$APP" "${res[@]}" \
  "${assets[@]}" -I "$FW" -F "$T/app.ap_" -J "$X" --output-text-symbols "$X"
rm -f "$X/R.java"   # aapt always writes the app's R; the project keeps its hand-written one
for l in "${libs[@]}"; do
  set -- $l; pkg=$1; dir=$GEN/${pkg//.//}; mkdir -p "$dir"
  # ids for the library's own symbols, taken from the R.txt of the packaged APK
  awk -v pkg="$pkg" 'NR==FNR { k=$2" "$3; $1=$2=$3=""; v[k]=substr($0,4); next }
    { k=$2" "$3; if (!(k in v)) sub(/_android_/, "_", k) }  # ColorStateListItem_android_lStar -> _lStar (see sed above)
    k in v { body[$2]=body[$2] "    public static " $1 " " $3 " = " v[k] ";\n" }
    END { print "package " pkg ";\npublic final class R {"
          for (t in body) print "  public static final class " t " {\n" body[t] "  }"
          print "}" }' "$X/R.txt" "$2" > "$dir/R.java"
done
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=com.calriza.app
PROPS
