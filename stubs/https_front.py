#!/usr/bin/env python3
"""Stands in for the HTTPS servers the app names by host: one TLS listener that passes each request
to the stand-in for its Host header (cloud_auth.py, card_lists.py, config_files.py).

Usage: https_front.py CERT_PEM KEY_PEM [PORT]   (listens on 127.0.0.1, port 443 by default)
Each stand-in module has handle(req) -> (status, content_type, body_bytes).
"""
import json
import ssl
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

import card_lists
import cloud_auth
import config_files

HOSTS = {
    "api.xxauth.com": cloud_auth,
    "share.weiyun.com": card_lists,
    "files.example": config_files,
}


class Request:
    def __init__(self, handler, body):
        parts = urlsplit(handler.path)
        self.method = handler.command
        self.path = parts.path
        self.query = {k: v[-1] for k, v in parse_qs(parts.query).items()}
        self.headers = handler.headers
        self.body = body
        self.client_ip = handler.client_address[0]

    def json(self):
        value = json.loads(self.body.decode("utf-8") or "null")
        return value if isinstance(value, dict) else {}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        module = HOSTS.get(host)
        if module is None:
            status, ctype, data = 421, "text/plain; charset=utf-8", f"no stand-in for host {host}\n".encode()
        else:
            status, ctype, data = module.handle(Request(self, body))
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    do_GET = do_POST = do_HEAD = do_PUT = do_DELETE = answer


class TlsServer(ThreadingHTTPServer):
    request_queue_size = 64

    def finish_request(self, request, client_address):
        # The handshake runs in the request's own thread, so a slow client never blocks accept.
        super().finish_request(self.context.wrap_socket(request, server_side=True), client_address)


def main():
    cert, key = sys.argv[1], sys.argv[2]
    port = int(sys.argv[3]) if len(sys.argv) > 3 else 443
    server = TlsServer(("127.0.0.1", port), Handler)
    server.context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    server.context.load_cert_chain(cert, key)
    print(f"https stand-ins on 127.0.0.1:{port} for {', '.join(HOSTS)}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
