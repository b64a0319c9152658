#!/usr/bin/env bash
# Stand-in TLS certificate: makes the self-signed key pair that the stand-in servers in stubs/ serve
# HTTPS with, for the hosts in stubs/hosts. The tests' JVM trusts it (surefire's argLine).
set -euo pipefail
store=$1
[ -f "$store" ] && exit 0
mkdir -p "$(dirname "$store")"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=alravik.test" \
  -ext "SAN=dns:login.alravik.test,dns:user.alravik.test,dns:profile.alravik.test,dns:config.alravik.test" \
  -storetype PKCS12 -keystore "$store" -storepass changeit -keypass changeit
