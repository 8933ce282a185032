#!/usr/bin/env bash
# Starts the web tier (Jetty, the web application sys/app/webapps/jobserver under /jobserver on
# 127.0.0.1:js.webServerHttpPort), opens the rights application as admin/admin and prints its
# window's component tree, then keeps serving. The database (startdb.sh) must be up.
# GWT RPC writes the servlets' exceptions by reflection, which JDK 17 allows only with --add-opens.
. "$(dirname "$0")/setenv.sh"
exec java --add-opens=java.base/java.lang=ALL-UNNAMED -cp "$CP" "${JS_OPTS[@]}" dranovel.jobserver.webapp.sys.StartWebTier
