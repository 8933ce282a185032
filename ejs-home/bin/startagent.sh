#!/usr/bin/env bash
# Starts a remote agent (node) of the JobServer: startagent.sh <agent host name>. It reads the
# settings of conf/system-conf.properties, whose js.serverHostname (the JobServer's host) becomes the
# agent's js.primarySchedServer unless one is set, and serves on js.agentPort of its own host: the
# agent web service (http://<host>:<js.agentPort>/simplesoa) and the RMI object JSNODESERVER. It
# registers the host in js_node and serves the partitions js.agentPartitions names (comma-separated;
# of cluster type AGENT). The database must be up. Output goes to
# EJS-DATA/node-startup-log/<host>/startup-agent-log.txt and EJS-DATA/node-log/<node id>/.
. "$(dirname "$0")/setenv.sh"
AGENT=()
if [ -n "$1" ]; then
    for opt in "${JS_OPTS[@]}"; do
        case "$opt" in
            -Djs.primarySchedServer=?*) PRIMARY=1 ;;
            -Djs.serverHostname=*) JS_HOST=${opt#*=} ;;
        esac
    done
    [ -z "$PRIMARY" ] && AGENT+=("-Djs.primarySchedServer=$JS_HOST")
    AGENT+=("-Djs.serverHostname=$1")
fi
exec java -cp "$CP" "${JS_OPTS[@]}" "${AGENT[@]}" dranovel.jobserver.server.NodeServerContainer
