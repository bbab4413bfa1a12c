#!/bin/sh
# Builds a compilation (zip) from the stand-in application into a base path and starts the loader
# on it; with NEWER=<build> it also puts a newer build into the stand-in updater's folder.
# Build first: mvn -B -q -pl stubs -am package -DskipTests
# Usage: [COMPILATION=<id, default 4>] stubs/run-loader.sh [loader options -name=value] [arguments]
# (argument "stop" ends the app)
set -e
cd "$(dirname "$0")/.."
BASE=${BASE:-${TMPDIR:-/tmp}/lanladex-base}
P="$BASE/Program${COMPILATION:=4}"
mkdir -p "$P" "$BASE/updates"
# never rewrite a build a running instance may have open
[ -n "$(ls "$P")" ] || jar cfM "$P/Lanladex.1" -C stubs/target/classes com/lanladex/platform
[ -z "$NEWER" ] || jar cfM "$BASE/updates/Lanladex.$NEWER.zip" -C stubs/target/classes com/lanladex/platform
echo "$P: $(ls "$P" | tr '\n' ' ')"
exec java -Djava.awt.headless=true -Dlanladex.configFile="$BASE/Lanladex.cfg" \
	-cp 001_lanladex/target/classes:stubs/target/updater com.lanladex.loader3.Loader3 \
	-basepath="$BASE" -compilation=$COMPILATION -updaterdir="$BASE/updates" "$@"
