#!/usr/bin/env bash
# Stops what world/start.sh started, and waits until both servers are gone.
RUN=$(cd "$(dirname "$0")" && pwd)/run
for file in "$RUN/named.pid" "$RUN/itar.pid"; do
	[ -f "$file" ] || continue
	pid=$(cat "$file")
	kill "$pid" 2>/dev/null
	for i in $(seq 1 50); do
		kill -0 "$pid" 2>/dev/null || break
		sleep 0.1
	done
done
exit 0
