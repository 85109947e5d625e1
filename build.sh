#!/bin/sh
# Installs Debian's aapt, android-framework-res and unzip where missing, then builds and runs the tests.
set -e
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null 2>&1 || ! command -v unzip >/dev/null 2>&1 \
   || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO apt-get update -q
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q aapt android-framework-res unzip
fi
exec mvn -B clean test "$@"
