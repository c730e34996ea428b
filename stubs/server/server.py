#!/usr/bin/env python3
"""Stand-in for the app's own backend (the `/v1/...` server that ServerApi talks to).

A small working replacement for local runs and tests, Python 3 standard library only. It keeps
real state (users, sessions, devices, personal and family inventories with revisions, archives,
families with invite codes, activities, photo relay, support messages, menu usage) in memory, and
saves/loads it as JSON when `--state FILE` is given. Family members get Server-Sent Events on
/v1/family/events; the wire format is the one ServerApi and the app's clients speak.
POST /v1/analyze is only a plain stand-in: no AI vision model can be had here, so it validates
the request and answers that nothing was recognised (see analyze() below).

    python3 stubs/server/server.py PORT [--config FILE] [--state FILE]

Listens on 127.0.0.1 only and prints "listening on PORT" when ready; stops on SIGTERM/SIGINT.
"""
import base64
import binascii
import datetime
import hashlib
import hmac
import json
import os
import queue
import re
import secrets
import signal
import sys
import threading
import time
import traceback
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
MIB = 1024 * 1024
MAX_PRODUCTS = 2000
KEEPALIVE_SECONDS = 15
INVITE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
INVITE_MAX_FAILURES, INVITE_LOCK_MS = 5, 15 * 60 * 1000
SLOTS = {"frontPhoto": "frontPhoto", "front": "frontPhoto", "datePhoto": "datePhoto", "date": "datePhoto"}
MENUS = {"DASHBOARD", "PANTRY", "STAPLES", "CALENDAR", "RECIPE", "SETTINGS", "REGISTER", "FAMILY", "REPORT", "TRASH"}
ENUMS = {
    "category": {"FOOD", "MEDICINE", "COSMETIC", "OTHER"},
    "storage": {"FRIDGE", "FREEZER", "PANTRY", "OTHER"},
    "dateKind": {"USE_BY", "BEST_BEFORE", "EXPIRY", "MANUFACTURED"},
    "status": {"ACTIVE", "USED", "DISCARDED"},
}
DEFAULT_CONFIG = {
    "googleEnabled": True, "googleClientId": "", "reviewerCodes": [], "adMode": "TEST",
    "coupangPartnersActive": False, "minVersionCode": 1, "latestVersionCode": 14, "updateNotice": "",
    "sessionTtlHours": 720, "challengeTtlSeconds": 300, "inviteTtlHours": 72,
}

LOCK = threading.RLock()  # guards STATE and STREAMS
CONFIG = dict(DEFAULT_CONFIG)
STATE = {}
STREAMS = {}  # family id -> list of open SSE streams


def now_ms():
    return int(time.time() * 1000)


class ApiError(Exception):
    def __init__(self, status, code):
        super().__init__(code)
        self.status, self.code = status, code


def fresh_state():
    return {"users": {}, "identities": {}, "sessions": {}, "devices": {}, "challenges": {},
            "inventories": {}, "archives": [], "families": {}, "inviteFailures": {},
            "support": [], "usage": {"total": {}, "byUser": {}}}


# ---------------------------------------------------------------- small helpers

def text(body, key, limit=200):
    value = body.get(key, "")
    return value.strip()[:limit] if isinstance(value, str) else ""


def is_int(value):
    return isinstance(value, int) and not isinstance(value, bool)


def b64url_decode(part):
    return base64.urlsafe_b64decode(part + "=" * (-len(part) % 4))


def user_json(user):
    return {"id": user["id"], "name": user["name"], "email": user["email"], "provider": user["provider"],
            "linkedProviders": user["linkedProviders"]}


def personal(uid):
    return STATE["inventories"].setdefault(uid, {"revision": 0, "products": []})


def family_of(user):
    return STATE["families"].get(user.get("familyId") or "")


def require_family(user):
    family = family_of(user)
    if family is None:
        raise ApiError(404, "family_not_found")
    return family


def check_email(email):
    if email and (not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email)
                  or email.endswith("@family.local") or email.endswith("@local.device")):
        raise ApiError(400, "invalid_email")


def clean_products(value):
    """Validates the product list of a PUT (protocol.md §3.1); products are kept as sent."""
    if not isinstance(value, list) or len(value) > MAX_PRODUCTS:
        raise ApiError(400, "invalid_products")
    out, seen = [], set()
    for item in value:
        ok = isinstance(item, dict) and all(isinstance(item.get(k), str) for k in ("id", "name", "note", "expiry"))
        ok = ok and 0 < len(item["id"]) <= 128 and item["id"] not in seen and is_int(item.get("quantity"))
        ok = ok and all(item.get(k) in allowed for k, allowed in ENUMS.items())
        ok = ok and all(k not in item or is_int(item[k]) for k in ("createdAt",))
        ok = ok and all(k not in item or isinstance(item[k], str) for k in ("subCategory", "ownerUserId"))
        ok = ok and all(k not in item or isinstance(item[k], bool) for k in ("isChild", "isPrivate"))
        if ok:
            try:
                ok = re.fullmatch(r"\d{4}-\d{2}-\d{2}", item["expiry"]) is not None \
                    and bool(datetime.date.fromisoformat(item["expiry"]))
            except ValueError:
                ok = False
        if not ok:
            raise ApiError(400, "invalid_products")
        seen.add(item["id"])
        out.append(item)
    if len(json.dumps(out, ensure_ascii=False).encode()) > 7 * MIB:  # client reads at most 8 MiB
        raise ApiError(413, "inventory_too_large")
    return out


