#!/usr/bin/env bash
# Stops the stand-ins that stubs/start.sh started, by the process ids it wrote to RUN_DIR/pids.
# Usage: stubs/stop.sh [RUN_DIR]   (default stubs/run)
here="$(cd "$(dirname "$0")" && pwd)"
run="${1:-$here/run}"
[ -f "$run/pids" ] || exit 0
while read -r name pid; do
  kill "$pid" 2>/dev/null && echo "stopped $name ($pid)"
done < "$run/pids"
rm -f "$run/pids"
