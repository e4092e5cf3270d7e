#!/bin/sh
# Deploys a partitioned data grid: deploy-datagrid.sh <partitions> <backups> <name>
cd /opt
gigaspaces/bin/gs.sh deploy-space -cluster schema=partitioned-sync2backup total_members=$1,$2 $3