# ---------------------------------------------------------------- sessions and sign-in

def authenticate(header, allow_deleted=False):
    token = header[7:].strip() if header and header.startswith("Bearer ") else ""
    session = STATE["sessions"].get(token)
    if session is None or session["expiresAt"] <= now_ms():
        STATE["sessions"].pop(token, None)
        raise ApiError(401, "session_expired")
    if session.get("deleted"):
        if allow_deleted:
            return None, token
        raise ApiError(401, "session_expired")
    user = STATE["users"].get(session["userId"])
    if user is None:
        raise ApiError(401, "session_expired")
    device = STATE["devices"].get(session.get("deviceId", ""))
    if device:
        device["lastSeenAt"] = now_ms()
    return user, token


def issue_session(user, body):
    now = now_ms()
    for token, s in list(STATE["sessions"].items()):
        if s["expiresAt"] <= now:
            del STATE["sessions"][token]
    device_name = text(body, "deviceName", 100) or "unknown"
    device_id = hashlib.sha256(f"{user['id']}\n{device_name}".encode()).hexdigest()[:16]
    STATE["devices"][device_id] = {"userId": user["id"], "deviceName": device_name,
                                   "appVersion": text(body, "appVersion", 20), "lastSeenAt": now}
    token = secrets.token_urlsafe(32)  # 43 chars, inside the client's 24..256
    expires_at = now + int(CONFIG["sessionTtlHours"]) * 3600 * 1000
    STATE["sessions"][token] = {"userId": user["id"], "deviceId": device_id, "expiresAt": expires_at}
    return {"token": token, "expiresAt": expires_at, "user": user_json(user)}


def find_or_create_user(key, provider, email, name):
    """The same provider identity always maps to the same user."""
    uid = STATE["identities"].get(key)
    if uid in STATE["users"]:
        return STATE["users"][uid]
    uid = "u_" + secrets.token_hex(8)  # never profile_ / local_
    user = {"id": uid, "name": (name or (email.split("@")[0] if email else "") or "사용자")[:50],
            "email": email, "provider": provider, "linkedProviders": [], "createdAt": now_ms()}
    STATE["users"][uid] = user
    STATE["identities"][key] = uid
    return user


def consume_challenge(nonce):
    expires_at = STATE["challenges"].pop(nonce, 0) if isinstance(nonce, str) else 0
    if expires_at <= now_ms():
        raise ApiError(401, "challenge_expired")


def verify_google(body):
    """Stand-in Google ID token: unsigned JWT, checked for iss, aud, exp and a live nonce."""
    try:
        header, payload, signature = body.get("idToken", "").split(".")
        head, claims = json.loads(b64url_decode(header)), json.loads(b64url_decode(payload))
        ok = head.get("alg") == "none" and signature == "" and isinstance(claims, dict)
        aud = claims.get("aud")
        ok = ok and claims.get("iss") in ("https://accounts.google.com", "accounts.google.com")
        ok = ok and bool(CONFIG["googleClientId"]) and (aud == CONFIG["googleClientId"]
                                                        or isinstance(aud, list) and CONFIG["googleClientId"] in aud)
        ok = ok and is_int(claims.get("exp")) and claims["exp"] > time.time()
        ok = ok and isinstance(claims.get("sub"), str) and claims["sub"] != ""
        ok = ok and isinstance(claims.get("nonce"), str) and body.get("nonce", claims["nonce"]) == claims["nonce"]
    except (AttributeError, ValueError, TypeError, binascii.Error, UnicodeDecodeError):
        ok = False
    if not ok:
        raise ApiError(401, "invalid_google_token")
    consume_challenge(claims["nonce"])
    email = claims.get("email") if isinstance(claims.get("email"), str) else ""
    name = claims.get("name") if isinstance(claims.get("name"), str) else ""
    return "GOOGLE:" + claims["sub"], email.strip().lower(), name.strip()


def verify_social(body):
    """Stand-in Kakao/Naver access token: "stub." + base64url(JSON {provider, id, email, name})."""
    provider = text(body, "provider").upper()
    token = body.get("accessToken", "")
    try:
        claims = json.loads(b64url_decode(token[5:])) if isinstance(token, str) and token.startswith("stub.") else None
    except (ValueError, binascii.Error, UnicodeDecodeError):
        claims = None
    if provider not in ("KAKAO", "NAVER") or not isinstance(claims, dict) or claims.get("provider") != provider \
            or not isinstance(claims.get("id"), str) or not claims["id"]:
        raise ApiError(401, "invalid_social_token")
    email = text(body, "email").lower() or str(claims.get("email") or "").strip().lower()
    name = text(body, "name", 50) or str(claims.get("name") or "").strip()[:50]
    check_email(email)
    return provider, f"{provider}:{claims['id']}", email, name


def auth_config(r):
    c = CONFIG
    return {"googleEnabled": bool(c["googleEnabled"]), "googleClientId": c["googleClientId"],
            "adMode": c["adMode"], "coupangPartnersActive": bool(c["coupangPartnersActive"]),
            "minVersionCode": c["minVersionCode"], "latestVersionCode": c["latestVersionCode"],
            "updateNotice": c["updateNotice"]}


