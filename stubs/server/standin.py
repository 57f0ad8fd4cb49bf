#!/usr/bin/env python3
# Stand-in for the app's own web API (the manga reader backend that ApiClient talks to: cr_login,
# cr_signup, list_series, list_chapters, list_chapter, favorite, bookmark, ...), used by the tests
# and by the start command. Standard library only; the catalog comes from catalog.json next to this
# file, all other state lives in memory. Test-only control endpoints live under /_test/.
#   python3 stubs/server/standin.py [--port N] [--catalog PATH]      (default port 18080)
import argparse, functools, json, os, re, secrets, struct, sys, threading, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote

DEFAULT_PORT = 18080
XOR_KEY = 0x42            # PageImageDecoder.xorBytes: every byte ^ 0x42
BASE_KEYS = {"device_type", "device_id", "access_token", "api_ver", "croll_manga_sess_id"}
INVALID_SESSION = {"error": {"msg": "Invalid session."}}
PLAIN_SIZES = {"thumb": (60, 90), "full": (120, 180), "landscape": (160, 90), "page_thumb": (40, 60), "filter": (48, 48)}


class ApiError(Exception):
    def __init__(self, message, status=200):
        super().__init__(message)
        self.status = status


# ---------------------------------------------------------------- catalog
class Catalog:
    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            raw = json.load(f)
        self.composed = tuple(raw["composed_size"])
        w, h = self.composed
        # ChapterPage.parsePage scales panels for the mobile image by k (1800/w if w/h > 1.5, else
        # 1200/h), so the mobile image must be exactly composed size * k for its panels to match.
        self.k = 1800.0 / w if w / h > 1.5 else 1200.0 / h
        self.mobile = (round(w * self.k), round(h * self.k))
        self.layouts = raw["panel_layouts"]
        for name, panels in self.layouts.items():
            for poly in panels:
                assert all(0 <= x <= w and 0 <= y <= h for x, y in poly), "panel outside image: " + name
        self.series, self.chapters, self.pages = {}, {}, {}
        for s in raw["series"]:
            self.series[s["series_id"]] = s
            for c in s["chapters"]:
                assert c["reading_direction"] in ("rtl", "ltr") and c["chapter_id"] not in self.chapters
                c["series_id"] = s["series_id"]
                self.chapters[c["chapter_id"]] = c
                for num, p in enumerate(c["pages"], 1):
                    assert p["layout"] in self.layouts and p["page_id"] not in self.pages
                    p.update(chapter_id=c["chapter_id"], series_id=s["series_id"], page_num=num)
                    self.pages[p["page_id"]] = p
        self.filters = raw["filters"]
        self.support = "\n".join(raw["support_page"]).encode("utf-8")   # SupportActivity's page
        self.filter_ids = {}      # slug -> series ids (a group lists the union of its children)

        def walk(item):
            ids = list(item.get("series_ids", []))
            for child in item.get("children", []):
                ids += [i for i in walk(child) if i not in ids]
            assert all(i in self.series for i in ids) and item["slug"] not in self.filter_ids
            self.filter_ids[item["slug"]] = ids
            return ids
        for top in self.filters:
            walk(top)

    def color(self, series_id):
        c = self.series[series_id]["color"].lstrip("#")
        return tuple(int(c[i:i + 2], 16) for i in (0, 2, 4))


# ---------------------------------------------------------------- images (PNG via zlib/struct)
def mix(a, b, t):
    return tuple(int(x + (y - x) * t) for x, y in zip(a, b))


class Canvas:
    def __init__(self, w, h, rgb):
        self.w, self.h, self.buf = w, h, bytearray(bytes(rgb) * (w * h))

    def rect(self, x0, y0, x1, y1, rgb):
        x0, x1, y0, y1 = max(0, x0), min(self.w, x1), max(0, y0), min(self.h, y1)
        if x1 <= x0:
            return
        row = bytes(rgb) * (x1 - x0)
        for y in range(y0, y1):
            self.buf[(y * self.w + x0) * 3:(y * self.w + x1) * 3] = row

    def line(self, p, q, rgb, t):
        steps = max(abs(q[0] - p[0]), abs(q[1] - p[1]), 1)
        for i in range(steps + 1):
            x, y = int(p[0] + (q[0] - p[0]) * i / steps), int(p[1] + (q[1] - p[1]) * i / steps)
            self.rect(x - t // 2, y - t // 2, x + (t + 1) // 2, y + (t + 1) // 2, rgb)

    def png(self):
        stride = self.w * 3
        raw = b"".join(b"\x00" + bytes(self.buf[y * stride:(y + 1) * stride]) for y in range(self.h))

        def chunk(tag, data):
            return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF)
        return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", self.w, self.h, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw, 6)) + chunk(b"IEND", b""))


