#!/usr/bin/env bash
# Starts the stand-in chat backend (LanvadexServer.java) in the background on ports 443 and 5222,
# making its certificate and the trust store the app's JVM uses on first start.
# "start.sh stop" stops it.
set -euo pipefail
cd "$(dirname "$0")"

if [ "${1:-}" = stop ]; then
    [ -f server.pid ] && kill "$(cat server.pid)" 2>/dev/null || true
    rm -f server.pid
    exit 0
fi

if [ ! -f server.p12 ] || [ ! -f truststore.jks ]; then
    rm -f server.p12 truststore.jks
    keytool -genkeypair -alias lanvadex -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=chatservice.example" \
        -ext "SAN=dns:api.chatservice.example,dns:api.app-backend.example,dns:api.vendor.example,dns:xmpp.chatservice.example,dns:box.com,dns:www.box.com,dns:api.box.com" \
        -storetype PKCS12 -keystore server.p12 -storepass changeit -keypass changeit 2>/dev/null
    keytool -exportcert -alias lanvadex -keystore server.p12 -storepass changeit -file server.cer 2>/dev/null
    keytool -importcert -noprompt -alias lanvadex -file server.cer -keystore truststore.jks -storepass changeit -storetype JKS 2>/dev/null
    rm -f server.cer
fi

[ -f server.pid ] && kill "$(cat server.pid)" 2>/dev/null || true
# The app keeps idle pooled connections for 40 s (MGHttpClient), so idle connections stay open
# for 120 s here rather than the JDK server's default 30 s.
java -Dsun.net.httpserver.idleInterval=120 LanvadexServer.java server.p12 changeit . > server.log 2>&1 &
echo $! > server.pid
for _ in $(seq 1 120); do
    grep -q "listening" server.log && exit 0
    kill -0 "$(cat server.pid)" 2>/dev/null || break
    sleep 0.5
done
cat server.log
exit 1
