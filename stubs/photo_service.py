"""Stand-in for the app's own photo service (net/PhotoService.kt, default https://frame-service.example,
BuildConfig https://photo-service.example): device registration and bearer tokens, households
(accounts) with pairing codes, joining and an upload page, per-screen settings copies, the household
photo library, boards/faces/themes/trivia/puzzles/vocab from stubs/data/, weather, geocoding, APOD
and the app update. State lives in memory and in STATE_DIR/state.json (photos in STATE_DIR/photos/).
Env: STUB_PLAN (free|plus), STUB_TRIVIA_PER_DAY, STUB_PAIRING_TTL (seconds, 600), STUB_APK (path;
default stubs/data/update.apk), STUB_APK_VERSION_CODE, STUB_APK_VERSION_NAME, STUB_APK_SIGNER.
"""
import datetime as dt, email.parser, email.policy, hashlib, html, json, os, random, re, secrets
import struct, subprocess, threading, time, uuid, zipfile

import public_apis
from server import DATA, HttpError, js, load_data, qint

PLANS = {
    "free": dict(triviaPerDay=50, customFaces=3, customThemes=3, mcp=True, hdAiArt=False,
                 smartAlbums=False, photos=500, bytes=2 * 1024 ** 3),
    "plus": dict(triviaPerDay=500, customFaces=50, customThemes=50, mcp=True, hdAiArt=True,
                 smartAlbums=True, photos=20000, bytes=200 * 1024 ** 3),
}
LOCK = threading.RLock()
S = {"accounts": {}, "devices": {}, "codes": {}, "sessions": {}}
DIR = PHOTOS = None
APK = {}


def init(state_dir):
    global DIR, PHOTOS
    DIR, PHOTOS = state_dir, os.path.join(state_dir, "photos")
    os.makedirs(PHOTOS, exist_ok=True)
    try:
        with open(os.path.join(DIR, "state.json")) as f:
            S.update(json.load(f))
    except (OSError, ValueError):
        pass


def save():
    p = os.path.join(DIR, "state.json")
    with open(p + ".tmp", "w") as f:
        json.dump(S, f)
    os.replace(p + ".tmp", p)


