#!/usr/bin/env bash
# Runs one of the program's own tools (a class with a main of its own) as the product runs its programs: from the
# product's bin folder, on the built classes and their classpath, with the exports the program needs and the product
# home in the system properties its classes read (server.home, server.dir, product.home, SERVER_HOME).
# Usage: bin/run.sh <class> [arguments]; builds the program first when bin/start.sh has not.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
HOME_DIR=$ROOT/home
[ $# -ge 1 ] || { echo "usage: bin/run.sh <class> [arguments]" >&2; exit 2; }

if [ ! -d target/classes ] || [ ! -s target/classpath.txt ]; then
  mvn -B -q package -DskipTests
  mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
fi

mkdir -p "$HOME_DIR/bin" && cd "$HOME_DIR/bin"
exec java --add-exports java.base/sun.security.x509=ALL-UNNAMED \
  --add-exports java.base/sun.security.provider.certpath=ALL-UNNAMED \
  --add-exports java.management/sun.management=ALL-UNNAMED \
  -Dserver.home="$HOME_DIR" -Dserver.dir="$HOME_DIR" -Dproduct.home="$HOME_DIR" -DSERVER_HOME="$HOME_DIR" \
  -cp "$ROOT/target/classes:$(cat "$ROOT/target/classpath.txt")" "$@"
