#!/usr/bin/env python3
"""Local stand-in for the friends relay (msg-hub) -- a small working relay, not the maker's server.

The app reaches it when the setting `relay_base_url` (SharedPreferences "kimchi_prefs") is
http://127.0.0.1:PORT (Friends.base). Everything is kept in memory; the relay never opens a box.

Every request is signed as Friends.call signs it: headers x-kimchi-ts (epoch ms), x-kimchi-id
(absent on /v1/register) and x-kimchi-sig = base64 of a DER ECDSA-P256/SHA-256 signature over
"METHOD\\nPATH\\nTS\\nhex(sha256(body))". The stdlib has no ECDSA, so the check is done here with
plain P-256 arithmetic, against the key the device registered (for /v1/register: the key in the body).

  POST /v1/register {sign_pub,dh_pub,name} -> {id}  id = base32(sha256(SPKI)[:10]), as PcLink.idOf
  POST /v1/prekey {dh_pub,dh_sig}                   dh_sig must verify over "kimchi-dh\\n"+dh_pub
  POST /v1/invite {} -> {code,link}                 8 letters/digits, one use, 24 hours
  POST /v1/invite/accept {code} -> {friend:{id,name,dh_pub,sign_pub,dh_sig}}  links both sides and
                                                    queues {kind:"friend_added",from,name} for the inviter
  GET  /v1/friends -> {friends:[...]}     POST /v1/friend/remove {id}
  POST /v1/send {to,kind,box} -> {ok:true}          friends only; otherwise 403 "친구가 아니에요"
  GET  /v1/inbox -> {messages:[{n,from,kind,box,at,name}]}     POST /v1/ack {upto}
  GET  /v1/turn -> {iceServers:[...]}     time-limited TURN REST credentials (HMAC-SHA1) for
                                          HOST:3478; no STUN/TURN server runs here
  GET  /v1/market/list[?sort=new]; POST /v1/market/{publish,get,rate,report,remove}
  GET  /v1/ws   WebSocket (RFC 6455: text frames, ping/pong, close). A client frame {to,box,ring}
                goes to the friend's open sockets as {from,box}; when the friend has none, the
                sender gets {t:"offline",to} (and with ring the friend's inbox gets a call_missed).
                A stored message pushes {t:"inbox"} to the recipient's sockets.
  GET  /i/CODE  a plain-text page naming the invite code (the invite's share link)

Errors are non-2xx with {error:"..."}.
Run: python3 stubs/relay_stub.py [--port N]   (default 0 = a free port). It binds 127.0.0.1 only
and prints "LISTENING <port>" on its first stdout line.
"""
import argparse
import base64
import binascii
import hashlib
import hmac
import json
import secrets
import struct
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

# ── ECDSA P-256 verification ──
P = 0xffffffff00000001000000000000000000000000ffffffffffffffffffffffff
A = P - 3
B = 0x5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b
N = 0xffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551
G = (0x6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296,
     0x4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5)
SPKI_HEAD = bytes.fromhex("3059301306072a8648ce3d020106082a8648ce3d030107034200")


def _add(p1, p2):
    if p1 is None:
        return p2
    if p2 is None:
        return p1
    (x1, y1), (x2, y2) = p1, p2
    if x1 == x2:
        if (y1 + y2) % P == 0:
            return None
        k = (3 * x1 * x1 + A) * pow(2 * y1, -1, P) % P
    else:
        k = (y2 - y1) * pow(x2 - x1, -1, P) % P
    x3 = (k * k - x1 - x2) % P
    return x3, (k * (x1 - x3) - y1) % P


def _mul(k, pt):
    out = None
    while k:
        if k & 1:
            out = _add(out, pt)
        pt = _add(pt, pt)
        k >>= 1
    return out


def point_of(spki_b64):
    """The public point of a P-256 SubjectPublicKeyInfo (as Java encodes it), checked on the curve."""
    der = base64.b64decode(spki_b64)
    if len(der) != 91 or not der.startswith(SPKI_HEAD) or der[26] != 4:
        raise ValueError("not a P-256 key")
    x, y = int.from_bytes(der[27:59], "big"), int.from_bytes(der[59:], "big")
    if (y * y - x * x * x - A * x - B) % P:
        raise ValueError("not on P-256")
    return x, y


