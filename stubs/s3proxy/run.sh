#!/bin/sh
# Stand-in for a MinIO server (tests and tries): s3proxy with its filesystem backend on 127.0.0.1.
# Usage: stubs/s3proxy/run.sh [PORT] [DATA_DIR]   defaults 9000 and /tmp/s3proxy-data;
# access key / secret from S3_ACCESS_KEY / S3_SECRET_KEY, defaults s3access / s3secret.
cd "$(dirname "$0")" || exit 1
[ -d target/lib ] && [ -d target/classes ] || mvn -B -q package || exit 1
port=${1:-9000}; dir=${2:-/tmp/s3proxy-data}
mkdir -p "$dir"
props=target/s3proxy-$port.properties
cat > "$props" <<PROPS
s3proxy.endpoint=http://127.0.0.1:$port
s3proxy.authorization=aws-v2-or-v4
s3proxy.identity=${S3_ACCESS_KEY:-s3access}
s3proxy.credential=${S3_SECRET_KEY:-s3secret}
jclouds.provider=filesystem-nio2
jclouds.filesystem.basedir=$dir
PROPS
exec java -Dlogback.configurationFile=logback.xml -cp 'target/classes:target/lib/*' stubs.S3ProxyLauncher --properties "$props"
