#!/usr/bin/env bash
# Does for the Maven build what the Android Gradle plugin would: unpacks the AARs that Maven copied
# into target/aars, puts their classes on the compile and test class paths, and compiles the app's
# res and assets with theirs into one resource APK with Debian's aapt (v1), R classes included.
# Usage: android-resources.sh <target dir> <generated R sources dir>
set -euo pipefail
target=$1
gen=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked
rm -rf "$work" "$gen"
mkdir -p "$work/main" "$work/test" "$gen" "$target/classes" "$target/test-classes"

res=()
packages=()
for kind in main test; do
  classes=$target/classes
  [ "$kind" = test ] && classes=$target/test-classes
  for aar in "$target/aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$work/$kind/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    # META-INF/*.kotlin_module stays: Kotlin finds top-level functions through it.
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ "$kind" = main ] || continue
    if [ -d "$dir/res" ]; then
      # aapt v1 does not know the <id name="x"/> shorthand of newer AARs.
      find "$dir/res" -path '*/values*' -name '*.xml' \
        -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
      res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

# androidx.core declares android:lStar (API 31), which the API-29 framework-res lacks: a tiny
# package "android" declares it at its SDK id.
lstar=$work/lstar
mkdir -p "$lstar/res/values"
cat > "$lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$lstar/res/values/lstar.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -I "$framework" -F "$lstar/lstar.apk"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" \
  -A "$base/src/main/assets" \
  -I "$lstar/lstar.apk" -I "$framework" \
  --extra-packages "$extra" \
  -J "$gen" -F "$target/resources.apk"

# The hand-written R classes under src/main/java stand; aapt's copies of them go.
(cd "$base/src/main/java" && find . -name '*.java') | while read -r f; do rm -f "$gen/$f"; done
