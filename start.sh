#!/usr/bin/env bash
# Starts the stand-ins (Pririria servers, Bluetooth hotspot, SMS) and MicroEmulator's window
# running gr.pririria.browser.PriririaMobile. RMS is file-backed (kept between runs).
set -eu
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "$(cat target/classpath.txt):target/classes" \
  -Dbluecove.stack=emulator -Dstandin.port="${STANDIN_PORT:-8088}" "$@" \
  standin.Launcher --appclassloader system --rms file \
  --impl org.microemu.cldc.file.FileSystem gr.pririria.browser.PriririaMobile
