#!/usr/bin/env bash
# POST /restart runs this from the service's directory: it stops the running service (this script's
# parent process), waits for it to end and starts it again as the README does.
cd "$(dirname "$0")"
service=$PPID
kill "$service"
while kill -0 "$service" 2>/dev/null; do
    sleep 1
done
exec java -jar target/rsp.jar
