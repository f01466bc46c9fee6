#!/usr/bin/env bash
# Installs and starts, on loopback, the servers that the tests talk to. Run as root.
#   samba: share "test" at smb://smbtest:smbtest@127.0.0.1/test/ (SMB1, for jcifs 1.3)
set -euo pipefail

export DEBIAN_FRONTEND=noninteractive
apt-get update -qq
apt-get install -y -qq procps samba >/dev/null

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