def _rs(sig):
    # SEQUENCE { INTEGER r, INTEGER s } -- short lengths, a P-256 signature is at most 72 bytes
    if len(sig) < 8 or sig[0] != 0x30 or sig[1] != len(sig) - 2:
        raise ValueError("bad signature")
    out, i = [], 2
    for _ in range(2):
        if sig[i] != 2:
            raise ValueError("bad signature")
        n = sig[i + 1]
        out.append(int.from_bytes(sig[i + 2:i + 2 + n], "big"))
        i += 2 + n
    if i != len(sig):
        raise ValueError("bad signature")
    return out


def verify(spki_b64, text, sig_b64):
    try:
        q = point_of(spki_b64)
        r, s = _rs(base64.b64decode(sig_b64))
    except (ValueError, IndexError, binascii.Error, TypeError):
        return False
    if not (0 < r < N and 0 < s < N):
        return False
    e = int.from_bytes(hashlib.sha256(text).digest(), "big")
    w = pow(s, -1, N)
    pt = _add(_mul(e * w % N, G), _mul(r * w % N, q))
    return pt is not None and pt[0] % N == r


def id_of(spki_b64):
    return base64.b32encode(hashlib.sha256(base64.b64decode(spki_b64)).digest()[:10]).decode().lower()


# ── state ──
LOCK = threading.Lock()
DEVICES = {}      # id -> {sign_pub, dh_pub, dh_sig, name}
FRIENDS = {}      # id -> set of ids
INVITES = {}      # code -> (owner id, expires ms)
INBOX = {}        # id -> [message]
SOCKETS = {}      # id -> set of Ws
MARKET = {}       # mid -> skill (+ owner, votes, reports)
SEQ = [0]
TURN_SECRET = secrets.token_bytes(32)
CODE_ABC = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
SKEW_MS = 10 * 60_000
NOT_FRIEND = "친구가 아니에요"
MAX_BODY = 8 << 20


class Err(Exception):
    def __init__(self, code, msg):
        super().__init__(msg)
        self.code = code


def now_ms():
    return int(time.time() * 1000)


def record(did):
    d = DEVICES[did]
    return {"id": did, "name": d["name"], "dh_pub": d["dh_pub"], "sign_pub": d["sign_pub"], "dh_sig": d["dh_sig"]}


def queue(to, m):
    """Stores a message for `to` (under LOCK) and returns the sockets to tell."""
    SEQ[0] += 1
    m.update(n=SEQ[0], at=now_ms(), name=DEVICES.get(m["from"], {}).get("name", ""))
    box = INBOX.setdefault(to, [])
    box.append(m)
    del box[:-1000]
    return list(SOCKETS.get(to, ()))


def push(socks, obj):
    for s in socks:
        s.send_text(obj)


# ── REST ──
def register(_dev, b, _q, _h):
    sp, dh = str(b.get("sign_pub", "")), str(b.get("dh_pub", ""))
    try:
        point_of(sp)
        point_of(dh)
    except (ValueError, binascii.Error):
        raise Err(400, "키가 올바르지 않아요")
    did = id_of(sp)
    with LOCK:
        old = DEVICES.get(did)
        sig = old["dh_sig"] if old and old["dh_pub"] == dh else ""
        DEVICES[did] = {"sign_pub": sp, "dh_pub": dh, "dh_sig": sig, "name": str(b.get("name", ""))[:60]}
        FRIENDS.setdefault(did, set())
    return {"id": did}


def prekey(dev, b, _q, _h):
    dh, sig = str(b.get("dh_pub", "")), str(b.get("dh_sig", ""))
    try:
        point_of(dh)
    except (ValueError, binascii.Error):
        raise Err(400, "키가 올바르지 않아요")
    with LOCK:
        if not verify(DEVICES[dev]["sign_pub"], ("kimchi-dh\n" + dh).encode(), sig):
            raise Err(400, "키 서명이 맞지 않아요")
        DEVICES[dev].update(dh_pub=dh, dh_sig=sig)
    return {"ok": True}


