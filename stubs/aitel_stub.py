#!/usr/bin/env python3
"""Local stand-in for the AI-phone API (api.koreaaitel.com) -- it places no real calls.

The app reaches it when the setting `aitel_base_url` (SharedPreferences "kimchi_prefs") is
http://127.0.0.1:PORT; its console page is reached through `aitel_console_url` = http://127.0.0.1:PORT/console.
It keeps accounts, 070 numbers, agents and calls in memory as the app creates them:

  Authorization: Bearer <key>. An account id (AC...) is bound to the first key that uses it (or to
  the key shown by GET /console); another key for it gets 401, an id not starting with AC gets 404.
  Under /v1/accounts/{acct}:
    GET  /numbers                  {data:[{number,numberType,routingType,agentId}]}
    POST /numbers                  issues the next 070 number of the account
    GET|PUT /numbers/{n}           PUT {routingType, agentId} routes the number (agent must exist)
    GET|POST /agents               POST {name} makes an agent {agentId,name,model,greeting,maxDurationSeconds,instructions}
    GET|PATCH /agents/{id}         PATCH merges the fields sent (e.g. instructions)
    GET  /usage?includeToday=true  {period:{from,to}, totals:[{meter,unit,quantity,billableMinutes}]} from the calls
    POST /calls                    {To, From, AgentId, CallContext{Instruction, Variables}, Timeout}
                                   From must be a number of the account and AgentId one of its agents.
    GET  /calls/{id}, GET /calls?limit=n (newest first)
    GET|POST /calls/{id}/summary   resultJson.coreSummary;  GET|POST /calls/{id}/transcript  segments[]
  A placed call goes queued -> ringing -> in-progress -> completed by the clock (--ring-ms, --talk-ms).
  Its transcript is made from the instruction: the AI (speaker_0) says the first quoted sentence of
  the instruction (with ○○ filled by the goal, else the goal "목표: ..." follows) and the things to
  ask ("물어볼·전할 말: ..."); the other side (speaker_1) answers yes or no by a hash of the goal (just
  "네." when there is no goal); the AI confirms it, or with no goal says the next quoted sentence.
  The summary says the goal and the answer.
  A To that is not a Korean phone number ends "failed" (hangupCause invalid_number).
  Summary and transcript are "not_requested" until POSTed, unless --auto-results.
  POST /_stub/ring {to, from, text} simulates someone calling a 070 number: routed to an agent it is
  an inbound call, over when the request returns, whose caller says `text`; otherwise it ends no-answer.
  GET /console                     an HTML console page that opens a new account and shows its API key
                                   and account id (what AiTelLinkActivity reads).

Run: python3 stubs/aitel_stub.py [--port N] [--ring-ms MS] [--talk-ms MS] [--auto-results]
(port 0 = a free port). It binds 127.0.0.1 only and prints "LISTENING <port>" on its first stdout line.
"""
import argparse
import datetime as dt
import hashlib
import json
import re
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

KST = dt.timezone(dt.timedelta(hours=9))
LOCK = threading.Lock()
ACCOUNTS = {}   # acct -> {key, numbers:{n:{...}}, agents:{id:{...}}, calls:[...]}
OPTS = None
PHONE = re.compile(r"^0\d{8,10}$")


def iso(t):
    return dt.datetime.fromtimestamp(t, KST).isoformat(timespec="milliseconds")


def h(s):
    return int(hashlib.sha256(s.encode()).hexdigest()[:8], 16)


class ApiError(Exception):
    def __init__(self, code, err, msg):
        super().__init__(msg)
        self.code, self.err, self.msg = code, err, msg


def account(acct, key):
    if not acct.startswith("AC"):
        raise ApiError(404, "account_not_found", "계정을 찾을 수 없습니다")
    a = ACCOUNTS.get(acct)
    if a is None:
        a = ACCOUNTS[acct] = {"key": key, "numbers": {}, "agents": {}, "calls": []}
    if not key or a["key"] != key:
        raise ApiError(401, "unauthorized", "API 키가 맞지 않습니다")
    return a


