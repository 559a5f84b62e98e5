#!/usr/bin/env bash
# Starts the app under Robolectric against the stand-in content server (README):
#   scripts/start.sh SCREEN_FILE SECONDS [OUT_DIR]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g -XX:TieredStopAtLevel=1 \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  com.evroza.booking.start.Start "$@"
