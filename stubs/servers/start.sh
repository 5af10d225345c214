#!/usr/bin/env bash
# Starts the stand-in repository server and its admin HTTP server (built by `mvn install`) on 127.0.0.1:
# start.sh REPOSITORY CDO_PORT HTTP_PORT HTTP_LOGIN:HTTP_PASSWORD [USER:PASSWORD ...]
dir=$(cd "$(dirname "$0")" && pwd)
exec java -cp "$dir/target/classes:$(cat "$dir/target/classpath")" stubs.server.RepositoryServer "$@"
