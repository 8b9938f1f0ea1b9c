#!/bin/sh
# attach-agent.sh: loads the coverage agent (iw-instrumentation.jar) into a running JVM, the IS.
# Called by iw.test.agent.coverage.AgentAttacher as:
#   attach-agent.sh <java home> <pid> <jdk6 flag> <jar path>
# The attacher main class (iw.test.instrumentation.Attach) is in the agent jar itself. The jdk6
# flag is accepted for the caller's sake; a JDK before 9 keeps the attach API in lib/tools.jar,
# which is put on the class path whenever it exists.
if [ $# -lt 4 ]; then
	echo "usage: $0 <java home> <pid> <jdk6 flag> <jar path>" >&2
	exit 2
fi
cp="$4"
if [ -f "$1/lib/tools.jar" ]; then
	cp="$cp:$1/lib/tools.jar"
fi
exec "$1/bin/java" -cp "$cp" iw.test.instrumentation.Attach "$2" "$4"
