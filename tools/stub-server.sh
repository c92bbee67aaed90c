#!/usr/bin/env bash
# Start the stand-in web service (stubs/server) on 127.0.0.1:PORT (default 8443; 0 picks a free port).
# Its key and trust store go to target/stub-server; the app's JVM trusts it through
# -Djavax.net.ssl.trustStore=target/stub-server/truststore.p12 (password changeit).
set -euo pipefail
cd "$(dirname "$0")/.."
sh stubs/server/make-keys.sh target/stub-server
mkdir -p target/stub-server/classes
javac -d target/stub-server/classes $(find stubs/server/java -name '*.java')
exec java -cp target/stub-server/classes stubserver.StubServer "${1:-8443}" target/stub-server
