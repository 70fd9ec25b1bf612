#!/usr/bin/env bash
# Starts every stand-in of stubs/ on loopback, in the background, and writes what a JVM needs to reach them:
#   RUN_DIR/hosts           for -Djdk.net.hosts.file: the fixed host names of the code -> 127.0.0.1
#   RUN_DIR/truststore.jks  for -Djavax.net.ssl.trustStore: the JDK's CAs plus the stand-ins' own CA
#   RUN_DIR/jvm-flags       both flags on one line; RUN_DIR/ca.pem for curl --cacert; RUN_DIR/*.log; RUN_DIR/pids
# Usage: stubs/start.sh [RUN_DIR]   (default stubs/run; stop them with stubs/stop.sh [RUN_DIR])
# Listens on: 443 (HTTPS: api.xxauth.com, share.weiyun.com, files.example), 36876 (room chat), PROVIDER_PORT
# (OpenAI-compatible, default 8787), MCP_HTTP_PORT (default 3001, /mcp) and MCP_SSE_PORT (default 3002, /sse).
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
run="${1:-$here/run}"
mkdir -p "$run" && run="$(cd "$run" && pwd)"
[ -f "$run/pids" ] && "$here/stop.sh" "$run"
https_hosts="api.xxauth.com share.weiyun.com files.example"
provider_port="${PROVIDER_PORT:-8787}"

cd "$run"
rm -f truststore.jks
openssl req -x509 -newkey rsa:2048 -nodes -days 825 -subj "/CN=NorleTro stand-ins CA" -keyout ca.key -out ca.pem \
  -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
openssl req -newkey rsa:2048 -nodes -subj "/CN=${https_hosts%% *}" -keyout server.key -out server.csr 2>/dev/null
printf 'subjectAltName=%s\nextendedKeyUsage=serverAuth\n' "$(printf 'DNS:%s,' $https_hosts | sed 's/,$//')" > server.ext
openssl x509 -req -in server.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 825 -extfile server.ext \
  -out server.pem 2>/dev/null
cacerts="$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")/lib/security/cacerts"
[ -f "$cacerts" ] && cp "$cacerts" truststore.jks && chmod u+w truststore.jks
keytool -importcert -noprompt -storetype JKS -keystore truststore.jks -storepass changeit -alias norletro-stubs \
  -file ca.pem >/dev/null 2>&1
{ echo "127.0.0.1 localhost $(hostname)"; echo "127.0.0.1 $https_hosts roomchat.example"; } > hosts
echo "-Djdk.net.hosts.file=$run/hosts -Djavax.net.ssl.trustStore=$run/truststore.jks" > jvm-flags

start() {  # name, command...
  local name="$1"; shift
  nohup "$@" > "$run/$name.log" 2>&1 &
  echo "$name $!" >> "$run/pids"
}
start https python3 "$here/https_front.py" server.pem server.key 443
start room-chat python3 "$here/room_chat.py" 36876
start provider python3 "$here/openai_provider.py" "$provider_port"
"$here/mcp/start.sh" "$run" >> "$run/pids"

for port in 443 36876 "$provider_port" "${MCP_HTTP_PORT:-3001}" "${MCP_SSE_PORT:-3002}"; do
  for _ in $(seq 100); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && continue 2; sleep 0.1; done
  echo "stand-in on port $port did not start; see $run/*.log" >&2; exit 1
done
echo "stand-ins running (pids in $run/pids). Provider base URL http://127.0.0.1:$provider_port/v1;" \
  "MCP http://127.0.0.1:${MCP_HTTP_PORT:-3001}/mcp (Streamable HTTP), http://127.0.0.1:${MCP_SSE_PORT:-3002}/sse (SSE)."
echo "JVM flags: $(cat jvm-flags)"
