#!/usr/bin/env bash
# Builds the mod and the stand-in game, then starts the game with the mod loaded.
# Options: --game DIR (game folder, default run), --name NAME, --script FILE (see README);
# --stations FILE (the station directory's stand-in), --discord (Discord's socket stand-in, in a private
# folder exported as XDG_RUNTIME_DIR), --refuse APPID (an app id it refuses).
set -euo pipefail
root="$(cd "$(dirname "$0")" && pwd)"
mvn -B -q -f "$root/pom.xml" install -DskipTests
mvn -B -q -f "$root/stubs/pom.xml" dependency:build-classpath -Dmdep.outputFile="$root/stubs/target/classpath.txt" >/dev/null
cp="$root/musicplayer/target/classes:$root/stubs/target/classes:$root/mp3/target/maksplayer-mp3-1.4.1.jar"
args=()
for arg in "$@"; do
    if [ "$arg" = --discord ]; then
        XDG_RUNTIME_DIR="$(mktemp -d)" && export XDG_RUNTIME_DIR && args+=(--discord "$XDG_RUNTIME_DIR")
    else args+=("$arg"); fi
done
exec java -Djava.awt.headless=true -Dorg.slf4j.simpleLogger.logFile=System.out \
    -cp "$cp:$(cat "$root/stubs/target/classpath.txt")" standin.Game "${args[@]}"
