#!/usr/bin/env bash
# Starts the app in Robolectric with the API stand-in, driven from standard input (see README):
#   tools/start.sh          the phone app (HomeActivity)
#   tools/start.sh tv       the TV app (TvHomeActivity)
cd "$(dirname "$0")/.." || exit 1
# The build runs first with its own stdin, so that the resource step doesn't consume the commands.
mvn -q -B test-compile < /dev/null || exit 1
exec mvn -q -B exec:java -Dexec.mainClass=tv.vhx.host.HostKt -Dexec.classpathScope=test \
  -Dexec.cleanupDaemonThreads=false -Dvhx.device="${1:-phone}"
