#!/bin/bash
# Build steps Maven has no plugin for: the AAR libraries' classes and resources, R through aapt,
# the native stand-in library and the game server stand-in's folder.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r $T/native $T/server

# AAR libraries: classes into target/classes, resources and package names for aapt
res=() packages=ru.meldato.experiment.ie2
for aar in $T/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes
    case "$(basename "$dir")" in com.android.support.*|android.arch.*) continue ;; esac
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done

aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -F $T/resources.ap_ \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --extra-packages "$packages" \
    -I /usr/share/android-framework-res/framework-res.apk
# ru.meldato.experiment.Manifest is committed
find $T/generated-sources/r -name Manifest.java -delete

# the game's native library stand-in
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
for lib in helloworld ie2; do
    gcc -shared -fPIC -O1 -I"$JH/include" -I"$JH/include/linux" stubs/native/game.c -o $T/native/lib$lib.so
done

# the game server stand-in's folder: configs, the asset cache and the zipped library
S=$T/server
assets=$(sed -n 's/.*"1.0": *"\([^"]*\)".*/\1/p' stubs/gameserver/mobile_versions.json)
libVersion=7
rm -rf $S && mkdir -p $S/$assets $S/$libVersion
cp stubs/gameserver/release.json stubs/gameserver/mobile_versions.json $S/
(cd $T/native && zip -qX ../server/$libVersion/libhelloworld.so.zip libhelloworld.so)
zipped=$S/$libVersion/libhelloworld.so.zip
printf '[{"url": "libhelloworld.so.zip", "md5": "%s", "size": %d, "version": "%s"}]\n' \
    "$(md5sum $zipped | cut -d' ' -f1)" "$(stat -c %s $zipped)" "$libVersion" > $S/$assets/cache.json