def auth_challenge(r):
    now = now_ms()
    challenges = STATE["challenges"]
    for nonce, expires_at in list(challenges.items()):
        if expires_at <= now or len(challenges) > 10000:
            del challenges[nonce]
    nonce = secrets.token_urlsafe(24)
    challenges[nonce] = now + int(CONFIG["challengeTtlSeconds"]) * 1000
    return {"nonce": nonce, "expiresAt": challenges[nonce]}


def auth_google(r):
    key, email, name = verify_google(r.body)
    check_email(email)
    return issue_session(find_or_create_user(key, "GOOGLE", email, name), r.body)


def auth_social(r):
    provider, key, email, name = verify_social(r.body)
    return issue_session(find_or_create_user(key, provider, email, name), r.body)


def auth_reviewer(r):
    code = text(r.body, "code", 200)
    if not code or not any(isinstance(c, str) and hmac.compare_digest(c.encode(), code.encode())
                           for c in CONFIG["reviewerCodes"]):
        raise ApiError(400, "invalid_reviewer_code")
    key = "REVIEWER:" + hashlib.sha256(code.encode()).hexdigest()[:16]
    user = find_or_create_user(key, "REVIEWER", "reviewer@example.com", "앱 심사 계정")
    inventory = personal(user["id"])
    if not inventory["products"] and family_of(user) is None:  # sample items for a first look
        today, now = datetime.date.today(), now_ms()
        samples = [("우유", "FOOD", "FRIDGE", 2), ("두부", "FOOD", "FRIDGE", 5), ("계란", "FOOD", "FRIDGE", 12),
                   ("냉동 만두", "FOOD", "FREEZER", 90), ("감기약", "MEDICINE", "PANTRY", 200),
                   ("선크림", "COSMETIC", "PANTRY", -3)]
        inventory["products"] = [
            {"id": str(uuid.uuid4()), "name": n, "category": c, "storage": s,
             "expiry": (today + datetime.timedelta(days=d)).isoformat(), "dateKind": "USE_BY" if c == "FOOD" else "EXPIRY",
             "quantity": 1, "note": "", "status": "ACTIVE", "isPrivate": False, "createdAt": now,
             "subCategory": "", "ownerUserId": user["id"], "isChild": False} for n, c, s, d in samples]
        inventory["revision"] += 1
    return issue_session(user, r.body)


def link_identity(user, provider, key, email, name):
    """Binds a provider identity to the user; an identity of another account merges that account."""
    other_uid = STATE["identities"].get(key)
    if other_uid == user["id"]:
        return 0
    if provider == user["provider"]:  # the sign-in provider itself cannot be linked a second time
        raise ApiError(400, "provider_already_linked")
    merged = 0
    if other_uid in STATE["users"]:
        other = STATE["users"][other_uid]
        mine = personal(user["id"])
        ids = {p["id"] for p in mine["products"]}
        moved = [dict(p, ownerUserId=user["id"]) if p.get("ownerUserId", "") in ("", other_uid) else p
                 for p in personal(other_uid)["products"] if p["id"] not in ids]
        if moved:
            mine["products"] = mine["products"] + moved
            mine["revision"] += 1
        merged = len(moved)
        for k, uid in list(STATE["identities"].items()):
            if uid == other_uid:
                STATE["identities"][k] = user["id"]
        carried = [{"provider": other["provider"], "email": other["email"], "name": other["name"],
                    "linkedAt": now_ms()}] + other["linkedProviders"]
        taken = {provider, user["provider"]} | {p["provider"] for p in user["linkedProviders"]}
        user["linkedProviders"] += [p for p in carried if p["provider"] not in taken]
        delete_user(other)
    STATE["identities"][key] = user["id"]
    user["linkedProviders"] = [p for p in user["linkedProviders"] if p["provider"] != provider] + [
        {"provider": provider, "email": email, "name": name, "linkedAt": now_ms()}]
    return merged


def auth_link(r):
    if text(r.body, "provider").upper() == "GOOGLE":
        key, email, name = verify_google(r.body)
        provider = "GOOGLE"
    else:
        provider, key, email, name = verify_social(r.body)
    merged = link_identity(r.user, provider, key, email, name)
    return {"ok": True, "mergedCount": merged, "user": user_json(r.user)}


def auth_unlink(r, provider):
    provider = provider.upper()
    if provider == r.user["provider"]:
        raise ApiError(400, "primary_provider")
    r.user["linkedProviders"] = [p for p in r.user["linkedProviders"] if p["provider"] != provider]
    for key, uid in list(STATE["identities"].items()):
        if uid == r.user["id"] and key.startswith(provider + ":"):
            del STATE["identities"][key]
    return {"ok": True, "user": user_json(r.user)}


# ---------------------------------------------------------------- account

def me(r):
    session = STATE["sessions"][r.token]
    session["expiresAt"] = max(session["expiresAt"], now_ms() + int(CONFIG["sessionTtlHours"]) * 3600 * 1000)
    return {"ok": True, "expiresAt": session["expiresAt"], "user": user_json(r.user)}


def get_account(r):
    return {"user": user_json(r.user)}


def patch_account(r):
    name = text(r.body, "name", 50)
    if not name:
        raise ApiError(400, "invalid_name")
    r.user["name"] = name
    return {"ok": True, "user": user_json(r.user)}


def delete_account(r):
    if r.user is None:  # a retried DELETE after the account is already gone
        return {"ok": True}
    if r.user["provider"] == "GOOGLE":
        key = verify_google(r.body)[0]
        if STATE["identities"].get(key) != r.user["id"]:
            raise ApiError(401, "invalid_google_token")
    delete_user(r.user)
    return {"ok": True}


