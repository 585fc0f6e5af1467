#!/usr/bin/env python3
"""Stand-in forum server for the tests and the demo (not a real forum, not a published API).

Speaks XML-RPC over HTTP on localhost (path /RPC2) with the methods the app's ForumService
calls (forum.*), serving the data of forum_data.json, which it loads at start and changes in
memory only: sign-in, paging (start/end item indexes, both inclusive), search, subscribe and
unsubscribe, new topic, new conversation. GET /forum/<f>/topic/<t>, /conversation/<c> and /site
answer with small HTML pages (the web addresses the app shares and opens).

Usage: python3 stubs/forum/forum_server.py [port] [data.json]   (port 18080 by default)
"""
import base64
import datetime
import html
import json
import os
import secrets
import sys
import threading
from xmlrpc.client import Binary
from xmlrpc.server import SimpleXMLRPCRequestHandler, SimpleXMLRPCServer

HERE = os.path.dirname(os.path.abspath(__file__))


def parse_time(text):
    return datetime.datetime.strptime(text, "%Y-%m-%dT%H:%M:%S")


class Forum:
    def __init__(self, data):
        self.data = data
        self.lock = threading.Lock()
        self.tokens = {}          # session token -> user id
        self.auth = None          # Authorization header of the current request

    # ---- helpers ---------------------------------------------------------------------------
    def user(self, token):
        uid = self.tokens.get(token)
        return next((u for u in self.data["users"] if u["id"] == uid), None) if uid else None

    def find_user(self, username="", user_id=""):
        for u in self.data["users"]:
            if (user_id and u["id"] == user_id) or (username and u["username"] == username):
                return u
        return None

    def forum_nodes(self):
        out = []

        def walk(nodes, parent):
            for n in nodes:
                out.append((n, parent))
                walk(n.get("children", []), n["id"])
        walk(self.data["forums"], "-1")
        return out

    def can_access(self, node, user):
        return not node.get("moderators_only") or bool(user and user.get("moderator"))

    def visible_topics(self, user):
        access = {n["id"]: self.can_access(n, user) for n, _ in self.forum_nodes()}
        return [t for t in self.data["topics"] if access.get(t["forum_id"], True)]

    def unread(self, user):
        return set(self.data.get("unread", {}).get(user["id"], [])) if user else set()

    def subscriptions(self, user):
        return self.data.setdefault("subscriptions", {}).setdefault(user["id"], {"topics": [], "forums": []})

    def topic_struct(self, t, user):
        first, last = t["posts"][0], t["posts"][-1]
        author = self.find_user(user_id=first["user_id"]) or {}
        s = {"forum_id": t["forum_id"], "topic_id": t["id"], "title": t["title"],
             "author_name": author.get("display_name", ""), "author_username": author.get("username", ""),
             "short_content": first["body"][:100], "icon_url": author.get("icon_url", ""),
             "is_sticky": t["kind"] == "sticky", "is_announcement": t["kind"] == "announcement",
             "is_closed": bool(t.get("closed")), "is_deleted": bool(t.get("deleted")),
             "new_post": t["id"] in self.unread(user),
             "is_subscribed": bool(user) and t["id"] in self.subscriptions(user)["topics"],
             "can_subscribe": bool(user), "can_reply": bool(user) and not t.get("closed"),
             "reply_count": len(t["posts"]) - 1, "view_count": t.get("views", 0), "like_count": t.get("likes", 0),
             "post_time": parse_time(first["time"]), "last_reply_time": parse_time(last["time"])}
        return s

    def page(self, topics, user, start, end):
        topics = sorted(topics, key=lambda t: t["posts"][-1]["time"], reverse=True)
        return {"result": True, "total": len(topics),
                "topics": [self.topic_struct(t, user) for t in topics[start:end + 1]]}

    def node_struct(self, n, parent, user, children=True):
        unread = self.unread(user)
        s = {"id": n["id"], "parent_id": parent, "name": n["name"], "description": n.get("description", ""),
             "is_category": bool(n.get("is_category")), "url": n.get("url", ""),
             "can_access": self.can_access(n, user), "is_protected": bool(n.get("moderators_only")),
             "new_post": any(t["forum_id"] == n["id"] and t["id"] in unread for t in self.data["topics"])}
        if children:
            s["children"] = [self.node_struct(c, n["id"], user) for c in n.get("children", [])]
        return s

    @staticmethod
    def fail(text):
        return {"result": False, "result_text": text}

    # ---- XML-RPC methods (registered as forum.<name>) ------------------------------------------
    def get_config(self):
        return dict(self.data["config"])

    def get_forums(self, token):
        user = self.user(token)
        return [self.node_struct(n, "-1", user) for n in self.data["forums"]]

    def login(self, username, password):
        key = self.data["app_key"]
        expected = "Basic " + base64.b64encode(("%s:%s" % (key["public"], key["private"])).encode()).decode()
        if self.auth != expected:
            return self.fail("Unknown app key")
        u = self.find_user(username=username)
        if not u or u["password"] != password:
            return self.fail("Wrong user name or password")
        token = secrets.token_hex(8)
        self.tokens[token] = u["id"]
        return {"result": True, "token": token, "user_id": u["id"], "username": u["username"]}

    def get_topics(self, token, forum_id, start, end, mode):
        user = self.user(token)
        kind = {"TOP": "sticky", "ANN": "announcement"}.get(mode, "normal")
        topics = [t for t in self.visible_topics(user) if t["kind"] == kind
                  and (t["forum_id"] == forum_id or (kind == "announcement" and t["forum_id"] == ""))]
        return self.page(topics, user, start, end)

    def get_subscribed_topics(self, token, start, end):
        user = self.user(token)
        if not user:
            return self.fail("Please sign in to see your subscriptions")
        ids = self.subscriptions(user)["topics"]
        return self.page([t for t in self.visible_topics(user) if t["id"] in ids], user, start, end)

    def get_subscribed_forums(self, token):
        user = self.user(token)
        if not user:
            return []
        ids = self.subscriptions(user)["forums"]
        return [self.node_struct(n, p, user, False) for n, p in self.forum_nodes() if n["id"] in ids]

    def get_participated_topics(self, token, username, user_id, start, end):
        user = self.user(token)
        who = self.find_user(username, user_id)
        if not who:
            return self.fail("User not found")
        return self.page([t for t in self.visible_topics(user)
                          if any(p["user_id"] == who["id"] for p in t["posts"])], user, start, end)

    def get_unread_topics(self, token, start, end):
        user = self.user(token)
        if not user:
            return self.fail("Please sign in to see unread topics")
        return self.page([t for t in self.visible_topics(user) if t["id"] in self.unread(user)], user, start, end)

    def get_latest_topics(self, token, start, end):
        user = self.user(token)
        return self.page([t for t in self.visible_topics(user) if not t.get("deleted")], user, start, end)

    def get_user_topics(self, token, username, user_id, kind):
        user = self.user(token)
        who = self.find_user(username, user_id)
        if not who:
            return self.fail("User not found")
        if kind == "started":
            topics = [t for t in self.visible_topics(user) if t["posts"][0]["user_id"] == who["id"]]
        else:
            topics = [t for t in self.visible_topics(user) if any(p["user_id"] == who["id"] for p in t["posts"][1:])]
        return self.page(topics, user, 0, 49)

    def search_topics(self, token, query, start, end):
        user = self.user(token)
        if not user and not self.data["config"].get("guest_search"):
            return self.fail("Please sign in to search")
        q = query.lower()
        return self.page([t for t in self.visible_topics(user) if not t.get("deleted") and (
            q in t["title"].lower() or any(q in p["body"].lower() for p in t["posts"]))], user, start, end)

    def subscribe_topic(self, token, topic_id):
        return self._subscription(token, topic_id, True)

    def unsubscribe_topic(self, token, topic_id):
        return self._subscription(token, topic_id, False)

    def _subscription(self, token, topic_id, on):
        user = self.user(token)
        if not user:
            return self.fail("Please sign in")
        if not any(t["id"] == topic_id for t in self.data["topics"]):
            return self.fail("Topic not found")
        ids = self.subscriptions(user)["topics"]
        if on and topic_id not in ids:
            ids.append(topic_id)
        if not on and topic_id in ids:
            ids.remove(topic_id)
        return {"result": True}

    def new_topic(self, token, forum_id, subject, body):
        user = self.user(token)
        if not user:
            return self.fail("Please sign in")
        node = next((n for n, _ in self.forum_nodes() if n["id"] == forum_id), None)
        if not node or node.get("is_category") or node.get("url") or not self.can_access(node, user):
            return self.fail("You cannot post in this forum")
        new_id = str(max(int(t["id"]) for t in self.data["topics"]) + 1)
        now = datetime.datetime.now().strftime("%Y-%m-%dT%H:%M:%S")
        self.data["topics"].append({"id": new_id, "forum_id": forum_id, "title": subject, "kind": "normal",
                                    "posts": [{"user_id": user["id"], "time": now, "body": body}]})
        return {"result": True, "topic_id": new_id}

    def get_conversations(self, token, start, end):
        user = self.user(token)
        if not user:
            return self.fail("Please sign in to see your conversations")
        mine = [c for c in self.data["conversations"] if user["id"] in c["participants"]]
        mine.sort(key=lambda c: c["messages"][-1]["time"], reverse=True)
        out = []
        for c in mine[start:end + 1]:
            participants = {}
            for uid in c["participants"]:
                u = self.find_user(user_id=uid)
                participants[uid] = {"username": Binary(u["username"].encode("utf-8")), "icon_url": u.get("icon_url", "")}
            out.append({"id": c["id"], "title": c["title"], "author": c["messages"][0]["user_id"],
                        "date": parse_time(c["messages"][-1]["time"]), "participants": participants})
        return {"result": True, "total": len(mine), "conversations": out}

    def new_conversation(self, token, recipients, title, body):
        user = self.user(token)
        if not user:
            return self.fail("Please sign in")
        ids = [user["id"]]
        for name in recipients:
            u = self.find_user(username=name)
            if not u:
                return self.fail("Unknown user: %s" % name)
            ids.append(u["id"])
        new_id = str(max(int(c["id"]) for c in self.data["conversations"]) + 1)
        now = datetime.datetime.now().strftime("%Y-%m-%dT%H:%M:%S")
        self.data["conversations"].append({"id": new_id, "title": title, "participants": ids,
                                           "messages": [{"user_id": user["id"], "time": now, "body": body}]})
        return {"result": True, "conversation_id": new_id}