def cover_png(rgb, w, h):
    cv = Canvas(w, h, rgb)
    cv.rect(0, h * 3 // 5, w, h * 3 // 5 + max(2, h // 8), mix(rgb, (255, 255, 255), 0.6))
    cv.rect(0, 0, w, max(1, h // 15), mix(rgb, (0, 0, 0), 0.4))
    return cv.png()


def page_png(cat, page, size):
    """A light page in the series colour, a stripe whose height depends on the page number and
    the panel outlines, drawn at `size` (composed or mobile)."""
    rgb = cat.color(page["series_id"])
    w, h = size
    s = w / cat.composed[0]
    n = len(cat.chapters[page["chapter_id"]]["pages"])
    cv = Canvas(w, h, mix(rgb, (255, 255, 255), 0.75 - 0.1 * (page["page_num"] % 3)))
    y = h * page["page_num"] // (n + 1)
    cv.rect(0, y - h // 24, w, y + h // 24, rgb)
    for poly in cat.layouts[page["layout"]]:
        pts = [(int(x * s), int(yy * s)) for x, yy in poly]
        for a, b in zip(pts, pts[1:] + pts[:1]):
            cv.line(a, b, mix(rgb, (0, 0, 0), 0.6), max(1, round(2 * s)))
    return cv.png()


@functools.lru_cache(maxsize=256)
def render_image(cat, path):
    """Returns (bytes, content type) for an /img/ path, or None."""
    m = re.fullmatch(r"/img/series/(\d+)/(thumb|full|landscape)\.png", path)
    if m and int(m[1]) in cat.series:
        return cover_png(cat.color(int(m[1])), *PLAIN_SIZES[m[2]]), "image/png"
    m = re.fullmatch(r"/img/filter/([\w-]+)\.png", path)
    if m and m[1] in cat.filter_ids:
        crc = zlib.crc32(m[1].encode())
        return cover_png((crc & 0xFF, (crc >> 8) & 0xFF, (crc >> 16) & 0xFF), *PLAIN_SIZES["filter"]), "image/png"
    m = re.fullmatch(r"/img/page/(\d+)/(thumb\.png|mobile\.xor|composed\.xor)", path)
    if m and int(m[1]) in cat.pages:
        page = cat.pages[int(m[1])]
        if m[2] == "thumb.png":
            return page_png(cat, page, PLAIN_SIZES["page_thumb"]), "image/png"
        data = page_png(cat, page, cat.mobile if m[2] == "mobile.xor" else cat.composed)
        return bytes(b ^ XOR_KEY for b in data), "application/octet-stream"
    return None


# ---------------------------------------------------------------- state + API
class Api:
    def __init__(self, catalog):
        self.cat = catalog
        self.lock = threading.Lock()
        self.reset()

    def reset(self):
        self.users = {}            # user_id -> {user_id, email, password, premium, push{}}
        self.tokens = {}           # auth token -> user_id
        self.sessions = {}         # croll_manga_sess_id -> user_id
        self.favorites = {}        # user_id -> [series_id]
        self.bookmarks = {}        # user_id -> [page_id]
        self.progress = {}         # user_id -> {chapter_id: page_id last logged}
        self.page_views, self.contacts, self.forgot = [], [], []
        self.next_user_id = 1001

    # -- helpers
    def url(self, base, path):
        return base + path if path.startswith("/") else path

    def user_by_email(self, email):
        email = (email or "").strip().lower()
        return next((u for u in self.users.values() if u["email"] == email), None)

    def user_by_id(self, value):
        try:
            return self.users.get(int(value))
        except (TypeError, ValueError):
            return None

    def int_param(self, p, key):
        try:
            return int(p[key])
        except (KeyError, ValueError):
            raise ApiError("missing or bad " + key)

    def auth_result(self, user, token):
        push = user["push"]
        return {"error": False,
                "data": {"auth": token, "user": {"user_id": user["user_id"], "premium": user["premium"]}},
                "user_setting": {"series_push": push.get("push_series", "true") == "true",
                                 "chapter_push": push.get("push_chapter", "true") == "true"},
                "favorite_series_ids": list(self.favorites.get(user["user_id"], [])),
                "bookmark_page_ids": list(self.bookmarks.get(user["user_id"], []))}

    def issue_token(self, user):
        token = secrets.token_hex(16)
        self.tokens[token] = user["user_id"]
        return token

    def series_json(self, s, base):
        loc = dict(s["locale"]["enUS"])
        for key in ("full_image_url", "thumb_url", "landscape_image_url"):
            loc[key] = self.url(base, loc[key])
        out = {k: s[k] for k in ("series_id", "publisher_slug", "name", "published", "total_chapters",
                                 "authors", "artist", "new_chapter", "featured")}
        out["locale"] = {"enUS": loc}
        return out

    def filter_json(self, item, base):
        subs = [self.filter_json(c, base) for c in item.get("children", [])]
        return {"title": item["title"], "slug": item["slug"], "thumbnail": self.url(base, item["thumbnail"]),
                "sub-filters": json.dumps(subs)}

    def page_json(self, page, base):
        return {"page_id": page["page_id"], "chapter_id": page["chapter_id"],
                "thumb_url": f"{base}/img/page/{page['page_id']}/thumb.png",
                "panels": [{"polygon": poly} for poly in self.cat.layouts[page["layout"]]],
                "locale": {"enUS": {
                    "composed_image_width": self.cat.composed[0], "composed_image_height": self.cat.composed[1],
                    "encrypted_mobile_image_url": f"{base}/img/page/{page['page_id']}/mobile.xor",
                    "encrypted_composed_image_url": f"{base}/img/page/{page['page_id']}/composed.xor"}}}

    def session_user(self, p):
        uid = self.sessions.get(p.get("croll_manga_sess_id", ""))
        return self.users.get(uid) if uid is not None else None

    # -- account endpoints
    def cr_signup(self, p, base):
        email, password = (p.get("email") or "").strip().lower(), p.get("password") or ""
        if "@" not in email or not password:
            raise ApiError("email and password are required")
        if self.user_by_email(email):
            raise ApiError("An account with this email already exists.")
        user = {"user_id": self.next_user_id, "email": email, "password": password, "premium": "", "push": {}}
        self.next_user_id += 1
        self.users[user["user_id"]] = user
        return self.auth_result(user, self.issue_token(user))

    def cr_login(self, p, base):
        user = self.user_by_email(p.get("account"))
        if not user or user["password"] != p.get("password"):
            raise ApiError("Incorrect email or password.")
        return self.auth_result(user, self.issue_token(user))

    def cr_authenticate(self, p, base):
        uid = self.tokens.get(p.get("auth", ""))
        if uid is None:
            raise ApiError("Invalid auth token.")
        return self.auth_result(self.users[uid], p["auth"])

    def cr_start_session(self, p, base):
        uid = self.tokens.get(p.get("auth", ""))
        if uid is None:
            raise ApiError("Invalid auth token.")
        sess = secrets.token_hex(12)
        self.sessions[sess] = uid
        user = self.users[uid]
        return {"error": False, "data": {"croll_manga_sess_id": sess, "auth": p["auth"],
                                         "user": {"user_id": uid, "premium": user["premium"]}}}

    def cr_logout(self, p, base):
        if self.sessions.pop(p.get("croll_manga_sess_id", ""), None) is None:
            raise ApiError("No such session.")
        return {"error": False}

    def cr_forgot_password(self, p, base):
        if not self.user_by_email(p.get("email")):
            raise ApiError("No account with this email.")
        self.forgot.append({"email": p["email"].strip().lower()})
        return {"error": False}

    def cr_contact(self, p, base):
        if not p.get("message"):
            raise ApiError("message is required")
        self.contacts.append({k: p.get(k, "") for k in ("email", "subject", "message")})
        return {"error": False}

    # -- catalog endpoints
    def list_series(self, p, base):
        if "filter" in p:       # MangaApplication.parseSeriesIds wants id STRINGS
            if p["filter"] not in self.cat.filter_ids:
                raise ApiError("unknown filter")
            return [str(i) for i in self.cat.filter_ids[p["filter"]]]
        return [self.series_json(s, base) for s in self.cat.series.values()]

    def list_filters(self, p, base):
        return [self.filter_json(f, base) for f in self.cat.filters]

    def list_chapters(self, p, base):
        series = self.cat.series.get(self.int_param(p, "series_id"))
        if not series:
            raise ApiError("unknown series")
        user = self.user_by_id(p.get("user_id"))
        premium = bool(user and user["premium"])
        logged = self.progress.get(user["user_id"], {}) if user else {}
        out = []
        for c in series["chapters"]:
            last = self.cat.pages.get(logged.get(c["chapter_id"]))
            out.append({k: c[k] for k in ("chapter_id", "volume_id", "number", "volume_number", "series_id",
                                          "reading_direction", "is_new", "locale")}
                       | {"viewable": premium or not c["premium"],
                          # current_page: 1-based number of the last logged page, 0 = not started
                          "page_logs": {"current_page": last["page_num"] if last else 0,
                                        "total_pages": len(c["pages"])}})
        return {"chapters": out}

    def list_chapter(self, p, base):
        c = self.cat.chapters.get(self.int_param(p, "chapter_id"))
        if not c:
            raise ApiError("unknown chapter")
        uid = self.tokens.get(p.get("auth", ""))
        if c["premium"] and not (uid is not None and self.users[uid]["premium"]):
            raise ApiError("premium required")
        return {"chapter": {"chapter_id": c["chapter_id"], "series_id": c["series_id"], "number": c["number"]},
                "pages": [self.page_json(pg, base) for pg in c["pages"]]}

    # -- session endpoints
    def favorite(self, p, base):
        user = self.session_user(p)
        if not user:
            return INVALID_SESSION
        favs = self.favorites.setdefault(user["user_id"], [])
        method = p.get("method")
        if method == "get":
            return [self.series_json(self.cat.series[i], base) for i in favs]
        sid = self.int_param(p, "series_id")
        if sid not in self.cat.series:
            raise ApiError("unknown series")
        if method == "set" and sid not in favs:
            favs.append(sid)
        elif method == "remove" and sid in favs:
            favs.remove(sid)
        elif method not in ("set", "remove"):
            raise ApiError("unknown method")
        return {"error": False}

    def bookmark(self, p, base):
        user = self.session_user(p)
        if not user:
            return INVALID_SESSION
        marks = self.bookmarks.setdefault(user["user_id"], [])
        method = p.get("method")
        if method == "get":
            out = []
            for pid in marks:
                pg = self.cat.pages[pid]
                s, c = self.cat.series[pg["series_id"]], self.cat.chapters[pg["chapter_id"]]
                out.append({"page_id": pid, "page_num": pg["page_num"],
                            "thumb_image_url": f"{base}/img/page/{pid}/thumb.png",
                            "series_data": {"series_id": s["series_id"],
                                            "locale": {"enUS": {"name": s["locale"]["enUS"]["name"]}}},
                            "chapter_data": {"chapter_id": c["chapter_id"], "number": c["number"]}})
            return out
        pid, cid = self.int_param(p, "page_id"), self.int_param(p, "chapter_id")
        if pid not in self.cat.pages or self.cat.pages[pid]["chapter_id"] != cid:
            raise ApiError("unknown page")
        if method == "set" and pid not in marks:
            marks.append(pid)
        elif method == "remove" and pid in marks:
            marks.remove(pid)
        elif method not in ("set", "remove"):
            raise ApiError("unknown method")
        return {"error": False}

    def push_settings(self, p, base):
        user = self.session_user(p)
        if not user:
            return INVALID_SESSION
        user["push"].update({k: v for k, v in p.items() if k not in BASE_KEYS})
        return {"error": False}

    # -- tracking endpoints
    def track_pageview(self, p, base):
        user = self.user_by_id(p.get("user_id"))
        try:
            ids = [int(x) for x in p.get("page_ids", "").split(",") if x.strip()]
        except ValueError:
            raise ApiError("bad page_ids")
        if not user or not ids or any(i not in self.cat.pages for i in ids):
            raise ApiError("unknown user or page")
        self.page_views.append({"user_id": user["user_id"], "page_ids": ids, "premium": p.get("premium", "")})
        return {"error": False}

    def log_chapterpage(self, p, base):
        user = self.user_by_id(p.get("user_id"))
        pg = self.cat.pages.get(self.int_param(p, "page_id"))
        if not user or not pg or pg["chapter_id"] != self.int_param(p, "chapter_id") \
                or pg["series_id"] != self.int_param(p, "series_id"):
            raise ApiError("unknown user, series, chapter or page")
        self.progress.setdefault(user["user_id"], {})[pg["chapter_id"]] = pg["page_id"]
        return {"error": False}

    # -- test-only control
    def test_premium(self, p, base):
        user = self.user_by_email(p.get("email"))
        if not user:
            raise ApiError("unknown email", 404)
        user["premium"] = "premium" if p.get("premium", "1") not in ("0", "", "false") else ""
        return {"error": False, "user_id": user["user_id"], "premium": user["premium"]}

    def test_forget_sessions(self, p, base):
        dropped = len(self.sessions)
        self.sessions.clear()
        return {"error": False, "dropped": dropped}

    def test_reset(self, p, base):
        self.reset()
        return {"error": False}

    def test_state(self, p, base):
        return {"users": [{k: v for k, v in u.items() if k != "password"} for u in self.users.values()],
                "tokens": len(self.tokens), "sessions": len(self.sessions),
                "favorites": self.favorites, "bookmarks": self.bookmarks,
                "progress": {uid: {str(c): pid for c, pid in d.items()} for uid, d in self.progress.items()},
                "page_views": self.page_views, "push_settings": {u["user_id"]: u["push"] for u in self.users.values()},
                "contacts": self.contacts, "forgot_password": self.forgot}

    ENDPOINTS = {name: name for name in (
        "cr_signup", "cr_login", "cr_authenticate", "cr_start_session", "cr_logout", "cr_forgot_password",
        "cr_contact", "list_series", "list_filters", "list_chapters", "list_chapter", "favorite", "bookmark",
        "push_settings", "track_pageview", "log_chapterpage")}
    ENDPOINTS.update({"_test/premium": "test_premium", "_test/forget_sessions": "test_forget_sessions",
                      "_test/reset": "test_reset", "_test/state": "test_state"})

    def dispatch(self, name, params, base):
        """Returns (HTTP status, JSON-able reply)."""
        if name not in self.ENDPOINTS:
            return 404, {"error": True, "message": "unknown endpoint /" + name}
        if name != "list_filters" and not name.startswith("_test/") and not params.get("device_id"):
            return 200, {"error": True, "message": "device_id required"}
        try:
            with self.lock:
                return 200, getattr(self, self.ENDPOINTS[name])(params, base)
        except ApiError as e:
            return e.status, {"error": True, "message": str(e)}


# ---------------------------------------------------------------- HTTP
def parse_query(query):
    """The client builds GET query strings without URL encoding: split on & and the first =,
    percent-decode only where it is valid, keep '+' literal. Later duplicates win."""
    out = {}
    for part in query.split("&"):
        if part:
            key, _, value = part.partition("=")
            out[unquote(key)] = unquote(value)
    return out


class Handler(BaseHTTPRequestHandler):
    server_version = "standin/1.0"

    def log_message(self, fmt, *args):      # quiet: no per-request stderr lines
        pass

    def do_GET(self):
        self.handle_any()

    def do_POST(self):
        self.handle_any()

    def reply(self, status, body, ctype):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_any(self):
        api = self.server.api
        path, _, query = self.path.partition("?")
        params = parse_query(query)
        length = int(self.headers.get("Content-Length") or 0)
        if length:   # form bodies; dict() keeps the LAST of repeated keys (croll_manga_sess_id after a retry)
            params.update(dict(parse_qsl(self.rfile.read(length).decode("utf-8", "replace"), keep_blank_values=True)))
        host, port = self.server.server_address[:2]
        base = f"http://{host}:{port}"
        try:
            if path == "/_test/ping":
                return self.reply(200, b"ok", "text/plain; charset=utf-8")
            if path == "/support":
                return self.reply(200, api.cat.support, "text/html; charset=utf-8")
            if path.startswith("/img/"):
                img = render_image(api.cat, path)
                if img:
                    return self.reply(200, img[0], img[1])
                status, obj = 404, {"error": True, "message": "no such image"}
            else:
                status, obj = api.dispatch(path.lstrip("/"), params, base)
        except Exception as e:          # keep serving; report the bug once on stderr
            print(f"standin: {path}: {e!r}", file=sys.stderr)
            status, obj = 500, {"error": True, "message": "server error: " + repr(e)}
        self.reply(status, json.dumps(obj, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in for the manga reader web API.")
    ap.add_argument("--port", type=int, default=DEFAULT_PORT)
    ap.add_argument("--catalog", default=os.path.join(here, "catalog.json"))
    args = ap.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.api = Api(Catalog(args.catalog))
    print(f"standin: serving http://127.0.0.1:{server.server_address[1]}/", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
