#!/usr/bin/env bash
# Stand-in for the database server, used only for development and tests:
# starts PostgreSQL, builds the stand-in and runs it in the background on 127.0.0.1.
# Settings: FENVEVO_PORT (2003), FENVEVO_USER (fenvevo), FENVEVO_PASSWORD (fenvevo).
# A second instance on FENVEVO_STANDBY_PORT (2004), over the same PostgreSQL database, stands in for a
# standby server of the read/write dispatcher (FENVEVO_INSTANCE names the instance being started).
set -euo pipefail

DIR=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
PORT=${FENVEVO_PORT:-2003}
JAR="$DIR/target/standin-server.jar"
LOG="$DIR/target/${FENVEVO_INSTANCE:-standin}.log"
PIDFILE="$DIR/target/${FENVEVO_INSTANCE:-standin}.pid"

if [ -z "${FENVEVO_INSTANCE:-}" ]; then
bash "$DIR/start-postgres.sh"
BUILD_LOG=$(mktemp)
if ! mvn -q -B -Dstyle.color=never -f "$DIR/pom.xml" package -DskipTests >"$BUILD_LOG" 2>&1; then
  cat "$BUILD_LOG" >&2
  rm -f "$BUILD_LOG"
  echo "start-server.sh: building the stand-in failed" >&2
  exit 1
fi
rm -f "$BUILD_LOG"
fi

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; }

# Stop an earlier stand-in: the one this script started, else whatever java listens on the port.
if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
  kill "$(cat "$PIDFILE")" || true
fi
if port_open && command -v ss >/dev/null 2>&1; then
  for pid in $(ss -Hltnp "sport = :$PORT" 2>/dev/null | grep -o 'pid=[0-9]*' | cut -d= -f2 | sort -u); do
    if grep -q 'standin-server.jar' "/proc/$pid/cmdline" 2>/dev/null; then kill "$pid" || true; fi
  done
fi
for _ in $(seq 1 50); do port_open || break; sleep 0.2; done
if port_open; then
  echo "start-server.sh: port $PORT is taken by another program" >&2
  exit 1
fi

nohup java -jar "$JAR" \
  --port "$PORT" \
  --user "${FENVEVO_USER:-fenvevo}" \
  --password "${FENVEVO_PASSWORD:-fenvevo}" \
  --pg-url jdbc:postgresql://127.0.0.1:5432/fenvevo \
  --pg-user fenvevo \
  --pg-password fenvevo \
  --schema "$DIR/schema.sql" \
  >"$LOG" 2>&1 < /dev/null &
echo $! > "$PIDFILE"

for _ in $(seq 1 150); do
  if port_open; then
    echo "stand-in server listening on 127.0.0.1:$PORT (pid $(cat "$PIDFILE"), log $LOG)"
    if [ -z "${FENVEVO_INSTANCE:-}" ]; then
      FENVEVO_INSTANCE=standin-standby FENVEVO_PORT=${FENVEVO_STANDBY_PORT:-2004} exec bash "$0"
    fi
    exit 0
  fi
  if ! kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then break; fi
  sleep 0.2
done
echo "start-server.sh: the stand-in did not start; see $LOG" >&2
tail -n 20 "$LOG" >&2 || true
exit 1
