#!/bin/bash
# Starts the service the README's way: the Eureka registry (8761), the log-service stand-in (8762)
# and the zbus launcher (15555) from stubs/ in the background, each unless its port is already in
# use, then the service in Tomcat 9 through cargo on 127.0.0.1:8080 (pom properties such as
# -Dapp.port=8081 are passed on). MariaDB must be running (see README). Ctrl-C stops everything.
set -e
cd "$(dirname "$0")/.."
up() { (echo > /dev/tcp/127.0.0.1/$1) 2>/dev/null; }
[ -f stubs/eureka-server/target/eureka-server.jar ] || (cd stubs/eureka-server && mvn -B -q package -DskipTests)
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP=target/classes:$(cat target/cp.txt)
LOGCONF=-Dlogback.configurationFile=src/main/webapp/WEB-INF/logback.xml
trap 'kill $PIDS 2>/dev/null' EXIT INT TERM
up 8761 || { java -jar stubs/eureka-server/target/eureka-server.jar > target/eureka.log 2>&1 & PIDS="$PIDS $!"; }
for i in $(seq 60); do up 8761 && break; sleep 1; done
up 8762 || { java $LOGCONF -cp "$CP" stubs.LogServiceStandIn 8762 > target/log-service.log 2>&1 & PIDS="$PIDS $!"; }
up 15555 || { java $LOGCONF -cp "$CP" stubs.ZbusLauncher 15555 > target/zbus.log 2>&1 & PIDS="$PIDS $!"; }
mvn -B package cargo:run -DskipTests "$@"
