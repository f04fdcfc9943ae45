#!/usr/bin/env bash
# Stand-in for the database server, used only for development and tests:
# makes sure the PostgreSQL that the stand-in runs its SQL on is installed and running on
# 127.0.0.1:5432, with role "fenvevo" (password "fenvevo") and database "fenvevo".
# Runs as root; idempotent; quick when PostgreSQL already runs.
set -euo pipefail

PGHOST=127.0.0.1
PGPORT=5432

as_postgres() {
  if command -v runuser >/dev/null 2>&1; then runuser -u postgres -- "$@"; else su postgres -s /bin/bash -c "$(printf '%q ' "$@")"; fi
}

ready() { pg_isready -q -h "$PGHOST" -p "$PGPORT" >/dev/null 2>&1; }

if ! ready; then
  if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 || ! command -v pg_ctlcluster >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
  fi
  ver=$(ls -d /usr/lib/postgresql/*/bin/postgres | sed -E 's#.*/postgresql/([^/]+)/bin/postgres#\1#' | sort -V | tail -1)
  if ! pg_lsclusters -h 2>/dev/null | awk -v v="$ver" '$1==v && $2=="main"' | grep -q .; then
    pg_createcluster "$ver" main --port "$PGPORT"
  fi
  if ! ready; then
    pg_ctlcluster "$ver" main start || service postgresql start || true
  fi
  for _ in $(seq 1 60); do
    ready && break
    sleep 0.5
  done
  if ! ready; then
    echo "start-postgres.sh: PostgreSQL does not answer on $PGHOST:$PGPORT" >&2
    exit 1
  fi
fi

psql_admin() { as_postgres psql -v ON_ERROR_STOP=1 -X -q -p "$PGPORT" "$@"; }

if [ "$(psql_admin -tA -c "SELECT 1 FROM pg_roles WHERE rolname = 'fenvevo'")" != "1" ]; then
  psql_admin -c "CREATE ROLE fenvevo LOGIN SUPERUSER PASSWORD 'fenvevo'"
fi
if [ "$(psql_admin -tA -c "SELECT 1 FROM pg_database WHERE datname = 'fenvevo'")" != "1" ]; then
  psql_admin -c "CREATE DATABASE fenvevo OWNER fenvevo"
fi
echo "PostgreSQL ready on $PGHOST:$PGPORT (database fenvevo)"
