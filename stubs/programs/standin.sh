#!/bin/sh
# Shared start of the program stand-ins (libovs.so, libovo.so, libovt.so): runs ProgramStandIn.java
# (JDK single-file launch, no build step) as program $1 with the remaining arguments.
# The run can make one start exit: a file $1.exit in the working folder holding a number of seconds
# makes this start wait that long and exit with 1 (the file is used up; the next start runs
# normally).
name=$1
if [ -f "$name.exit" ]; then
  s=$(cat "$name.exit")
  rm -f "$name.exit"
  echo "$name stand-in: exiting after ${s}s as $name.exit asks"
  echo "exit after ${s}s" >> "$name.log"
  sleep "$s"
  exit 1
fi
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -XX:TieredStopAtLevel=1 -Xshare:auto \
  "$(dirname "$0")/ProgramStandIn.java" "$@"
