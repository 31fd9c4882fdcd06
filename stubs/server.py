#!/usr/bin/env python3
"""Stand-in servers for the hosts the app names, in one HTTPS process on 127.0.0.1:443.

- obvevik.com.tr (Repository.ORIGIN): the catalogue API /zm_mobile_api.php and product images,
  computed from stubs/data.json.
- shop.example (AccountClient.API): the account API /account_api.php, state in memory; mails
  (verification codes, password resets) are appended to stubs/run/outbox.txt.
- updates.example (AppUpdater.MANIFEST): the update manifest and an APK built at start.

The JVM reaches them through stubs/hosts (-Djdk.net.hosts.file) and trusts the certificate made
here at start through stubs/run/trust.p12 (-Djavax.net.ssl.trustStore).
"""
import datetime
import hashlib
import json
import math
import os
import random
import secrets
import shutil
import ssl
import subprocess
import sys
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, "run")
HOSTS = ["obvevik.com.tr", "shop.example", "updates.example"]
DATA = json.load(open(os.path.join(HERE, "data.json"), encoding="utf-8"))
PAGE_SIZE = 6
FRESH_HOURS = 72
LOCK = threading.Lock()


def stamp(age_hours):
    return datetime.datetime.fromtimestamp(time.time() - age_hours * 3600).strftime("%Y-%m-%d %H:%M:%S")


def fold(value):
    value = value.replace("İ", "i").replace("I", "ı").lower()
    for a, b in (("ı", "i"), ("ş", "s"), ("ğ", "g"), ("ü", "u"), ("ö", "o"), ("ç", "c")):
        value = value.replace(a, b)
    return value


# ---------------------------------------------------------------- catalogue

MARKETS = {m["id"]: m for m in DATA["markets"]}
PRODUCTS = {p["id"]: p for p in DATA["products"]}


def markets_in(city):
    """National markets everywhere; regional ones only in the cities they serve."""
    return [m for m in DATA["markets"] if m["cities"] is None or city in m["cities"]]


def offer_json(offer):
    unit = None
    if offer.get("unit"):
        unit = {"label": offer["unit"], "price": round(offer["price"] / offer["per"], 2)}
    url = DATA["market_urls"][str(offer["market"])]
    return {
        "market_name": MARKETS[offer["market"]]["name"], "price": offer["price"], "unit_price": unit,
        "updated": stamp(offer["age_hours"]), "fresh": offer["age_hours"] < FRESH_HOURS,
        "stock": offer["stock"], "note": offer.get("note", ""),
        "url": url + str(offer["product"]) if url else "",
    }


def offers_for(product_id, city, market=0):
    ids = {m["id"] for m in markets_in(city)}
    found = [o for o in DATA["offers"] if o["product"] == product_id and o["market"] in ids
             and (market == 0 or o["market"] == market)]
    return sorted(found, key=lambda o: o["price"])


def product_json(product, city):
    offers = offers_for(product["id"], city)
    if not offers:
        return None
    fresh = [o for o in offers if o["age_hours"] < FRESH_HOURS]
    best = offer_json((fresh or offers)[0])
    return {
        "id": product["id"], "name": product["name"], "image": product["image"],
        "market_count": len(offers), "price": best["price"], "unit_price": best["unit_price"],
        "updated": best["updated"], "fresh": bool(fresh), "_age": min(o["age_hours"] for o in offers),
        "_searches": product["searches"],
    }


def lowest_price(product_id, city):
    product = product_json(PRODUCTS[product_id], city)
    return product["price"] if product and product["fresh"] else None


def clean(product):
    return {k: v for k, v in product.items() if not k.startswith("_")}