def invite(dev, _b, _q, h):
    with LOCK:
        code = "".join(secrets.choice(CODE_ABC) for _ in range(8))
        INVITES[code] = (dev, now_ms() + 24 * 3600_000)
    return {"code": code, "link": "http://%s/i/%s" % (h.get("Host", "127.0.0.1"), code)}


def accept(dev, b, _q, _h):
    code = "".join(c for c in str(b.get("code", "")).upper() if c.isalnum())
    with LOCK:
        owner, exp = INVITES.get(code, (None, 0))
        if owner is None or exp < now_ms() or owner not in DEVICES:
            INVITES.pop(code, None)
            raise Err(404, "초대 코드를 찾을 수 없어요")
        if owner == dev:
            raise Err(400, "내 초대 코드예요")
        del INVITES[code]
        FRIENDS.setdefault(owner, set()).add(dev)
        FRIENDS.setdefault(dev, set()).add(owner)
        socks = queue(owner, {"from": dev, "kind": "friend_added"})
        out = record(owner)
    push(socks, {"t": "inbox"})
    return {"friend": out}


def friends(dev, _b, _q, _h):
    with LOCK:
        return {"friends": [record(f) for f in sorted(FRIENDS.get(dev, ())) if f in DEVICES]}


def remove(dev, b, _q, _h):
    other = str(b.get("id", ""))
    with LOCK:
        FRIENDS.get(dev, set()).discard(other)
        FRIENDS.get(other, set()).discard(dev)
    return {"ok": True}


def send(dev, b, _q, _h):
    to, kind, box = str(b.get("to", "")), str(b.get("kind", "")), b.get("box")
    if not kind or not isinstance(box, str) or not box:
        raise Err(400, "kind 와 box 가 필요해요")
    with LOCK:
        if to not in FRIENDS.get(dev, ()):
            raise Err(403, NOT_FRIEND)
        socks = queue(to, {"from": dev, "kind": kind[:40], "box": box})
    push(socks, {"t": "inbox"})
    return {"ok": True}


def inbox(dev, _b, _q, _h):
    with LOCK:
        return {"messages": list(INBOX.get(dev, []))}


def ack(dev, b, _q, _h):
    try:
        upto = int(b.get("upto", 0))
    except (TypeError, ValueError):
        raise Err(400, "upto 가 숫자가 아니에요")
    with LOCK:
        INBOX[dev] = [m for m in INBOX.get(dev, []) if m["n"] > upto]
    return {"ok": True}


def turn(dev, _b, _q, h):
    host = urlsplit("//" + h.get("Host", "127.0.0.1")).hostname or "127.0.0.1"
    user = "%d:%s" % (int(time.time()) + 24 * 3600, dev)
    cred = base64.b64encode(hmac.new(TURN_SECRET, user.encode(), hashlib.sha1).digest()).decode()
    return {"iceServers": [{"urls": ["stun:%s:3478" % host]},
                           {"urls": ["turn:%s:3478?transport=udp" % host, "turn:%s:3478?transport=tcp" % host],
                            "username": user, "credential": cred}]}


def _skill(m):
    return {k: m[k] for k in ("id", "name", "emoji", "desc", "steps", "ask", "good", "bad", "uses", "at", "by")}


def m_list(_dev, _b, q, _h):
    with LOCK:
        shown = [m for m in MARKET.values() if len(m["reports"]) < 3]
        if q.get("sort", [""])[0] == "new":
            shown.sort(key=lambda m: -m["at"])
        else:
            shown.sort(key=lambda m: (-(m["good"] - m["bad"]), -m["uses"], -m["at"]))
        return {"skills": [_skill(m) for m in shown[:100]]}


def m_publish(dev, b, _q, _h):
    name = str(b.get("name", "")).strip()[:60]
    steps = str(b.get("steps", "")).strip()[:4000]
    if not name or not steps:
        raise Err(400, "이름과 순서가 필요해요")
    with LOCK:
        mid = secrets.token_hex(5)
        MARKET[mid] = {"id": mid, "name": name, "emoji": str(b.get("emoji", ""))[:8],
                       "desc": str(b.get("desc", ""))[:200], "steps": steps, "ask": str(b.get("ask", ""))[:300],
                       "good": 0, "bad": 0, "uses": 0, "at": now_ms(), "by": DEVICES[dev]["name"],
                       "owner": dev, "votes": {}, "reports": set()}
    return {"id": mid}


