#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator (a 360x640 phone), with the
# stand-ins of the ad server and the content server on 127.0.0.1. With no
# display, the window opens under Xvfb. AD_KIND=text|png|gif picks the ad.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
python3 stubs/ad_server.py --kind "${AD_KIND:-text}" &
python3 stubs/content_server.py &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
repo=$HOME/.m2/repository/org/microemu
run=(java -cp "$repo/microemulator/2.0.4/microemulator-2.0.4.jar:$repo/microemu-jsr-120/2.0.3/microemu-jsr-120-2.0.3.jar"
	org.microemu.app.Main --resizableDevice 360 640 target/gangster-1.0.0.jar)
if [ -n "$DISPLAY" ]; then "${run[@]}"; else xvfb-run -a -s "-screen 0 480x800x24" "${run[@]}"; fi