def delete_user(user):
    uid = user["id"]
    leave_family(user)
    for token, session in STATE["sessions"].items():
        if session["userId"] == uid:  # kept briefly so that a retried DELETE /v1/account succeeds
            session.update(deleted=True, expiresAt=min(session["expiresAt"], now_ms() + 600_000))
    for table in ("identities", "devices"):
        for key, value in list(STATE[table].items()):
            if value == uid or isinstance(value, dict) and value.get("userId") == uid:
                del STATE[table][key]
    STATE["inventories"].pop(uid, None)
    STATE["inviteFailures"].pop(uid, None)
    STATE["archives"] = [a for a in STATE["archives"] if not (a["targetType"] == "PERSONAL" and a["targetId"] == uid)]
    STATE["users"].pop(uid, None)


# ---------------------------------------------------------------- inventories, archives

def get_inventory(r):
    inventory = personal(r.user["id"])
    return {"revision": inventory["revision"], "products": inventory["products"]}


def put_target(inventory, body):
    """Optimistic full-snapshot replace. Returns the old products, or None when nothing changed."""
    products = clean_products(body.get("products"))
    if products == inventory["products"]:  # also makes a retried PUT harmless
        return None
    if not is_int(body.get("revision")) or body["revision"] != inventory["revision"]:
        raise ApiError(409, "revision_conflict")
    old, inventory["products"] = inventory["products"], products
    inventory["revision"] += 1
    return old


def put_inventory(r):
    inventory = personal(r.user["id"])
    put_target(inventory, r.body)
    return {"ok": True, "revision": inventory["revision"]}


def reset_inventory(r):
    family = family_of(r.user)
    target = family or personal(r.user["id"])
    archive_id = None
    if target["products"]:  # nothing to archive on an empty (or already reset) inventory
        archive_id = "ar_" + secrets.token_hex(8)
        STATE["archives"].append({
            "id": archive_id, "targetType": "FAMILY" if family else "PERSONAL",
            "targetId": family["id"] if family else r.user["id"], "productCount": len(target["products"]),
            "resetByUserName": r.user["name"], "createdAt": now_ms(), "products": target["products"]})
        trim_archives(family["id"] if family else r.user["id"])
        target["products"] = []
        target["revision"] += 1
        if family:
            broadcast(family["id"], {"type": "inventory_reset", "userId": r.user["id"], "userName": r.user["name"],
                                     "revision": family["revision"]})
    return {"ok": True, "revision": target["revision"], "archiveId": archive_id or ""}


def trim_archives(target_id, keep=20):
    mine = [a for a in STATE["archives"] if a["targetId"] == target_id]
    for old in mine[:-keep]:
        STATE["archives"].remove(old)


def visible_archives(user):
    family = family_of(user)
    return [a for a in STATE["archives"]
            if (a["targetType"] == "PERSONAL" and a["targetId"] == user["id"])
            or (family and a["targetType"] == "FAMILY" and a["targetId"] == family["id"])]


def list_archives(r):
    archives = sorted(visible_archives(r.user), key=lambda a: a["createdAt"], reverse=True)
    return {"archives": [{k: a[k] for k in ("id", "productCount", "resetByUserName", "targetType", "createdAt")}
                         for a in archives]}


def restore_archive(r, archive_id):
    """Replaces the caller's current inventory (family if in one) with the archived snapshot."""
    archive = next((a for a in visible_archives(r.user) if a["id"] == unquote(archive_id)), None)
    if archive is None:
        raise ApiError(404, "archive_not_found")
    family = family_of(r.user)
    target = family or personal(r.user["id"])
    if target["products"] != archive["products"]:
        target["products"] = list(archive["products"])
        target["revision"] += 1
        if family:
            broadcast(family["id"], {"type": "inventory_restored", "userId": r.user["id"], "userName": r.user["name"],
                                     "count": len(archive["products"]), "revision": family["revision"]})
    return {"ok": True, "revision": target["revision"], "count": len(archive["products"])}


# ---------------------------------------------------------------- family

def family_json(family, uid):
    users = STATE["users"]
    members = [{"userId": m["userId"], "name": users[m["userId"]]["name"], "email": users[m["userId"]]["email"],
                "role": m["role"], "joinedAt": m["joinedAt"]} for m in family["members"] if m["userId"] in users]
    return {"family": {"id": family["id"], "name": family["name"], "isOwner": family["ownerId"] == uid,
                       "role": "OWNER" if family["ownerId"] == uid else "MEMBER",
                       "inviteCode": family["inviteCode"], "inviteExpiresAt": family["inviteExpiresAt"],
                       "syncRevision": family["revision"], "createdAt": family["createdAt"], "members": members}}


def new_invite(family):
    used = {f["inviteCode"] for f in STATE["families"].values()}
    code = "".join(secrets.choice(INVITE_ALPHABET) for _ in range(8))
    while code in used:
        code = "".join(secrets.choice(INVITE_ALPHABET) for _ in range(8))
    family["inviteCode"] = code
    family["inviteExpiresAt"] = now_ms() + int(CONFIG["inviteTtlHours"]) * 3600 * 1000


def owned(products, uid):
    return [dict(p, ownerUserId=uid) if not p.get("ownerUserId") else p for p in products]


def get_family(r):
    family = family_of(r.user)
    return family_json(family, r.user["id"]) if family else {"family": None}


