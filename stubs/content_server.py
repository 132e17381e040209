#!/usr/bin/env python3
"""Stands in for the app's content server: serves the files of a folder (the news
document and its images) over HTTP on 127.0.0.1. The app finds it through
url.content in /channel.prop.

    python3 stubs/content_server.py [--port 8702] [--dir stubs/content]
"""
import argparse
import functools
import http.server
import os

parser = argparse.ArgumentParser()
parser.add_argument("--port", type=int, default=8702)
parser.add_argument("--dir", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "content"))
args = parser.parse_args()
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=args.dir)
http.server.ThreadingHTTPServer(("127.0.0.1", args.port), handler).serve_forever()
