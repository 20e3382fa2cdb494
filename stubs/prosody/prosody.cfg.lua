-- Configures Debian's prosody as the app's XMPP server for tests and local runs.
-- Started by stubs/servers.sh, which sets PROSODY_DIR (e.g. target/prosody).
local dir = os.getenv("PROSODY_DIR") or "/tmp/prosody"
data_path = dir
pidfile = dir .. "/prosody.pid"
log = { info = dir .. "/prosody.log" }
certificates = dir -- none: plain c2s only
run_as_root = true -- root in CI; avoids needing prosody-readable checkout paths
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed" -- SCRAM-SHA-1 and PLAIN
storage = "internal"
modules_enabled = { "roster", "saslauth", "disco", "ping", "posix" }
modules_disabled = { "s2s", "s2s_auth_certs", "offline" } -- no stale packets across runs
VirtualHost "localhost"