def _market_item(b):
    m = MARKET.get(str(b.get("id", "")))
    if m is None:
        raise Err(404, "마켓에 없는 스킬이에요")
    return m


def m_get(_dev, b, _q, _h):
    with LOCK:
        m = _market_item(b)
        m["uses"] += 1
        return _skill(m)


def m_rate(dev, b, _q, _h):
    with LOCK:
        m = _market_item(b)
        m["votes"][dev] = bool(b.get("good"))
        m["good"] = sum(1 for v in m["votes"].values() if v)
        m["bad"] = len(m["votes"]) - m["good"]
    return {"ok": True}


def m_report(dev, b, _q, _h):
    with LOCK:
        _market_item(b)["reports"].add(dev)
    return {"ok": True}


def m_remove(dev, b, _q, _h):
    with LOCK:
        m = _market_item(b)
        if m["owner"] != dev:
            raise Err(403, "내가 올린 스킬만 내릴 수 있어요")
        del MARKET[m["id"]]
    return {"ok": True}


ROUTES = {
    ("POST", "/v1/register"): register, ("POST", "/v1/prekey"): prekey,
    ("POST", "/v1/invite"): invite, ("POST", "/v1/invite/accept"): accept,
    ("GET", "/v1/friends"): friends, ("POST", "/v1/friend/remove"): remove,
    ("POST", "/v1/send"): send, ("GET", "/v1/inbox"): inbox, ("POST", "/v1/ack"): ack,
    ("GET", "/v1/turn"): turn,
    ("GET", "/v1/market/list"): m_list, ("POST", "/v1/market/publish"): m_publish,
    ("POST", "/v1/market/get"): m_get, ("POST", "/v1/market/rate"): m_rate,
    ("POST", "/v1/market/report"): m_report, ("POST", "/v1/market/remove"): m_remove,
}


