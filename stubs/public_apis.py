"""Stand-ins for the public web APIs the app calls directly (sources/*.kt):
api.nasa.gov (APOD) and apod.nasa.gov (its images); images-api.nasa.gov (Image Library search) and
images-assets.nasa.gov (its renditions); picsum.photos (list and sized images); image.pollinations.ai
(an image per prompt and size); api.open-meteo.com (forecast) and geocoding-api.open-meteo.com
(place search); feeds.example (custom RSS/JSON feed files from stubs/data/feed*.xml|json and their
images). Weather is a deterministic formula of latitude, longitude, day of year and hour.
"""
import datetime as dt, hashlib, math, os, random, re

from server import DATA, HttpError, image, js, load_data, qint

CURRENT = ["temperature_2m", "apparent_temperature", "relative_humidity_2m", "weather_code", "wind_speed_10m", "is_day"]
HOURLY = CURRENT
DAILY = ["weather_code", "temperature_2m_max", "temperature_2m_min", "sunrise", "sunset"]
WIND = {"kmh": (1, "km/h"), "mph": (1 / 1.609344, "mp/h"), "ms": (1 / 3.6, "m/s"), "kn": (1 / 1.852, "kn")}
DRY, WET = [0, 0, 1, 1, 2, 3, 45], [51, 61, 63, 80, 95]
SNOW = {51: 71, 61: 73, 63: 75, 80: 85}


def noise(*key):
    return int(hashlib.md5(repr(key).encode()).hexdigest()[:8], 16) / 0xFFFFFFFF


def coord(q, name, limit=None):
    try:
        v = float(q[name])
    except (KeyError, ValueError):
        raise HttpError(400, "bad_request", f"{name} must be a number")
    lim = limit or (90 if name.startswith("lat") else 180)
    if abs(v) > lim:
        raise HttpError(400, "bad_request", f"{name} must be in range of -{lim} to {lim}. Given: {v}.")
    return v


def sun(lat, lon, day, offset_h):
    """Local sunrise and sunset in hours (standard sunrise equation, clamped for polar day/night)."""
    decl = math.radians(-23.44 * math.cos(2 * math.pi * (day.timetuple().tm_yday + 10) / 365))
    phi = math.radians(lat)
    c = (math.sin(math.radians(-0.833)) - math.sin(phi) * math.sin(decl)) / (math.cos(phi) * math.cos(decl) or 1e-9)
    half = math.degrees(math.acos(max(-1.0, min(1.0, c)))) / 15
    noon = 12 - (lon - 15 * offset_h) / 15
    return max(0.0, noon - half), min(23.99, noon + half)


