#!/bin/sh
# Fetches the GigaSpaces distribution from Cloud Files into /opt/gigaspaces, unless it is there.
# Set GIGASPACES_URL to the Cloud Files URL of your GigaSpaces zip.
GIGASPACES_URL=""

cd /opt
if [ ! -d gigaspaces ]; then
    wget -q -O gigaspaces.zip "$GIGASPACES_URL" || exit 1
    unzip -q gigaspaces.zip || exit 1
    # the zip holds one folder, gigaspaces-<edition>-<version>
    mv gigaspaces-* gigaspaces
    rm gigaspaces.zip
fi
