#!/bin/sh
# Makes the certificate chain the app trusts and the stand-in server presents:
# root -> intermediate -> server (CN=localhost, SAN dns:localhost), with keytool only.
# Writes src/main/assets/{root,intermediate,rom_production}.cer and stubs/server.p12.
set -e
cd "$(dirname "$0")"
W=$(mktemp -d)
KT="keytool -storetype PKCS12 -storepass changeit -keypass changeit"; V=36500
$KT -genkeypair -keystore $W/root.p12 -alias root -dname "CN=Stand-in Root CA" -keyalg RSA -keysize 2048 -validity $V -ext bc:c
$KT -genkeypair -keystore $W/ca.p12 -alias ca -dname "CN=Stand-in Intermediate CA" -keyalg RSA -keysize 2048 -validity $V -ext bc:c
rm -f server.p12
$KT -genkeypair -keystore server.p12 -alias server -dname "CN=localhost" -keyalg RSA -keysize 2048 -validity $V
$KT -exportcert -keystore $W/root.p12 -alias root -rfc -file $W/root.cer
$KT -certreq -keystore $W/ca.p12 -alias ca -file $W/ca.csr
$KT -gencert -keystore $W/root.p12 -alias root -infile $W/ca.csr -outfile $W/intermediate.cer -rfc -validity $V -ext BC:c=ca:true,pathlen:0 -ext KU:c=keyCertSign,cRLSign
cat $W/root.cer $W/intermediate.cer > $W/ca-chain.pem
$KT -importcert -keystore $W/ca.p12 -alias ca -file $W/ca-chain.pem -noprompt
$KT -certreq -keystore server.p12 -alias server -file $W/server.csr
$KT -gencert -keystore $W/ca.p12 -alias ca -infile $W/server.csr -outfile $W/server.cer -rfc -validity $V -ext SAN=dns:localhost -ext KU:c=digitalSignature,keyEncipherment -ext EKU=serverAuth
cat $W/root.cer $W/intermediate.cer $W/server.cer > $W/server-chain.pem
$KT -importcert -keystore server.p12 -alias server -file $W/server-chain.pem -noprompt
A=../src/main/assets; mkdir -p $A
cp $W/root.cer $A/root.cer; cp $W/intermediate.cer $A/intermediate.cer; cp $W/server.cer $A/rom_production.cer
rm -rf $W
