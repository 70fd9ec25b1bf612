#!/usr/bin/env python3
"""Stands in for the room chat server roomchat.example:36876 (chat/RoomChatClient.kt, RoomChatSession.kt,
RoomEnvelope.kt): plain TCP, UTF-8, one JSON object per line.
- hello: the room's history between history_begin and history_end, then presence to everyone;
- chat / image: stored and relayed to everyone, the sender included, under the sender's messageId;
- recall: the sender's own messages become "recalled" notices, relayed to everyone;
- clear_history: only from an admin (history_cleared to everyone), otherwise an error line;
- page_join / page_leave / leave / disconnect: presence with the online count (distinct clientIds);
- a ping to every client every PING_SECONDS; pong is accepted silently.
Usage: room_chat.py [PORT]   (listens on 127.0.0.1, port 36876 by default)
"""
import asyncio
import json
import sys
import time

PING_SECONDS = 20
MAX_HISTORY = 200
IDENTITY = ("clientId", "username", "nickname", "displayName", "admin", "roleTitle")
CHAT_KEYS = IDENTITY + ("messageId", "text", "timestamp", "contentType", "imageBase64", "imageMimeType",
                        "imageSizeBytes", "imageWidth", "imageHeight", "quoteMessageId", "quoteClientId",
                        "quoteDisplayName", "quoteText", "quoteContentType")
history = []  # stored chat, image and recalled envelopes, oldest first
clients = {}  # writer -> identity of its last line


def now():
    return int(time.time() * 1000)


def online():
    return len({c.get("clientId") for c in clients.values() if c.get("clientId")})


def send(writer, envelope):
    if not writer.is_closing():
        writer.write((json.dumps(envelope, ensure_ascii=False) + "\n").encode())


def broadcast(envelope):
    for writer in list(clients):
        send(writer, envelope)


def name_of(message):
    return message.get("displayName") or message.get("nickname") or message.get("username") or "有人"


def on_message(writer, message):
    kind = message.get("type")
    clients[writer] = {k: message[k] for k in IDENTITY if k in message}
    if kind == "hello":
        send(writer, {"type": "history_begin", "onlineCount": online(), "timestamp": now()})
        for stored in history:
            send(writer, dict(stored, history=True))
        send(writer, {"type": "history_end", "onlineCount": online(), "timestamp": now()})
        broadcast({"type": "presence", "onlineCount": online(), "timestamp": now()})
    elif kind in ("chat", "image"):
        if not message.get("messageId") or (kind == "chat" and not str(message.get("text", "")).strip()) \
                or (kind == "image" and not message.get("imageBase64")):
            return send(writer, {"type": "error", "error": "消息内容为空或缺少 messageId"})
        envelope = {k: message[k] for k in CHAT_KEYS if k in message}
        envelope["type"] = kind
        if not any(m["messageId"] == envelope["messageId"] for m in history):
            history.append(envelope)
            del history[:-MAX_HISTORY]
        broadcast(dict(envelope, onlineCount=online()))
    elif kind == "recall":
        targets = message.get("targetMessageIds") or [message.get("recallMessageId")]
        for index, stored in enumerate(history):
            if stored["messageId"] in targets and stored.get("type") != "recalled":
                if stored.get("clientId") != message.get("clientId"):
                    send(writer, {"type": "error", "error": "只能撤回自己的消息"})
                    continue
                history[index] = notice = {k: stored[k] for k in IDENTITY + ("messageId",) if k in stored}
                notice.update(type="recalled", recalled=True, timestamp=now(), text=f"{name_of(stored)}撤回了一条消息")
                broadcast(notice)
    elif kind == "clear_history":
        if message.get("admin") is not True:
            return send(writer, {"type": "error", "error": "没有清除聊天室历史记录的权限"})
        history.clear()
        broadcast({"type": "history_cleared", "text": f"{name_of(message)}清除了聊天室历史记录",
                   "onlineCount": online(), "timestamp": now()})
    elif kind in ("page_join", "page_leave"):
        broadcast({"type": "presence", "onlineCount": online(), "timestamp": now()})
    elif kind == "leave":
        writer.close()


async def serve(reader, writer):
    clients[writer] = {}
    try:
        while line := await reader.readline():
            try:
                message = json.loads(line)
            except ValueError:
                continue
            if isinstance(message, dict):
                on_message(writer, message)
                await writer.drain()
    except (ConnectionError, asyncio.LimitOverrunError, ValueError):
        pass
    finally:
        clients.pop(writer, None)
        writer.close()
        broadcast({"type": "presence", "onlineCount": online(), "timestamp": now()})


async def ping():
    while True:
        await asyncio.sleep(PING_SECONDS)
        broadcast({"type": "ping", "timestamp": now()})


async def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 36876
    server = await asyncio.start_server(serve, "127.0.0.1", port, limit=64 * 1024 * 1024)
    print(f"room chat stand-in on 127.0.0.1:{port}", flush=True)
    asyncio.ensure_future(ping())
    await server.serve_forever()


if __name__ == "__main__":
    asyncio.run(main())
