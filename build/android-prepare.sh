#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (exec-maven-plugin), after
# dependency:build-classpath (initialize) has written the lists of AAR files
# target/aar-main.txt and target/aar-test.txt, in dependency order.
#
#  1. unpacks every AAR into target/aar/<group>_<name>/ (target/aar-test/ for test-scope AARs)
#  2. extracts each AAR's classes.jar (and libs/*.jar) into target/classes
#     (target/test-classes for test-scope AARs), so javac and surefire see them
#  3. runs Debian's aapt once: R.java for the app and for every AAR package that has
#     resources (--extra-packages) into target/generated-sources/aapt, and the binary
#     resource apk target/android/resources.ap_ that Robolectric loads
#
# usage: android-prepare.sh BASEDIR BUILD_DIR AAPT FRAMEWORK_RES_APK
set -euo pipefail

basedir=$1
target=$2
aapt=$3
framework_res=$4

die() { echo "android-prepare: $*" >&2; exit 1; }
command -v unzip >/dev/null || die "unzip not found (apt-get install unzip)"
command -v "$aapt" >/dev/null || die "aapt not found at '$aapt' (apt-get install aapt)"
[ -f "$framework_res" ] || die "$framework_res not found (apt-get install android-framework-res)"

# unpack LIST_FILE UNPACK_ROOT CLASSES_DIR: appends the unpacked dirs to $unpacked
unpacked=()
unpack() {
  local list=$1 root=$2 classes=$3 aar dir jar group aars=()
  rm -rf "$root"
  mkdir -p "$root" "$classes"
  [ -s "$list" ] || return 0
  IFS=: read -r -a aars < "$list" || true   # the list has no trailing newline
  for aar in "${aars[@]}"; do
    # .../<group path>/<artifactId>/<version>/<artifactId>-<version>.aar; the last group
    # segment keeps io.reactivex:rxandroid and io.reactivex.rxjava2:rxandroid apart
    group=$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")
    dir="$root/${group}_$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      # very old AARs ship their own R classes: they must not replace the generated ones
      unzip -q -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF' '*/R.class' '*/R$*.class' \
        2>/dev/null || [ $? -eq 11 ] || die "cannot extract $jar"
    done
    unpacked+=("$dir")
  done
}

unpack "$target/aar-test.txt" "$target/aar-test" "$target/test-classes"
unpacked=()
unpack "$target/aar-main.txt" "$target/aar" "$target/classes"

# app resources first: with aapt the first -S wins, later ones are overlays
res_args=(-S "$basedir/src/main/res")
asset_args=()
[ -d "$basedir/src/main/assets" ] && asset_args+=(-A "$basedir/src/main/assets")
packages=""
for dir in "${unpacked[@]}"; do
  has_res=false
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    has_res=true
  fi
  if [ -d "$dir/assets" ] && [ -n "$(ls -A "$dir/assets")" ]; then
    asset_args+=(-A "$dir/assets")
  fi
  # an AAR with resources refers to <its package>.R from its classes: generate that R too
  if $has_res || [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$pkg" ]; then
      case ":$packages:" in *":$pkg:"*) ;; *) packages="${packages:+$packages:}$pkg" ;; esac
    fi
  fi
done

gen="$target/generated-sources/aapt"
rm -rf "$gen"
mkdir -p "$gen" "$target/android"
extra=()
[ -n "$packages" ] && extra=(--extra-packages "$packages")

cmd=("$aapt" package -f -m --auto-add-overlay
  -M "$basedir/src/main/AndroidManifest.xml"
  -I "$framework_res"
  "${res_args[@]}" "${asset_args[@]}" "${extra[@]}"
  -J "$gen"
  -F "$target/android/resources.ap_")
echo "android-prepare: ${cmd[*]}"
"${cmd[@]}"
