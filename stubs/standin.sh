#!/usr/bin/env bash
# Starts a plug-in part in the stand-in host: builds the part and what it needs (no tests, nothing installed),
# writes its classpath, then runs standin.host.StandinHost on it.
#   bash stubs/standin.sh <part-folder> [wiki|tracker]
# Settings as JAVA_OPTS, e.g. JAVA_OPTS="-Dstandin.port=19020 -Dstandin.home=/tmp/h" (see StandinHost).
set -euo pipefail
cd "$(dirname "$0")/.."
part=${1:?usage: stubs/standin.sh <part-folder> [wiki|tracker]}
part=${part%/}
mvn -q -B -ntp -pl "$part" -am package dependency:build-classpath -DskipTests \
    -Dmdep.outputFile=target/standin.classpath
cd "$part"
exec java ${JAVA_OPTS:-} -cp "target/classes:$(cat target/standin.classpath)" standin.host.StandinHost ${2:-}
