#!/usr/bin/env python3
"""Stand-in for every server the app calls (none is reachable from these machines).

One HTTPS listener (127.0.0.1:443, plus plain HTTP on :80) routes by the Host header to
photo_service.py (the app's own backend, frame-service.example / photo-service.example) and
public_apis.py (api.nasa.gov, apod.nasa.gov, images-api.nasa.gov, images-assets.nasa.gov,
picsum.photos, image.pollinations.ai, api.open-meteo.com, geocoding-api.open-meteo.com,
feeds.example). This file holds the shared HTTP plumbing and the PNG maker.
Usage: server.py --dir STATE_DIR [--cert C --key K] [--https-port 443] [--http-port 80]
"""
import argparse, functools, hashlib, json, os, ssl, struct, sys, threading, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data")


class Req:
    """One parsed request: method, host (no port), path, query (first values), headers, body."""

    def __init__(self, h, body):
        u = urlsplit(h.path)
        self.method, self.headers, self.body = h.command, h.headers, body
        self.host = (h.headers.get("Host") or "").split(":")[0].lower()
        self.scheme = "https" if isinstance(h.connection, ssl.SSLSocket) else "http"
        self.path = unquote(u.path)
        self.raw_path = u.path
        self.query = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}

    @property
    def base(self):
        return f"{self.scheme}://{self.headers.get('Host') or self.host}"

    def json(self):
        try:
            return json.loads(self.body or b"null")
        except ValueError:
            raise HttpError(400, "bad_json", "Request body is not JSON")


class HttpError(Exception):
    """Answered as the photo service's error body {error, message} with the given status."""

    def __init__(self, status, error, message):
        super().__init__(message)
        self.status, self.error, self.message = status, error, message


def js(obj, status=200, headers=None):
    return status, {"Content-Type": "application/json; charset=utf-8", **(headers or {})}, \
        json.dumps(obj, ensure_ascii=False).encode()


def qint(q, name, default, lo, hi):
    """An integer query parameter clamped to lo..hi; a non-number is a 400."""
    try:
        return max(lo, min(hi, int(q.get(name, default))))
    except ValueError:
        raise HttpError(400, "bad_request", f"{name} must be a number")


def load_data(name):
    """(parsed JSON of stubs/data/NAME, version from its mtime); bad JSON is a 500 naming the file."""
    p = os.path.join(DATA, name)
    try:
        with open(p, encoding="utf-8") as f:
            return json.load(f), int(os.stat(p).st_mtime)
    except ValueError as e:
        raise HttpError(500, "bad_data", f"{name}: {e}")


def colour(key, salt=""):
    d = hashlib.md5((salt + key).encode()).digest()
    return d[0], d[1], d[2]


@functools.lru_cache(maxsize=64)
def png(key, w, h):
    """A w x h PNG: a vertical gradient between two colours derived from key."""
    w, h = max(1, min(int(w), 4096)), max(1, min(int(h), 4096))
    a, b = colour(key, "a"), colour(key, "b")
    z = zlib.compressobj(6)
    out = []
    for y in range(h):
        t = y / max(1, h - 1)
        px = bytes(round(a[i] + (b[i] - a[i]) * t) for i in range(3))
        out.append(z.compress(b"\0" + px * w))
    out.append(z.flush())

    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", b"".join(out)) + chunk(b"IEND", b""))


def image(key, w, h):
    return 200, {"Content-Type": "image/png", "Cache-Control": "max-age=86400"}, png(key, w, h)


sys.dont_write_bytecode = True  # no __pycache__ in stubs/
sys.modules.setdefault("server", sys.modules[__name__])  # run as a script, still importable as "server"
import photo_service, public_apis  # noqa: E402  (they import the helpers above)

ROUTES = {"frame-service.example": photo_service.handle, "photo-service.example": photo_service.handle}
ROUTES.update(public_apis.HOSTS)
HOST_NAMES = sorted(ROUTES) + ["localhost"]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    timeout = 60  # idle keep-alive connections close after a minute

    def setup(self):
        if isinstance(self.request, ssl.SSLSocket):  # TLS handshake in this thread, not in accept()
            self.request.settimeout(30)
            self.request.do_handshake()
        super().setup()

    def _body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            parts = []
            while True:
                n = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if n == 0:
                    while self.rfile.readline().strip():
                        pass
                    return b"".join(parts)
                parts.append(self.rfile.read(n))
                self.rfile.readline()
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def _serve(self):
        req = Req(self, self._body())
        fn = ROUTES.get(req.host)
        try:
            if fn is None:
                raise HttpError(421, "unknown_host", f"No stand-in for host {req.host!r}")
            status, headers, body = fn(req)
        except HttpError as e:
            status, headers, body = js({"error": e.error, "message": e.message}, e.status)
        except Exception as e:  # a bug here must still answer, and show in the log
            self.log_error("error on %s %s: %r", req.host, self.path, e)
            status, headers, body = js({"error": "internal", "message": str(e)}, 500)
        self.send_response(status)
        for k, v in headers.items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = _serve

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s %s\n" % (self.log_date_time_string(), self.headers.get("Host", "-") if hasattr(self, "headers") else "-", fmt % args))


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--dir", required=True)
    ap.add_argument("--cert")
    ap.add_argument("--key")
    ap.add_argument("--https-port", type=int, default=443)
    ap.add_argument("--http-port", type=int, default=80)
    ap.add_argument("--bind", default="127.0.0.1")
    ap.add_argument("--print-hosts", action="store_true")
    a = ap.parse_args()
    if a.print_hosts:
        print(" ".join(HOST_NAMES))
        return
    photo_service.init(a.dir)
    servers = []
    if a.https_port:
        s = ThreadingHTTPServer((a.bind, a.https_port), Handler)
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(a.cert, a.key)
        s.socket = ctx.wrap_socket(s.socket, server_side=True, do_handshake_on_connect=False)
        servers.append(s)
    if a.http_port:
        servers.append(ThreadingHTTPServer((a.bind, a.http_port), Handler))
    for s in servers[1:]:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    sys.stderr.write(f"stubs: serving {', '.join(HOST_NAMES)} on {a.bind}:{a.https_port}/{a.http_port}\n")
    servers[0].serve_forever()


if __name__ == "__main__":
    main()
