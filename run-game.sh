#!/bin/bash
# Starts the MIDlet Tribe in MicroEmulator: ./run-game.sh [jad]  (default tribe.jad)
set -e
JAD=$(realpath "${1:-$(dirname "$0")/tribe.jad}")
cd "$(dirname "$0")"
[ -d target/classes ] || mvn -B -q compile
[ -s target/cp.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=runtime
if [ -z "$DISPLAY" ]; then # no display: a virtual one (apt-get install -y xvfb)
  export DISPLAY=:99
  [ -e /tmp/.X11-unix/X99 ] || { Xvfb :99 -screen 0 800x600x24 & sleep 2; }
fi
exec java -cp "$(cat target/cp.txt)" org.microemu.app.Main --appclasspath target/classes Tribe --propertiesjad "$JAD"
