#!/usr/bin/env bash
# Starts the PostgreSQL that the back end and its tests use: Debian's package, installed where it is
# missing, with the role and database that src/main/resources/application.properties names.
set -euo pipefail

if ! command -v pg_ctlcluster >/dev/null; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
pg_lsclusters -h | grep -q "^$version main " || pg_createcluster "$version" main
pg_ctlcluster "$version" main status >/dev/null || pg_ctlcluster "$version" main start
until pg_isready -q -h localhost; do sleep 1; done

as_postgres() { runuser -u postgres -- "$@"; }
as_postgres psql -tAc "select 1 from pg_roles where rolname = 'backend'" | grep -q 1 \
	|| as_postgres psql -c "create role backend login password 'backend'"
as_postgres psql -tAc "select 1 from pg_database where datname = 'backend'" | grep -q 1 \
	|| as_postgres createdb -O backend backend
