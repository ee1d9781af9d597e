#!/usr/bin/env python3
"""Stand-in for the hive, the search node that the app talks to: not the real server, only the
four requests that the app makes, for trying the app on this machine.

    python3 stubs/hive.py PORT URLS_FILE [VERSION BUILD_FILE]

Listens on 127.0.0.1:PORT. GET /shell/work hands each shell (X-Shell-Id) up to three URLs from its
queue, which starts from URLS_FILE (one URL a line), and a pause by its pace (X-Shell-Pace);
POST /shell/pages prints a line a page and queues the links not seen yet. GET /app/version and
GET /app/latest.apk give VERSION and BUILD_FILE, and 404 when they are not given."""
import json
import sys
import time
from http.server import BaseHTTPRequestHandler, HTTPServer

PAUSES = {"fast": 60, "server": 300, "hive": 900}

port, urls_file = int(sys.argv[1]), sys.argv[2]
version, build = (sys.argv[3], sys.argv[4]) if len(sys.argv) > 4 else (None, None)
with open(urls_file, encoding="utf-8") as lines:
    queue = [line.strip() for line in lines if line.strip()]
seen = set(queue)
rested = {}  # shell id -> when its pause is over


class Hive(BaseHTTPRequestHandler):
    def answer(self, code, body=b"", kind="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path == "/shell/work":
            shell = self.headers.get("X-Shell-Id", "")
            pause = PAUSES.get(self.headers.get("X-Shell-Pace"), PAUSES["hive"])
            left = rested.get(shell, 0) - time.time()
            if left > 0:
                work = {"urls": [], "pause_secs": int(left) + 1, "note": ""}
            else:
                rested[shell] = time.time() + pause
                urls, queue[:3] = queue[:3], []
                work = {"urls": urls, "pause_secs": pause, "note": "" if urls else "очередь пуста"}
            self.answer(200, json.dumps(work, ensure_ascii=False).encode())
        elif self.path == "/app/version" and version:
            self.answer(200, version.encode(), "text/plain")
        elif self.path == "/app/latest.apk" and build:
            with open(build, "rb") as apk:
                self.answer(200, apk.read(), "application/vnd.android.package-archive")
        else:
            self.answer(404)

    def do_POST(self):
        if self.path != "/shell/pages":
            return self.answer(404)
        pages = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        for page in pages:
            print(page["url"], page["title"], len(page["text"]), len(page["links"]), sep=" | ", flush=True)
            for link in page["links"]:
                if link not in seen:
                    seen.add(link)
                    queue.append(link)
        self.answer(200, b"{}")

    def log_message(self, *args):
        pass


HTTPServer(("127.0.0.1", port), Hive).serve_forever()
