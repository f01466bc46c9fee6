#!/usr/bin/env bash
# Installs and starts, on loopback, the servers that the tests talk to. Run as root.
#   samba: share "test" at smb://smbtest:smbtest@127.0.0.1/test/ (SMB1, for jcifs 1.3)
#   PostgreSQL on 127.0.0.1:5432 and MariaDB on 127.0.0.1:3306: user, password and database dorsatec
set -euo pipefail

export DEBIAN_FRONTEND=noninteractive
apt-get update -qq
apt-get install -y -qq procps samba postgresql postgresql-client mariadb-server mariadb-client softhsm2 >/dev/null

# samba
SMB_DIR=/tmp/dorsatec-smb
mkdir -p $SMB_DIR/share $SMB_DIR/run $SMB_DIR/private $SMB_DIR/lock $SMB_DIR/cache $SMB_DIR/state
chmod 777 $SMB_DIR/share
id smbtest >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin smbtest
cat > $SMB_DIR/smb.conf <<CONF
[global]
   interfaces = lo
   bind interfaces only = yes
   server min protocol = NT1
   ntlm auth = yes
   smb ports = 445
   pid directory = $SMB_DIR/run
   private dir = $SMB_DIR/private
   lock directory = $SMB_DIR/lock
   cache directory = $SMB_DIR/cache
   state directory = $SMB_DIR/state
   log file = $SMB_DIR/log.%m
   disable spoolss = yes
   load printers = no
[test]
   path = $SMB_DIR/share
   read only = no
   force user = root
CONF
pkill -f "smbd.*$SMB_DIR" || true
(echo smbtest; echo smbtest) | smbpasswd -c $SMB_DIR/smb.conf -a -s smbtest >/dev/null
smbd -D -s $SMB_DIR/smb.conf

# PostgreSQL
PG=$(ls /etc/postgresql | sort -n | tail -1)
pg_ctlcluster "$PG" main start || pg_ctlcluster "$PG" main status
for i in $(seq 30); do su postgres -c "pg_isready -q -h 127.0.0.1" && break; sleep 1; done
su postgres -c "psql -q -c \"DO \\\$\\\$ BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'dorsatec') THEN CREATE ROLE dorsatec LOGIN SUPERUSER PASSWORD 'dorsatec'; END IF; END \\\$\\\$;\""
su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname = 'dorsatec'\"" | grep -q 1 || su postgres -c "createdb -O dorsatec dorsatec"

# MariaDB
/etc/init.d/mariadb start >/dev/null || /etc/init.d/mariadb status
for i in $(seq 30); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
mysql -e "CREATE USER IF NOT EXISTS 'dorsatec'@'%' IDENTIFIED BY 'dorsatec';
          CREATE USER IF NOT EXISTS 'dorsatec'@'localhost' IDENTIFIED BY 'dorsatec';
          GRANT ALL ON *.* TO 'dorsatec'@'%' WITH GRANT OPTION;
          GRANT ALL ON *.* TO 'dorsatec'@'localhost' WITH GRANT OPTION;
          CREATE DATABASE IF NOT EXISTS dorsatec;"