def create_family(r):
    uid = r.user["id"]
    family = family_of(r.user)
    name = text(r.body, "name", 50) or "우리집 냉장고"
    if family:
        # a retried create (response lost in transit) gets the family it already made
        if family["ownerId"] == uid and family["name"] == name and now_ms() - family["createdAt"] < 120_000:
            return family_json(family, uid)
        raise ApiError(409, "already_in_family")
    now = now_ms()
    family = {"id": "fam_" + secrets.token_hex(8), "name": name, "ownerId": uid, "createdAt": now,
              "members": [{"userId": uid, "role": "OWNER", "joinedAt": now}], "revision": 1,
              "products": owned(personal(uid)["products"], uid),  # the creator's items become the family's
              "activities": [], "nextActivityId": 1, "media": {}, "pending": {}}
    new_invite(family)
    STATE["families"][family["id"]] = family
    r.user["familyId"] = family["id"]
    return family_json(family, uid)


def invite_failure(uid):
    now = now_ms()
    entry = STATE["inviteFailures"].setdefault(uid, {"count": 0, "firstAt": now, "lockedUntil": 0})
    if now - entry["firstAt"] > INVITE_LOCK_MS:
        entry.update(count=0, firstAt=now)
    entry["count"] += 1
    if entry["count"] >= INVITE_MAX_FAILURES:
        entry.update(count=0, firstAt=now, lockedUntil=now + INVITE_LOCK_MS)
        raise ApiError(429, "invite_rate_limited")


def join_family(r):
    uid = r.user["id"]
    code = text(r.body, "code", 32).upper()
    current = family_of(r.user)
    if current:
        if current["inviteCode"] == code:  # a retried join
            return family_json(current, uid)
        raise ApiError(409, "already_in_family")
    if STATE["inviteFailures"].get(uid, {}).get("lockedUntil", 0) > now_ms():
        raise ApiError(429, "invite_rate_limited")
    if not re.fullmatch(r"[A-Z0-9]{8}", code):
        invite_failure(uid)
        raise ApiError(400, "invalid_invite_code")
    family = next((f for f in STATE["families"].values() if f["inviteCode"] == code), None)
    if family is None:
        invite_failure(uid)
        raise ApiError(404, "invalid_invite_code")
    if family["inviteExpiresAt"] <= now_ms():
        raise ApiError(410, "invite_code_expired")
    if len(family["members"]) >= 20:  # keeps /v1/family far below the client's 64 KiB cap
        raise ApiError(400, "family_full")
    STATE["inviteFailures"].pop(uid, None)
    family["members"].append({"userId": uid, "role": "MEMBER", "joinedAt": now_ms()})
    r.user["familyId"] = family["id"]
    # the joiner's items are merged into the family list; photos already shared become pending for them
    ids = {p["id"] for p in family["products"]}
    merged = [p for p in owned(personal(uid)["products"], uid) if p["id"] not in ids]
    if merged and len(family["products"]) + len(merged) <= MAX_PRODUCTS:
        old = family["products"]
        family["products"] = old + merged
        family["revision"] += 1
        record_activities(family, r.user, old, family["products"])
    family["pending"][uid] = {key: media["createdAt"] for key, media in family["media"].items()}
    broadcast(family["id"], {"type": "member_joined", "userId": uid, "userName": r.user["name"],
                             "revision": family["revision"], **presence(family["id"])})
    return family_json(family, uid)


def invite_code(r):
    family = require_family(r.user)
    if family["ownerId"] != r.user["id"]:
        raise ApiError(403, "owner_only")
    new_invite(family)
    return {"inviteCode": family["inviteCode"], "expiresAt": family["inviteExpiresAt"]}


def leave(r):
    leave_family(r.user)
    return {"ok": True}  # also for a retried leave


def leave_family(user):
    family = family_of(user)
    user.pop("familyId", None)
    if family is None:
        return
    uid = user["id"]
    # afterwards the personal inventory holds the user's own items as the family last had them
    mine = personal(uid)
    mine["products"] = [p for p in family["products"] if p.get("ownerUserId") == uid]
    mine["revision"] += 1
    family["members"] = [m for m in family["members"] if m["userId"] != uid]
    family["pending"].pop(uid, None)
    for stream in [s for s in STREAMS.get(family["id"], []) if s.uid == uid]:
        stream.queue.put(None)
    if not family["members"]:
        del STATE["families"][family["id"]]
        STATE["archives"] = [a for a in STATE["archives"] if a["targetId"] != family["id"]]
        return
    if family["ownerId"] == uid:
        family["ownerId"] = family["members"][0]["userId"]
        family["members"][0]["role"] = "OWNER"
    broadcast(family["id"], {"type": "member_left", "userId": uid, "userName": user["name"],
                             **presence(family["id"], exclude_uid=uid)})


def get_family_inventory(r):
    family = require_family(r.user)
    return {"revision": family["revision"], "products": family["products"], **presence(family["id"])}


def put_family_inventory(r):
    family = require_family(r.user)
    old = put_target(family, r.body)
    if old is not None:
        acts = record_activities(family, r.user, old, family["products"])
        gone = {p["id"] for p in old} - {p["id"] for p in family["products"]}
        for key in [k for k in family["media"] if k.split("\n")[0] in gone]:
            del family["media"][key]
            for pending in family["pending"].values():
                pending.pop(key, None)
        broadcast(family["id"], {
            "type": "inventory_updated", "userId": r.user["id"], "userName": r.user["name"],
            "revision": family["revision"], **presence(family["id"]),
            "activities": [{"userName": a["userName"], "action": a["action"], "itemName": a["productName"],
                            "productName": a["productName"], "productId": a["productId"]} for a in acts[:20]]})
    return {"ok": True, "revision": family["revision"]}


