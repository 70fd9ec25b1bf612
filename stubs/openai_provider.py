#!/usr/bin/env python3
"""Stands in for an OpenAI-compatible AI provider (network/ApiClient.kt, data/network/OpenAiCompatibleApi.kt,
play/GomokuAiClient.kt): GET .../models, POST .../chat/completions (JSON, or an SSE stream with "stream": true)
and POST .../images/generations. Every answer is computed from the request:
- a chat reply quotes the last user text and counts its words; a reasoning part comes first when reasoning is
  asked for ("enable_thinking": true, "reasoning_effort", a system prompt that turns deep thinking on, or a
  model name with "think"/"reason" in it, which gets it inline as <think>...</think>);
- when the request offers a tool ("tools", or a system prompt that asks for <agent_tool> directives) and the
  last user text names it followed by JSON arguments, the reply calls it (tool_calls, or an <agent_tool>
  directive); a reply to tool results (role "tool") quotes and measures them;
- a Gomoku prompt (a JSON object with "board") gets the move JSON that GomokuAiClient parses;
- an image is a solid-colour PNG whose colour comes from the prompt, as b64_json, or as a URL this server
  serves when "response_format" is "url".
Usage: openai_provider.py PORT   (listens on 127.0.0.1; base URL http://127.0.0.1:PORT/v1, any key or none)
"""
import base64
import hashlib
import json
import re
import struct
import sys
import time
import uuid
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MODELS = ["echo-chat", "echo-think", "qwen3-echo", "echo-image"]
WORD = re.compile(r"[A-Za-z0-9_'-]+|[\u3400-\u9fff]")


def text_of(content):
    if isinstance(content, str):
        return content
    if isinstance(content, list):
        return "".join(p.get("text", "") for p in content if isinstance(p, dict))
    return ""


def png(width, height, rgb):
    row = b"\x00" + bytes(rgb) * width
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height, 9)) + chunk(b"IEND", b""))


def wants_reasoning(body, system):
    model = str(body.get("model", "")).lower()
    return (body.get("enable_thinking") is True or "reasoning_effort" in body or "开启深度思考" in system
            or "deep thinking" in system.lower() or "think" in model or "reason" in model)


def find_call(text, names):
    """(name, arguments) when the text names a tool (one of names, or any identifier if names is None)
    followed by a JSON object."""
    for match in re.finditer(r"([A-Za-z_][\w.-]*)\s*[:：]?\s*(?=\{)", text):
        if names is not None and match.group(1) not in names:
            continue
        try:
            args, _ = json.JSONDecoder().raw_decode(text, match.end())
        except ValueError:
            continue
        if isinstance(args, dict):
            return match.group(1), args
    return None


