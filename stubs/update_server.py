#!/usr/bin/env python3
"""Stand-in for the update server, reached by the program as its HTTP proxy (http.proxyHost/http.proxyPort).

It answers /desktop/version.info with the version it is told to offer and serves installer files
(/desktop/<name>) from a folder, with HEAD, Content-Length, Range and application/octet-stream.

    update_server.py --port 8089 --offer 1.0.0 --folder stubs/updates
"""
import argparse
import os
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

parser = argparse.ArgumentParser()
parser.add_argument("--port", type=int, default=8089)
parser.add_argument("--offer", default="1.0.0")
parser.add_argument("--folder", default=".")
args = parser.parse_args()


class Handler(BaseHTTPRequestHandler):
    def do_HEAD(self):
        self.answer(False)

    def do_GET(self):
        self.answer(True)

    def answer(self, with_body):
        path = urlsplit(self.path).path
        if path == "/desktop/version.info":
            body, kind = (args.offer + "\n").encode(), "text/plain"
        else:
            name = os.path.join(args.folder, os.path.basename(path))
            if not path.startswith("/desktop/") or not os.path.isfile(name):
                self.send_error(404)
                return
            with open(name, "rb") as f:
                body, kind = f.read(), "application/octet-stream"
        status, size = 200, len(body)
        wanted = re.match(r"bytes=(\d+)-(\d*)", self.headers.get("Range", ""))
        if wanted:
            first = int(wanted.group(1))
            last = min(int(wanted.group(2) or size - 1), size - 1)
            body, status = body[first:last + 1], 206
            self.send_response(status)
            self.send_header("Content-Range", "bytes %d-%d/%d" % (first, last, size))
        else:
            self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if with_body:
            self.wfile.write(body)


ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
