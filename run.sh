#!/usr/bin/env bash
# Builds the mod and the stand-in game, then starts the game with the mod loaded.
# Options: --game DIR (game folder, default run), --name NAME, --script FILE, --open PORT, --join HOST:PORT
# (see README). Other mods' stand-ins built under stubs/mods/*/target/classes go on the classpath.
set -euo pipefail
root="$(cd "$(dirname "$0")" && pwd)"
mvn -B -q -f "$root/pom.xml" install -DskipTests
mvn -B -q -f "$root/stubs/pom.xml" dependency:build-classpath -Dmdep.outputFile="$root/stubs/target/classpath.txt" >/dev/null
cp="$root/musicplayer/target/classes:$root/stubs/target/classes:$root/mp3/target/maksplayer-mp3-1.4.1.jar"
for mod in "$root"/stubs/mods/*/target/classes; do [ -d "$mod" ] && cp="$cp:$mod"; done
exec java -Djava.awt.headless=true -Dorg.slf4j.simpleLogger.logFile=System.out \
    -cp "$cp:$(cat "$root/stubs/target/classpath.txt")" standin.Game "$@"