def record_activities(family, user, old, new):
    """Works out ADD/USE/DISCARD/UPDATE/DELETE by product id and stores them newest first."""
    before = {p["id"]: p for p in old}
    changes = []
    for p in new:
        o = before.pop(p["id"], None)
        if o is None:
            changes.append(("ADD", p))
        elif o != p:
            if p["status"] == "USED" and o["status"] != "USED":
                changes.append(("USE", p))
            elif p["status"] == "DISCARDED" and o["status"] != "DISCARDED":
                changes.append(("DISCARD", p))
            else:
                changes.append(("UPDATE", p))
    changes += [("DELETE", p) for p in before.values()]
    acts = []
    for action, p in changes:
        acts.append({"id": family["nextActivityId"], "userId": user["id"], "userName": user["name"], "action": action,
                     "productName": p["name"][:100], "productId": p["id"], "createdAt": now_ms()})
        family["nextActivityId"] += 1
    family["activities"] = (list(reversed(acts)) + family["activities"])[:100]
    return acts


def activities(r):
    return {"activities": require_family(r.user)["activities"][:50]}


def sync_state(r, ping=False):
    family = require_family(r.user)
    pending = family["pending"].get(r.user["id"], {})
    result = {"revision": family["revision"], "pendingMediaCount": len([k for k in pending if k in family["media"]]),
              **presence(family["id"])}
    if ping:
        broadcast(family["id"], {"type": "sync_ping", "userId": r.user["id"], "userName": r.user["name"],
                                 "revision": family["revision"], **presence(family["id"])})
    return result


# ---------------------------------------------------------------- family media (photo relay)

def media_target(r, source):
    family = require_family(r.user)
    product_id, slot = source.get("productId"), SLOTS.get(source.get("slot"))
    if not isinstance(product_id, str) or not 0 < len(product_id) <= 128 or slot is None:
        raise ApiError(400, "invalid_media")
    return family, product_id, slot, f"{product_id}\n{slot}"


def media_upload(r):
    family, product_id, slot, key = media_target(r, r.body)
    data = r.body.get("imageBase64")
    try:
        raw = base64.b64decode(data, validate=True) if isinstance(data, str) else b""
    except (binascii.Error, ValueError):
        raw = b""
    if len(raw) < 4 or raw[:2] != b"\xff\xd8":
        raise ApiError(400, "invalid_image")
    if len(raw) > 16 * MIB:
        raise ApiError(413, "image_too_large")
    digest = hashlib.sha256(raw).hexdigest()
    if family["media"].get(key, {}).get("sha256") == digest:  # a retried or repeated upload
        return {"ok": True}
    now = now_ms()
    family["media"][key] = {"productId": product_id, "slot": slot, "data": data, "sha256": digest,
                            "fileSize": len(raw), "uploaderUserId": r.user["id"], "createdAt": now}
    for member in family["members"]:
        pending = family["pending"].setdefault(member["userId"], {})
        if member["userId"] == r.user["id"]:
            pending.pop(key, None)
        else:
            pending[key] = now
    broadcast(family["id"], {"type": "media_uploaded", "uploaderUserId": r.user["id"], "userName": r.user["name"],
                             "productId": product_id, "slot": slot})
    return {"ok": True}


def media_pending(r):
    family = require_family(r.user)
    keys = [k for k in family["pending"].get(r.user["id"], {}) if k in family["media"]]
    items = sorted((family["media"][k] for k in keys), key=lambda m: m["createdAt"])[:500]
    return {"pending": [{k: m[k] for k in ("productId", "slot", "fileSize", "uploaderUserId", "createdAt")}
                        for m in items]}


def media_download(r):
    family, _, _, key = media_target(r, {k: v[0] for k, v in r.query.items()})
    media = family["media"].get(key)
    if media is None:
        raise ApiError(404, "not_found")
    return base64.b64decode(media["data"])


def media_ack(r):
    family, _, _, key = media_target(r, r.body)
    family["pending"].get(r.user["id"], {}).pop(key, None)
    return {"ok": True}


# ---------------------------------------------------------------- analyze, support, usage

def analyze(r):
    """PLAIN STAND-IN for the AI label reader: no vision model is available here. It checks the
    request like the real endpoint would (signed in, two Base64 images of at most 2 MiB each)
    and answers in the app's format that nothing was recognised, so the app falls back to its
    own on-device reading and the user's input."""
    for key in ("frontImage", "dateImage"):
        value = r.body.get(key)
        try:
            raw = base64.b64decode(value, validate=True) if isinstance(value, str) else b""
        except (binascii.Error, ValueError):
            raw = b""
        if not raw:
            raise ApiError(400, "invalid_image")
        if len(raw) > 2 * MIB:
            raise ApiError(413, "image_too_large")
    return {"name": "", "category": "FOOD", "storage": "FRIDGE", "dates": [], "dateKind": "USE_BY",
            "dateEvidence": "", "subtitle": "", "subCategory": "", "isChild": False, "model": "stand-in",
            "warnings": ["서버에서 라벨을 읽지 못했어요. 제품 이름과 날짜를 직접 확인해 주세요."]}


