#!/usr/bin/env bash
# Starts the app under Robolectric (after `mvn test` has built it) and drives it from standard
# input: see README.md for the lines it reads.
set -euo pipefail
cd "$(dirname "$0")/.."
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.zalrefen.app.Start