def gomoku(prompt):
    size, board = prompt.get("boardSize", 15), prompt["board"]
    stones = {"BLACK": 1, "WHITE": 2}
    color = prompt.get("aiStone", "NONE")
    if "choose" in str(prompt.get("action", "")) or color not in stones:
        color = "WHITE" if len(prompt.get("historyMemory", [])) % 2 else "BLACK"
    me = stones[color]

    def run(r, c, dr, dc, who):
        n = 0
        while 0 <= r < size and 0 <= c < size and board[r][c] == who:
            n, r, c = n + 1, r + dr, c + dc
        return n

    def score(r, c):
        best = 0
        for dr, dc in ((0, 1), (1, 0), (1, 1), (1, -1)):
            for who, weight in ((me, 11), (3 - me, 10)):
                n = run(r + dr, c + dc, dr, dc, who) + run(r - dr, c - dc, -dr, -dc, who)
                best = max(best, weight ** min(n, 4))
        return best - abs(r - size // 2) - abs(c - size // 2)

    empty = [(r, c) for r in range(size) for c in range(size) if board[r][c] == 0]
    move = {"enabled": False, "row": -1, "column": -1}
    if prompt.get("allowMove") and empty:
        r, c = max(empty, key=lambda rc: score(*rc))
        move = {"enabled": True, "row": r, "column": c}
    chat = prompt.get("chat") or [{}]
    message = f"你说“{chat[-1].get('text')}”，我记住了。" if chat[-1].get("actor") == "Player" else ""
    if message and move["enabled"]:
        message += f"我下在第{move['row'] + 1}行第{move['column'] + 1}列。"
    return json.dumps({"color": color, "move": move, "reply": {"enabled": bool(message), "message": message}},
                      ensure_ascii=False)


def compute_turn(body):
    """Returns (reasoning, content, tool_call) for the request's conversation."""
    messages = [m for m in body.get("messages", []) if isinstance(m, dict)]
    system = "\n".join(text_of(m.get("content")) for m in messages if m.get("role") == "system")
    users = [text_of(m.get("content")) for m in messages if m.get("role") == "user"]
    last = messages[-1] if messages else {}
    reasoning = None
    if last.get("role") in ("tool", "function"):
        results = []
        for m in reversed(messages):
            if m.get("role") not in ("tool", "function"):
                break
            results.insert(0, m)
        names = {c.get("id"): c.get("function", {}).get("name") for m in messages for c in m.get("tool_calls") or []}
        parts = []
        for m in results:
            out = text_of(m.get("content"))
            name = m.get("name") or names.get(m.get("tool_call_id")) or "tool"
            try:
                value = json.loads(out)
                shape = f"JSON with keys {', '.join(map(str, value))}" if isinstance(value, dict) else f"JSON {type(value).__name__}"
            except ValueError:
                shape = f"{len(out.splitlines())} lines, {len(WORD.findall(out))} words"
            parts.append(f"Tool `{name}` returned {len(out)} characters ({shape}):\n> {out[:200].replace(chr(10), ' ')}")
        content = "\n\n".join(parts) + f"\n\nSo the answer to \"{users[-1] if users else ''}\" rests on this result."
        return None, content, None
    text = users[-1] if users else ""
    try:
        prompt = json.loads(text)
        if isinstance(prompt, dict) and "board" in prompt:
            return None, gomoku(prompt), None
    except ValueError:
        pass
    words = WORD.findall(text)
    if wants_reasoning(body, system):
        longest = max(words, key=len) if words else ""
        reasoning = f"The user wrote {len(words)} words; the longest is \"{longest}\". I will quote and count them."
    offered = [t.get("function", {}).get("name") for t in body.get("tools") or [] if isinstance(t, dict)]
    if offered or "<agent_tool>" in system:
        call = find_call(text, set(offered) if offered else None)
        if call:
            if offered:
                return reasoning, "", call
            directive = json.dumps({"name": call[0], "arguments": call[1]}, ensure_ascii=False)
            return reasoning, f"I will call `{call[0]}` for this.\n<agent_tool>{directive}</agent_tool>", None
    distinct = len({w.lower() for w in words})
    content = (f"You said: \"{text}\"\n\n- **words**: {len(words)} ({distinct} distinct)\n"
               f"- **characters**: {len(text)}\n- **your messages so far**: {len(users)}")
    return reasoning, content, None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, status, ctype, data):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, status, value):
        self.send(status, "application/json; charset=utf-8", json.dumps(value, ensure_ascii=False).encode())

    def error(self, status, message):
        self.send_json(status, {"error": {"message": message, "type": "invalid_request_error"}})

    def do_GET(self):
        path = self.path.split("?")[0]
        if path.endswith("/models"):
            now = int(time.time())
            self.send_json(200, {"object": "list", "data": [
                {"id": m, "object": "model", "created": now, "owned_by": "stubs"} for m in MODELS]})
        elif re.search(r"/images/([0-9a-f]{6})-(\d+)x(\d+)\.png$", path):
            rgb, w, h = re.search(r"/images/([0-9a-f]{6})-(\d+)x(\d+)\.png$", path).groups()
            self.send(200, "image/png", png(min(int(w), 1024), min(int(h), 1024), bytes.fromhex(rgb)))
        else:
            self.error(404, f"no route for GET {path}")

    def do_POST(self):
        path = self.path.split("?")[0]
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
            assert isinstance(body, dict)
        except (ValueError, AssertionError):
            return self.error(400, "request body is not a JSON object")
        if path.endswith("/chat/completions"):
            if not body.get("messages"):
                return self.error(400, "messages must be a non-empty array")
            self.chat(body)
        elif path.endswith("/images/generations"):
            self.image(body)
        else:
            self.error(404, f"no route for POST {path}")

    def chat(self, body):
        reasoning, content, call = compute_turn(body)
        model = str(body.get("model") or "echo-chat")
        inline = reasoning and ("think" in model.lower() or "reason" in model.lower())
        if inline:
            content, reasoning = f"<think>{reasoning}</think>\n{content}", None
        head = {"id": "chatcmpl-" + uuid.uuid4().hex[:12], "created": int(time.time()), "model": model}
        tool_calls = [{"id": "call_" + uuid.uuid4().hex[:12], "type": "function",
                       "function": {"name": call[0], "arguments": json.dumps(call[1], ensure_ascii=False)}}] if call else None
        finish = "tool_calls" if call else "stop"
        if not body.get("stream"):
            message = {"role": "assistant", "content": None if call else content}
            if reasoning:
                message["reasoning_content"] = reasoning
            if tool_calls:
                message["tool_calls"] = tool_calls
            words = sum(len(WORD.findall(text_of(m.get("content")))) for m in body["messages"] if isinstance(m, dict))
            done = len(WORD.findall(content))
            return self.send_json(200, dict(head, object="chat.completion", choices=[
                {"index": 0, "message": message, "finish_reason": finish}],
                usage={"prompt_tokens": words, "completion_tokens": done, "total_tokens": words + done}))
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream; charset=utf-8")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Transfer-Encoding", "chunked")
        self.end_headers()

        def event(delta, reason=None):
            chunk = dict(head, object="chat.completion.chunk", choices=[{"index": 0, "delta": delta, "finish_reason": reason}])
            self.chunk(f"data: {json.dumps(chunk, ensure_ascii=False)}\n\n")
            time.sleep(0.02)

        event({"role": "assistant", "content": ""})
        for piece in re.findall(r"\S*\s*", reasoning or "")[:-1]:
            event({"reasoning_content": piece})
        for piece in re.findall(r"\S*\s*", "" if call else content)[:-1]:
            event({"content": piece})
        if call:
            event({"tool_calls": [dict(tool_calls[0], index=0, function={"name": call[0], "arguments": ""})]})
            for piece in re.findall(r".{1,16}", tool_calls[0]["function"]["arguments"], re.S):
                event({"tool_calls": [{"index": 0, "function": {"arguments": piece}}]})
        event({}, finish)
        self.chunk("data: [DONE]\n\n")
        self.chunk("")

    def chunk(self, text):
        data = text.encode()
        self.wfile.write(f"{len(data):x}\r\n".encode() + data + b"\r\n")
        self.wfile.flush()

    def image(self, body):
        prompt = str(body.get("prompt") or "").strip()
        if not prompt:
            return self.error(400, "prompt is required")
        size = re.fullmatch(r"(\d+)x(\d+)", str(body.get("size") or "256x256")) or re.fullmatch(r"(\d+)x(\d+)", "256x256")
        w, h = (min(max(int(v), 1), 1024) for v in size.groups())
        rgb = hashlib.sha256(prompt.encode()).digest()[:3]
        count = min(max(int(body.get("n") or 1), 1), 4)
        if body.get("response_format") == "url":
            url = f"http://{self.headers.get('Host')}/v1/images/{rgb.hex()}-{w}x{h}.png"
            items = [{"url": url, "revised_prompt": prompt}] * count
        else:
            items = [{"b64_json": base64.b64encode(png(w, h, rgb)).decode(), "revised_prompt": prompt}] * count
        self.send_json(200, {"created": int(time.time()), "data": items})


def main():
    port = int(sys.argv[1])
    server = type("Server", (ThreadingHTTPServer,), {"request_queue_size": 64})(("127.0.0.1", port), Handler)
    print(f"OpenAI-compatible stand-in on http://127.0.0.1:{port}/v1", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
