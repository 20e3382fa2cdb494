#!/usr/bin/env bash
# Installs, starts and stops the app's test servers: Debian's prosody (XMPP,
# 127.0.0.1:5222, domain localhost) and the web API stub (127.0.0.1:18080).
# Usage: servers.sh install|start|stop|test|register ID PASSWORD|app ID PASSWORD SECONDS
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
export PROSODY_DIR=$T/prosody
CFG=$PWD/stubs/prosody/prosody.cfg.lua
PKGS="aapt android-framework-res prosody"

install() {
  dpkg -s $PKGS >/dev/null 2>&1 && return
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $PKGS >/dev/null
}
wait_port() { # PORT WHAT
  for _ in $(seq 300); do
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return
    sleep 0.2
  done
  echo "$2 did not open port $1; see target/" >&2; return 1
}
kill_pid() { # PIDFILE NAME-IN-CMDLINE
  local p; p=$(cat "$1" 2>/dev/null) || return 0
  if grep -qa "$2" "/proc/$p/cmdline" 2>/dev/null; then
    kill "$p"
    while kill -0 "$p" 2>/dev/null; do sleep 0.1; done
  fi
  rm -f "$1"
}
up() { (exec 3<>/dev/tcp/127.0.0.1/5222 && exec 4<>/dev/tcp/127.0.0.1/18080) 2>/dev/null; }
register() { prosodyctl --config "$CFG" register "$1" localhost "$2" >/dev/null; }
stop() {
  kill_pid "$PROSODY_DIR/prosody.pid" prosody
  kill_pid "$T/webapi.pid" WebApiServer
}
start() {
  stop
  mkdir -p "$PROSODY_DIR"
  prosody --config "$CFG" -D
  wait_port 5222 prosody
  for id in 1001 1002 1003; do register $id secret; done
  nohup java stubs/server/WebApiServer.java 18080 stubs/server/users.properties \
    >"$T/webapi.log" 2>&1 &
  echo $! >"$T/webapi.pid"
  wait_port 18080 WebApiServer
}

case "${1:-}" in
  install|start|stop) "$1" ;;
  register) register "$2" "$3" ;;
  test) install; start; rc=0; mvn -B -ntp test || rc=$?; stop; exit $rc ;;
  app) # starts the servers unless they are up (another user's run), and stops only what it started;
    # builds unless another user's run is live, whose build it reuses
    install; own=; goal=test; rc=0
    if up; then
      pgrep -f -- -Dapp.user= >/dev/null && [ -f target/test-classes/AppStart.class ] && goal=surefire:test
    else start; own=1; fi
    register "$2" "$3"
    mvn -B -q $goal -Dtest=AppStart -Dapp.user="$2" -Dapp.password="$3" \
      -Dapp.seconds="$4" -Dapp.input=/proc/$$/fd/0 || rc=$?
    [ -z "$own" ] || stop; exit $rc ;;
  *) sed -n 4p "$0" >&2; exit 2 ;;
esac
