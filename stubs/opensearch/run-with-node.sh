#!/usr/bin/env bash
# Stand-in host for the tests and the example: starts the real OpenSearch node of this folder in the
# background, waits until it answers on 127.0.0.1 (port OPENSEARCH_PORT, 9200 by default), runs the
# command it is given, then stops the node. Its exit code is the command's.
set -u
here=$(cd "$(dirname "$0")" && pwd)
port=${OPENSEARCH_PORT:-9200}
mkdir -p "$here/target"
log="$here/target/opensearch-node.log"
mvn -B -q -f "$here/pom.xml" compile exec:java -Dexec.args="$port" > "$log" 2>&1 &
node=$!
trap 'kill $node 2>/dev/null; wait $node 2>/dev/null' EXIT
until curl -s -o /dev/null "http://127.0.0.1:$port"; do
    if ! kill -0 $node 2>/dev/null; then
        echo "The OpenSearch node did not start; its log:" >&2
        cat "$log" >&2
        exit 1
    fi
    sleep 1
done
echo "OpenSearch node up on http://127.0.0.1:$port (log: $log)"
"$@"
