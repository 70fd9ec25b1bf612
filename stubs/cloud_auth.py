"""Stands in for the cloud sign-in service at https://api.xxauth.com/open/v1/... (auth/CloudAuthClient.kt).

Users live in memory while the process runs. Every answer is HTTP 200 JSON: {"code":0,"msg":...,"data":{...}}
on success, {"code":1,"msg":"<reason>"} on failure. /card/login, /card/heartbeat and /user/recharge always
refuse: no card or payment is ever accepted. Served through https_front.py.
"""
import json
import threading
import time

PREFIX = "/open/v1"
APP_ID_HEADERS = ("app_id", "appId", "appid", "application_id", "software_id", "App-Id", "AppId",
                  "X-App-Id", "X-AppId", "X-Application-Id", "X-Software-Id")
users = {}  # username -> record
lock = threading.Lock()


class Refused(Exception):
    pass


def reply(data=None, msg="ok"):
    body = {"code": 0, "msg": msg}
    if data is not None:
        body["data"] = data
    return 200, "application/json; charset=utf-8", json.dumps(body, ensure_ascii=False).encode()


def public(user):
    keys = ("user_id", "username", "nickname", "email", "vip_level", "vip_expire_at", "balance",
            "machine_code", "last_login_ip", "created_at")
    return {k: user[k] for k in keys}


def need(fields, *names):
    values = [str(fields.get(n) or "").strip() for n in names]
    missing = [n for n, v in zip(names, values) if not v]
    if missing:
        raise Refused("缺少参数：" + ", ".join(missing))
    return values


def by_id(user_id):
    for user in users.values():
        if user["user_id"] == user_id:
            return user
    raise Refused("用户不存在")


def check_password(user, password):
    if user["password"] != password:
        raise Refused("密码错误")


def register(f, ip):
    username, password = need(f, "username", "password")
    if username in users:
        raise Refused("用户名已存在")
    users[username] = user = {
        "user_id": f"u{len(users) + 1}", "username": username, "password": password,
        "nickname": str(f.get("nickname") or username), "email": str(f.get("email") or ""),
        "vip_level": 0, "vip_expire_at": "", "balance": 0, "machine_code": str(f.get("machine_code") or ""),
        "last_login_ip": ip, "created_at": time.strftime("%Y-%m-%d %H:%M:%S"), "online": False,
    }
    return reply(public(user), "注册成功")


def login(f, ip):
    username, password = need(f, "username", "password")
    machine = str(f.get("machine_code") or "")
    user = users.get(username)
    if user is None or user["password"] != password:
        raise Refused("用户名或密码错误")
    if user["machine_code"] and user["machine_code"] != machine:
        raise Refused("该账号已绑定其他设备，请先解绑机器码")
    user.update(machine_code=user["machine_code"] or machine, last_login_ip=ip, online=True)
    return reply(public(user), "登录成功")


def info(f, ip):
    return reply(public(by_id(need(f, "user_id")[0])))


def heartbeat(f, ip):
    user = by_id(need(f, "user_id")[0])
    machine = str(f.get("machine_code") or "")
    valid = user["online"] and (not machine or machine == user["machine_code"])
    return reply({"valid": valid}, "在线" if valid else "登录已失效")


def logout(f, ip):
    by_id(need(f, "user_id")[0])["online"] = False
    return reply({}, "已退出登录")


def unbind_device(f, ip):
    user_id, password = need(f, "user_id", "password")
    user = by_id(user_id)
    check_password(user, password)
    user.update(machine_code="", online=False)
    return reply({"message": "机器码解绑成功"})


def unbind_ip(f, ip):
    user_id, password = need(f, "user_id", "password")
    user = by_id(user_id)
    check_password(user, password)
    user["last_login_ip"] = ""
    return reply({"message": "IP 解绑成功"})


def change_password(f, ip):
    user_id, old, new = need(f, "user_id", "old_password", "new_password")
    user = by_id(user_id)
    check_password(user, old)
    user["password"] = new
    return reply({"message": "密码修改成功"})


def refuse_card(f, ip):
    need(f, "card_no")
    raise Refused("卡密无效：不接受任何卡密")


def refuse_recharge(f, ip):
    user_id, _ = need(f, "user_id", "card_no")
    by_id(user_id)
    raise Refused("充值失败：不接受任何充值卡")


ROUTES = {
    ("POST", "/user/register"): register, ("POST", "/user/login"): login, ("GET", "/user/info"): info,
    ("POST", "/user/heartbeat"): heartbeat, ("POST", "/user/logout"): logout,
    ("POST", "/user/unbind-device"): unbind_device, ("POST", "/user/unbind-ip"): unbind_ip,
    ("POST", "/user/change-password"): change_password, ("POST", "/user/recharge"): refuse_recharge,
    ("POST", "/card/login"): refuse_card, ("POST", "/card/heartbeat"): refuse_card,
}


def handle(req):
    path = req.path[len(PREFIX):] if req.path.startswith(PREFIX) else None
    route = ROUTES.get((req.method, path))
    if route is None:
        body = {"code": 404, "msg": f"接口不存在：{req.method} {req.path}"}
        return 404, "application/json; charset=utf-8", json.dumps(body, ensure_ascii=False).encode()
    try:
        if not any((req.headers.get(h) or "").strip() for h in APP_ID_HEADERS):
            raise Refused("缺少 app_id")
        try:
            fields = req.query if req.method == "GET" else req.json()
        except ValueError:
            raise Refused("请求体不是合法 JSON")
        with lock:
            return route(fields, req.client_ip)
    except Refused as error:
        body = {"code": 1, "msg": str(error)}
        return 200, "application/json; charset=utf-8", json.dumps(body, ensure_ascii=False).encode()
