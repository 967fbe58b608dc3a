#!/usr/bin/env bash
# The start command: boots the application and a launcher activity under Robolectric (which plays
# Android), prints the screen as text and reads remote-control keys from standard input, one a line:
# up, down, left, right, enter, back, "text WORDS", "wait MS", "open CLASS|URI", or a KeyEvent name.
# Usage: tools/start.sh [default | ACTIVITY_CLASS | URI]   (default: the settings launcher)
# MAVEN_OPTS="-Dstart.storage=DIR" mounts DIR as a USB drive; START_BUILD_DIR builds elsewhere than target/.
cd "$(dirname "$0")/.."
MAVEN_OPTS="${MAVEN_OPTS:--Xmx2g}" exec mvn -q -B -ntp test -Dtest=StartRunner -Dsurefire.failIfNoSpecifiedTests=false \
  -DforkCount=0 -Drobolectric.usePreinstrumentedJars=false -Dstart="${1:-default}" \
  ${START_BUILD_DIR:+-Dbuild.dir="$START_BUILD_DIR"}
