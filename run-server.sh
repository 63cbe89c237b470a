#!/bin/bash
# Starts the stand-in game server (HTTP 8880, socket 8898); type its console commands on stdin.
set -e
cd "$(dirname "$0")"
[ -d target/classes ] || mvn -B -q compile
exec java -cp target/classes server.GameServer "$@"
