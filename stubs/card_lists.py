"""Stands in for the shared card lists at https://share.weiyun.com/...CardList (auth/WeiyunCardListClient.kt,
auth/CardAuthorizationService.kt). It always refuses: a list page is readable but lists no card (an empty
text/plain body), and any other path is 404. Served through https_front.py.
"""


def handle(req):
    if req.method in ("GET", "HEAD") and req.path.rstrip("/").endswith("CardList"):
        return 200, "text/plain; charset=utf-8", b""
    return 404, "text/plain; charset=utf-8", f"not found: {req.path}\n".encode()
