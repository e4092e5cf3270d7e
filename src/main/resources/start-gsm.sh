#!/bin/sh
# Starts a GigaSpaces agent with a lookup service and a GSM, and waits until it is up.
cd /opt
sh cloudfiles.sh || exit 1
nohup gigaspaces/bin/gs-agent.sh gsa.global.lus 0 gsa.lus 1 gsa.global.gsm 0 gsa.gsm 1 gsa.gsc 0 > gs-agent.log 2>&1 &
until grep -q "GSA started successfully" gs-agent.log; do sleep 1; done
cat gs-agent.log
