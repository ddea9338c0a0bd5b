"""A small replacement of the course portal, written for this project's tests and start.

It is not the real server. It answers the app's pad.*.do requests (fields named as the app parses
them), keeps its state in memory (seeded from data.json beside it at each start, changed by
requests) and computes every reply from that state. It also serves the files under files/: covers,
heads and lecture files by their path, and the public videos http://union.bokecc.com/file/<uid>/
<vid>.mp4 from files/cc/<uid>/<vid>.mp4, with Range support.

Usage: python3 stubs/portal/portal.py [--port 80] [--host 127.0.0.1]
"""
import argparse
import datetime
import hashlib
import json
import mimetypes
import os
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
FILES = os.path.join(HERE, "files")
PASS_SCORE = 60


class Fail(Exception):
	def __init__(self, code, msg):
		super().__init__(msg)
		self.code, self.msg = code, msg


def num(p, name, default=None):
	try:
		return int(p[name])
	except (KeyError, ValueError):
		if default is None:
			raise Fail(400, "参数错误: " + name)
		return default


def page(items, p):
	cur, size = max(num(p, "curPage", 1), 1), max(num(p, "pageCount", 10), 1)
	return items[(cur - 1) * size:cur * size]


class Portal:
	def __init__(self, seed):
		self.d = seed
		self.lock = threading.Lock()
		self.sessions = {}
		self.feedback = []
		self.courses = {c["courseId"]: c for c in seed["courses"]}
		self.chapters, self.lectures = {}, {}
		for c in seed["courses"]:
			for ch in c["chapters"]:
				self.chapters[ch["chapterId"]] = (c, ch)
				for lec in ch["lectures"]:
					self.lectures[lec["lectureId"]] = (c, ch, lec)
		self.users = {u["userId"]: u for u in seed["users"]}
		for u in seed["users"]:
			u["study"] = {int(k): v for k, v in u.get("study", {}).items()}
			u["scores"] = {int(k): v for k, v in u.get("scores", {}).items()}
			u.setdefault("last", {})

	# ---------- computed values ----------
	def study(self, u, lid):
		return u["study"].get(lid, {"myDuration": 0, "maxDuration": 0, "isOver": 1})

	def best(self, u, chid):
		return u["scores"].get(chid, {}).get("best", -1)

	def chapter_open(self, u, course, chapter):
		"""A chapter is open when the tests of all chapters before it are passed (best score >= 60)."""
		chs = course["chapters"]
		for prev in chs[:chs.index(chapter)]:
			if "test" in prev and self.best(u, prev["chapterId"]) < PASS_SCORE:
				return False
		return True

	def progress(self, u, course):
		lids = [l["lectureId"] for ch in course["chapters"] for l in ch["lectures"]]
		done = sum(1 for lid in lids if self.study(u, lid)["isOver"] == 2)
		return round(100 * done / len(lids)) if lids else 0

	def user_score(self, u, course):
		tests = [ch["chapterId"] for ch in course["chapters"] if "test" in ch]
		if not u or not tests:
			return 0.0
		return round(sum(max(self.best(u, t), 0) for t in tests) / len(tests), 1)

	def star(self, course):
		cs = course["comments"]
		return round(sum(c["commStar"] for c in cs) / len(cs), 1) if cs else 0.0

	def students(self, course):
		return sum(1 for u in self.users.values() if course["courseId"] in u["courses"])

	def course_item(self, u, c):
		t = c["teacher"]
		item = {"courseId": c["courseId"], "courseName": c["courseName"], "courseCoverUrl": c["courseCoverUrl"],
			"teacherName": t["teacherName"], "teacherHeadUrl": t["teacherHeadUrl"], "studentNums": self.students(c),
			"courseStar": self.star(c), "commentCount": len(c["comments"]), "courseScore": self.user_score(u, c)}
		if c["courseId"] in u["courses"]:
			item.update(selectDate=u["courses"][c["courseId"]], progress=self.progress(u, c), canStudy=c["canStudy"])
		return item

	def course(self, p):
		c = self.courses.get(p.get("courseId", ""))
		if c is None:
			raise Fail(404, "课程不存在")
		return c

	def summary(self, c):
		return {k: c["summary"][k] for k in ("description", "requirements", "suitables", "targets")}

	def keep_progress(self, u, lid, progress, over):
		if lid not in self.lectures:
			return False
		c, ch, lec = self.lectures[lid]
		s = dict(self.study(u, lid))
		s["myDuration"] = progress
		s["maxDuration"] = max(s["maxDuration"], progress)
		if over == 2:
			s["isOver"] = 2
		u["study"][lid] = s
		u["last"][c["courseId"]] = lid
		return True

	# ---------- endpoints: each returns (returnCode, msg, data) or raises Fail ----------
	def do_getCollegeList(self, u, p):
		return {"collegeList": self.d["provinces"]}

	def do_login(self, u, p):
		no, pw, sid = p.get("loginNo", ""), p.get("password", ""), p.get("schoolId")
		for user in self.users.values():
			if (sid is not None and user.get("loginNo") == no and str(user.get("schoolId")) == sid) or \
					(sid is None and no in (user.get("email"), user.get("phone"))):
				ok = pw == user["password"] if "password" in user else pw.lower() == user["passwordMd5"]
				if not ok:
					raise Fail(401, "密码错误")
				token = secrets.token_hex(16).upper()
				self.sessions[token] = user["userId"]
				return {"userId": user["userId"], "userName": user["userName"], "userHeadImg": user["userHeadImg"]}, token
		raise Fail(402, "用户不存在")

	def do_myCourse(self, u, p):
		mine = sorted((self.courses[cid] for cid in u["courses"]), key=lambda c: -u["courses"][c["courseId"]])
		return {"courses": [self.course_item(u, c) for c in page(mine, p)]}

	def do_getCategory(self, u, p):
		return {"categorys": self.d["categories"]}

	def do_moreCourse(self, u, p):
		cs = list(self.courses.values())
		if p.get("categoryId") not in (None, "", "-1"):
			cs = [c for c in cs if str(c["categoryId"]) == p["categoryId"]]
		kw = p.get("keyWord", "").strip().lower()
		if kw:
			cs = [c for c in cs if kw in c["courseName"].lower() or kw in c["teacher"]["teacherName"].lower()]
		return {"courses": [self.course_item(u, c) for c in page(cs, p)]}

	def do_selectedCourse(self, u, p):
		c = self.course(p)
		if c["courseId"] not in u["courses"]:
			raise Fail(403, "您没有选择该课程")
		# The lecture last reported, else the first one.
		last = u["last"].get(c["courseId"]) or c["chapters"][0]["lectures"][0]["lectureId"]
		_, lch, llec = self.lectures[last]
		pos = "第%s章第%s讲" % (lch["chapterNo"], llec["lectureNo"])
		dirs = []
		for ch in c["chapters"]:
			status = 1 if self.chapter_open(u, c, ch) else 3
			lectures = []
			for lec in ch["lectures"]:
				s = self.study(u, lec["lectureId"])
				lectures.append({"lectureId": lec["lectureId"], "lectureNo": lec["lectureNo"], "lectureName": lec["lectureName"],
					"nodeId": lec["nodeId"], "contentType": lec["contentType"], "isOver": str(s["isOver"]), "status": status,
					"duration": lec["duration"], "myDuration": s["myDuration"], "maxDuration": s["maxDuration"],
					"introduction": lec["introduction"], "uid": lec.get("uid", ""), "vid": lec.get("vid", ""), "url": lec.get("url", "")})
			dirs.append({"chapterId": ch["chapterId"], "chapterNo": ch["chapterNo"], "chapterName": ch["chapterName"],
				"chapterLectures": len(lectures), "bestScore": self.best(u, ch["chapterId"]), "lectureList": lectures})
		return {"progress": self.progress(u, c), "lastPosition": pos, "lastLectureId": last, "drirectory": dirs}

	def do_selectedCourseDetail(self, u, p):
		c = self.course(p)
		end = datetime.date.fromisoformat(c["endDate"])
		t = c["teacher"]
		return {"courseCoverUrl": c["courseCoverUrl"], "courseStar": self.star(c), "studentNums": self.students(c),
			"remainDays": max((end - datetime.date.today()).days, 0), "courseShortDes": c["courseShortDes"],
			"summary": self.summary(c), "teacher": dict(t), "examRequirements": {"courseScore": self.user_score(u, c)},
			"requireMsg": c["requireMsg"]}

	def do_courseDetail(self, u, p):
		c = self.course(p)
		lecs = [l for ch in c["chapters"] for l in ch["lectures"]]
		video = next((l for l in lecs if l["contentType"] == "1"), {})
		detail = [{"chapterNo": ch["chapterNo"], "chapterName": ch["chapterName"], "chapterLectures": len(ch["lectures"]),
			"lectureList": [{k: l[k] for k in ("lectureId", "lectureName", "lectureNo", "contentType", "duration")}
				for l in ch["lectures"]]} for ch in c["chapters"]]
		return {"drirectory": {"totalLectures": sum(1 for l in lecs if l["contentType"] == "1"), "totalLessons": str(len(lecs)),
			"uid": video.get("uid", ""), "videoid": video.get("vid", ""), "detailList": detail},
			"comment": page(c["comments"], p), "summary": dict(self.summary(c), courseStar=self.star(c))}

	def do_courseCommentList(self, u, p):
		return {"comment": page(self.course(p)["comments"], p)}

	def do_courseComment(self, u, p):
		c = self.course(p)
		content = p.get("content", "").strip()
		if not content:
			raise Fail(400, "评论内容不能为空")
		c["comments"].insert(0, {"userId": u["userId"], "userName": u["userName"], "headUrl": u["userHeadImg"],
			"timeStr": time.strftime("%Y-%m-%d %H:%M"), "commStar": min(max(num(p, "star", 4), 1), 5), "content": content})
		return {"comment": page(c["comments"], {"pageCount": p.get("pageCount", "10")})}

	def chapter(self, p):
		found = self.chapters.get(num(p, "chapterId"))
		if found is None:
			raise Fail(404, "章节不存在")
		return found

	def do_test(self, u, p):
		c, ch = self.chapter(p)
		if "test" not in ch:
			raise Fail(404, "该章节下没有测试题")
		t = ch["test"]
		return {"testNumFlag": t["testNumFlag"], "testNum": t["testNum"],
			"times": u["scores"].get(ch["chapterId"], {}).get("times", 0), "topicCount": len(t["topics"]),
			"canSeeAnswer": t["canSeeAnswer"], "topics": t["topics"][:max(num(p, "itemsCount", 5), 0)]}

	def do_submitScore(self, u, p):
		c, ch = self.chapter(p)
		if "test" not in ch:
			raise Fail(404, "该章节下没有测试题")
		t, s = ch["test"], u["scores"].setdefault(ch["chapterId"], {"best": -1, "times": 0})
		if t["testNumFlag"] == "0" and s["times"] >= t["testNum"]:
			raise Fail(405, "您已经达到最大测试次数")
		s["times"] += 1
		s["best"] = max(s["best"], num(p, "score"))
		return {"bestScore": s["best"], "times": s["times"]}

	def do_next(self, u, p):
		# Open chapter, and when the user has taken this chapter's own test, passed: so asking
		# with a locked lecture's chapter or right after a chapter's test both get the answer.
		c, ch = self.chapter(p)
		ok = self.chapter_open(u, c, ch)
		if "test" in ch and ch["chapterId"] in u["scores"]:
			ok = ok and self.best(u, ch["chapterId"]) >= PASS_SCORE
		return {"canLearning": ok}

	def do_updateMyDuration(self, u, p):
		lid = num(p, "lectureId")
		if not self.keep_progress(u, lid, num(p, "progress", 0), num(p, "videoOver", 1)):
			raise Fail(404, "课时不存在")
		return {"lectureId": lid}

	def do_updateDurationOffline(self, u, p):
		kept = 0
		for body in re.findall(r"\{([^{}]*)\}", p.get("progresses", "")):
			e = {k: (a if a or b == "" else b) for k, a, b in
				re.findall(r"""["']?(\w+)["']?\s*:\s*(?:["']([^"']*)["']|([^,\s}]*))""", body)}
			try:
				kept += self.keep_progress(u, int(e["lectureId"]), int(e.get("progress") or 0), int(e.get("videoOver") or 1))
			except (KeyError, ValueError):
				pass
		return {"count": kept}

	def do_feedback(self, u, p):
		content = p.get("content", "").strip()
		if not content:
			raise Fail(400, "反馈内容不能为空")
		self.feedback.append({"userId": u["userId"], "content": content, "from_os": p.get("from_os", ""),
			"time": time.strftime("%Y-%m-%d %H:%M:%S")})
		return {"feedbackCount": len(self.feedback)}

	def handle(self, name, params, cookie):
		fn = getattr(self, "do_" + name, None)
		if fn is None:
			return 404, "未知的请求", None, None
		m = re.search(r"JSESSIONID=([^;\s]+)", cookie or "")
		with self.lock:
			u = self.users.get(self.sessions.get(m.group(1))) if m else None
			if u is None and name not in ("getCollegeList", "login"):
				return 800, "无效用户或会话已过期，请重新登录", None, None
			try:
				data = fn(u, params)
			except Fail as f:
				return f.code, f.msg, None, None
		token = None
		if isinstance(data, tuple):
			data, token = data
		return 200, "成功", data, token


