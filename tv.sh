#!/bin/sh
# The start: the Jellyfin stand-in and the app in Robolectric on a TV, driven by remote keys from stdin
# (help lists them). JVM options go first: ./tv.sh -Dtv.shots=DIR. NOBUILD=1 skips the build.
set -e
cd "$(dirname "$0")"
if [ -z "$NOBUILD" ]; then
  # </dev/null: the aapt step would otherwise swallow piped stdin lines
  ./build.sh -q test-compile dependency:build-classpath \
    -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test </dev/null >&2
fi
exec java -Xmx3g "$@" -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" stubs.tv.TvMainKt
