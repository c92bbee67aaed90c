#!/bin/sh
# Stand-in for the app's web service, for development and tests: makes its self-signed TLS key.
# Usage: make-keys.sh DIR
# Makes (when missing) DIR/server.p12 (key and certificate for localhost / 127.0.0.1), DIR/truststore.p12
# (the certificate only, for -Djavax.net.ssl.trustStore) and DIR/server.crt (PEM, for curl --cacert).
# Every password is "changeit".
set -e
DIR=${1:?usage: make-keys.sh DIR}
mkdir -p "$DIR"
if [ ! -f "$DIR/server.p12" ]; then
  rm -f "$DIR/truststore.p12" "$DIR/server.crt"
  keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=localhost" -ext "SAN=dns:localhost,ip:127.0.0.1" \
    -keystore "$DIR/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
fi
if [ ! -f "$DIR/server.crt" ]; then
  keytool -exportcert -rfc -alias stubserver -keystore "$DIR/server.p12" -storepass changeit -file "$DIR/server.crt"
fi
if [ ! -f "$DIR/truststore.p12" ]; then
  # No MAC and no certificate encryption, so a JVM reads it with or without javax.net.ssl.trustStorePassword.
  keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE \
    -importcert -noprompt -alias stubserver -file "$DIR/server.crt" \
    -keystore "$DIR/truststore.p12" -storetype PKCS12 -storepass changeit
fi