def weather_at(lat, lon, t, offset_h):
    """Metric weather at local time t: temperature from latitude, season and hour, plus a per-day wiggle."""
    h, day = t.hour + t.minute / 60, t.date()
    season = math.cos(2 * math.pi * (t.timetuple().tm_yday - 196) / 365) * (1 if lat >= 0 else -1)
    diurnal = 4 * math.cos(2 * math.pi * (h - 15) / 24)
    temp = 28 - 0.35 * abs(lat) + 0.16 * abs(lat) * season + (noise(lat, lon, day) - 0.5) * 6 + diurnal
    hum = max(15, min(100, round(60 - 3 * diurnal + (noise(lat, lon, day, "h") - 0.5) * 30)))
    wind = 4 + 20 * noise(lat, lon, day, "w") + 3 * math.sin(2 * math.pi * h / 24)
    codes = WET if noise(lat, lon, day, "wet") < 0.3 else DRY  # three days in ten are wet
    code = codes[int(noise(lat, lon, day, int(h) // 6) * len(codes)) % len(codes)]
    code = 63 if code == 95 and temp < 12 else code
    code = SNOW.get(code, code) if temp < 1 else code
    rise, set_ = sun(lat, lon, day, offset_h)
    return {"temperature_2m": temp, "apparent_temperature": temp - 0.12 * wind + 0.04 * (hum - 50),
            "relative_humidity_2m": hum, "weather_code": code, "wind_speed_10m": wind,
            "is_day": int(rise <= h < set_)}


def forecast(lat, lon, fahrenheit, wind_unit, cur, hourly, daily, days, auto_tz=True):
    """The Open-Meteo forecast document for the variables asked, in the units asked."""
    for key, names, ok in (("current", cur, CURRENT), ("hourly", hourly, HOURLY), ("daily", daily, DAILY)):
        for n in names:
            if n not in ok:
                raise HttpError(400, "bad_request",
                                f"Cannot initialize WeatherVariable from invalid String value {n} for key {key}")
    off = round(lon / 15) if auto_tz else 0
    wf, wl = WIND[wind_unit]
    units = {"temperature_2m": "°F" if fahrenheit else "°C", "relative_humidity_2m": "%", "weather_code": "wmo code",
             "wind_speed_10m": wl, "is_day": "", "sunrise": "iso8601", "sunset": "iso8601", "time": "iso8601"}
    units["apparent_temperature"] = units["temperature_2m_max"] = units["temperature_2m_min"] = units["temperature_2m"]

    def conv(name, v):
        if "temperature" in name:
            return round(v * 1.8 + 32 if fahrenheit else v, 1)
        return round(v * wf, 1) if name.startswith("wind") else v

    now = dt.datetime.now(dt.timezone(dt.timedelta(hours=off))).replace(tzinfo=None, second=0, microsecond=0)
    now = now.replace(minute=now.minute // 15 * 15)
    start = now.replace(hour=0, minute=0)
    hours = [start + dt.timedelta(hours=i) for i in range(days * 24)]
    hw = [weather_at(lat, lon, t, off) for t in hours]
    cw = weather_at(lat, lon, now, off)
    out = {"latitude": lat, "longitude": lon, "generationtime_ms": 0.1, "utc_offset_seconds": off * 3600,
           "timezone": f"GMT{off:+d}" if off else "GMT", "timezone_abbreviation": f"GMT{off:+d}" if off else "GMT",
           "elevation": 0.0}
    if cur:
        out["current_units"] = {"time": "iso8601", "interval": "seconds", **{n: units[n] for n in cur}}
        out["current"] = {"time": now.isoformat(timespec="minutes"), "interval": 900,
                          **{n: conv(n, cw[n]) for n in cur}}
    if hourly:
        out["hourly_units"] = {"time": "iso8601", **{n: units[n] for n in hourly}}
        out["hourly"] = {"time": [t.isoformat(timespec="minutes") for t in hours],
                         **{n: [conv(n, w[n]) for w in hw] for n in hourly}}
    if daily:
        d = {"time": [], **{n: [] for n in daily}}
        for i in range(days):
            day, ws = (start + dt.timedelta(days=i)), hw[i * 24:(i + 1) * 24]
            rise, set_ = sun(lat, lon, day.date(), off)
            vals = {"weather_code": max(w["weather_code"] for w in ws),
                    "temperature_2m_max": conv("temperature", max(w["temperature_2m"] for w in ws)),
                    "temperature_2m_min": conv("temperature", min(w["temperature_2m"] for w in ws)),
                    "sunrise": (day + dt.timedelta(hours=rise)).isoformat(timespec="minutes"),
                    "sunset": (day + dt.timedelta(hours=set_)).isoformat(timespec="minutes")}
            d["time"].append(day.date().isoformat())
            for n in daily:
                d[n].append(vals[n])
        out["daily_units"], out["daily"] = {"time": "iso8601", **{n: units[n] for n in daily}}, d
    return out


def places(name, count):
    """Places from stubs/data/places.json whose name (or a word of it) starts with the query, biggest first."""
    q = name.strip().lower()
    table, _ = load_data("places.json")
    hits = [p for p in table if len(q) >= 2 and (p["name"].lower().startswith(q)
                                                 or any(w.startswith(q) for w in p["name"].lower().split()))]
    hits.sort(key=lambda p: -p.get("population", 0))
    return [dict(p, id=int(noise(p["name"], p["country"]) * 1e7)) for p in hits[:count]]


def slug(s):
    return re.sub(r"[^a-z0-9]+", "-", s.lower()).strip("-")


def apod(count, thumbs):
    """count entries on random distinct dates, each dressed from stubs/data/apod.json; images on apod.nasa.gov."""
    table, _ = load_data("apod.json")
    first, today = dt.date(1995, 6, 16), dt.date.today()
    dates = sorted(random.sample(range((today - first).days + 1), min(count, (today - first).days + 1)))
    out = []
    for n in dates:
        day = first + dt.timedelta(days=n)
        e = table[int(noise(day) * len(table)) % len(table)]
        base = f"https://apod.nasa.gov/apod/image/{day:%y%m}/{slug(e['title'])}-{day:%d}"
        item = {"date": day.isoformat(), "title": e["title"], "explanation": e["explanation"],
                "service_version": "v1"}
        if e.get("copyright"):
            item["copyright"] = e["copyright"]
        if noise(day, "v") < 0.1:
            item.update(media_type="video", url=f"https://www.youtube.com/embed/{slug(e['title'])}")
            if thumbs:
                item["thumbnail_url"] = base + "_thumb.png"
        else:
            item.update(media_type="image", url=base + ".png", hdurl=base + "_big.png")
        out.append(item)
    return out


def nasa_api(req):
    if req.path.rstrip("/") != "/planetary/apod":
        raise HttpError(404, "not_found", "No such API")
    if not req.query.get("api_key"):
        return js({"error": {"code": "API_KEY_MISSING", "message": "No api_key was supplied."}}, 403)
    if "count" not in req.query:
        return js(apod(1, req.query.get("thumbs") == "true")[0])
    count = qint(req.query, "count", 1, -1, 101)
    if not 0 < count <= 100:
        return js({"code": 400, "msg": "Count must be positive and cannot exceed 100"}, 400)
    return js(apod(count, req.query.get("thumbs") == "true"))


def apod_images(req):
    m = re.fullmatch(r"/apod/image/\d{4}/[\w-]+?(_big|_thumb)?\.(png|jpe?g)", req.path)
    if not m:
        raise HttpError(404, "not_found", "No such image")
    w, h = {"_big": (2048, 1536), "_thumb": (320, 240)}.get(m.group(1), (1024, 768))
    return image(req.path.replace(m.group(1) or "\0", ""), w, h)


def nasa_catalog():
    """Subjects x instruments from stubs/data/nasa_library.json: nasa_id -> (title, keywords, center, date)."""
    doc, _ = load_data("nasa_library.json")
    cat = {}
    for s in doc["subjects"]:
        for ins, center in doc["instruments"].items():
            nid = f"{slug(ins)}-{slug(s['title'])}"
            year = 1990 + int(noise(nid) * 35)
            cat[nid] = (f"{s['title']} seen by {ins}", s["keywords"] + [ins.lower()], center,
                        f"{year}-{1 + int(noise(nid, 'm') * 12):02d}-{1 + int(noise(nid, 'd') * 28):02d}T00:00:00Z",
                        s["description"])
    return cat


def nasa_search(req):
    if req.path != "/search":
        raise HttpError(404, "not_found", "No such API")
    words = req.query.get("q", "").lower().split()
    page, size = qint(req.query, "page", 1, 1, 100), qint(req.query, "page_size", 8, 1, 100)
    media = req.query.get("media_type", "image").split(",")
    hits = [(nid, v) for nid, v in sorted(nasa_catalog().items())
            if "image" in media and all(any(w in f.lower() for f in [v[0], v[4], *v[1]]) for w in words)]
    items = [{"href": f"https://images-assets.nasa.gov/image/{nid}/collection.json",
              "data": [{"nasa_id": nid, "title": t, "keywords": kw, "center": c, "date_created": d,
                        "media_type": "image", "description": desc}],
              "links": [{"href": f"https://images-assets.nasa.gov/image/{nid}/{nid}~thumb.jpg", "rel": "preview",
                         "render": "image"}]}
             for nid, (t, kw, c, d, desc) in hits[(page - 1) * size:page * size]]
    return js({"collection": {"version": "1.0", "href": f"https://images-api.nasa.gov{req.raw_path}",
                              "items": items, "metadata": {"total_hits": len(hits)}}})


def nasa_assets(req):
    m = re.fullmatch(r"/image/([\w-]+)/\1~(thumb|small|medium|large|orig)\.(jpe?g|png)", req.path)
    if not m or m.group(1) not in nasa_catalog():
        raise HttpError(404, "not_found", "No such asset")
    w, h = {"thumb": (320, 213), "small": (640, 427), "medium": (1280, 853), "large": (1920, 1280),
            "orig": (3000, 2000)}[m.group(2)]
    return image(m.group(1), w, h)


PICSUM_COUNT = 1085
AUTHORS = ["Alejandro Escamilla", "Paul Jarvis", "Aleks Dorohovich", "Vadim Sherbakov", "Tina Rataj",
           "Ryan Mcguire", "Greg Rakozy", "Luke Chesser", "Sylwia Bartyzel", "Kim Fong"]


def picsum(req):
    p = req.path
    if p == "/v2/list":
        page, limit = qint(req.query, "page", 1, 1, 10 ** 6), qint(req.query, "limit", 30, 1, 100)
        out = []
        for i in range((page - 1) * limit, min(page * limit, PICSUM_COUNT)):
            w, h = (5000, 3333) if i % 3 else (4000, 6000)
            out.append({"id": str(i), "author": AUTHORS[int(noise(i) * len(AUTHORS)) % len(AUTHORS)], "width": w,
                        "height": h, "url": f"https://unsplash.com/photos/{hashlib.md5(str(i).encode()).hexdigest()[:11]}",
                        "download_url": f"https://picsum.photos/id/{i}/{w}/{h}"})
        return js(out)
    m = re.fullmatch(r"(?:/id/(\d+)|/seed/([^/]+))?/(\d+)(?:/(\d+))?(?:\.(?:jpg|webp))?", p)
    if not m:
        raise HttpError(404, "not_found", "Not found")
    if m.group(1) and int(m.group(1)) >= PICSUM_COUNT:
        raise HttpError(404, "not_found", "Image does not exist")
    w = int(m.group(3))
    h = int(m.group(4) or w)
    if not (0 < w <= 5000 and 0 < h <= 5000):
        raise HttpError(400, "bad_request", "Invalid size")
    return image("picsum:" + (m.group(1) or m.group(2) or str(random.randrange(PICSUM_COUNT))), w, h)


def pollinations(req):
    m = re.fullmatch(r"/prompt/(.+)", req.path)
    if not m or not m.group(1).strip():
        raise HttpError(400, "bad_request", "A prompt is required")
    w, h = qint(req.query, "width", 1024, 16, 4096), qint(req.query, "height", 1024, 16, 4096)
    return image(f"{m.group(1)}|{req.query.get('seed', '')}", w, h)


def open_meteo(req):
    if req.path != "/v1/forecast":
        raise HttpError(404, "not_found", "Not found")
    q = req.query
    try:
        lat, lon = coord(q, "latitude"), coord(q, "longitude")
        wind = q.get("wind_speed_unit", "kmh")
        if wind not in WIND:
            raise HttpError(400, "bad_request", f"Invalid wind_speed_unit {wind}")
        lists = [[n for n in q.get(k, "").split(",") if n] for k in ("current", "hourly", "daily")]
        days = qint(q, "forecast_days", 7, 0, 16)
        return js(forecast(lat, lon, q.get("temperature_unit") == "fahrenheit", wind, *lists, days,
                           q.get("timezone") == "auto"))
    except HttpError as e:
        return js({"error": True, "reason": e.message}, e.status)


def geocoding(req):
    if req.path != "/v1/search":
        raise HttpError(404, "not_found", "Not found")
    if not req.query.get("name", "").strip():
        return js({"error": True, "reason": "Parameter 'name' is required"}, 400)
    found = places(req.query["name"], qint(req.query, "count", 10, 1, 100))
    return js({"results": found, "generationtime_ms": 0.1} if found else {"generationtime_ms": 0.1})


def feeds(req):
    m = re.fullmatch(r"/(feed[\w-]*)\.(xml|json)", req.path)
    if m and os.path.isfile(os.path.join(DATA, m.group(0)[1:])):
        with open(os.path.join(DATA, m.group(0)[1:]), "rb") as f:
            ctype = "application/rss+xml" if m.group(2) == "xml" else "application/json"
            return 200, {"Content-Type": ctype + "; charset=utf-8"}, f.read()
    m = re.fullmatch(r"/images/([\w-]+)\.(jpe?g|png|webp)", req.path)
    if m:
        return image("feed:" + m.group(1), qint(req.query, "w", 1600, 1, 4096), qint(req.query, "h", 1000, 1, 4096))
    raise HttpError(404, "not_found", "Not found")


HOSTS = {"api.nasa.gov": nasa_api, "apod.nasa.gov": apod_images, "images-api.nasa.gov": nasa_search,
         "images-assets.nasa.gov": nasa_assets, "picsum.photos": picsum, "fastly.picsum.photos": picsum,
         "image.pollinations.ai": pollinations, "api.open-meteo.com": open_meteo,
         "geocoding-api.open-meteo.com": geocoding, "feeds.example": feeds}
