#!/usr/bin/env bash
# Starts the MCP stand-in: the npm package @modelcontextprotocol/server-everything (pinned in package.json),
# once over Streamable HTTP (http://127.0.0.1:$MCP_HTTP_PORT/mcp) and once over SSE
# (http://127.0.0.1:$MCP_SSE_PORT/sse), both on loopback only, in the background, with an empty environment
# (its get-env tool shows the environment).
# Usage: stubs/mcp/start.sh LOG_DIR   (prints "name pid" for each server it started)
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
logs="${1:?log folder}"
[ -d "$here/node_modules/@modelcontextprotocol/server-everything" ] || (cd "$here" && npm ci --no-audit --no-fund >&2)
main="$here/node_modules/@modelcontextprotocol/server-everything/dist/index.js"
nohup env -i PATH="$PATH" PORT="${MCP_HTTP_PORT:-3001}" node -r "$here/loopback.cjs" "$main" streamableHttp >"$logs/mcp-http.log" 2>&1 &
echo "mcp-http $!"
nohup env -i PATH="$PATH" PORT="${MCP_SSE_PORT:-3002}" node -r "$here/loopback.cjs" "$main" sse >"$logs/mcp-sse.log" 2>&1 &
echo "mcp-sse $!"
