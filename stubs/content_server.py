#!/usr/bin/env python3
"""Stand-in for the player's content server, which can't be had here: a small working replacement
serving from a data folder, with the endpoints that SpaceService and the downloads call and no others.

  python3 stubs/content_server.py --data DIR [--port 8080]

DIR holds:
  info/{code}.json        the registration for a security code (GET /v2/info/{code})
  apk/player_{ver}.apk    player packages; the newest answers GET /v1/update/{deviceId}?ver=player_{ver}
  files/...               content files, fetched by the URLs that file messages carry (GET /files/...)
  uploads/{deviceId}/     where POST v1/upload/{deviceId} stores the uploaded files; GET
                          v1/upcheck/{deviceId}?files=a|b answers their SHA-256 by file name
"""
import argparse
import email.parser
import email.policy
import hashlib
import json
import os
import re
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlparse, parse_qs, unquote


def sha256(path):
    h = hashlib.sha256()
    with open(path, "rb") as f:
        for chunk in iter(lambda: f.read(65536), b""):
            h.update(chunk)
    return h.hexdigest()


def version_key(ver):
    return [int(p) if p.isdigit() else p for p in re.split(r"[._-]", ver)]


def upload_token(name):
    # the part after the last "_" without its extension, as the player names its log zips
    return name.rsplit("_", 1)[-1].rsplit(".", 1)[0].replace(".", "")


class Handler(BaseHTTPRequestHandler):
    data = "."

    def answer(self, status, body, content_type="application/json"):
        if isinstance(body, (dict, list)):
            body = json.dumps(body)
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        parts = [unquote(p) for p in url.path.strip("/").split("/")]
        if parts[:2] == ["v2", "info"] and len(parts) == 3:
            path = os.path.join(self.data, "info", parts[2] + ".json")
            if os.path.isfile(path):
                with open(path, encoding="utf-8") as f:
                    return self.answer(200, f.read())
            return self.answer(200, {"code": -1, "message": "unknown security code"})
        if parts[:2] == ["v1", "upcheck"] and len(parts) == 3:
            tokens = set(query.get("files", [""])[0].split("|"))
            folder = os.path.join(self.data, "uploads", parts[2])
            names = sorted(os.listdir(folder)) if os.path.isdir(folder) else []
            return self.answer(200, {n: sha256(os.path.join(folder, n)) for n in names if upload_token(n) in tokens})
        if parts[:2] == ["v1", "update"] and len(parts) == 3:
            current = query.get("ver", [""])[0].replace("player_", "")
            folder = os.path.join(self.data, "apk")
            packages = [n for n in os.listdir(folder) if re.fullmatch(r"player_.+\.apk", n)] if os.path.isdir(folder) else []
            newest = max(packages, key=lambda n: version_key(n[len("player_"):-len(".apk")]), default=None)
            if newest is None or version_key(newest[len("player_"):-len(".apk")]) <= version_key(current):
                return self.answer(200, {"code": 1, "message": "latest", "local_message": "", "url": "", "file_size": 0, "hash": ""})
            path = os.path.join(folder, newest)
            host = self.headers.get("Host", "127.0.0.1")
            return self.answer(200, {"code": 0, "message": "update", "local_message": "",
                                     "url": f"http://{host}/apk/{newest}",
                                     "file_size": os.path.getsize(path), "hash": sha256(path)})
        if parts[0] in ("files", "apk") and ".." not in parts:
            path = os.path.join(self.data, *parts)
            if os.path.isfile(path):
                with open(path, "rb") as f:
                    return self.answer(200, f.read(), "application/octet-stream")
        return self.answer(404, {"code": -404, "message": "not found"})

    def do_POST(self):
        url = urlparse(self.path)
        parts = [unquote(p) for p in url.path.strip("/").split("/")]
        if parts[:2] != ["v1", "upload"] or len(parts) != 3:
            return self.answer(404, {"code": -404, "message": "not found"})
        body = self.rfile.read(int(self.headers.get("Content-Length", "0")))
        head = f"Content-Type: {self.headers.get('Content-Type')}\r\n\r\n".encode()
        message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head + body)
        folder = os.path.join(self.data, "uploads", os.path.basename(parts[2]))
        os.makedirs(folder, exist_ok=True)
        stored = 0
        for part in message.iter_parts():
            if part.get_param("name", header="content-disposition") == "files" and part.get_filename():
                with open(os.path.join(folder, os.path.basename(part.get_filename())), "wb") as f:
                    f.write(part.get_payload(decode=True))
                stored += 1
        if stored == 0:
            return self.answer(400, {"code": -1, "message": "no files"})
        return self.answer(200, {"code": 0, "message": "Ok"})

    def log_message(self, fmt, *args):
        print("[content-server] " + fmt % args, flush=True)


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--data", required=True)
    ap.add_argument("--port", type=int, default=8080)
    args = ap.parse_args()
    Handler.data = os.path.abspath(args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"[content-server] serving {Handler.data} on http://127.0.0.1:{args.port}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
