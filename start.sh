#!/usr/bin/env bash
# Starts the app as its users do: stubs/hive.py plays the hive on a free local port, the setting
# ru.obrito.app.hive points the app at it, and the Launcher (Robolectric) plays Android.
# Usage, from this folder: bash start.sh URLS_FILE [SECONDS [VERSION BUILD_FILE]]
set -eu
mvn -q -B -ntp test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt < /dev/null
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
python3 stubs/hive.py "$port" "$1" ${3:+"$3" "${4:-}"} &
hive=$!
trap 'kill $hive' EXIT
sleep 1
java -Dru.obrito.app.hive="http://127.0.0.1:$port" -Dseconds="${2:-0}" -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore ru.obrito.app.Launcher
