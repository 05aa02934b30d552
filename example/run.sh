#!/usr/bin/env bash
# Shows the text given on the command line on the display's stand-in: socat makes the
# pseudo-terminal that jpos.xml names as the port, stubs/dsr.c answers its DSR line, and
# example/ShowText.java opens the display through JavaPOS. Prints what the display received.
# Run it after the build (mvn -B package).
set -eu
cd "$(dirname "$0")/.."
port=$(sed -n 's/.*name="portName" value="\([^"]*\)".*/\1/p' jpos.xml)
received=$(mktemp)
socat -u PTY,raw,echo=0,link="$port" STDOUT > "$received" &
socat_pid=$!
trap 'kill $socat_pid 2> /dev/null; rm -f "$received"' EXIT
while [ ! -e "$port" ]; do sleep 0.1; done
LD_PRELOAD=target/libdsr.so java -Dgnu.io.rxtx.SerialPorts="$port" \
    -cp "target/classes:$(cat target/classpath)" example/ShowText.java "$@"
sleep 0.5
kill $socat_pid
wait $socat_pid || true
od -c "$received"
