#!/usr/bin/env bash
# Stops what world/start.sh started.
RUN=$(cd "$(dirname "$0")" && pwd)/run
for pid in "$RUN/named.pid" "$RUN/itar.pid"; do
	[ -f "$pid" ] && kill "$(cat "$pid")" 2>/dev/null
done
exit 0
