#!/usr/bin/env bash
# Starts the stand-in news server and BaoNet in MicroEmulator (a 240x320 phone window).
# Without a display it runs under Xvfb on :99. Usage: ./start.sh [port]
set -e
cd "$(dirname "$0")"
PORT=${1:-13579}
ME=$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar
[ -f midlet/target/baonet.jar ] && [ -f "$ME" ] || mvn -q -DskipTests package
if [ -z "$DISPLAY" ]; then
    Xvfb :99 -screen 0 800x600x24 >/dev/null 2>&1 &
    export DISPLAY=:99
    sleep 1
fi
java -cp stubs/target/baonet-stubs.jar stub.NewsServer "$PORT" stubs/data &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
sed "s/^\(SOCKET\|IMAGE\)-PORT: .*/\1-PORT: $PORT/" midlet/baonet.jad >midlet/target/start.jad
java -Dbaonet.sms.log=midlet/target/sms.log -cp "$ME:stubs/target/baonet-stubs.jar" org.microemu.app.Main \
    --resizableDevice 240 320 --appclasspath midlet/target/baonet.jar \
    com.fenravan.baonet.BaoNet --propertiesjad midlet/target/start.jad
