#!/usr/bin/env bash
# Starts the stand-in server and the app under Robolectric; saves target/screen-login.png
# and, given an email and password, signs in and saves target/screen-home.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/prepare.sh
exec mvn -B -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false ${1:+-Demail=$1} ${2:+-Dpassword=$2}
