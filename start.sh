#!/usr/bin/env bash
# Builds, starts the server stand-in on PORT (8700 unless set) and the MIDlet in MicroEmulator's
# window, pointed at the stand-in through java.net's proxy settings.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CLASSPATH=target/classes:$(cat target/classpath.txt)
PORT=${PORT:-8700}
java -cp "$CLASSPATH" server.MapServer "$PORT" stubs/regions &
SERVER=$!
trap 'kill $SERVER' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$CLASSPATH" \
	org.microemu.app.Main --appclassloader system app.midlet.MainMidlet
