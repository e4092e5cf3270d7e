#!/bin/sh
# Starts a GigaSpaces agent with 6 containers (3 GB a machine, 0.5 GB a partition) that finds
# the lookup services at $1 (the GSM IPs, comma-separated), and waits until it is up.
cd /opt
sh cloudfiles.sh || exit 1
export LOOKUPLOCATORS=$1
nohup gigaspaces/bin/gs-agent.sh gsa.global.lus 0 gsa.lus 0 gsa.global.gsm 0 gsa.gsm 0 gsa.gsc 6 > gs-agent.log 2>&1 &
until grep -q "GSA started successfully" gs-agent.log; do sleep 1; done
cat gs-agent.log
