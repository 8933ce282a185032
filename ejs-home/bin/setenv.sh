#!/usr/bin/env bash
# Sourced by the start scripts: sets EJS_HOME, the class path of the built project (run
# `mvn -B -q package -DskipTests` at the repository root first) and JS_OPTS, one -D option for
# every entry of conf/system-conf.properties.
EJS_HOME=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
REPO_ROOT=$(cd "$EJS_HOME/.." && pwd)
if [ ! -f "$REPO_ROOT/target/classpath.txt" ]; then
    echo "Build the project first: (cd $REPO_ROOT && mvn -B -q package -DskipTests)" >&2
    exit 1
fi
CP="$REPO_ROOT/target/classes:$(cat "$REPO_ROOT/target/classpath.txt")"
JS_OPTS=("-DEJS_HOME=$EJS_HOME")
while IFS= read -r line || [ -n "$line" ]; do
    case "$line" in ''|'#'*) continue ;; esac
    JS_OPTS+=("-D${line%%=*}=${line#*=}")
done < "$EJS_HOME/conf/system-conf.properties"

# prop KEY: the value of KEY in conf/system-conf.properties
prop() {
    sed -n "s/^$1=//p" "$EJS_HOME/conf/system-conf.properties" | tail -n 1
}
