#!/usr/bin/env python3
"""Local stand-in for the LLM server (OpenAI Responses API shape) -- not a model.

The app reaches it when the setting `llm_base_url` (SharedPreferences "kimchi_prefs") is
http://127.0.0.1:PORT. It serves:

  GET  /models     {"data":[{"id":...}]} -- needs a key (bearer, x-api-key or ?key=), like the real servers.
  POST /responses  reads {instructions, input, tools, stream}; answers with an SSE stream
                   (response.output_item.done per item, then response.completed), or with
                   plain JSON {output:[...]} when "stream" is false.
  POST /audio/transcriptions  multipart (model, response_format, file); answers diarized_json
                   {text, segments:[{speaker, start, end, text}]} -- not speech recognition: the
                   segments are computed from the upload's length and bytes (how many, their
                   times, which of two speakers A/B), and each text names the part of the file it
                   stands for. Without a file part: 400, as the real API answers.

What it answers, from the request alone:
  * after a function_call_output: a message quoting that output
    (unless the output belongs to more_tools -- then the user's text is looked at again);
  * when the newest user text is `NAME {json}` and NAME is among the request's tools:
    a function_call of NAME with that JSON as arguments;
    when NAME is not among them but more_tools is: a function_call of more_tools first;
  * otherwise: a short message built from the user's text (quoting the last tool output of the
    request, if there is one, as when the app adds a note of its own after a tool's output).

Run: python3 stubs/llm_stub.py [--port N]   (default 0 = a free port). It binds 127.0.0.1 only
and prints "LISTENING <port>" on its first stdout line.
"""
import argparse
import hashlib
import json
import re
import sys
import uuid
from email import policy
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MODELS = ["gpt-6.1-terra", "gpt-6.1-sol", "gpt-6-astra"]
CALL = re.compile(r"^\s*([a-z_][a-z0-9_]*)\s*(\{.*\})\s*$", re.S)


def text_of(item):
    """Joins the text parts of a Responses input item."""
    c = item.get("content")
    if isinstance(c, str):
        return c
    return "".join(p.get("text", "") for p in (c or []) if p.get("type") in ("input_text", "output_text"))


def message(text):
    return {"type": "message", "id": "msg_" + uuid.uuid4().hex[:12], "role": "assistant", "status": "completed",
            "content": [{"type": "output_text", "text": text, "annotations": []}]}


def function_call(name, args):
    return {"type": "function_call", "id": "fc_" + uuid.uuid4().hex[:12], "call_id": "call_" + uuid.uuid4().hex[:12],
            "name": name, "arguments": args, "status": "completed"}


def answer(req):
    items = req.get("input") or []
    if isinstance(items, str):
        items = [{"role": "user", "content": items}]
    tools = [t.get("name") for t in (req.get("tools") or []) if t.get("type") == "function"]
    calls = {i.get("call_id"): i.get("name") for i in items if i.get("type") == "function_call"}

    last = items[-1] if items else {}
    if last.get("type") == "function_call_output" and calls.get(last.get("call_id")) != "more_tools":
        return message("도구 결과: " + str(last.get("output", "")))

    users = [i for i in items if i.get("role") == "user" and i.get("type", "message") == "message"]
    said = text_of(users[-1]).strip() if users else ""
    m = CALL.match(said)
    if m:
        name, raw = m.group(1), m.group(2)
        try:
            args = json.dumps(json.loads(raw), ensure_ascii=False)
        except ValueError:
            return message("인수를 읽지 못했어요: " + raw[:80])
        if name in tools:
            return function_call(name, args)
        if "more_tools" in tools:
            return function_call("more_tools", json.dumps({"need": name}, ensure_ascii=False))
        return message("그런 도구는 없어요: " + name)
    if not said:
        return message("무엇을 도와 드릴까요?")
    # A tool's output earlier in this request (the app may have said more after it) is quoted too.
    outs = [i for i in items if i.get("type") == "function_call_output" and calls.get(i.get("call_id")) != "more_tools"]
    return message("말씀하신 것: " + said[:200] + (" · 도구 결과: " + str(outs[-1].get("output", "")) if outs else ""))


