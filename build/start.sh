#!/usr/bin/env bash
# Starts the app in its host, Robolectric: serves the podcast host stand-in (stubs/podcast-host) on
# port 8968, launches the list screen named by $1 (default Podcast25968) as the launcher would, prints
# what it shows and saves a screenshot as target/<name>.png.
set -euo pipefail
cd "$(dirname "$0")/.."
python3 -m http.server 8968 --bind 127.0.0.1 --directory stubs/podcast-host >/dev/null 2>&1 &
host=$!
trap 'kill "$host"' EXIT
mvn -B -q test -Dtest=Start -Dpodcast="${1:-Podcast25968}" "${@:2}"
