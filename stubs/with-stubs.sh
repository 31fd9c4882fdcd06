#!/usr/bin/env bash
# Starts the stand-in servers (stubs/server.py), runs the given command against them, stops them.
set -u
cd "$(dirname "$0")/.."
mkdir -p stubs/run
python3 stubs/server.py > stubs/run/server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 1 100); do
  grep -q "stand-ins ready" stubs/run/server.log 2>/dev/null && break
  kill -0 $server 2>/dev/null || { cat stubs/run/server.log; exit 1; }
  sleep 0.2
done
"$@"