def catalogue(query, body):
    action = query.get("action", "")
    city = int(query.get("il", "0") or 0)
    if action == "meta":
        markets = []
        for m in markets_in(city):
            count = sum(1 for p in DATA["products"]
                        if any(o["age_hours"] < FRESH_HOURS for o in offers_for(p["id"], city, m["id"])))
            markets.append({"id": m["id"], "name": m["name"], "regional": m["cities"] is not None, "count": count})
        return 200, {"cities": [{"id": c["id"], "name": c["name"]} for c in DATA["cities"]],
                     "categories": DATA["categories"], "markets": markets}
    if action == "products":
        if "ids" in query:
            wanted = [int(v) for v in query["ids"].split(",") if v.strip().isdigit()]
            found = [product_json(PRODUCTS[i], city) for i in wanted if i in PRODUCTS]
            return 200, {"products": [clean(p) for p in found if p], "has_more": False}
        category = int(query.get("kategori_id", "0") or 0)
        market = int(query.get("market_id", "0") or 0)
        text = fold(query.get("q", "").strip())
        page = max(1, int(query.get("page", "1") or 1))
        found = []
        for p in DATA["products"]:
            if category and p["category"] != category or text and text not in fold(p["name"]):
                continue
            if market and not offers_for(p["id"], city, market):
                continue
            item = product_json(p, city)
            if item:
                found.append(item)
        sort = query.get("sirala", "searched")
        keys = {"market": lambda p: (-p["market_count"], p["id"]), "fiyat": lambda p: (p["price"], p["id"]),
                "yeni": lambda p: (p["_age"], p["id"])}
        found.sort(key=keys.get(sort, lambda p: (-p["_searches"], p["id"])))
        start = (page - 1) * PAGE_SIZE
        return 200, {"products": [clean(p) for p in found[start:start + PAGE_SIZE]],
                     "has_more": start + PAGE_SIZE < len(found)}
    if action == "product":
        product = PRODUCTS.get(int(query.get("id", "0") or 0))
        if not product:
            return 404, {"error": "Ürün bulunamadı."}
        return 200, {"product": {"id": product["id"], "name": product["name"], "image": product["image"]},
                     "offers": [offer_json(o) for o in offers_for(product["id"], city)]}
    if action == "location":
        lat, lon = float(body["latitude"]), float(body["longitude"])
        near = min(DATA["cities"], key=lambda c: math.hypot(c["latitude"] - lat, c["longitude"] - lon))
        return 200, {"city_id": near["id"], "city_name": near["name"]}
    return 400, {"error": "Bilinmeyen işlem."}


# ---------------------------------------------------------------- accounts

DEVICES = {}      # device_id -> {secret, fcm_token, opted_in, announcements}
USERS = {}        # email -> {password, verified, announcements, alarm_email, alarm_push}
TOKENS = {}       # access token -> email
CHALLENGES = {}   # challenge -> {email, code, expires}
ALARMS = []       # {id, email, product_id, city_id, target_cents, active, email_enabled, push_enabled}
NOTICES = []      # price notices: {id, email, kind, title, body, created_at, product_id, city_id}
SEEN = {}         # recipient -> {"read": set(ids), "deleted": set(ids)}
COUNTER = {"alarm": 0, "notice": 1000}


