#!/usr/bin/env bash
# Starts the web-service stand-in, then the app's launcher activity under Robolectric; the home
# screen picture is saved under target/.
set -euo pipefail
cd "$(dirname "$0")"
java stubs/webservice/WebServiceStandIn.java &
server=$!
trap 'kill $server 2>/dev/null' EXIT
mvn -B -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
