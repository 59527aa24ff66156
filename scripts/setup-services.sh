#!/bin/bash
# Installs MariaDB and Redis with apt-get when missing, starts them on localhost when not
# running, and creates the database and its user. Safe to run again.
set -e
DB_NAME=${DB_NAME:-obvoro_stock}
DB_USER=${DB_USER:-obvoro}
DB_PASS=${DB_PASS:-obvoro}
SUDO=""; [ "$(id -u)" -ne 0 ] && SUDO=sudo

need=""
command -v mariadbd >/dev/null 2>&1 || [ -x /usr/sbin/mariadbd ] || need="$need mariadb-server"
command -v redis-server >/dev/null 2>&1 || need="$need redis-server"
if [ -n "$need" ]; then
  $SUDO apt-get update -q
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q $need
fi

# Table names and their aliases compare without case (lower_case_table_names=1), set before the
# first start. A server already running with another value is restarted with it, and the database,
# whose tables were made under the old value, is made again (schema.sql re-creates its tables).
CNF=/etc/mysql/mariadb.conf.d/99-obvoro.cnf
[ -f "$CNF" ] || printf '[mariadbd]\nlower_case_table_names=1\n' | $SUDO tee "$CNF" >/dev/null
if mariadb-admin ping >/dev/null 2>&1 && [ "$($SUDO mariadb -N -e 'select @@lower_case_table_names')" != 1 ]; then
  $SUDO mariadb -e "DROP DATABASE IF EXISTS \`$DB_NAME\`"
  $SUDO mariadb-admin shutdown
  for i in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 || break; sleep 1; done
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  $SUDO mkdir -p /run/mysqld && $SUDO chown mysql:mysql /run/mysqld
  [ -d /var/lib/mysql/mysql ] || $SUDO mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
  $SUDO sh -c 'nohup mariadbd-safe --user=mysql --bind-address=127.0.0.1 >/dev/null 2>&1 &'
  for i in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
  $SUDO redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --dir /tmp >/dev/null
  for i in $(seq 1 30); do redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 && break; sleep 1; done
fi

$SUDO mariadb -e "CREATE DATABASE IF NOT EXISTS \`$DB_NAME\` DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASS';
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASS';
GRANT ALL ON \`$DB_NAME\`.* TO '$DB_USER'@'localhost';
GRANT ALL ON \`$DB_NAME\`.* TO '$DB_USER'@'127.0.0.1';
FLUSH PRIVILEGES;"
echo "MariaDB and Redis are running; database $DB_NAME ready."
