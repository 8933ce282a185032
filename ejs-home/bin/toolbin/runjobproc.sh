#!/usr/bin/env bash
# Started by the JobServer (JobVMThread) to run one job run in a JVM of its own:
#   runjobproc.sh <runId> <partitionId> <maxMem> <jvmOpts>
# maxMem is the heap limit in MB, jvmOpts the partition's extra JVM options ("nill": none). The JVM
# gets every js.* setting of conf/system-conf.properties (setenv.sh), prints EXTJVMRDY, runs the
# job, and exits 0, or 5 on a startup problem. Its stdin carries the server's kill/shutdown lines.
# Its log records are relayed to the JobServer's system log, so java.util.logging gets no console
# handler: the JobServer logs whatever comes on stderr as an error.
. "$(dirname "$0")/../setenv.sh"
MEM=()
[ "$3" != "nill" ] && MEM=("-Xmx${3}m")
OPTS=()
[ "$4" != "nill" ] && read -r -a OPTS <<< "$4"
exec java -cp "$CP" "${JS_OPTS[@]}" "${MEM[@]}" "${OPTS[@]}" -Djava.util.logging.config.file=/dev/null \
    "-Djs.jvmRunID=$1" "-Djs.jvmPartitionID=$2" dranovel.jobserver.client.JVMStarterClient