def support_message(r):
    content = text(r.body, "content", 5000)
    email = text(r.body, "email").lower()
    check_email(email)
    if not content:
        raise ApiError(400, "invalid_content")
    message = {"id": len(STATE["support"]) + 1, "createdAt": now_ms(), "content": content, "email": email,
               **{k: text(r.body, k) for k in ("name", "deviceId", "deviceName", "category", "userId")}}
    STATE["support"] = (STATE["support"] + [message])[-1000:]
    return {"ok": True, "id": message["id"]}


def usage_menus(r):
    counts = r.body.get("counts")
    if not isinstance(counts, dict) or not all(is_int(v) and 0 <= v <= 500 for v in counts.values()):
        raise ApiError(400, "invalid_counts")
    mine = STATE["usage"]["byUser"].setdefault(r.user["id"], {})
    for menu, n in counts.items():
        if menu in MENUS:
            STATE["usage"]["total"][menu] = STATE["usage"]["total"].get(menu, 0) + n
            mine[menu] = mine.get(menu, 0) + n
    return {"ok": True}


# ---------------------------------------------------------------- Server-Sent Events

class Stream:
    def __init__(self, uid, family_id, token):
        self.uid, self.family_id, self.token = uid, family_id, token
        self.queue = queue.Queue()


def presence(family_id, exclude_uid=None):
    family = STATE["families"].get(family_id)
    online = {s.uid for s in STREAMS.get(family_id, [])} - {exclude_uid}
    names = [STATE["users"][m["userId"]]["name"] for m in (family["members"] if family else [])
             if m["userId"] in online and m["userId"] in STATE["users"]]
    return {"onlineCount": len(names), "onlineMembers": names}


def broadcast(family_id, event, exclude=None):
    for stream in STREAMS.get(family_id, []):
        if stream is not exclude:
            stream.queue.put(event)


# ---------------------------------------------------------------- HTTP plumbing

ROUTES = {  # (method, path) -> (handler, needs sign-in, body limit)
    ("GET", "/v1/auth/config"): (auth_config, False, MIB),
    ("POST", "/v1/auth/challenge"): (auth_challenge, False, MIB),
    ("POST", "/v1/auth/google"): (auth_google, False, MIB),
    ("POST", "/v1/auth/social"): (auth_social, False, MIB),
    ("POST", "/v1/auth/reviewer"): (auth_reviewer, False, MIB),
    ("POST", "/v1/auth/link"): (auth_link, True, MIB),
    ("GET", "/v1/me"): (me, True, MIB),
    ("GET", "/v1/account"): (get_account, True, MIB),
    ("PATCH", "/v1/account"): (patch_account, True, MIB),
    ("DELETE", "/v1/account"): (delete_account, True, MIB),
    ("GET", "/v1/inventory"): (get_inventory, True, MIB),
    ("PUT", "/v1/inventory"): (put_inventory, True, 16 * MIB),
    ("POST", "/v1/inventory/reset"): (reset_inventory, True, MIB),
    ("GET", "/v1/inventory/archives"): (list_archives, True, MIB),
    ("GET", "/v1/family"): (get_family, True, MIB),
    ("POST", "/v1/family/create"): (create_family, True, MIB),
    ("POST", "/v1/family/join"): (join_family, True, MIB),
    ("POST", "/v1/family/invite-code"): (invite_code, True, MIB),
    ("DELETE", "/v1/family/leave"): (leave, True, MIB),
    ("GET", "/v1/family/activities"): (activities, True, MIB),
    ("GET", "/v1/family/sync-state"): (sync_state, True, MIB),
    ("POST", "/v1/family/sync-ping"): (lambda r: sync_state(r, ping=True), True, MIB),
    ("GET", "/v1/family/inventory"): (get_family_inventory, True, MIB),
    ("PUT", "/v1/family/inventory"): (put_family_inventory, True, 16 * MIB),
    ("POST", "/v1/family/media/upload"): (media_upload, True, 32 * MIB),
    ("GET", "/v1/family/media/pending"): (media_pending, True, MIB),
    ("GET", "/v1/family/media/download"): (media_download, True, MIB),
    ("POST", "/v1/family/media/ack"): (media_ack, True, MIB),
    ("POST", "/v1/analyze"): (analyze, True, 8 * MIB),
    ("POST", "/v1/support/message"): (support_message, False, MIB),
    ("POST", "/v1/usage/menus"): (usage_menus, True, MIB),
}
PREFIX_ROUTES = [  # (method, path prefix, handler taking the rest of the path)
    ("DELETE", "/v1/auth/link/", auth_unlink),
    ("POST", "/v1/inventory/restore/", restore_archive),
]


