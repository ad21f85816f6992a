#!/bin/sh
# Debian's aapt and framework-res are the only inputs Maven can't fetch; then one mvn command
# (with no arguments: clean test).
set -e
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi
[ $# -gt 0 ] || set -- clean test
exec mvn -B "$@"
