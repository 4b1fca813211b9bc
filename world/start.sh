#!/usr/bin/env bash
# Starts the local DNS world of the tests and the example (see ../shared/PROJECT.md): one BIND 9
# named with a view per destination address, and the ITAR stand-in of stubs/.
#   127.0.0.1  recursive resolver, root hint 127.0.0.2
#   127.0.0.2  the root zone, delegating test. with glue and DS
#   127.0.0.3, 127.0.0.4  ns1.test and ns2.test, authoritative for test., signed at each start
# Writes into world/run: the signed zones, the key plan (keyplan.txt), the ITAR anchors
# (anchors.xml), the JVM's hosts file (hosts) and the trust store of the ITAR stand-in.
# Needs root (interface addresses, port 53 and 443) and bind9, bind9-utils and a JDK.
set -euo pipefail
WORLD=$(cd "$(dirname "$0")" && pwd)
RUN=$WORLD/run
"$WORLD/stop.sh" >/dev/null 2>&1 || true
rm -rf "$RUN"
mkdir -p "$RUN"
cd "$RUN"

LO=$(ip -4 addr show dev lo)
for n in 2 3 4; do
	[[ $LO == *"inet 127.0.0.$n/"* ]] || ip addr add 127.0.0.$n/8 dev lo
done

# test.: a KSK and a ZSK, RSASHA1, the one algorithm of both BIND and the verifier of dnsjava 2.0.8
KSK=$(dnssec-keygen -q -K "$RUN" -a RSASHA1 -b 2048 -f KSK -n ZONE test.)
ZSK=$(dnssec-keygen -q -K "$RUN" -a RSASHA1 -b 1024 -n ZONE test.)
KSK_TAG=$((10#${KSK##*+}))
ZSK_TAG=$((10#${ZSK##*+}))
SERIAL=$(date -u +%s)

cat > test.db <<ZONE
\$TTL 3600
@	IN SOA ns1.test. hostmaster.nic.test. ( $SERIAL 7200 1800 1209600 3600 )
	IN NS ns1.test.
	IN NS ns2.test.
ns1	IN A 127.0.0.3
ns2	IN A 127.0.0.4
; a name that is a CNAME, for the nameserver checks
alias	IN CNAME ns1.test.
ZONE
dnssec-signzone -q -S -K "$RUN" -d "$RUN" -o test. -f test.db.signed test.db >/dev/null

cat > root.db <<ZONE
\$TTL 3600
.	IN SOA ns.root. hostmaster.nic.test. ( $SERIAL 7200 1800 1209600 3600 )
.	IN NS ns.root.
ns.root.	IN A 127.0.0.2
test.	IN NS ns1.test.
test.	IN NS ns2.test.
ns1.test.	IN A 127.0.0.3
ns2.test.	IN A 127.0.0.4
ZONE
# the DS of test., SHA-1 and SHA-256, for the root zone and the ITAR anchors
DS=$(dnssec-dsfromkey -a SHA-1 "$KSK.key"; dnssec-dsfromkey -a SHA-256 "$KSK.key")
echo "$DS" >> root.db

cat > hint.db <<ZONE
.	3600000 IN NS ns.root.
ns.root.	3600000 IN A 127.0.0.2
ZONE

cat > named.conf <<CONF
options {
	directory "$RUN";
	pid-file "$RUN/named.pid";
	listen-on port 53 { 127.0.0.1; 127.0.0.2; 127.0.0.3; 127.0.0.4; };
	listen-on-v6 { none; };
	dnssec-validation no;
	minimal-responses no;
};
controls { };
view "resolver" {
	match-destinations { 127.0.0.1; };
	recursion yes;
	allow-recursion { any; };
	zone "." { type hint; file "hint.db"; };
};
view "root" {
	match-destinations { 127.0.0.2; };
	recursion no;
	zone "." { type primary; file "root.db"; };
};
view "test" {
	match-destinations { 127.0.0.3; 127.0.0.4; };
	recursion no;
	zone "test" { type primary; file "test.db.signed"; };
};
CONF
named -c "$RUN/named.conf" -u root

# the key plan: the active set dated a day ago, the next one in ten days; it expires in 40 days
NOW=$(date -u +%s)
cat > keyplan.txt <<PLAN
# OPTIONS --period=2592000 --ttl=3600 --zsk-offset=0 --generations=2 --sig-ext=2 --drift-margin=0
$((NOW - 86400)) B $ZSK_TAG:5:Z $KSK_TAG:5:K:S
$((NOW + 864000)) D $ZSK_TAG:5:Z $KSK_TAG:5:K:S
PLAN

# the ITAR anchors: the DS records of test.
{
	echo '<?xml version="1.0" encoding="UTF-8"?>'
	echo '<trustanchors>'
	echo "<zone name=\".\" serial=\"$(date -u +%Y%m%d)01\">"
	echo '  <delegation type="local" name="test." id="1">'
	id=0
	while read -r _ _ _ tag alg type hex; do
		id=$((id + 1))
		echo "    <ds keytag=\"$tag\" algorithm=\"$alg\" digesttype=\"$type\" id=\"$id\">"
		echo "      <digest>$hex</digest>"
		echo '    </ds>'
	done <<< "$DS"
	echo '  </delegation>'
	echo '</zone>'
	echo '</trustanchors>'
} > anchors.xml

# every name that a JVM of the project looks up, so that no lookup leaves it
cat > hosts <<HOSTS
127.0.0.1 localhost
127.0.0.1 itar.iana.org itar.iana.org.
127.0.0.2 ns.root ns.root.
127.0.0.3 ns1.test ns1.test.
127.0.0.4 ns2.test ns2.test.
HOSTS

# the ITAR stand-in: a certificate for itar.iana.org, and the trust store that the JVMs get
keytool -genkeypair -alias itar -keyalg RSA -keysize 2048 -validity 30 -dname CN=itar.iana.org \
	-ext san=dns:itar.iana.org -keystore itar-server.p12 -storetype PKCS12 -storepass changeit 2>/dev/null
keytool -exportcert -alias itar -keystore itar-server.p12 -storepass changeit -rfc -file itar.crt 2>/dev/null
keytool -importcert -noprompt -alias itar -file itar.crt -keystore itar-trust.p12 -storetype PKCS12 \
	-storepass changeit >/dev/null 2>&1
nohup java "$WORLD/../stubs/ItarServer.java" 127.0.0.1 443 itar-server.p12 changeit anchors.xml \
	> itar.log 2>&1 &
echo $! > itar.pid

# wait for both servers to answer
for i in $(seq 1 60); do
	if (exec 3<>/dev/tcp/127.0.0.3/53) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
		echo "world started: test. KSK $KSK_TAG, ZSK $ZSK_TAG, files in $RUN"
		exit 0
	fi
	sleep 0.5
done
echo "world did not start" >&2
cat itar.log >&2
exit 1
