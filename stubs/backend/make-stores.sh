#!/bin/sh
# Regenerates the backend stand-in's TLS stores (passwords: changeit) and its hosts file.
set -e
cd "$(dirname "$0")"
HOSTS="www.vendor.example www.company.example www.backend.example www.service.example www.portal.example www.partner.example www.partner-portal.example www.download-host.example login.partner.example"
SAN=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)
rm -f backend.p12 truststore.p12 backend.crt
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 36500 -dname CN=www.vendor.example \
    -ext "SAN=${SAN%,}" -keystore backend.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias backend -keystore backend.p12 -storepass changeit -file backend.crt
keytool -importcert -noprompt -alias backend -file backend.crt -keystore truststore.p12 -storetype PKCS12 -storepass changeit
rm backend.crt
echo "127.0.0.1 localhost $HOSTS" > hosts
