#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources phase) after
# maven-dependency-plugin:copy-dependencies copied every aar to
# target/aar/main/<artifactId>.aar (compile/runtime scope) and target/aar/test/<artifactId>.aar (test scope).
#  1. unzips each aar to target/aar/{main,test}/<artifactId>/
#  2. puts each aar's classes.jar (+ libs/*.jar) into target/classes (main) or target/test-classes (test)
#  3. runs aapt over the app res + every main aar's res/ (app first = wins) and writes
#     target/generated-sources/r/**/R.java (app package + every library package, same ids)
#     and target/resources.ap_ (binary manifest + resources.arsc + res/ + assets/) for Robolectric.
set -euo pipefail
BASEDIR="$1"
TARGET="$2"
AAPT="${AAPT:-aapt}"
FRAMEWORK_RES="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install -y android-framework-res" >&2; exit 1; }

explode_aar() { # <file.aar> <dir for its classes>
  local aar="$1" dest="$2" dir="${1%.aar}" j
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  mkdir -p "$dest"
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] || continue
    if unzip -Z1 "$j" | grep '^META-INF/' >/dev/null; then
      unzip -qo "$j" -d "$dest" -x 'META-INF/*'
    else
      unzip -qo "$j" -d "$dest"
    fi
  done
}

res_args=(-S "$BASEDIR/src/main/res")   # first -S has priority over the later (library) ones
pkgs=(it.pelsarex.sst.android edu.dorrira.ictutils)   # the libraries' R classes (same ids)
for aar in "$TARGET"/aar/main/*.aar; do
  [ -f "$aar" ] || continue
  explode_aar "$aar" "$TARGET/classes"
  dir="${aar%.aar}"
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  pkgs+=("$pkg")   # library R package, e.g. android.support.v7.appcompat
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
done
for aar in "$TARGET"/aar/test/*.aar; do
  [ -f "$aar" ] || continue
  explode_aar "$aar" "$TARGET/test-classes"
done

mkdir -p "$TARGET/tmp"   # java.io.tmpdir of the test JVM (see surefire argLine)
rm -rf "$TARGET/generated-sources/r"
mkdir -p "$TARGET/generated-sources/r"
assets=()
if [ -d "$BASEDIR/src/main/assets" ]; then assets=(-A "$BASEDIR/src/main/assets"); fi
extra=()
if [ ${#pkgs[@]} -gt 0 ]; then extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi

"$AAPT" package -f -m \
  --auto-add-overlay --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK_RES" \
  "${extra[@]}" \
  -J "$TARGET/generated-sources/r" \
  -F "$TARGET/resources.ap_"
echo "aapt: wrote resources.ap_ and R.java for the app + ${#pkgs[@]} library packages: ${pkgs[*]}"
