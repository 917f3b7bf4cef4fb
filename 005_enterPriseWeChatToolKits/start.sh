#!/usr/bin/env bash
# Builds part 005, starts the stand-in tracker (port 19061) and chat service (19062) and then the application
# at http://localhost:19060/weChatToolKits against them (settings: target/weChatToolKits/WEB-INF/classes/weChatToolKits.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -pl 005_enterPriseWeChatToolKits -am test-compile dependency:build-classpath \
    -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
cd 005_enterPriseWeChatToolKits
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" standin.servers.StandinServers 19061 19062 &
STANDINS=$!
trap 'kill $STANDINS' EXIT
java -cp "$CP" com.prilano.plugin.enterPriseWeChatToolKits.TomcatStart 19060 target/weChatToolKits