class Request:
    def __init__(self, body, query, user=None, token=""):
        self.body, self.query, self.user, self.token = body, query, user, token


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"  # one request per connection, as the client sends Connection: close
    server_version = "brirevel-stub/1"
    timeout = 120

    def do_GET(self): self.handle_api("GET")
    def do_POST(self): self.handle_api("POST")
    def do_PUT(self): self.handle_api("PUT")
    def do_PATCH(self): self.handle_api("PATCH")
    def do_DELETE(self): self.handle_api("DELETE")

    def log_message(self, fmt, *args):
        if os.environ.get("STUB_SERVER_LOG"):
            sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

    def handle_api(self, method):
        url = urlsplit(self.path)
        path = url.path
        try:
            if method == "GET" and path == "/v1/family/events":
                return self.events()
            handler, needs_auth, limit, args = self.route(method, path)
            body = self.read_body(limit)
            with LOCK:
                request = Request(body, parse_qs(url.query))
                if needs_auth:
                    request.user, request.token = authenticate(self.headers.get("Authorization"),
                                                               allow_deleted=handler is delete_account)
                result = handler(request, *args)
            if isinstance(result, bytes):
                self.send(200, result, "image/jpeg")
            else:
                self.send(200, json.dumps(result, ensure_ascii=False).encode(), "application/json; charset=utf-8")
        except ApiError as error:
            self.send_error_json(error.status, error.code)
        except OSError:
            pass  # the client went away
        except Exception:  # noqa: BLE001 - any bug becomes a 500 with an error code
            traceback.print_exc()
            self.send_error_json(500, "internal_error")

    def route(self, method, path):
        entry = ROUTES.get((method, path))
        if entry:
            return entry + ((),)
        for m, prefix, handler in PREFIX_ROUTES:
            if method == m and path.startswith(prefix) and len(path) > len(prefix):
                return handler, True, MIB, (path[len(prefix):],)
        if any(p == path for _, p in ROUTES) or any(path.startswith(p) for _, p, _ in PREFIX_ROUTES):
            raise ApiError(405, "method_not_allowed")
        raise ApiError(404, "not_found")

    def read_body(self, limit):
        try:
            length = int(self.headers.get("Content-Length") or 0)
        except ValueError:
            raise ApiError(400, "invalid_json")
        if length > 64 * MIB:
            self.close_connection = True
            raise ApiError(413, "payload_too_large")
        raw = self.rfile.read(length) if length > 0 else b""  # read fully so a 413 reaches the client
        if length > limit:
            raise ApiError(413, "payload_too_large")
        if not raw.strip():
            return {}  # body-less POST/DELETE with Content-Type: application/json
        try:
            body = json.loads(raw.decode("utf-8"))
        except (ValueError, UnicodeDecodeError):
            raise ApiError(400, "invalid_json")
        if not isinstance(body, dict):
            raise ApiError(400, "invalid_json")
        return body

    def send(self, status, payload, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(payload)))
        self.send_header("Cache-Control", "no-store")
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(payload)

    def send_error_json(self, status, code):
        try:
            self.send(status, json.dumps({"error": code}).encode(), "application/json; charset=utf-8")
        except OSError:
            pass

    def events(self):
        with LOCK:
            user, token = authenticate(self.headers.get("Authorization"))
            family = require_family(user)
            stream = Stream(user["id"], family["id"], token)
            STREAMS.setdefault(family["id"], []).append(stream)
            first = {"type": "connected", "revision": family["revision"], **presence(family["id"])}
            broadcast(family["id"], {"type": "presence", **presence(family["id"])}, exclude=stream)
        try:
            self.send_response(200)
            self.send_header("Content-Type", "text/event-stream; charset=utf-8")
            self.send_header("Cache-Control", "no-cache")
            self.send_header("X-Accel-Buffering", "no")
            self.end_headers()
            self.wfile.write(b": stream open\n\n")
            self.write_event(first)
            while True:
                try:
                    event = stream.queue.get(timeout=KEEPALIVE_SECONDS)
                except queue.Empty:
                    with LOCK:
                        session = STATE["sessions"].get(token)
                        if session is None or session.get("deleted") or session["expiresAt"] <= now_ms():
                            break
                    self.wfile.write(b": keep-alive\n\n")
                    continue
                if event is None:
                    break
                self.write_event(event)
        except OSError:
            pass
        finally:
            with LOCK:
                streams = STREAMS.get(stream.family_id, [])
                if stream in streams:
                    streams.remove(stream)
                if not streams:
                    STREAMS.pop(stream.family_id, None)
                broadcast(stream.family_id, {"type": "presence", **presence(stream.family_id)})

    def write_event(self, event):
        self.wfile.write(b"data: " + json.dumps(event, ensure_ascii=False).encode() + b"\n\n")
        self.wfile.flush()


# ---------------------------------------------------------------- start-up

def main(argv):
    args, options = [], {}
    it = iter(argv)
    for arg in it:
        if arg in ("--config", "--state"):
            options[arg] = next(it, "")
        else:
            args.append(arg)
    if len(args) != 1 or not args[0].isdigit():
        sys.exit("usage: server.py PORT [--config FILE] [--state FILE]")
    with open(options.get("--config") or os.path.join(HERE, "config.json"), encoding="utf-8") as f:
        CONFIG.update({k: v for k, v in json.load(f).items() if k in DEFAULT_CONFIG})
    state_file = options.get("--state")
    STATE.update(fresh_state())
    if state_file and os.path.exists(state_file):
        with open(state_file, encoding="utf-8") as f:
            STATE.update(json.load(f))

    httpd = ThreadingHTTPServer(("127.0.0.1", int(args[0])), Handler)
    httpd.daemon_threads = True

    def stop(signum, frame):
        threading.Thread(target=httpd.shutdown, daemon=True).start()

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print(f"listening on {httpd.server_address[1]}", flush=True)
    httpd.serve_forever(poll_interval=0.2)
    with LOCK:
        for streams in STREAMS.values():
            for stream in streams:
                stream.queue.put(None)
        if state_file:
            with open(state_file + ".tmp", "w", encoding="utf-8") as f:
                json.dump(STATE, f, ensure_ascii=False)
            os.replace(state_file + ".tmp", state_file)
    httpd.server_close()


if __name__ == "__main__":
    main(sys.argv[1:])