# ── calls ─────────────────────────────────────────────────────────────────────────

def field(instr, *names):
    for line in instr.splitlines():
        for n in names:
            if n in line and ":" in line:
                return line.split(":", 1)[1].strip()
    return ""


def script(instr):
    """(segments, core summary) made from the instruction the app sent."""
    quotes = [x.strip() for t in re.findall(r'"([^"\n]{6,})"|“([^”\n]{6,})”', instr) for x in t if x]
    goal = field(instr, "목표")
    ask = field(instr, "물어볼", "전할 말")
    ai = []
    first = quotes[0] if quotes else "안녕하세요, AI 비서입니다."
    ai.append(first.replace("○○", goal or "문의"))
    if goal and "○○" not in first:
        ai.append("%s 여쭤보려고 연락드렸어요." % goal)
    if ask:
        ai.append(ask)
    yes = h(goal or instr) % 3 != 0
    if goal:
        answer = ("네, %s 가능합니다." % goal) if yes else ("죄송하지만 %s 어렵습니다." % goal)
    else:
        answer = "네."
    segs = []
    t = 0.0
    for line in ai:
        segs.append({"speaker": "speaker_0", "text": line, "start": t, "end": t + 1 + len(line) / 8})
        t = segs[-1]["end"]
    segs.append({"speaker": "speaker_1", "text": answer, "start": t, "end": t + 1 + len(answer) / 8})
    t = segs[-1]["end"]
    close = ("네, 가능하다고 하신 것 확인했습니다. 감사합니다." if yes else "알겠습니다. 감사합니다.") if goal else \
        (quotes[1] if len(quotes) > 1 else "감사합니다.")
    segs.append({"speaker": "speaker_0", "text": close, "start": t, "end": t + 1 + len(close) / 8})
    if goal:
        core = "목표 '%s': 상대가 %s고 답함." % (goal, "가능하다" if yes else "어렵다")
    else:
        core = "시험 통화: AI 인사에 상대가 '%s'라고 답함." % answer.rstrip(".")
    return segs, core


def state(c):
    """Moves a call along by the clock; returns the call as the API shows it."""
    if c["status"] in ("queued", "ringing", "in-progress"):
        age = (time.time() - c["t"]) * 1000
        if age >= OPTS.ring_ms + OPTS.talk_ms:
            c["status"] = c["final"]
            if c["final"] == "completed":
                c["duration"] = int(round(c["segments"][-1]["end"]))
        elif age >= OPTS.ring_ms:
            c["status"] = "in-progress"
        elif age >= OPTS.ring_ms / 2:
            c["status"] = "ringing"
    keys = ("callId", "direction", "from", "to", "status", "duration", "hangupCause", "agentId", "createdAt")
    return {k: c.get(k) for k in keys}


def new_call(a, direction, frm, to, agent, segments, core, final="completed", cause=None):
    c = {"callId": "CA" + uuid.uuid4().hex, "direction": direction, "from": frm, "to": to,
         "status": "queued", "final": final, "duration": 0, "hangupCause": cause, "agentId": agent,
         "t": time.time(), "segments": segments, "core": core,
         "summary": OPTS.auto_results, "transcript": OPTS.auto_results}
    c["createdAt"] = iso(c["t"])
    a["calls"].append(c)
    return c


def find_call(a, cid):
    for c in a["calls"]:
        if c["callId"] == cid:
            return c
    raise ApiError(404, "call_not_found", "통화를 찾을 수 없습니다")


def result(c, what):
    state(c)
    if c["status"] != "completed":
        return {"status": "not_available", "callId": c["callId"]}
    if not c[what]:
        return {"status": "not_requested", "callId": c["callId"]}
    if what == "summary":
        return {"status": "completed", "callId": c["callId"], "resultJson": {"coreSummary": c["core"]}}
    return {"status": "completed", "callId": c["callId"], "segments": c["segments"]}