class Handler(SimpleXMLRPCRequestHandler):
    rpc_paths = ("/RPC2",)

    def do_POST(self):
        with self.server.forum.lock:
            self.server.forum.auth = self.headers.get("Authorization")
            super().do_POST()

    def do_GET(self):
        forum = self.server.forum
        parts = self.path.split("?")[0].strip("/").split("/")
        body = None
        if parts[:1] == ["site"]:
            body = "<h1>Sport24 forum</h1>"
        elif len(parts) == 4 and parts[0] == "forum":
            t = next((t for t in forum.data["topics"] if t["id"] == parts[3]), None)
            if t:
                body = "<h1>%s</h1>" % html.escape(t["title"]) + "".join(
                    "<p>%s</p>" % html.escape(p["body"]) for p in t["posts"])
        elif len(parts) == 2 and parts[0] == "conversation":
            c = next((c for c in forum.data["conversations"] if c["id"] == parts[1]), None)
            if c:
                body = "<h1>%s</h1>" % html.escape(c["title"])
        self.send_response(200 if body else 404)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        self.end_headers()
        self.wfile.write((body or "Not found").encode("utf-8"))

    def log_message(self, fmt, *args):
        pass


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18080
    path = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "forum_data.json")
    with open(path, encoding="utf-8") as f:
        forum = Forum(json.load(f))
    server = SimpleXMLRPCServer(("127.0.0.1", port), requestHandler=Handler, logRequests=False, allow_none=False)
    server.forum = forum
    for name in ["get_config", "get_forums", "login", "get_topics", "get_subscribed_topics", "get_subscribed_forums",
                 "get_participated_topics", "get_unread_topics", "get_latest_topics", "get_user_topics",
                 "search_topics", "subscribe_topic", "unsubscribe_topic", "new_topic", "get_conversations",
                 "new_conversation"]:
        server.register_function(getattr(forum, name), "forum." + name)
    print("Forum stand-in (XML-RPC) on http://127.0.0.1:%d/RPC2" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