class Failure(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def mail(to, subject, text):
    with open(os.path.join(RUN, "outbox.txt"), "a", encoding="utf-8") as out:
        out.write("To: %s\nSubject: %s\n\n%s\n.\n" % (to, subject, text))


def challenge_for(email):
    code = "%06d" % random.SystemRandom().randrange(1000000)
    challenge = secrets.token_hex(16)
    CHALLENGES[challenge] = {"email": email, "code": code, "expires": time.time() + 15 * 60}
    mail(email, "Doğrulama kodu", "Kod: " + code)
    return challenge


def user_json(email):
    user = USERS[email]
    return {"email": email, "announcements": user["announcements"], "alarm_email": user["alarm_email"],
            "alarm_push": user["alarm_push"]}


def fire_alarms(email):
    for alarm in ALARMS:
        if alarm["email"] != email or not alarm["active"]:
            continue
        price = lowest_price(alarm["product_id"], alarm["city_id"])
        if price is not None and round(price * 100) <= alarm["target_cents"]:
            alarm["active"] = 0
            COUNTER["notice"] += 1
            name = PRODUCTS[alarm["product_id"]]["name"]
            NOTICES.append({"id": COUNTER["notice"], "email": email, "kind": "price", "title": "Fiyat düştü: " + name,
                            "body": "%s şimdi %.2f TL." % (name, price), "created_at": stamp(0),
                            "product_id": alarm["product_id"], "city_id": alarm["city_id"],
                            "mobile_enabled": 1 if alarm["push_enabled"] else 0})


def notices_for(recipient, email):
    items = []
    if email is None or USERS[email]["announcements"]:
        for a in DATA["announcements"]:
            items.append({"id": a["id"], "kind": "announcement", "title": a["title"], "body": a["body"],
                          "created_at": stamp(a["age_hours"]), "mobile_enabled": 1, "product_id": 0, "city_id": 0})
    if email is not None:
        fire_alarms(email)
        items += [dict((k, v) for k, v in n.items() if k != "email") for n in NOTICES if n["email"] == email]
    seen = SEEN.setdefault(recipient, {"read": set(), "deleted": set()})
    items = [n for n in items if n["id"] not in seen["deleted"]]
    for n in items:
        n["read_at"] = stamp(0) if n["id"] in seen["read"] else None
    items.sort(key=lambda n: -n["id"])
    return items, sum(1 for n in items if n["read_at"] is None)


def account(body, bearer):
    action = body.get("action")
    device_id, secret = body.get("device_id"), body.get("device_secret")
    if not device_id or not secret:
        raise Failure(401, "Cihaz kaydı eksik.")
    device = DEVICES.setdefault(device_id, {"secret": secret, "fcm_token": "", "opted_in": False, "announcements": True})
    if device["secret"] != secret:
        raise Failure(401, "Cihaz doğrulanamadı.")
    email = TOKENS.get(bearer)

    def signed_in():
        if email is None:
            raise Failure(401, "Oturum açmanız gerekiyor.")
        return USERS[email]

    if action == "device":
        device.update(fcm_token=body.get("fcm_token", ""), opted_in=bool(body.get("opted_in")),
                      announcements=bool(body.get("announcements", True)))
        return {"message": "Cihaz kaydedildi."}
    if action == "register":
        address, password = str(body.get("email", "")).strip().lower(), str(body.get("password", ""))
        if "@" not in address:
            raise Failure(400, "Geçerli bir e-posta adresi yazın.")
        if len(password) < 8:
            raise Failure(400, "Şifreniz en az 8 karakter olmalı.")
        if USERS.get(address, {}).get("verified"):
            raise Failure(409, "Bu e-posta adresi zaten kayıtlı.")
        USERS[address] = {"password": hashlib.sha256(password.encode()).hexdigest(), "verified": False,
                          "announcements": True, "alarm_email": True, "alarm_push": True}
        return {"challenge": challenge_for(address), "message": "Doğrulama kodu e-postanıza gönderildi."}
    if action == "verify":
        entry = CHALLENGES.get(body.get("challenge"))
        if not entry or entry["expires"] < time.time() or entry["code"] != str(body.get("code", "")):
            raise Failure(400, "Kod hatalı veya süresi dolmuş.")
        del CHALLENGES[body["challenge"]]
        USERS[entry["email"]]["verified"] = True
        return {"message": "E-posta adresiniz doğrulandı. Giriş yapabilirsiniz."}
    if action == "login":
        address = str(body.get("email", "")).strip().lower()
        user = USERS.get(address)
        if not user or user["password"] != hashlib.sha256(str(body.get("password", "")).encode()).hexdigest():
            raise Failure(401, "E-posta veya şifre hatalı.")
        if not user["verified"]:
            return {"challenge": challenge_for(address), "message": "Yeni doğrulama kodu gönderildi."}
        token = secrets.token_hex(24)
        TOKENS[token] = address
        return {"access_token": token, "user": user_json(address)}
    if action == "me":
        return {"user": user_json(email) if email else None}
    if action == "logout":
        TOKENS.pop(bearer, None)
        return {"message": "Çıkış yapıldı."}
    if action == "forgot":
        address = str(body.get("email", "")).strip().lower()
        if address in USERS:
            mail(address, "Şifre sıfırlama", "Şifrenizi yenilemek için: https://fiyatrehberi.example/sifre.php?t="
                 + secrets.token_hex(12))
        return {"message": "Kayıtlıysa e-posta adresinize şifre yenileme bağlantısı gönderildi."}
    if action == "preferences":
        signed_in()["announcements"] = bool(body.get("announcements"))
        return {"message": "Duyuru tercihiniz kaydedildi."}
    if action == "alarm_preferences":
        user = signed_in()
        user["alarm_email"], user["alarm_push"] = bool(body.get("alarm_email")), bool(body.get("alarm_push"))
        return {"message": "Alarm bildirim tercihleriniz kaydedildi."}
    if action == "alarm_save":
        signed_in()
        try:
            target = float(str(body.get("target", "")).replace(",", "."))
        except ValueError:
            target = 0
        if not target > 0 or math.isinf(target):
            raise Failure(400, "Hedef fiyat sıfırdan büyük olmalı.")
        product = int(body.get("product_id", 0))
        if product not in PRODUCTS:
            raise Failure(404, "Ürün bulunamadı.")
        COUNTER["alarm"] += 1
        ALARMS.append({"id": COUNTER["alarm"], "email": email, "product_id": product, "city_id": int(body.get("city_id", 0)),
                       "target_cents": round(target * 100), "active": 1,
                       "email_enabled": bool(body.get("email_enabled")), "push_enabled": bool(body.get("push_enabled"))})
        fire_alarms(email)
        return {"message": "Fiyat alarmınız kuruldu."}
    if action == "alarms":
        signed_in()
        fire_alarms(email)
        cities = {c["id"]: c["name"] for c in DATA["cities"]}
        return {"alarms": [{"id": a["id"], "name": PRODUCTS[a["product_id"]]["name"], "city": cities.get(a["city_id"]),
                            "target_cents": a["target_cents"], "active": a["active"]}
                           for a in ALARMS if a["email"] == email]}
    if action == "alarm_delete":
        signed_in()
        ALARMS[:] = [a for a in ALARMS if not (a["email"] == email and a["id"] == int(body.get("id", 0)))]
        return {"message": "Alarm kaldırıldı."}
    if action in ("inbox", "read", "delete_notifications"):
        if email is None and not device["opted_in"]:
            raise Failure(401, "Bildirimler için giriş yapın veya bildirimlere izin verin.")
        recipient = email or "device:" + device_id
        items, unread = notices_for(recipient, email)
        seen = SEEN[recipient]
        if action == "inbox":
            return {"notifications": items, "unread": unread}
        if action == "read":
            seen["read"].update(n["id"] for n in items if "id" not in body or n["id"] == int(body["id"]))
            return {"message": "Okundu olarak işaretlendi."}
        listed = {n["id"] for n in items}
        deleted = [int(i) for i in body.get("ids", []) if int(i) in listed]
        seen["deleted"].update(deleted)
        return {"deleted_ids": deleted, "unread": notices_for(recipient, email)[1],
                "message": "%d bildirim silindi." % len(deleted)}
    raise Failure(400, "Bilinmeyen işlem.")


# ---------------------------------------------------------------- updates

UPDATE = {}


def build_apk():
    """An APK of this package with a higher versionCode, signed with a key made by keytool."""
    work = os.path.join(RUN, "apk")
    shutil.rmtree(work, ignore_errors=True)
    os.makedirs(work)
    version_code, version_name = 125, "1.2.5"
    with open(os.path.join(work, "AndroidManifest.xml"), "w") as out:
        out.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="tr.com.obvevik.mobile" '
                  'android:versionCode="%d" android:versionName="%s"><uses-sdk android:minSdkVersion="24" '
                  'android:targetSdkVersion="34"/><application android:label="Zincir Marketler"/></manifest>'
                  % (version_code, version_name))
    apk = os.path.join(work, "ObveVik-%s.apk" % version_name)
    store = os.path.join(RUN, "signer.p12")
    run(["aapt", "package", "-f", "-M", os.path.join(work, "AndroidManifest.xml"),
         "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk])
    if not os.path.exists(store):
        run(["keytool", "-genkeypair", "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit",
             "-alias", "release", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
             "-dname", "CN=Stand-in update signer"])
    run(["jarsigner", "-keystore", store, "-storepass", "changeit", "-digestalg", "SHA-256",
         "-sigalg", "SHA256withRSA", apk, "release"])
    run(["keytool", "-exportcert", "-keystore", store, "-storepass", "changeit", "-alias", "release",
         "-file", os.path.join(RUN, "signer.der")])
    UPDATE["path"] = apk
    UPDATE["version_code"], UPDATE["version_name"] = version_code, version_name


def update_manifest():
    data = open(UPDATE["path"], "rb").read()
    return {"schema": 1, "package_name": "tr.com.obvevik.mobile", "version_code": UPDATE["version_code"],
            "version_name": UPDATE["version_name"], "min_sdk": 24, "sha256": hashlib.sha256(data).hexdigest(),
            "size_bytes": len(data), "notes": ["Fiyat alarmlarında iyileştirmeler", "Hata düzeltmeleri"],
            "apk_url": "https://updates.example/downloads/android/" + os.path.basename(UPDATE["path"])}


# ---------------------------------------------------------------- HTTP

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.headers.get("Host", "-"), fmt % args))

    def send(self, status, body, kind="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_any(self, body):
        host = self.headers.get("Host", "").split(":")[0]
        url = urllib.parse.urlsplit(self.path)
        query = dict(urllib.parse.parse_qsl(url.query, keep_blank_values=True))
        try:
            with LOCK:
                if host == "obvevik.com.tr" and url.path == "/zm_mobile_api.php":
                    return self.send(*catalogue(query, body))
                if host == "obvevik.com.tr" and url.path.startswith("/stub-images/"):
                    name = os.path.basename(url.path)
                    path = os.path.join(HERE, "images", name)
                    if os.path.isfile(path):
                        return self.send(200, open(path, "rb").read(), "image/png")
                if host == "shop.example" and url.path == "/account_api.php" and self.command == "POST":
                    bearer = self.headers.get("Authorization", "").replace("Bearer ", "", 1)
                    return self.send(200, account(body, bearer))
                if host == "updates.example" and url.path == "/downloads/android/update.json":
                    return self.send(200, update_manifest())
                if host == "updates.example" and UPDATE and url.path == "/downloads/android/" + os.path.basename(UPDATE["path"]):
                    return self.send(200, open(UPDATE["path"], "rb").read(), "application/vnd.android.package-archive")
            self.send(404, {"error": "Bulunamadı."})
        except Failure as failure:
            self.send(failure.status, {"error": str(failure)})
        except (KeyError, ValueError, TypeError) as error:
            self.send(400, {"error": "Geçersiz istek: %s" % error})

    def do_GET(self):
        self.handle_any({})

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length", "0") or 0))
        try:
            body = json.loads(raw or b"{}")
        except ValueError:
            return self.send(400, {"error": "Geçersiz JSON."})
        self.handle_any(body if isinstance(body, dict) else {})


def run(command):
    subprocess.run(command, check=True, stdout=subprocess.DEVNULL)


def certificate():
    """A self-signed certificate for the three hosts, and a trust store holding it for the JVM."""
    key, cert, trust = (os.path.join(RUN, n) for n in ("tls.key", "tls.crt", "trust.p12"))
    run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", cert, "-days", "30",
         "-subj", "/CN=stand-in", "-addext", "subjectAltName=" + ",".join("DNS:" + h for h in HOSTS)])
    if os.path.exists(trust):
        os.remove(trust)
    run(["keytool", "-importcert", "-noprompt", "-keystore", trust, "-storetype", "PKCS12", "-storepass", "changeit",
         "-alias", "stand-in", "-file", cert])
    return key, cert


def main():
    os.makedirs(RUN, exist_ok=True)
    open(os.path.join(RUN, "outbox.txt"), "w").close()
    key, cert = certificate()
    build_apk()
    server = ThreadingHTTPServer(("127.0.0.1", int(os.environ.get("STUB_PORT", "443"))), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("stand-ins ready on 127.0.0.1:%d for %s" % (server.server_address[1], ", ".join(HOSTS)), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
