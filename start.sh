#!/usr/bin/env bash
# Starts the app once in Robolectric against the stand-in game site (stubs/GameSite.java), prints
# the page that the WebView loaded and any dialog, then stops the site.
set -eu
cd "$(dirname "$0")"
java stubs/GameSite.java target/site.p12 &
site=$!
trap 'kill $site' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; do sleep 0.3; done
mvn -q -B test -Dtest=Launcher \
    -DsiteArgs="-Djavax.net.ssl.trustStore=target/site.p12 -Djavax.net.ssl.trustStorePassword=changeit"
