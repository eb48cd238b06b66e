#!/usr/bin/env bash
# Builds the app and opens it in MicroEmulator's window, with the stand-ins of stubs/ running:
# the web services stand-in as the app's HTTP proxy, BlueCove's emulator server, and the GPS
# receiver stand-in sending TRACK (default stubs/track.nmea). All of them stop when the window closes.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
BLUECOVE=$(tr ':' '\n' < target/classpath.txt | grep bluecove | paste -sd:)
WEB_PORT=${WEB_PORT:-18089}
BT_PORT=${BT_PORT:-18099}
BT="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort=$BT_PORT"
pids=()
trap 'kill -9 "${pids[@]}" 2>/dev/null' EXIT
trap 'exit 1' INT TERM
java stubs/WebStub.java "$WEB_PORT" > target/webstub.log 2>&1 & pids+=($!)
java -cp "$BLUECOVE" com.intel.bluetooth.emu.EmuServer --port "$BT_PORT" > target/emuserver.log 2>&1 & pids+=($!)
sleep 3
java $BT -cp "$BLUECOVE" stubs/GpsReceiver.java "${TRACK:-stubs/track.nmea}" > target/gps.log 2>&1 & pids+=($!)
java $BT -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$WEB_PORT" -cp "$CP" org.microemu.app.Main \
	--resizableDevice 320 240 --appclassloader system --rms file --quit \
	cn.talrafen.www.wx.gpstrafic.TraficMain
