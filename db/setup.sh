#!/usr/bin/env bash
# Installs MariaDB (Debian's) where it is missing, starts it, creates the database and its user,
# and loads schema.sql. MariaDB in its Oracle mode stands in for Oracle. Safe to run again.
set -e
cd "$(dirname "$0")"
if ! [ -x /usr/sbin/mariadbd ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (setsid /usr/bin/mysqld_safe >/dev/null 2>&1 &)
  for i in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS rdcp CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE USER IF NOT EXISTS 'rdcp'@'localhost' IDENTIFIED BY 'rdcp';
CREATE USER IF NOT EXISTS 'rdcp'@'127.0.0.1' IDENTIFIED BY 'rdcp';
GRANT ALL ON rdcp.* TO 'rdcp'@'localhost';
GRANT ALL ON rdcp.* TO 'rdcp'@'127.0.0.1';
SQL
mariadb -uroot rdcp < schema.sql
mariadb -uroot -e "GRANT SELECT ON SYSIBM.* TO 'rdcp'@'localhost'; GRANT SELECT ON SYSIBM.* TO 'rdcp'@'127.0.0.1';"
echo "database rdcp ready"