def now_iso(t=None):
    return dt.datetime.fromtimestamp(t or time.time(), dt.timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def limits(acc):
    p = dict(PLANS.get(acc["plan"], PLANS["free"]))
    if os.environ.get("STUB_TRIVIA_PER_DAY"):
        p["triviaPerDay"] = int(os.environ["STUB_TRIVIA_PER_DAY"])
    return p


def new_account():
    aid = "acc_" + secrets.token_hex(6)
    S["accounts"][aid] = {"plan": os.environ.get("STUB_PLAN", "free"), "albums": [], "photos": [],
                          "libVersion": 0}
    return aid


def registration(req, did):
    d = S["devices"][did]
    return {"accountId": d["account"], "deviceId": did, "token": d["token"], "mcpUrl": req.base + "/mcp"}


def device(req):
    """The device owning the bearer token; 401 for a missing or unknown one."""
    m = re.match(r"Bearer\s+(\S+)", req.headers.get("Authorization") or "")
    with LOCK:
        for did, d in S["devices"].items():
            if m and secrets.compare_digest(d["token"], m.group(1)):
                d["lastSeen"] = now_iso()
                return did, d
    raise HttpError(401, "unauthorized", "Unknown or missing device token")


def body_field(req, name):
    b = req.json()
    if not isinstance(b, dict) or not isinstance(b.get(name), str):
        raise HttpError(400, "bad_request", f"Body needs a string '{name}'")
    return b[name]


def lookup_code(code):
    """The account a live pairing code belongs to: 404 unknown, 410 expired."""
    c = S["codes"].get(code.strip().replace(" ", ""))
    if c is None:
        raise HttpError(404, "invalid_code", "Unknown pairing code")
    if c["expires"] < time.time():
        raise HttpError(410, "code_expired", "That pairing code has expired; get a new one")
    return c["account"]


def library(acc):
    p = limits(acc)
    return {"version": acc["libVersion"], "albums": acc["albums"], "photos": acc["photos"],
            "usage": {"photos": len(acc["photos"]), "bytes": sum(x["bytes"] for x in acc["photos"])},
            "limits": {"photos": p["photos"], "bytes": p["bytes"]}}


def page(items, after, count):
    """Up to count items following the one whose id is `after` (from the start when it is unknown or
    the last one); the cursor is the id of the last item given."""
    ids = [x["id"] for x in items]
    start = ids.index(after) + 1 if after in ids else 0
    out = (items[start:] or items)[:count]
    return out, (out[-1]["id"] if out else "")


def trivia(req, did, d):
    q = req.query
    count = qint(q, "count", 10, 1, 50)
    items, _ = load_data("trivia.json")
    cat, diff = q.get("category", "").lower(), q.get("difficulty", "").lower()
    items = [x for x in items if (not cat or x["category"].lower() == cat)
             and (not diff or x["difficulty"].lower() == diff)]
    with LOCK:
        per_day = limits(S["accounts"][d["account"]])["triviaPerDay"]
        today = dt.date.today().isoformat()
        used = d.get("trivia", {}).get(today, 0)
        if used >= per_day:
            raise HttpError(429, "quota_exceeded", f"Today's {per_day} trivia questions are used up")
        out, cursor = page(items, q.get("after"), min(count, per_day - used))
        d["trivia"] = {today: used + len(out)}
        save()
    return js({"questions": out, "remainingToday": per_day - used - len(out), "cursor": cursor})


def puzzles(req):
    kind = req.query.get("kind")
    if kind not in ("riddle", "scramble"):
        raise HttpError(400, "bad_request", "kind must be riddle or scramble")
    items, _ = load_data(kind + "s.json")
    out, cursor = page(items, req.query.get("after"), qint(req.query, "count", 20, 1, 100))
    return js({"items": out, "cursor": cursor})


def vocab(req):
    lang = req.query.get("lang", "")
    decks, _ = load_data("vocab.json")
    items = [dict(w, id=w.get("id") or f"{lang}:{w['word']}") for w in decks.get(lang, [])]
    out, cursor = page(items, req.query.get("after"), qint(req.query, "count", 25, 1, 100))
    return js({"items": out, "cursor": cursor})


def catalog(name, key):
    """builtIn/custom/active id from a data file a person edits (faces.json, themes.json)."""
    doc, _ = load_data(name)
    return {"builtIn": [], "custom": doc.get(key[0], []), key[1]: doc.get(key[1])}


def apk_info():
    """versionCode/Name, sha256 and signer of the update APK, or None when there is none."""
    path = os.environ.get("STUB_APK") or os.path.join(DATA, "update.apk")
    if not os.path.isfile(path):
        return None, None
    key = (path, os.path.getmtime(path))
    if key not in APK:
        APK.clear()
        APK[key] = apk_read(path)
    return path, APK[key]


def apk_read(path):
    with open(path, "rb") as f:
        sha = hashlib.sha256(f.read()).hexdigest()
    code, name = manifest_version(path)
    signer = os.environ.get("STUB_APK_SIGNER")
    if signer is None:
        try:
            out = subprocess.run(["keytool", "-printcert", "-jarfile", path], capture_output=True, text=True).stdout
        except OSError:
            out = ""
        m = re.search(r"SHA256:\s*([0-9A-F:]{95})", out)
        signer = m.group(1) if m else ""
    return {"versionCode": int(os.environ.get("STUB_APK_VERSION_CODE") or code or 0),
            "versionName": os.environ.get("STUB_APK_VERSION_NAME") or name or "",
            "sha256": sha, "signer": signer, "bytes": os.path.getsize(path)}


def manifest_version(path):
    """android:versionCode / versionName from the APK's binary AndroidManifest.xml (None, None if unreadable)."""
    try:
        with zipfile.ZipFile(path) as z:
            b = z.read("AndroidManifest.xml")
        strings, pos, resmap = [], 8, []
        while pos < len(b):
            typ, hsz, size = struct.unpack_from("<HHI", b, pos)
            if typ == 0x0001:  # string pool
                n, _, flags, start = struct.unpack_from("<IIII", b, pos + 8)
                for i in range(n):
                    o = pos + start + struct.unpack_from("<I", b, pos + hsz + 4 * i)[0]
                    if flags & 0x100:  # UTF-8: char count, byte count, bytes
                        o += 2 if b[o] & 0x80 else 1
                        ln = b[o] & 0x7F
                        if b[o] & 0x80:
                            ln, o = (ln << 8) | b[o + 1], o + 1
                        strings.append(b[o + 1:o + 1 + ln].decode("utf-8", "replace"))
                    else:
                        ln = struct.unpack_from("<H", b, o)[0]
                        strings.append(b[o + 2:o + 2 + 2 * ln].decode("utf-16-le", "replace"))
            elif typ == 0x0180:
                resmap = list(struct.unpack_from(f"<{(size - hsz) // 4}I", b, pos + hsz))
            elif typ == 0x0102:  # first start tag: <manifest>
                astart, asize, acount = struct.unpack_from("<HHH", b, pos + 24)
                code = name = None
                for i in range(acount):
                    _, nm, raw, _, dtype, data = struct.unpack_from("<IIIHxBI", b, pos + 16 + astart + i * asize)
                    rid = resmap[nm] if nm < len(resmap) else 0
                    if rid == 0x0101021B or strings[nm] == "versionCode":
                        code = data
                    elif rid == 0x0101021C or strings[nm] == "versionName":
                        name = strings[raw if raw != 0xFFFFFFFF else data]
                return code, name
            pos += size
    except (OSError, KeyError, IndexError, struct.error, zipfile.BadZipFile):
        pass
    return None, None


def handle(req):
    p, m = req.path, req.method
    if p == "/upload":
        return upload(req)
    if (m, p) == ("POST", "/v1/devices"):
        b = req.json() if req.body else {}
        if not isinstance(b, dict):
            raise HttpError(400, "bad_request", "Body must be an object")
        with LOCK:
            did = "dev_" + secrets.token_hex(6)
            S["devices"][did] = {"account": new_account(), "name": str(b.get("name") or "Screen")[:60],
                                 "platform": str(b.get("platform") or ""), "token": secrets.token_urlsafe(24),
                                 "lastSeen": now_iso(), "config": {"version": 0, "updatedBy": "", "config": None}}
            save()
            return js(registration(req, did), 201)
    if not p.startswith("/v1/"):
        raise HttpError(404, "not_found", f"No route {m} {p}")
    did, d = device(req)
    with LOCK:
        acc = S["accounts"][d["account"]]
        mine = [(i, x) for i, x in S["devices"].items() if x["account"] == d["account"]]
    if (m, p) == ("GET", "/v1/me"):
        faces, _ = load_data("faces.json")
        themes, _ = load_data("themes.json")
        lim = limits(acc)
        return js({"accountId": d["account"], "plan": acc["plan"],
                   "features": {k: lim[k] for k in ("triviaPerDay", "customFaces", "customThemes", "mcp",
                                                    "hdAiArt", "smartAlbums")},
                   "usage": {"triviaToday": d.get("trivia", {}).get(dt.date.today().isoformat(), 0)},
                   "prefs": {"activeFaceId": faces.get("activeFaceId"), "activeThemeId": themes.get("activeThemeId")},
                   "screens": len(mine), "mcpUrl": req.base + "/mcp"})
    if (m, p) == ("POST", "/v1/pairing-code"):
        ttl = int(os.environ.get("STUB_PAIRING_TTL", "600"))
        with LOCK:
            t = time.time()
            S["codes"] = {c: v for c, v in S["codes"].items() if v["expires"] > t - 86400}
            code = f"{random.randrange(10 ** 6):06d}"
            while code in S["codes"]:
                code = f"{random.randrange(10 ** 6):06d}"
            S["codes"][code] = {"account": d["account"], "expires": t + ttl}
            save()
        return js({"code": code, "expiresAt": now_iso(t + ttl), "uploadUrl": f"{req.base}/upload?code={code}",
                   "mcpUrl": req.base + "/mcp"})
    if (m, p) == ("POST", "/v1/devices/join"):
        code = body_field(req, "code")
        with LOCK:
            d["account"] = lookup_code(code)  # the device keeps its id and token
            save()
            return js(registration(req, did))
    if (m, p) == ("GET", "/v1/sync"):
        return js({"config": d["config"]["version"], "library": acc["libVersion"],
                   "boards": load_data("boards.json")[1]})
    if p == "/v1/screens/me/config" and m in ("GET", "PUT"):
        if m == "PUT":
            b = req.json()
            if not isinstance(b, dict) or "config" not in b:
                raise HttpError(400, "bad_request", "Body needs 'config'")
            with LOCK:
                d["config"] = {"version": d["config"]["version"] + 1, "updatedBy": d["name"], "config": b["config"]}
                save()
            return js({"version": d["config"]["version"]})
        return js(d["config"])
    if (m, p) == ("GET", "/v1/screens/me/config/version"):
        return js({"version": d["config"]["version"]})
    if (m, p) == ("GET", "/v1/screens"):
        return js({"screens": [{"id": i, "name": x["name"], "platform": x["platform"], "lastSeen": x["lastSeen"],
                                "configVersion": x["config"]["version"]} for i, x in mine]})
    if (m, p) == ("PUT", "/v1/screens/me"):
        name = body_field(req, "name").strip()
        if not name:
            raise HttpError(400, "bad_request", "The name is empty")
        with LOCK:
            d["name"] = name[:60]
            save()
        return js({"id": did, "name": d["name"]})
    if (m, p) == ("GET", "/v1/library"):
        return js(library(acc))
    if (m, p) == ("GET", "/v1/library/version"):
        return js({"version": acc["libVersion"]})
    ph = re.fullmatch(r"/v1/(?:library/)?photos/([0-9a-f-]{36})(/thumb)?", p)
    if ph:
        if not any(x["id"] == ph.group(1) for x in acc["photos"]):
            raise HttpError(404, "not_found", "No such photo in this household")
        f = os.path.join(PHOTOS, ph.group(1) + (".thumb" if ph.group(2) else ""))
        if m == "PUT" and ph.group(2):
            with open(f, "wb") as out:
                out.write(req.body)
            return js({"ok": True, "bytes": len(req.body)})
        if m == "GET" and os.path.isfile(f):
            photo = next(x for x in acc["photos"] if x["id"] == ph.group(1))
            with open(f, "rb") as src:
                return 200, {"Content-Type": "image/jpeg" if ph.group(2) else photo["contentType"]}, src.read()
        raise HttpError(404, "not_found", "No preview uploaded yet")
    if (m, p) == ("GET", "/v1/boards"):
        doc, version = load_data("boards.json")
        return js({"version": version, "boards": doc.get("boards", [])})
    if (m, p) == ("GET", "/v1/faces"):
        return js(catalog("faces.json", ("faces", "activeFaceId")))
    if (m, p) == ("GET", "/v1/themes"):
        return js(catalog("themes.json", ("themes", "activeThemeId")))
    if (m, p) == ("GET", "/v1/trivia"):
        return trivia(req, did, d)
    if (m, p) == ("GET", "/v1/puzzles"):
        return puzzles(req)
    if (m, p) == ("GET", "/v1/vocab"):
        return vocab(req)
    if (m, p) == ("GET", "/v1/weather"):
        lat, lon = public_apis.coord(req.query, "lat"), public_apis.coord(req.query, "lon")
        imp = req.query.get("units") == "imperial"
        return js(public_apis.forecast(lat, lon, imp, "mph" if imp else "kmh", public_apis.CURRENT, public_apis.HOURLY,
                                       public_apis.DAILY, 7))
    if (m, p) == ("GET", "/v1/geocode"):
        q = req.query.get("q", "").strip()
        if not q:
            raise HttpError(400, "bad_request", "q is required")
        return js({"results": public_apis.places(q, 10)})
    if (m, p) == ("GET", "/v1/apod"):
        return js(public_apis.apod(qint(req.query, "count", 20, 1, 100), True))
    if p in ("/v1/app/update", "/v1/app/apk") and m == "GET":
        path, info = apk_info()
        if info is None:
            raise HttpError(404, "no_update", "No app build is published")
        if p == "/v1/app/update":
            return js(dict(info, url=req.base + "/v1/app/apk"))
        with open(path, "rb") as f:
            return 200, {"Content-Type": "application/vnd.android.package-archive"}, f.read()
    raise HttpError(404, "not_found", f"No route {m} {p}")


PAGE = """<!doctype html><meta name=viewport content="width=device-width"><title>Add photos</title>
<body style="font:16px sans-serif;max-width:30em;margin:2em auto"><h2>Add photos to your screens</h2>
<p>{msg}</p><form method=post action=/upload enctype=multipart/form-data>{code}
<p>Album <input name=album value="{album}"></p><p>Caption <input name=caption></p>
<p><input type=file name=photo accept="image/*" multiple required></p><button>Upload</button></form>
<p>{count} photos in this household.</p>"""
MAGIC = [(b"\xff\xd8", "image/jpeg"), (b"\x89PNG", "image/png"), (b"GIF8", "image/gif")]


def upload(req):
    """The page a pairing code's upload URL opens: a code (or the session it started) plus photos."""
    cookie = re.search(r"upload_session=([\w-]+)", req.headers.get("Cookie") or "")
    sess = cookie.group(1) if cookie else None
    form, files = {}, []
    if req.method == "POST":
        ctype = req.headers.get("Content-Type") or ""
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + req.body)
        for part in (msg.iter_parts() if msg.is_multipart() else []):
            name = part.get_param("name", header="content-disposition")
            data = part.get_payload(decode=True) or b""
            if part.get_filename() is not None:
                files.append((data, part.get_content_type()))
            else:
                form[name] = data.decode("utf-8", "replace").strip()
    code = form.get("code") or req.query.get("code", "")
    headers = {"Content-Type": "text/html; charset=utf-8"}
    with LOCK:
        status, msg, aid = 200, "Choose photos to add.", None
        try:
            if code:
                aid = lookup_code(code)
                sess = secrets.token_urlsafe(16)
                S["sessions"][sess] = aid
                headers["Set-Cookie"] = f"upload_session={sess}; Path=/upload; Max-Age=2592000; HttpOnly; Secure"
            elif sess in S["sessions"]:
                aid = S["sessions"][sess]
            else:
                raise HttpError(401, "", "Enter the code your screen shows.")
        except HttpError as e:
            status, msg = e.status, e.message
        acc = S["accounts"].get(aid)
        if acc is not None and files:
            status, msg = add_photos(acc, files, form.get("album") or "Family", form.get("caption") or None)
        save()
    field = "" if acc is not None else f'<p>Code <input name=code value="{html.escape(code)}" required></p>'
    text = PAGE.format(msg=html.escape(msg), code=field, album=html.escape(form.get("album") or "Family"),
                       count=len(acc["photos"]) if acc else 0)
    return status, headers, text.encode()


