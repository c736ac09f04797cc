#!/usr/bin/env python3
"""Local stand-in for the app's update server (SelfUpdate) -- serves one build from this machine.

The app reaches it when the setting `update_base_url` (SharedPreferences "kimchi_prefs") is
http://127.0.0.1:PORT. On start it publishes the given APK file: it reads the file once and
records its size and SHA-256, as a release does. It serves:

  GET /dl/meta.json                  {"code", "version", "size", "sha256"} of the published build
  GET /download/kimchidot.apk?u=N    the APK file's bytes as they are now on disk
                                     (N, the asking app's build code, is only logged)

If the file changes after start, the download no longer matches the published SHA-256, which is
what an app must refuse. Other paths answer 404.

Run: python3 stubs/update_stub.py --apk FILE --code 44 [--version 0.3.41] [--port N]
(default port 0 = a free port). It binds 127.0.0.1 only and prints "LISTENING <port>" on its
first stdout line.
"""
import argparse
import hashlib
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

META = {}
APK = ""


class Handler(BaseHTTPRequestHandler):
    def _send(self, code, body, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = urlsplit(self.path).path
        if path == "/dl/meta.json":
            self._send(200, json.dumps(META).encode(), "application/json")
        elif path == "/download/kimchidot.apk":
            with open(APK, "rb") as f:
                self._send(200, f.read(), "application/vnd.android.package-archive")
        else:
            self._send(404, b'{"error":"not found"}', "application/json")

    def log_message(self, fmt, *args):
        sys.stderr.write("update_stub: " + (fmt % args) + "\n")


def main():
    global APK
    ap = argparse.ArgumentParser(description="Local update-server stand-in")
    ap.add_argument("--apk", required=True, help="APK file to publish")
    ap.add_argument("--code", type=int, required=True, help="build code of the published APK")
    ap.add_argument("--version", default="", help="version name (default: 0.0.CODE)")
    ap.add_argument("--port", type=int, default=0)
    a = ap.parse_args()
    APK = os.path.abspath(a.apk)
    with open(APK, "rb") as f:
        data = f.read()
    META.update(code=a.code, version=a.version or "0.0.%d" % a.code, size=len(data),
                sha256=hashlib.sha256(data).hexdigest())
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print("LISTENING %d" % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
