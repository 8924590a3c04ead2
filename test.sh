#!/usr/bin/env bash
# Builds the library and runs its tests against a local MariaDB holding the config database.
set -e
cd "$(dirname "$0")"
if ! command -v mysqld_safe > /dev/null; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mysqladmin ping > /dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mysqld_safe > /dev/null 2>&1 &)
  for i in $(seq 60); do mysqladmin ping > /dev/null 2>&1 && break; sleep 1; done
fi
mysql < src/main/resources/stl_config.sql
mvn -B test
