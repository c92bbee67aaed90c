#!/usr/bin/env bash
# Start the app under Robolectric and run steps, one an argument, e.g.
#   tools/start-app.sh "type:et_server=https://127.0.0.1:PORT/" "type:et_email=ann@example.com" ...
# Options (before the steps): --large (a tablet screen), --default-server (the stand-in is the
# app's default root, reached with the server field empty).
# Each step's screen goes to target/app-run/step-N.png and step-N.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
qualifiers=""
default_server=false
while [ "${1:-}" = "--large" ] || [ "${1:-}" = "--default-server" ]; do
  if [ "$1" = "--large" ]; then qualifiers=large; else default_server=true; fi
  shift
done
mkdir -p target/app-run
rm -f target/app-run/step-*
printf '%s\n' "$@" > target/app-run/steps.txt
exec mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dapp.steps="$PWD/target/app-run/steps.txt" -Dapp.qualifiers="$qualifiers" -Dapp.defaultServer="$default_server"