def add_photos(acc, files, album, caption):
    lim = limits(acc)
    used = sum(x["bytes"] for x in acc["photos"])
    added, status, msg = 0, 200, ""
    for data, ctype in files:
        ctype = next((t for mg, t in MAGIC if data.startswith(mg)), None) or \
            ("image/webp" if data[8:12] == b"WEBP" else ctype if ctype.startswith("image/") else None)
        if ctype is None or not data:
            status, msg = 415, "; one file is not an image"
            break
        if len(acc["photos"]) >= lim["photos"] or used + len(data) > lim["bytes"]:
            status, msg = 413, f"; the household library is full on the {acc['plan']} plan"
            break
        al = next((a for a in acc["albums"] if a["name"].lower() == album.lower()), None)
        if al is None:
            al = {"id": "alb_" + secrets.token_hex(4), "name": album[:60]}
            acc["albums"].append(al)
        pid = str(uuid.uuid4())
        with open(os.path.join(PHOTOS, pid), "wb") as f:
            f.write(data)
        acc["photos"].append({"id": pid, "albumId": al["id"], "contentType": ctype, "bytes": len(data),
                              "caption": caption, "createdAt": now_iso()})
        used += len(data)
        added += 1
    if added:
        acc["libVersion"] += 1
    return status, f"Added {added} photo{'s' if added != 1 else ''} to {album}{msg}."
