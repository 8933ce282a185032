#!/usr/bin/env bash
# Starts the JobServer container (RMI registry on js.containerRemotePort, remote object JOBSERVER).
# Start mode: startjs.sh [nstart|hstart] starts the engine after the pre-configuration (nstart: a
# new start, hstart: with the previous state); without one the engine idles until a client starts
# it; "auto" marks an automatic launch (the web server's failover thread): after a clean stop it
# resumes the previous state, except on a primary without PrimeFailoverRestartEnabled. The
# database (startdb.sh) must be up. Output goes to EJS-DATA/startup-log/<host>/startup-log.txt.
. "$(dirname "$0")/setenv.sh"
MODE=()
case "$1" in
    auto) MODE=("-Djs.webappLaunch=YES") ;;
    ?*) MODE=("-Djs.containerStartupMode=$1") ;;
esac
exec java -cp "$CP" "${JS_OPTS[@]}" "${MODE[@]}" dranovel.jobserver.client.JSStarterClient
