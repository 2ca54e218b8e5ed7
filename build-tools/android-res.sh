#!/usr/bin/env bash
# Android resource step for a Maven-only build (no Gradle, no SDK).
#  in : target/aar/*.aar (copied by maven-dependency-plugin:copy), src/main/res, src/main/AndroidManifest.xml
#  out: target/classes                   (all AAR classes.jar + libs/*.jar extracted: Maven puts the output
#                                          directory first on the compile and test class paths)
#       target/resources.ap_              (binary resources for Robolectric: android_resource_apk)
#       target/generated-sources/r        (R.java of every library package; the app's own R.java is hand-written)
#  stubs/*/ with an AndroidManifest.xml and res/ are stand-in libraries: their res/ and R come along too
set -euo pipefail
BASE=$1; T=$2
AAPT=${AAPT:-aapt}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)

rm -rf "$T/aar-unpacked" "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/classes" "$T/generated-sources/r"

for f in "$T"/aar/*.aar; do
  d="$T/aar-unpacked/$(basename "$f" .aar)"; mkdir -p "$d"
  (cd "$d" && jar xf "$f")
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$T/classes" && jar xf "$j"); fi
  done
done
rm -f "$T/classes/META-INF/MANIFEST.MF"

"$AAPT" dump resources "$FW" > "$T/framework-res.dump"
java "$BASE/build-tools/SanitizeAarRes.java" "$T/aar-unpacked" "$T/aar-res" "$T/framework-res.dump"

# a library gets an R class when its R.txt is not empty
pkgs=""
for d in "$T"/aar-unpacked/*; do
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    case ":$pkgs:" in *":$p:"*) ;; *) pkgs="$pkgs:$p";; esac
  fi
done

# aapt 1 has no res/navigation type: copy the app's res, move navigation graphs to res/xml/nav__NAME.xml
# and declare <item type="navigation" name="NAME">@xml/nav__NAME</item> so that R.navigation.NAME,
# @navigation/NAME and NavInflater (Resources.getXml) still work.
rm -rf "$T/app-res"; cp -r "$BASE/src/main/res" "$T/app-res"
if [ -d "$T/app-res/navigation" ]; then
  mkdir -p "$T/app-res/xml" "$T/app-res/values"
  { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    for f in "$T"/app-res/navigation/*.xml; do
      n=$(basename "$f" .xml); mv "$f" "$T/app-res/xml/nav__$n.xml"
      echo "  <item type=\"navigation\" name=\"$n\">@xml/nav__$n</item>"
    done
    echo '</resources>'; } > "$T/app-res/values/zz_navigation_aliases.xml"
  rmdir "$T/app-res/navigation"
fi
# aapt 1 only accepts <public type="id"> for ids that a values file defines (an @+id in a layout is
# not enough): define every publicly pinned id.
if [ -f "$T/app-res/values/public.xml" ]; then
  { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    sed -n 's/.*<public[^>]*type="id"[^>]*name="\([^"]*\)".*/  <item type="id" name="\1"\/>/p' "$T/app-res/values/public.xml"
    echo '</resources>'; } > "$T/app-res/values/zz_public_ids.xml"
fi

# stand-in libraries in stubs/ (e.g. stubs/motiontoast): their res/ and an R class of their package
for m in "$BASE"/stubs/*/AndroidManifest.xml; do
  [ -f "$m" ] && [ -d "$(dirname "$m")/res" ] || continue
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)"
  echo "$(dirname "$m")/res" >> "$T/aar-res/res-dirs.txt"
done

args=(package -f -m --auto-add-overlay --no-version-vectors
      -M "$BASE/src/main/AndroidManifest.xml" -I "$FW"
      -S "$T/app-res")
while read -r r; do args+=(-S "$r"); done < "$T/aar-res/res-dirs.txt"
[ -d "$BASE/src/main/assets" ] && args+=(-A "$BASE/src/main/assets")
args+=(-J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "${pkgs#:}")
"$AAPT" "${args[@]}"

# The app's R is hand-written (ids pinned by res/values/public.xml): drop aapt's copy.
app_r="$T/generated-sources/r/${APP_PKG//.//}/R.java"
if [ -f "$BASE/src/main/java/${APP_PKG//.//}/R.java" ]; then
  mv "$app_r" "$T/aapt-app-R.java.txt"
fi
