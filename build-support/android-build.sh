#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin copied
# every AAR to target/aars/{main,test}/. Does what the Android Gradle plugin would do, minimally:
#  1. AAR classes.jar (+ libs/*.jar) -> target/classes (main AARs) or target/test-classes (test-only AARs)
#  2. AAR res/ -> target/aar-res/<aar>/, minus attributes unknown to Debian's API-29 framework-res (android:lStar ...)
#  3. aapt: target/app-resources.apk (binary manifest + resources.arsc, for Robolectric) and R.java for the
#     app package and every library package that has resources (--extra-packages), compiled into target/classes
set -euo pipefail
T=${1:?usage: android-build.sh <target dir>}
BASE=$(cd "$T/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
JAVAC=${JAVA_HOME:+$JAVA_HOME/bin/}javac
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }

uz() { unzip -qq -o "$@" 2>/dev/null || [ $? -eq 11 ]; }   # 11 = an -x pattern matched nothing
rm -rf "$T/aar" "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/aar-res" "$T/generated-sources/r" "$T/classes/META-INF" "$T/test-classes/META-INF"

pkgs=() resdirs=()
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for aar in "$T/aars/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    n=$(basename "$aar" .aar); d=$T/aar/$n
    uz "$aar" -d "$d" -x 'jni/*' 'lint.jar' 'annotations.zip' 'proguard.txt' 'baseline-prof.txt' 'art-profile/*'
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      # classes; META-INF/*.kotlin_module get a unique name (kotlinc reads every *.kotlin_module in META-INF,
      # the name does not matter, but two AARs may ship the same name)
      uz "$j" -d "$dest" -x 'META-INF/*' 'module-info.class' '*/module-info.class'
      for m in $(unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null || true); do
        unzip -p "$j" "$m" > "$dest/META-INF/$n-$(basename "$m")"
      done
      for s in $(unzip -Z1 "$j" 'META-INF/services/*' 2>/dev/null | grep -v '/$' || true); do
        mkdir -p "$dest/META-INF/services"; unzip -p "$j" "$s" >> "$dest/$s"
      done
    done
    if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then
      cp -r "$d/res" "$T/aar-res/$n"; resdirs+=(-S "$T/aar-res/$n")
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

# android:* attributes that API 29's framework-res does not define (e.g. android:lStar from API 31) -> strip them
aapt dump resources "$FW" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$T/fw-attrs.txt"
grep -rhoE '(android:[A-Za-z0-9_]+=|name="android:[A-Za-z0-9_]+"|\?android:attr/[A-Za-z0-9_]+)' "$T/aar-res" \
  | sed -E 's/^name="//; s/"$//; s/=$//; s/^\?android:attr\//android:/; s/^android://' | sort -u > "$T/used-attrs.txt"
unknown=$(comm -23 "$T/used-attrs.txt" "$T/fw-attrs.txt")
echo "android-build: stripping attributes unknown to API 29: $(echo $unknown)"
for a in $unknown; do
  grep -rlE "android:$a\b" "$T/aar-res" | xargs -r sed -i -E \
    -e "s/[[:space:]]android:$a=\"[^\"]*\"//g" \
    -e "/<attr name=\"android:$a\"[^>]*\/>/d" \
    -e "/<item name=\"android:$a\">.*<\/item>/d" \
    -e "/<item name=\"[^\"]*\">\?android:attr\/$a<\/item>/d"
done

# AAPT2-only syntax that aapt (v1) rejects: <id name="x"/> -> <item name="x" type="id"/>
grep -rlE '<id name=' "$T/aar-res" | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g'

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'de.vellerex.burghunt.app' | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${resdirs[@]}" \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/app-resources.apk"
# Library code still reads the stripped attributes' styleable indices (androidx.core's ColorStateListInflaterCompat
# reads R.styleable.ColorStateListItem_android_lStar): alias each missing <Styleable>_android_<attr> to the
# index of the library's own <Styleable>_<attr>, so no NoSuchFieldError (the android: value was stripped anyway)
for a in $unknown; do
  grep -rlE "int [A-Za-z0-9_]+_$a = " "$T/generated-sources/r" | while read -r f; do
    for s in $(sed -nE "s/.*public static final int ([A-Za-z0-9_]+)_$a = [0-9]+;.*/\1/p" "$f"); do
      grep -q "int ${s}_android_$a = " "$f" && continue
      sed -i -E "s/^([[:space:]]*)public static final int ${s}_$a = ([0-9]+);/&\n\1public static final int ${s}_android_$a = \2;/" "$f"
    done
  done
done

"$JAVAC" -nowarn -encoding UTF-8 --release 8 -d "$T/classes" $(find "$T/generated-sources/r" -name '*.java') 2>&1 | grep -v 'bootstrap\|release 8\|^warning\|^1 warning' || true
echo "android-build: $(ls "$T/aars/main" | wc -l) main + $(ls "$T/aars/test" 2>/dev/null | wc -l) test AARs, R for $(echo "$extra" | tr : '\n' | wc -l) library packages"
