#!/bin/bash
# Starts the stub server (StubServer.java) in the background: bash stubs/server/start.sh <workdir>
# Makes the keystore and truststore once in <workdir>, stops a server left running from <workdir>/pid,
# waits for the ready line and ends the server when the caller of this script ($PPID) ends.
set -e
work=$(mkdir -p "$1" && cd "$1" && pwd)
root=$(cd "$(dirname "$0")/../.." && pwd)
if [ ! -f "$work/keystore.p12" ]; then
	rm -f "$work/truststore.jks"
	keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=reader.example \
		-ext SAN=dns:reader.example,dns:news.example,dns:api.weixin.qq.com -storetype PKCS12 \
		-keystore "$work/keystore.p12" -storepass changeit -keypass changeit
	keytool -exportcert -alias stub -keystore "$work/keystore.p12" -storepass changeit -rfc -file "$work/stub.crt"
	keytool -importcert -noprompt -alias stub -file "$work/stub.crt" -storetype JKS \
		-keystore "$work/truststore.jks" -storepass changeit
fi
if [ -f "$work/pid" ] && kill -0 "$(cat "$work/pid")" 2>/dev/null; then
	old=$(cat "$work/pid")
	kill "$old"
	for i in $(seq 50); do kill -0 "$old" 2>/dev/null || break; sleep 0.2; done
fi
cd "$root"
java stubs/server/StubServer.java "$work/keystore.p12" changeit </dev/null >"$work/server.log" 2>&1 &
server=$!
echo $server >"$work/pid"
caller=$PPID
(while kill -0 $caller 2>/dev/null; do sleep 1; done; kill $server 2>/dev/null) </dev/null >/dev/null 2>&1 &
for i in $(seq 120); do
	if grep -q "^StubServer ready" "$work/server.log"; then
		echo "stub server $server ready (log: $work/server.log)"
		exit 0
	fi
	kill -0 $server 2>/dev/null || break
	sleep 0.5
done
echo "stub server did not start:" >&2
cat "$work/server.log" >&2
kill $server 2>/dev/null
exit 1
