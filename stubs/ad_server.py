#!/usr/bin/env python3
"""Stands in for the ad server (url.ad-server in /channel.prop): answers AdBanner's
query with "ad.*: value" lines on 127.0.0.1. --kind picks the ad it hands out:
a text ad, a still PNG or an animated GIF (served from stubs/ads/). A query with
noad=true gets no ad.

    python3 stubs/ad_server.py [--port 8701] [--kind text|png|gif]
"""
import argparse
import http.server
import os
import urllib.parse

parser = argparse.ArgumentParser()
parser.add_argument("--port", type=int, default=8701)
parser.add_argument("--kind", choices=["text", "png", "gif"], default="text")
args = parser.parse_args()
folder = os.path.join(os.path.dirname(os.path.abspath(__file__)), "ads")


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        query = urllib.parse.parse_qs(url.query)
        base = "http://127.0.0.1:%d" % args.port
        if url.path.startswith("/files/"):
            with open(os.path.join(folder, os.path.basename(url.path)), "rb") as f:
                return self.answer(f.read(), "image/" + url.path.rsplit(".", 1)[-1])
        if url.path == "/beacon":
            return self.answer(b"", "text/plain")
        lines = []
        if query.get("noad") != ["true"]:
            lines = ["ad.url: %s/click?uid=%s" % (base, query.get("uid", [""])[0]),
                     "ad.beacon: %s/beacon" % base,
                     "ad.time: 3000",
                     "ad.wait-label: Wait"]
            if args.kind == "text":
                lines.append("ad.text: Tony's Pizza - the best in town, ask for the family menu!")
            else:
                lines.append("ad.img: %s/files/banner.%s" % (base, args.kind))
        self.answer(("\n".join(lines) + "\n").encode(), "text/plain")

    def answer(self, body, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


http.server.ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
