#!/usr/bin/env bash
# Installs what is missing, makes the stand-in server's key store, starts the stand-in web server
# (stubs/WebServer.java) on 127.0.0.1:443, builds, runs all tests and stops the server again.
set -e
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
	apt-get update && apt-get install -y aapt android-framework-res unzip
fi
[ -f stubs/stub.jks ] || keytool -genkeypair -keystore stubs/stub.jks -storepass qpicstub -keypass qpicstub \
	-alias stub -keyalg RSA -validity 3650 -dname CN=lanraro-host.example \
	-ext san=dns:lanraro-host.example,dns:accounts.example
java stubs/WebServer.java stubs/stub.jks qpicstub stubs/data &
server=$!
trap 'kill $server' EXIT
for i in $(seq 60); do (echo >/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 1; done
mvn -B test "$@"