class Handler(BaseHTTPRequestHandler):
	portal = None

	def do_GET(self):
		self.serve()

	def do_POST(self):
		self.serve()

	def serve(self):
		url = urlsplit(self.path)
		path = url.path
		if path.endswith(".do"):
			raw = url.query
			length = int(self.headers.get("Content-Length") or 0)
			if length:
				raw += "&" + self.rfile.read(length).decode("utf-8", "replace")
			params = {k: v[-1] for k, v in parse_qs(raw, keep_blank_values=True).items()}
			name = path.rsplit("/", 1)[-1][len("pad."):-len(".do")] if "/pad." in path else ""
			code, msg, data, token = self.portal.handle(name, params, self.headers.get("Cookie"))
			reply = {"returnCode": code, "msg": msg}
			if code == 200:
				reply["data"] = data
			body = json.dumps(reply, ensure_ascii=False).encode("utf-8")
			self.send_response(200)
			self.send_header("Content-Type", "application/json;charset=UTF-8")
			self.send_header("Content-Length", str(len(body)))
			if token:
				self.send_header("Set-Cookie", "JSESSIONID=%s; Path=/" % token)
			self.end_headers()
			self.wfile.write(body)
			return
		if path.startswith("/file/"):
			path = "/files/cc/" + path[len("/file/"):]
		full = os.path.normpath(os.path.join(HERE, path.lstrip("/")))
		if not path.startswith("/files/") or not full.startswith(FILES + os.sep) or not os.path.isfile(full):
			self.send_error(404)
			return
		self.send_file(full)

	def send_file(self, full):
		size = os.path.getsize(full)
		start, end = 0, size - 1
		m = re.match(r"bytes=(\d*)-(\d*)$", (self.headers.get("Range") or "").strip())
		if m and (m.group(1) or m.group(2)):
			if m.group(1):
				start = int(m.group(1))
				end = min(int(m.group(2)), size - 1) if m.group(2) else size - 1
			else:
				start = max(size - int(m.group(2)), 0)
			if start >= size or start > end:
				self.send_response(416)
				self.send_header("Content-Range", "bytes */%d" % size)
				self.send_header("Content-Length", "0")
				self.end_headers()
				return
			self.send_response(206)
			self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, size))
		else:
			self.send_response(200)
		self.send_header("Content-Type", mimetypes.guess_type(full)[0] or "application/octet-stream")
		self.send_header("Accept-Ranges", "bytes")
		self.send_header("Content-Length", str(end - start + 1))
		self.end_headers()
		with open(full, "rb") as f:
			f.seek(start)
			left = end - start + 1
			while left > 0:
				chunk = f.read(min(left, 65536))
				if not chunk:
					break
				self.wfile.write(chunk)
				left -= len(chunk)


def main():
	ap = argparse.ArgumentParser(description="Replacement of the course portal for tests and start.")
	ap.add_argument("--port", type=int, default=80)
	ap.add_argument("--host", default="127.0.0.1")
	args = ap.parse_args()
	with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
		Handler.portal = Portal(json.load(f))
	server = ThreadingHTTPServer((args.host, args.port), Handler)
	print("portal listening on http://%s:%d/" % (args.host, args.port), flush=True)
	try:
		server.serve_forever()
	except KeyboardInterrupt:
		pass


if __name__ == "__main__":
	main()
