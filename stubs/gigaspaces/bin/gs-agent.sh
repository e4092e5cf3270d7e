#!/bin/sh
# Stand-in for the GigaSpaces agent (gs-agent.sh): starts nothing. It records the services and
# counts it was asked for, and the lookup locators, in gs-agent.txt of the server's /opt, prints
# them and reports a successful start.
opt=$(cd "$(dirname "$0")/../.." && pwd)
echo "services: $* LOOKUPLOCATORS: $LOOKUPLOCATORS" >> "$opt/gs-agent.txt"
cat "$opt/gs-agent.txt"
echo "GSA started successfully"
