#!/usr/bin/env bash
# Starts the app under Robolectric against the local DHT node for SECONDS, then prints the screen and the log.
# Usage: ./start.sh [SECONDS] [MESSAGE]
set -euo pipefail
cd "$(dirname "$0")"
[ -d stubs/node_modules ] || npm ci --prefix stubs --no-audit --no-fund
mvn -B -q -Dstyle.color=never test -Dtest=AppRun -Drun.seconds="${1:-15}" -Drun.message="${2:-}" 2>&1 \
  | grep -v -e '^WARNING' -e 'requires Java 21'
