#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources):
#  1. stages src/main/java and stubs/ (Java and Kotlin) into target/staged-src, less the files that
#     build/excluded-sources.txt names (one path a line, relative to src/main/java; '#' starts a comment);
#  2. makes R.java (the app's package and each linked library's) and the resource APK with aapt;
#  3. builds the natives with gcc into target/natives.
set -euo pipefail
base=$1; target=$2; javahome=$3
staged=$target/staged-src
rm -rf "$staged"; mkdir -p "$staged"
(cd "$base/src/main/java" && find . -type f \( -name '*.java' -o -name '*.kt' \) | xargs -r cp --parents -t "$staged")
if [ -d "$base/stubs" ]; then
  (cd "$base/stubs" && find . -type f \( -name '*.java' -o -name '*.kt' \) | xargs -r cp --parents -t "$staged")
fi
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$base/build/excluded-sources.txt" | while IFS= read -r f; do
  [ -n "$f" ] && rm -rf "${staged:?}/$f"
done

# aapt: the app's res first, then each library's res
aars=$base/.aars
gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen" "$target/robolectric"
resargs=(-S "$base/src/main/res"); pkgs=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] || continue
  resargs+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${resargs[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$gen" -F "$target/robolectric/resources.ap_"
# viewpagerindicator comes as an apklib: its sources build with the app
if [ -d "$aars/viewpagerindicator/src" ]; then
  (cd "$aars/viewpagerindicator/src" && find . -name '*.java' | xargs -r cp --parents -t "$staged")
  # written against an older LinearLayout, whose hasDividerBeforeChildAt was not yet protected
  sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' "$staged/com/viewpagerindicator/IcsLinearLayout.java"
fi

# natives
natives=$target/natives
mkdir -p "$natives"
if [ -d "$base/src/main/c" ]; then
  gcc -shared -fPIC -O2 -I"$javahome/include" -I"$javahome/include/linux" \
    -o "$natives/libnutils.so" "$base"/src/main/c/*.c
fi

# what Robolectric reads: the resource APK, the manifest and the assets
mkdir -p "$target/test-classes/com/android/tools" "$target/robolectric/assets"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$target/robolectric/assets/"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/robolectric/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/robolectric/assets
android_custom_package=fennevio.apps.undelete
PROPS

# the licence library's stand-in (stubs/tinymisc), built for this machine and packed as the zip that
# NativeLoader unpacks through the BlockInputStream readers: a class-path resource of tiny.lib.misc.embedded
if [ -f "$base/stubs/tinymisc/tinymisc.c" ]; then
  tm=$target/tinymisc
  mkdir -p "$tm" "$target/classes/tiny/lib/misc/embedded"
  gcc -shared -fPIC -O2 -I"$javahome/include" -I"$javahome/include/linux" \
    -o "$tm/libtinymisc.so" "$base/stubs/tinymisc/tinymisc.c"
  rm -f "$tm/tinymisc.zip"
  "$javahome/bin/jar" --create --no-manifest --file "$tm/tinymisc.zip" -C "$tm" libtinymisc.so
  cp "$tm/tinymisc.zip" "$target/classes/tiny/lib/misc/embedded/tinymisc.zip"
fi
