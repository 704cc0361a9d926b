#!/bin/sh
# Starts or stops the stand-in for the remote streaming server (nginx with nginx.conf beside this
# file). On the first start it makes a throwaway certificate for CN=stream.example and a trust store
# that holds it, in run/, which git ignores. Usage: stubs/server.sh start|stop
set -e
cd "$(dirname "$0")"
mkdir -p run
case "$1" in
start)
    if [ ! -f run/truststore.p12 ]; then
        openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=stream.example \
            -addext subjectAltName=DNS:stream.example -keyout run/server.key -out run/server.crt 2>/dev/null
        keytool -importcert -noprompt -alias stream.example -file run/server.crt \
            -keystore run/truststore.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
    fi
    nginx -p "$PWD/run" -c "$PWD/nginx.conf" -e error.log
    ;;
stop)
    if [ -f run/nginx.pid ]; then
        pid=$(cat run/nginx.pid)
        kill "$pid"
        while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
    fi
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
