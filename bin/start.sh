#!/usr/bin/env bash
# Builds the program and starts it with what it needs: PostgreSQL, then Elasticsearch 6.8.23 (from Maven Central,
# unpacked into home/ES on first use, run as an unprivileged user on the port of home/conf/elasticsearch.yml),
# then com.calvodex.rmp.common.Starter (web server on the port of home/conf/server.xml).
# `bin/start.sh services` brings up PostgreSQL and Elasticsearch only (what the tests need) and returns.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
HOME_DIR=$ROOT/home
ES=$HOME_DIR/ES
ES_VERSION=6.8.23
ES_USER=rmp-es

[ "${1:-}" = services ] || mvn -B -q package -DskipTests

# PostgreSQL (the address of src/main/resources/conf/database_params.properties)
if ! pg_isready -q -h localhost -p 5432; then
  pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql)" main start
  for _ in $(seq 30); do pg_isready -q -h localhost -p 5432 && break; sleep 1; done
fi

# Elasticsearch: the distribution with its security module, which serves the HTTPS the program's client speaks
if [ ! -x "$ES/bin/elasticsearch" ]; then
  mvn -B -q dependency:copy -Dartifact=org.elasticsearch.distribution.zip:elasticsearch:$ES_VERSION:zip -DoutputDirectory=target/es
  rm -rf target/es/unpacked && unzip -q target/es/elasticsearch-$ES_VERSION.zip -d target/es/unpacked
  rm -rf "$ES" && mv target/es/unpacked/elasticsearch-$ES_VERSION "$ES"
  case "$(uname -m)" in x86_64|amd64) ;; *) sed -i '/UseAVX/d' "$ES/config/jvm.options" ;; esac
  # the address ESUtil connects to: this host's name as Java resolves it
  HOST_ADDRESS=$(getent ahostsv4 "$(hostname)" | awk 'NR==1 {print $1}')
  { sed "s/^network.host: .*/network.host: ${HOST_ADDRESS:-127.0.0.1}/" "$HOME_DIR/conf/elasticsearch.yml"
    echo "path.data: $HOME_DIR/esdata"
    echo "path.logs: $HOME_DIR/logs/eslogs"; } > "$ES/config/elasticsearch.yml"
  # the certificates the program's client presents and trusts (ESSecurityUtil), which the node serves too
  mkdir -p "$ES/config/RMP-NODE1"
  (cd "$ES/config" &&
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout root_ca.key -out root_ca.pem \
      -subj "/C=US/ST=US/L=none/O=none/OU=none/CN=root.recoverymanager" 2>/dev/null &&
    openssl req -newkey rsa:2048 -nodes -keyout RMP-NODE1/RMP-NODE1_client.key -out RMP-NODE1/RMP-NODE1_client.csr \
      -subj "/C=US/ST=US/L=none/O=none/OU=none/CN=RMP-NODE1.recoverymanager" 2>/dev/null &&
    openssl x509 -req -days 3650 -in RMP-NODE1/RMP-NODE1_client.csr -CA root_ca.pem -CAkey root_ca.key -CAcreateserial \
      -out RMP-NODE1/RMP-NODE1_client.pem 2>/dev/null)
fi
ES_HOST=$(sed -n 's/^network.host: //p' "$ES/config/elasticsearch.yml")
ES_PORT=$(sed -n 's/^http.port: //p' "$ES/config/elasticsearch.yml")
es_up() {
  curl -sfk --cert "$ES/config/RMP-NODE1/RMP-NODE1_client.pem" --key "$ES/config/RMP-NODE1/RMP-NODE1_client.key" \
    "https://$ES_HOST:$ES_PORT/" >/dev/null
}
if ! es_up; then
  # the snapshot folder the program adds to path.repo (./../es_backup_archive from ES's working folder)
  mkdir -p "$HOME_DIR/esdata" "$HOME_DIR/logs/eslogs" "$HOME_DIR/es_backup_archive"
  # and the snapshot repositories the program names in path.repo (the database backup's RMPESBackup<id>), from ES's folder
  REPO_DIRS=()
  while read -r dir; do [ -z "$dir" ] || REPO_DIRS+=("$(cd "$ES" && mkdir -p "$dir" && cd "$dir" && pwd)"); done \
    < <(sed -n 's/^path.repo: *\[\(.*\)\]/\1/p' "$ES/config/elasticsearch.yml" | tr ',' '\n' | sed 's/^ *"//; s/" *$//')
  if [ "$(id -u)" = 0 ]; then
    # Elasticsearch refuses to run as root
    id -u "$ES_USER" >/dev/null 2>&1 || useradd --system --no-create-home --shell /usr/sbin/nologin "$ES_USER"
    chown -R "$ES_USER" "$ES" "$HOME_DIR/esdata" "$HOME_DIR/logs/eslogs" "$HOME_DIR/es_backup_archive" "${REPO_DIRS[@]}"
    runuser -u "$ES_USER" -- "$ES/bin/elasticsearch" -d -p "$ES/elasticsearch-pid.txt"
  else
    "$ES/bin/elasticsearch" -d -p "$ES/elasticsearch-pid.txt"
  fi
  for _ in $(seq 120); do es_up && break; sleep 1; done
  es_up || { echo "Elasticsearch did not start; see $HOME_DIR/logs/eslogs" >&2; exit 1; }
fi

[ "${1:-}" = services ] && exit 0

# The program, from the product's bin folder (its relative paths start there), as bin/run.sh runs the tools
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec bin/run.sh com.calvodex.rmp.common.Starter
