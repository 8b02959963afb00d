#!/usr/bin/env bash
# Installs what the build needs beyond Maven: Debian's aapt, the framework resources it links
# against, and unzip for the AARs.
set -euo pipefail
if ! command -v aapt > /dev/null || ! command -v unzip > /dev/null \
        || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    sudo=$([ "$(id -u)" -eq 0 ] || echo sudo)
    $sudo apt-get update -qq
    $sudo apt-get install -y -qq aapt android-framework-res unzip
fi
