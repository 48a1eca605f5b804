#!/usr/bin/env python3
"""Stand-in for the service's API server, which can't be had here.

Serves https://vpn.service.example/api on 127.0.0.1:443 (demo, activate, me, config,
payment-request), the subscription file at /sub, and answers each UDP datagram on the
tunnel endpoint's port. Keys and certificates are made in FOLDER on first start; the
app's JVM trusts FOLDER/trust.p12. Activation codes are the service's licence side: every
one is refused. Payment requests are kept and printed; access stays as it was (unpaid).
POST /api/admin/legacy {token} is for tests alone: that client then gets a pre-3.1 config.

    python3 stubs/api_server.py FOLDER [--demo-seconds N] [--excluded-apps a,b]
"""
import argparse, base64, json, os, secrets, ssl, subprocess, threading, time, socket
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
parser = argparse.ArgumentParser()
parser.add_argument("folder")
parser.add_argument("--demo-seconds", type=int, default=3 * 24 * 3600)
parser.add_argument("--excluded-apps", default="")
parser.add_argument("--udp-port", type=int, default=51820)
args = parser.parse_args()
excluded = [name for name in args.excluded_apps.split(",") if name]

os.makedirs(args.folder, exist_ok=True)
key, cert, trust = (os.path.join(args.folder, name) for name in ("key.pem", "cert.pem", "trust.p12"))
if not os.path.exists(trust):
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                    "-subj", "/CN=vpn.service.example", "-addext", "subjectAltName=DNS:vpn.service.example",
                    "-keyout", key, "-out", cert], check=True, capture_output=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "api", "-file", cert, "-keystore", trust,
                    "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)

server_key = base64.b64encode(secrets.token_bytes(32)).decode()
lock = threading.Lock()
clients = {}        # token -> {name, phone, expires, legacy}
by_device = {}      # device_token -> token
by_hash = {}        # device_hash -> token
payments = []


def client(token):
    record = clients[token]
    return {"active": time.time() < record["expires"], "name": record["name"], "phone": record["phone"],
            "expires_at": int(record["expires"] * 1000)}


def routing():
    return {"excluded_apps": excluded}


def config(token):
    number = list(clients).index(token) + 2
    lines = ["[Interface]", f"Address = 10.8.0.{number}/32", "DNS = 10.8.0.1",
             "Jc = 4", "Jmin = 40", "Jmax = 70"]
    if not clients[token]["legacy"]:
        lines += [f"S{i} = {12 + secrets.randbelow(50)}" for i in range(1, 5)]
        lines += [f"H{i} = {secrets.randbelow(2 ** 31)}" for i in range(1, 5)]
        lines += [f"HeaderProtectionKey = {base64.b64encode(secrets.token_bytes(32)).decode()}", "RandomTrailers = on"]
    lines += ["", "[Peer]", f"PublicKey = {server_key}", "AllowedIPs = 0.0.0.0/0, ::/0",
              f"Endpoint = 127.0.0.1:{args.udp_port}", "PersistentKeepalive = 25"]
    return "\n".join(lines) + "\n"


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, kind="application/json"):
        data = body.encode() if isinstance(body, str) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def token(self):
        header = self.headers.get("Authorization", "")
        token = header[len("Bearer "):] if header.startswith("Bearer ") else ""
        return token if token in clients else None

    def do_GET(self):
        with lock:
            if self.path == "/sub":
                with open(os.path.join(HERE, "subscription.txt")) as file:
                    return self.answer(200, file.read(), "text/plain")
            token = self.token()
            if self.path not in ("/api/me", "/api/config"):
                return self.answer(404, {"error": "Не найдено"})
            if token is None:
                return self.answer(401, {"error": "Требуется активация"})
            if self.path == "/api/me":
                return self.answer(200, {"client": client(token), "routing": routing()})
            if not client(token)["active"]:
                return self.answer(403, {"error": "Доступ завершён"})
            protocol = "AmneziaWG 1.0" if clients[token]["legacy"] else "AmneziaWG 3.1"
            self.answer(200, {"protocol": protocol, "config": config(token), "routing": routing()})

    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", "0"))) or b"{}")
        except ValueError:
            return self.answer(400, {"error": "Неверный запрос"})
        with lock:
            if self.path == "/api/demo":
                if not all(body.get(field) for field in ("public_key", "device_token", "device_hash")):
                    return self.answer(400, {"error": "Неверный запрос"})
                token = by_device.get(body["device_token"])
                if token is None:
                    if body["device_hash"] in by_hash:
                        return self.answer(409, {"error": "Демодоступ на этом устройстве уже использован"})
                    token = secrets.token_urlsafe(32)
                    clients[token] = {"name": "", "phone": body.get("phone", ""), "legacy": False,
                                      "expires": time.time() + args.demo_seconds}
                    by_device[body["device_token"]] = by_hash[body["device_hash"]] = token
                return self.answer(200, {"token": token, "client": client(token)})
            if self.path == "/api/activate":
                return self.answer(403, {"error": "Код активации недействителен"})
            if self.path == "/api/admin/legacy" and body.get("token") in clients:
                clients[body["token"]]["legacy"] = True
                return self.answer(200, {})
            if self.path != "/api/payment-request":
                return self.answer(404, {"error": "Не найдено"})
            token = self.token()
            if token is None:
                return self.answer(401, {"error": "Требуется активация"})
            clients[token]["name"] = str(body.get("name", "")).strip()
            payments.append((token, clients[token]["name"], clients[token]["phone"]))
            print(f"payment request: {clients[token]['name']} {clients[token]['phone']}", flush=True)
            self.answer(200, {"client": client(token)})

    def log_message(self, *_):
        pass


def echo(udp):
    while True:
        data, sender = udp.recvfrom(2048)
        udp.sendto(data, sender)


udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
udp.bind(("127.0.0.1", args.udp_port))
threading.Thread(target=echo, args=(udp,), daemon=True).start()
httpd = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(cert, key)
httpd.socket = context.wrap_socket(httpd.socket, server_side=True)
print("API server ready on 127.0.0.1:443", flush=True)
httpd.serve_forever()