# ── WebSocket ──
class Ws:
    def __init__(self, dev, rfile, wfile):
        self.dev, self.rfile, self.wfile = dev, rfile, wfile
        self.lock = threading.Lock()

    def frame(self, op, payload):
        n = len(payload)
        head = bytes([0x80 | op]) + (bytes([n]) if n < 126 else
                                     bytes([126]) + struct.pack(">H", n) if n < 65536 else
                                     bytes([127]) + struct.pack(">Q", n))
        try:
            with self.lock:
                self.wfile.write(head + payload)
                self.wfile.flush()
        except OSError:
            pass

    def send_text(self, obj):
        self.frame(1, json.dumps(obj, ensure_ascii=False).encode())

    def read(self):
        """One frame as (fin, opcode, payload), or None when the socket ends or breaks the rules."""
        h = self.rfile.read(2)
        if len(h) < 2:
            return None
        n = h[1] & 0x7f
        if n == 126:
            n = struct.unpack(">H", self.rfile.read(2))[0]
        elif n == 127:
            n = struct.unpack(">Q", self.rfile.read(8))[0]
        if not h[1] & 0x80 or n > MAX_BODY:       # client frames must be masked
            return None
        mask = self.rfile.read(4)
        data = self.rfile.read(n)
        if len(mask) < 4 or len(data) < n:
            return None
        key = (mask * (n // 4 + 1))[:n]
        data = (int.from_bytes(data, "big") ^ int.from_bytes(key, "big")).to_bytes(n, "big") if n else b""
        return bool(h[0] & 0x80), h[0] & 0x0f, data

    def loop(self):
        parts, op0 = [], 0
        while True:
            f = self.read()
            if f is None:
                return
            fin, op, data = f
            if op == 8:                              # close: answer with the same code
                self.frame(8, data[:2])
                return
            if op == 9:
                self.frame(10, data)
            elif op in (0, 1, 2):
                if op:
                    parts, op0 = [], op
                parts.append(data)
                if fin and op0 == 1:
                    self.on_text(b"".join(parts))
                if fin:
                    parts = []

    def on_text(self, raw):
        try:
            m = json.loads(raw.decode("utf-8"))
            to, box = str(m.get("to", "")), m.get("box")
        except (ValueError, AttributeError):
            return
        if not isinstance(box, str) or not box:
            return
        with LOCK:
            if to not in FRIENDS.get(self.dev, ()):
                self.send_text({"t": "error", "to": to, "error": NOT_FRIEND})
                return
            peers = list(SOCKETS.get(to, ()))
            missed = queue(to, {"from": self.dev, "kind": "call_missed"}) if not peers and m.get("ring") else None
        if peers:
            push(peers, {"from": self.dev, "box": box})
        else:
            self.send_text({"t": "offline", "to": to})
            if missed:
                push(missed, {"t": "inbox"})


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("relay-stub: " + (fmt % args) + "\n")

    def _json(self, code, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def _signer(self, body, key=None):
        """The device id whose key signed this request (key: the one to check, for register)."""
        ts, sig, did = (self.headers.get(k, "") for k in ("x-kimchi-ts", "x-kimchi-sig", "x-kimchi-id"))
        if not ts.isdigit() or abs(now_ms() - int(ts)) > SKEW_MS:
            raise Err(401, "요청 시각이 맞지 않아요")
        if key is None:
            with LOCK:
                key = DEVICES.get(did, {}).get("sign_pub")
            if key is None:
                raise Err(401, "등록되지 않은 기기예요")
        canon = "%s\n%s\n%s\n%s" % (self.command, self.path, ts, hashlib.sha256(body).hexdigest())
        if not verify(key, canon.encode("utf-8"), sig):
            raise Err(401, "서명이 맞지 않아요")
        return did

    def _serve(self):
        url = urlsplit(self.path)
        try:
            n = int(self.headers.get("Content-Length", "0") or 0)
            if n > MAX_BODY:
                raise Err(413, "너무 커요")
            raw = self.rfile.read(n) if n else b""
            if self.command == "GET" and url.path.startswith("/i/"):
                return self._page(url.path[3:])
            if self.command == "GET" and url.path == "/v1/ws":
                return self._ws()
            fn = ROUTES.get((self.command, url.path))
            if fn is None:
                raise Err(404, "없는 주소예요: " + url.path)
            try:
                body = json.loads(raw.decode("utf-8")) if raw else {}
            except ValueError:
                raise Err(400, "본문이 JSON 이 아니에요")
            if not isinstance(body, dict):
                raise Err(400, "본문이 JSON 객체가 아니에요")
            if fn is register:
                self._signer(raw, str(body.get("sign_pub", "")))
                dev = ""
            else:
                dev = self._signer(raw)
            self._json(200, fn(dev, body, parse_qs(url.query), self.headers))
        except Err as e:
            self._json(e.code, {"error": str(e)})

    do_GET = do_POST = _serve

    def _page(self, code):
        with LOCK:
            ok = code in INVITES
        text = ("김치 › 친구 › 코드로 추가에서 이 초대 코드를 넣으세요: %s\n" % code if ok
                else "초대 코드를 찾을 수 없어요\n").encode("utf-8")
        self.send_response(200 if ok else 404)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(text)))
        self.end_headers()
        self.wfile.write(text)

    def _ws(self):
        key = self.headers.get("Sec-WebSocket-Key", "")
        if self.headers.get("Upgrade", "").lower() != "websocket" or not key:
            raise Err(400, "웹소켓 요청이 아니에요")
        dev = self._signer(b"")
        accept_key = base64.b64encode(hashlib.sha1((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode()).digest())
        self.send_response(101)
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", accept_key.decode())
        self.end_headers()
        self.wfile.flush()
        ws = Ws(dev, self.rfile, self.wfile)
        with LOCK:
            SOCKETS.setdefault(dev, set()).add(ws)
        try:
            ws.loop()
        except OSError:
            pass
        finally:
            with LOCK:
                SOCKETS.get(dev, set()).discard(ws)
            self.close_connection = True


def main():
    ap = argparse.ArgumentParser(description="Local friends relay stand-in")
    ap.add_argument("--port", type=int, default=0)
    a = ap.parse_args()
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.daemon_threads = True
    print("LISTENING %d" % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
