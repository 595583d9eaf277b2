#!/usr/bin/env bash
# Starts the Jira stand-in of stubs/jira in the background on https://localhost:8443, unless it runs
# already, and waits until it answers. It accepts the Jira user jira@example.com with the API token
# jira-api-token; its certificate lands in target/jira-stub.p12, which the back end's JVM trusts.
set -euo pipefail
cd "$(dirname "$0")/.."

answers() { (exec 3<>/dev/tcp/localhost/8443) 2>/dev/null; }
if [ -f target/jira-stub.p12 ] && answers; then
	exit 0
fi
mkdir -p target
nohup java stubs/jira/JiraStub.java 8443 stubs/jira/data jira@example.com jira-api-token target/jira-stub.p12 \
	> target/jira-stub.log 2>&1 &
for i in $(seq 60); do
	answers && exit 0
	sleep 1
done
cat target/jira-stub.log
exit 1
