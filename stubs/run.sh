#!/bin/bash
# Starts the service the README's way: the Eureka registry (8761), the log-service stand-in (8762)
# and the zbus launcher (15555) from stubs/ in the background, then the service in Tomcat 9 through
# cargo on 127.0.0.1:8080. MariaDB must be running (see README). Ctrl-C stops everything.
set -e
cd "$(dirname "$0")/.."
[ -f stubs/eureka-server/target/eureka-server.jar ] || (cd stubs/eureka-server && mvn -B -q package -DskipTests)
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP=target/classes:$(cat target/cp.txt)
LOGCONF=-Dlogback.configurationFile=src/main/webapp/WEB-INF/logback.xml
java -jar stubs/eureka-server/target/eureka-server.jar > target/eureka.log 2>&1 & E=$!
trap 'kill $E $L $Z 2>/dev/null' EXIT INT TERM
for i in $(seq 60); do (echo > /dev/tcp/127.0.0.1/8761) 2>/dev/null && break; sleep 1; done
java $LOGCONF -cp "$CP" stubs.LogServiceStandIn 8762 > target/log-service.log 2>&1 & L=$!
java $LOGCONF -cp "$CP" stubs.ZbusLauncher 15555 > target/zbus.log 2>&1 & Z=$!
mvn -B package cargo:run -DskipTests "$@"
