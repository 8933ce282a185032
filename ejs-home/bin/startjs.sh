#!/usr/bin/env bash
# Starts the JobServer container (RMI registry on js.containerRemotePort, remote object JOBSERVER).
# Start mode: startjs.sh [nstart|hstart] starts the engine after the pre-configuration (nstart: a
# new start, hstart: with the previous state); without one the engine idles until a client starts
# it. The database (startdb.sh) must be up. Output goes to EJS-DATA/startup-log/<host>/startup-log.txt.
. "$(dirname "$0")/setenv.sh"
MODE=()
[ -n "$1" ] && MODE=("-Djs.containerStartupMode=$1")
exec java -cp "$CP" "${JS_OPTS[@]}" "${MODE[@]}" dranovel.jobserver.client.JSStarterClient
