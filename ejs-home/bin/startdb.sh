#!/usr/bin/env bash
# Starts the JobServer's HSQLDB server on 127.0.0.1:<js.dbPort>, serving the file database
# EJS-DATA/db/jobserver. A new database is first created from jobserver-schema.sql, with
# js.dbUsername / js.dbPassword as its administrator. Runs in the foreground; stop it with Ctrl-C.
set -e
. "$(dirname "$0")/setenv.sh"
DB="$EJS_HOME/EJS-DATA/db/jobserver"
if [ ! -f "$DB.script" ]; then
    mkdir -p "$(dirname "$DB")"
    echo "Creating the database $DB"
    # SqlTool reads the password from standard input
    prop js.dbPassword | java -cp "$CP" org.hsqldb.cmdline.SqlTool \
        --inlineRc="url=jdbc:hsqldb:file:$DB;shutdown=true,user=$(prop js.dbUsername)" \
        "$EJS_HOME/jobserver-schema.sql"
fi
exec java -cp "$CP" org.hsqldb.server.Server --database.0 "file:$DB" --dbname.0 "" \
    --address 127.0.0.1 --port "$(prop js.dbPort)" --silent true
