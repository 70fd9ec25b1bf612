"""Stands in for the file host https://files.example/... that holds the remote configs: serves any file of
stubs/files/ by its name, ignoring the query (the clients add _norletro_cache_bust). The files are the GPT-5.5
activity config (activity/Gpt55ActivityClient.kt), the update config and its APK (update/AppUpdateViewModel.kt)
and the announcement (announcement/AnnouncementParser.kt). Served through https_front.py.
"""
import os

FOLDER = os.path.join(os.path.dirname(os.path.abspath(__file__)), "files")
TYPES = {".apk": "application/vnd.android.package-archive", ".png": "image/png", ".json": "application/json"}


def handle(req):
    name = req.path.strip("/")
    path = os.path.join(FOLDER, name)
    if req.method not in ("GET", "HEAD") or not name or "/" in name or name.startswith(".") or not os.path.isfile(path):
        return 404, "text/plain; charset=utf-8", f"not found: {req.path}\n".encode()
    with open(path, "rb") as f:
        data = f.read()
    return 200, TYPES.get(os.path.splitext(name)[1], "text/plain; charset=utf-8"), data
