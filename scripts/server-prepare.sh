#!/usr/bin/env bash
# Makes what the backend stand-in (stubs/server) and the JVMs that reach it need, under target/server:
# a hosts file mapping its host names to 127.0.0.1 (-Djdk.net.hosts.file), a key store with its
# self-signed key for all those names, and a trust store with its certificate (-Djavax.net.ssl.trustStore).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
dir="$base/target/server"
mkdir -p "$dir"
hosts=(api.kiosk.example content.kiosk.example content-cap.kiosk.example static.kiosk.example
       static.publisher.example static.cdn.example online.kiosk.example)
{
  echo "127.0.0.1 localhost $(hostname)"
  for h in "${hosts[@]}"; do echo "127.0.0.1 $h"; done
} > "$dir/hosts"

if [[ ! -f $dir/keystore || ! -f $dir/truststore ]]; then
  keytool="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"
  rm -f "$dir/keystore" "$dir/truststore" "$dir/server.crt"
  san=$(printf 'dns:%s,' "${hosts[@]}")
  "$keytool" -genkeypair -noprompt -alias kiosk -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=kiosk.example" \
    -ext "SAN=${san%,}" -storetype PKCS12 -keystore "$dir/keystore" -storepass changeit -keypass changeit
  "$keytool" -exportcert -rfc -alias kiosk -keystore "$dir/keystore" -storepass changeit -file "$dir/server.crt"
  "$keytool" -importcert -noprompt -alias kiosk -file "$dir/server.crt" -storetype PKCS12 \
    -keystore "$dir/truststore" -storepass changeit
fi
