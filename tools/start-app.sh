#!/usr/bin/env bash
# Start the app under Robolectric and run steps, one an argument, e.g.
#   tools/start-app.sh "type:et_server=https://127.0.0.1:PORT/" "type:et_email=ann@example.com" ...
# Options (before the steps): --large (a tablet screen).
# Each step's screen goes to target/app-run/step-N.png and step-N.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
qualifiers=""
if [ "${1:-}" = "--large" ]; then qualifiers=large; shift; fi
mkdir -p target/app-run
rm -f target/app-run/step-*
printf '%s\n' "$@" > target/app-run/steps.txt
exec mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dapp.steps="$PWD/target/app-run/steps.txt" -Dapp.qualifiers="$qualifiers"
