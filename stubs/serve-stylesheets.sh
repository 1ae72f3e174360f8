#!/usr/bin/env bash
# Stand-in for the stylesheet update server, which cannot be had here. It serves a folder over
# HTTP on localhost:8765, the address that the settings .properties file in res/ names,
# through python3's http.server. With no folder given it serves target/stylesheet-server/, filled
# with the bundled stylesheets under the names that the settings file asks for; put a changed
# .xsl there (or a .zip holding an .xsl of the same base name) to see an update.
set -euo pipefail
DIR="${1:-}"
[ -n "$DIR" ] && DIR="$(realpath "$DIR")"
cd "$(dirname "$0")/.."
if [ -z "$DIR" ]; then
    DIR=target/stylesheet-server
    mkdir -p "$DIR"
    cp -n src/main/resources/res/foglio_di_stile_esteso.xsl "$DIR/foglio_di_stile_esteso_server.xsl"
    cp -n src/main/resources/res/fatturapa_v1.2.xsl "$DIR/fatturapa_v1.2_server.xsl"
fi
exec python3 -m http.server "${PORT:-8765}" --bind 127.0.0.1 --directory "$DIR"
