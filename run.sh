#!/usr/bin/env bash
# Builds the mod and the stand-in game, then starts the game with the mod loaded.
# Options: --game DIR (game folder, default run), --name NAME, --script FILE, --open PORT, --join HOST:PORT
# (see README); --without NAME leaves the other mod's stand-in stubs/mods/NAME off the classpath;
# --stations FILE (the station directory's stand-in), --discord (Discord's socket stand-in, in a private
# folder exported as XDG_RUNTIME_DIR), --refuse APPID (an app id it refuses).
# STANDIN_MIC=FILE.wav in the environment is the microphone (its sound is read at real-time pace).
set -euo pipefail
root="$(cd "$(dirname "$0")" && pwd)"
mvn -B -q -f "$root/pom.xml" install -DskipTests
mvn -B -q -f "$root/stubs/pom.xml" dependency:build-classpath -Dmdep.outputFile="$root/stubs/target/classpath.txt" >/dev/null
cp="$root/musicplayer/target/classes:$root/stubs/target/classes:$root/mp3/target/maksplayer-mp3-1.4.1.jar"
args=() without=" "
while [ $# -gt 0 ]; do
    if [ "$1" = --without ]; then without+="$2 "; shift 2
    elif [ "$1" = --discord ]; then
        XDG_RUNTIME_DIR="$(mktemp -d)" && export XDG_RUNTIME_DIR && args+=(--discord "$XDG_RUNTIME_DIR") && shift
    else args+=("$1"); shift; fi
done
for mod in "$root"/stubs/mods/*/; do
    [[ "$without" == *" $(basename "$mod") "* ]] || cp="$cp:${mod}target/classes"
done
# Outside addresses go to a closed port on this machine (127.0.0.1 itself is never proxied).
exec java -Djava.awt.headless=true -Dorg.slf4j.simpleLogger.logFile=System.out ${STANDIN_MIC:+"-Dstandin.mic=$STANDIN_MIC"} \
    -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=9 -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=9 \
    -cp "$cp:$(cat "$root/stubs/target/classpath.txt")" standin.Game "${args[@]}"
