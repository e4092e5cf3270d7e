#!/bin/sh
# Stand-in for the GigaSpaces command line (gs.sh): deploys nothing. It records the command and
# its arguments in gs.txt of the server's /opt and prints them.
opt=$(cd "$(dirname "$0")/../.." && pwd)
echo "$*" >> "$opt/gs.txt"
cat "$opt/gs.txt"