def form(ctype, body):
    """The parts of a multipart/form-data body: {name: (filename, bytes)}."""
    msg = BytesParser(policy=policy.HTTP).parsebytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body)
    parts = msg.iter_parts() if msg.is_multipart() else []
    return {p.get_param("name", header="content-disposition"): (p.get_filename(), p.get_payload(decode=True) or b"")
            for p in parts}


def diarized(name, data):
    """diarized_json for an upload, computed from its bytes (not from speech): 2-6 segments over
    equal slices of the file, 1 s per 16 kB (128 kbit/s) and at least 2 s a segment, and the
    speaker of each slice from its hash."""
    n = len(data)
    count = 2 + hashlib.sha256(data).digest()[0] % 5
    total = round(max(n / 16000.0, 2.0 * count), 2)
    segs = []
    for i in range(count):
        a, b = n * i // count, n * (i + 1) // count
        start, end = round(total * i / count, 2), round(total * (i + 1) / count, 2)
        segs.append({"type": "transcript.text.segment", "id": "seg_%d" % i, "start": start, "end": end,
                     "speaker": "AB"[hashlib.sha256(data[a:b]).digest()[0] & 1],
                     "text": "%s %d~%d바이트 부분 (%.2f~%.2f초)" % (name, a, max(a, b - 1), start, end)})
    return {"task": "transcribe", "duration": total, "text": " ".join(s["text"] for s in segs), "segments": segs}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("llm-stub: " + (fmt % args) + "\n")

    def _json(self, code, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def _key(self):
        # Bearer (OpenAI, DeepSeek, EXAONE), x-api-key (Claude) or ?key= (Gemini), as the app sends them.
        auth = self.headers.get("Authorization", "")
        if auth.startswith("Bearer "):
            return auth[7:].strip()
        q = dict(p.split("=", 1) for p in self.path.partition("?")[2].split("&") if "=" in p)
        return self.headers.get("x-api-key", "").strip() or q.get("key", "").strip()

    def do_GET(self):
        path = self.path.split("?")[0].rstrip("/")
        if not path.endswith("/models"):
            return self._json(404, {"error": {"message": "not found: " + path}})
        if not self._key():
            return self._json(401, {"error": {"message": "Missing bearer key (401)"}})
        self._json(200, {"object": "list", "data": [{"id": m, "object": "model"} for m in MODELS]})

    def do_POST(self):
        path = self.path.split("?")[0].rstrip("/")
        n = int(self.headers.get("Content-Length", "0") or 0)
        raw = self.rfile.read(n)
        if path.endswith("/audio/transcriptions"):
            return self._transcribe(raw)
        try:
            req = json.loads(raw.decode("utf-8") or "{}")
        except ValueError:
            return self._json(400, {"error": {"message": "body is not JSON"}})
        if not path.endswith("/responses"):
            return self._json(404, {"error": {"message": "not found: " + path}})
        if not self._key():
            return self._json(401, {"error": {"message": "Missing bearer key (401)"}})
        out = [answer(req)]
        rid = "resp_" + uuid.uuid4().hex[:12]
        done = {"id": rid, "object": "response", "status": "completed", "model": req.get("model", ""), "output": out}
        if not req.get("stream"):
            return self._json(200, done)
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Connection", "close")
        self.end_headers()
        events = [{"type": "response.created", "response": dict(done, status="in_progress", output=[])}]
        events += [{"type": "response.output_item.done", "output_index": i, "item": it} for i, it in enumerate(out)]
        events.append({"type": "response.completed", "response": done})
        for ev in events:
            self.wfile.write(("event: %s\ndata: %s\n\n" % (ev["type"], json.dumps(ev, ensure_ascii=False))).encode("utf-8"))
            self.wfile.flush()
        self.close_connection = True

    def _transcribe(self, raw):
        if not self._key():
            return self._json(401, {"error": {"message": "Missing bearer key (401)"}})
        name, data = form(self.headers.get("Content-Type", ""), raw).get("file", (None, None))
        if data is None:
            return self._json(400, {"error": {"message": "Missing required parameter: 'file'.", "type":
                                              "invalid_request_error", "param": "file", "code": "missing_required_parameter"}})
        self._json(200, diarized(name or "file", data))


def main():
    ap = argparse.ArgumentParser(description="Local LLM stand-in (Responses API shape)")
    ap.add_argument("--port", type=int, default=0)
    a = ap.parse_args()
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print("LISTENING %d" % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
