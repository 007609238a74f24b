#!/usr/bin/env bash
# Installs MariaDB (Debian's) where it is missing, starts it, creates the database (default rdcp, or $1) and its
# user, and loads db/*.sql in name order. MariaDB in its Oracle mode stands in for Oracle. Safe to run again.
set -e
cd "$(dirname "$0")"
db="${1:-rdcp}"
if ! [ -x /usr/sbin/mariadbd ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
# Oracle's unquoted names are case-blind, and the given SQL spells one table several ways (SYS_L_LOGIN, Sys_l_Login)
conf=/etc/mysql/mariadb.conf.d/60-rdcp.cnf
if ! [ -f "$conf" ]; then
  printf '[mysqld]\nlower_case_table_names=1\n' > "$conf"
  if mariadb-admin ping >/dev/null 2>&1; then
    mariadb-admin shutdown
    for i in $(seq 30); do mariadb-admin ping >/dev/null 2>&1 || break; sleep 1; done
  fi
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (setsid /usr/bin/mysqld_safe >/dev/null 2>&1 &)
  for i in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$db\` CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
-- the schema COMMON, which an app package exported as a database (OracleExp.ftl) holds besides the sub-system's
CREATE DATABASE IF NOT EXISTS common CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE USER IF NOT EXISTS 'rdcp'@'localhost' IDENTIFIED BY 'rdcp';
GRANT ALL ON \`$db\`.* TO 'rdcp'@'localhost';
SQL
for f in *.sql; do mariadb -uroot "$db" < "$f"; done
mariadb -uroot -e "GRANT SELECT ON SYSIBM.* TO 'rdcp'@'localhost';"
# the stand-in of Oracle's exp (mariadb-client's mariadb-dump does the work), where the program's Runtime.exec finds it
install -m 755 ../stubs/bin/exp /usr/local/bin/exp
echo "database $db ready"