def usage(a):
    sec = {"outbound_seconds": 0, "inbound_seconds": 0, "summary_seconds": 0, "transcription_seconds": 0}
    mins = dict.fromkeys(sec, 0)
    for c in a["calls"]:
        state(c)
        d = c["duration"]
        if c["status"] != "completed" or d <= 0:
            continue
        for m, on in (("%s_seconds" % c["direction"], True), ("summary_seconds", c["summary"]),
                      ("transcription_seconds", c["transcript"])):
            if on:
                sec[m] += d
                mins[m] += -(-d // 60)
    today = dt.datetime.now(KST).date()
    start = today.replace(day=1)
    end = (start + dt.timedelta(days=32)).replace(day=1) - dt.timedelta(days=1)
    return {"period": {"from": start.isoformat(), "to": end.isoformat()},
            "totals": [{"meter": m, "unit": "second", "quantity": q, "billableMinutes": mins[m]}
                       for m, q in sec.items()]}


# ── routes ────────────────────────────────────────────────────────────────────────

def api(method, parts, query, body, key):
    a = account(parts[0], key)
    rest = parts[1:]
    if rest == ["numbers"]:
        if method == "POST":
            n = "070%08d" % ((h(parts[0]) + len(a["numbers"]) * 7919) % 100000000)
            a["numbers"][n] = {"number": n, "numberType": "standard", "routingType": "none", "agentId": None}
            return 201, a["numbers"][n]
        return 200, {"data": list(a["numbers"].values())}
    if len(rest) == 2 and rest[0] == "numbers":
        n = a["numbers"].get(rest[1])
        if n is None:
            raise ApiError(404, "number_not_found", "번호를 찾을 수 없습니다")
        if method == "PUT":
            if body.get("routingType") == "agent" and body.get("agentId") not in a["agents"]:
                raise ApiError(404, "agent_not_found", "에이전트를 찾을 수 없습니다")
            n["routingType"] = body.get("routingType", n["routingType"])
            n["agentId"] = body.get("agentId") if n["routingType"] == "agent" else None
        return 200, n
    if rest == ["agents"]:
        if method == "POST":
            aid = "AG" + uuid.uuid4().hex[:24]
            a["agents"][aid] = {"agentId": aid, "name": body.get("name") or "agent", "model": "gpt-4o-realtime",
                                "greeting": True, "maxDurationSeconds": 600, "instructions": ""}
            return 201, a["agents"][aid]
        return 200, {"data": list(a["agents"].values())}
    if len(rest) == 2 and rest[0] == "agents":
        ag = a["agents"].get(rest[1])
        if ag is None:
            raise ApiError(404, "agent_not_found", "에이전트를 찾을 수 없습니다")
        if method == "PATCH":
            ag.update({k: v for k, v in body.items() if k != "agentId"})
        return 200, ag
    if rest == ["usage"]:
        return 200, usage(a)
    if rest == ["calls"]:
        if method == "POST":
            frm, to, agent = body.get("From", ""), body.get("To", ""), body.get("AgentId", "")
            if agent not in a["agents"]:
                raise ApiError(404, "agent_not_found", "에이전트를 찾을 수 없습니다")
            if frm not in a["numbers"]:
                raise ApiError(422, "from_not_owned", "계정의 발신 번호가 아닙니다")
            instr = (body.get("CallContext") or {}).get("Instruction", "")
            segs, core = script(instr)
            ok = bool(PHONE.match(to))
            c = new_call(a, "outbound", frm, to, agent, segs, core,
                         "completed" if ok else "failed", None if ok else "invalid_number")
            return 201, state(c)
        n = int(query.get("limit", ["10"])[0])
        return 200, {"data": [state(c) for c in reversed(a["calls"])][:n]}
    if len(rest) == 2 and rest[0] == "calls":
        return 200, state(find_call(a, rest[1]))
    if len(rest) == 3 and rest[0] == "calls" and rest[2] in ("summary", "transcript"):
        c = find_call(a, rest[1])
        if method == "POST":
            state(c)
            if c["status"] == "completed":
                c[rest[2]] = True
            return 202, {"status": "in_progress" if c["status"] == "completed" else "not_available"}
        return 200, result(c, rest[2])
    raise ApiError(404, "not_found", "없는 경로입니다")


def ring(body):
    """Someone calls a 070 number: the agent it is routed to answers."""
    to = body.get("to", "")
    for a in ACCOUNTS.values():
        n = a["numbers"].get(to)
        if n is None:
            continue
        text = body.get("text") or "여보세요?"
        agent = n["agentId"] if n["routingType"] == "agent" else None
        segs = [{"speaker": "speaker_0", "text": "안녕하세요, 전화 받았습니다. 무슨 일이실까요?", "start": 0.0, "end": 3.0},
                {"speaker": "speaker_1", "text": text, "start": 3.0, "end": 4 + len(text) / 8},
                {"speaker": "speaker_0", "text": "네, 말씀 전해 드릴게요.", "start": 4 + len(text) / 8, "end": 7 + len(text) / 8}]
        c = new_call(a, "inbound", body.get("from", ""), to, agent, segs, "전화한 분 용건: " + text,
                     "completed" if agent else "no-answer", None if agent else "no_agent")
        # The simulated caller has already hung up: the call is over when this returns.
        c["status"] = c["final"]
        if agent:
            c["duration"] = int(round(segs[-1]["end"]))
        return 201, state(c)
    raise ApiError(404, "number_not_found", "번호를 찾을 수 없습니다")


def console():
    acct = "AC" + uuid.uuid4().hex
    key = "kat_" + uuid.uuid4().hex + uuid.uuid4().hex[:8]
    ACCOUNTS[acct] = {"key": key, "numbers": {}, "agents": {}, "calls": []}
    return ("<!doctype html><html><head><meta charset='utf-8'><title>콘솔 · API 키</title></head><body>"
            "<h1>API 키</h1><p>계정 ID</p><code id='account'>%s</code>"
            "<p>API 키</p><input id='key' readonly value='%s'></body></html>" % (acct, key))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def send(self, code, obj, ctype="application/json; charset=utf-8"):
        data = (obj if isinstance(obj, str) else json.dumps(obj, ensure_ascii=False)).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self, method):
        u = urlsplit(self.path)
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        try:
            body = json.loads(raw) if raw.strip() else {}
        except ValueError:
            return self.send(400, {"code": "bad_json", "message": "JSON 본문이 아닙니다"})
        parts = [p for p in u.path.split("/") if p]
        auth = self.headers.get("Authorization", "")
        key = auth[7:].strip() if auth.startswith("Bearer ") else ""
        try:
            with LOCK:
                if parts == ["console"] and method == "GET":
                    return self.send(200, console(), "text/html; charset=utf-8")
                if parts == ["_stub", "ring"] and method == "POST":
                    return self.send(*ring(body))
                if len(parts) >= 3 and parts[:2] == ["v1", "accounts"]:
                    return self.send(*api(method, parts[2:], parse_qs(u.query), body, key))
            self.send(404, {"code": "not_found", "message": "없는 경로입니다"})
        except ApiError as e:
            self.send(e.code, {"code": e.err, "message": e.msg})

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_PUT(self):
        self.handle_any("PUT")

    def do_PATCH(self):
        self.handle_any("PATCH")


def main():
    global OPTS
    ap = argparse.ArgumentParser(description="Local AI-phone API stand-in")
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--ring-ms", type=int, default=1000)
    ap.add_argument("--talk-ms", type=int, default=2000)
    ap.add_argument("--auto-results", action="store_true")
    OPTS = ap.parse_args()
    srv = ThreadingHTTPServer(("127.0.0.1", OPTS.port), Handler)
    print("LISTENING %d" % srv.server_address[1], flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
