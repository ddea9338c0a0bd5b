/*
 * Tests ParseHelper with live portal replies and hand-written JSON. post sends a form POST the way
 * the app does and keeps the last Set-Cookie in a static field. A session request logs the test
 * student in first if no cookie is held, so later session requests reuse that login. data unwraps
 * a reply's data object for parsers that take arrays. Each test pins one parser's rules: return
 * codes and messages, lists that replace or append, defaults for missing or empty fields, and how
 * a bad entry stops parsing.
 */
package com.solrifen.cnas.phone.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.Host;
import com.solrifen.cnas.phone.ZhituApplication;
import com.solrifen.cnas.phone.entity.Course;
import com.solrifen.cnas.phone.entity.course.Chapter;
import com.solrifen.cnas.phone.entity.course.Comment;
import com.solrifen.cnas.phone.entity.course.CourseInfo;
import com.solrifen.cnas.phone.entity.course.Lecture;
import com.solrifen.cnas.phone.entity.school.Province;
import com.solrifen.cnas.phone.entity.test.TestQuiz;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** ParseHelper's rules, fed with the portal's own replies (student 2013001) or small JSON it would send. */
@RunWith(RobolectricTestRunner.class)
public class ParseHelperTest {

	@ClassRule
	public static Host.Portal portal = new Host.Portal();

	/**
	 * Shared by all tests in the class and replaced whenever any reply sets a cookie, including
	 * the login reply.
	 */
	private static String cookie;

	/** The raw reply of a pad.*.do request, posted as the app does, with or without the session. */
	private static String post(String endpoint, String form, boolean session) throws Exception {
		if (session && cookie == null) {
			// This recursive call passes no session, so it cannot loop; its reply is discarded and
			// only its cookie is kept.
			post("pad.login.do", "loginNo=2013001&password=abc123&schoolId=771", false);
		}
		HttpURLConnection c = (HttpURLConnection) new URL(Constants.Http_ZhiTu_Prefix + endpoint).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		if (session) {
			c.setRequestProperty("Cookie", cookie);
		}
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (c.getHeaderField("Set-Cookie") != null) {
			cookie = c.getHeaderField("Set-Cookie");
		}
		return body;
	}

	private static JSONObject data(String endpoint, String form) throws Exception {
		return new JSONObject(post(endpoint, form, true)).getJSONObject("data");
	}

	@Test
	public void returnCodeAndMessageOfEveryKindOfReply() throws Exception {
		// Without a cookie, the portal answers a session endpoint with code 800 and its
		// expired-session message.
		String timeOut = post("pad.myCourse.do", "curPage=1", false);
		assertEquals(800, ParseHelper.getReturnCode(timeOut));
		assertEquals("无效用户或会话已过期，请重新登录", ParseHelper.getReturnMsg(timeOut));
		String wrong = post("pad.login.do", "loginNo=2013001&password=x&schoolId=771", false);
		assertEquals(401, ParseHelper.getReturnCode(wrong));
		assertEquals("密码错误", ParseHelper.getReturnMsg(wrong));
		// the text ZhiTuService broadcasts on a network failure
		assertEquals(111, ParseHelper.getReturnCode("{msg:\"网络连接失败，请稍后再试\",returnCode:111}"));
		// JSON without returnCode gives 0, while unparseable text and null give -1; in both cases
		// the message falls back to the same fixed text.
		assertEquals(0, ParseHelper.getReturnCode("{}"));
		assertEquals(-1, ParseHelper.getReturnCode("<html>"));
		assertEquals(-1, ParseHelper.getReturnCode(null));
		assertEquals("服务器出现未知错误，请稍后再试...", ParseHelper.getReturnMsg("{}"));
		assertEquals("服务器出现未知错误，请稍后再试...", ParseHelper.getReturnMsg("<html>"));
	}

	@Test
	public void schoolListReplacesTheProvinces() throws Exception {
		List<Province> list = new ArrayList<Province>();
		list.add(new Province());
		// The list starts with one placeholder and ends with the portal's two provinces, so
		// parseProvinces clears the list before filling it.
		ParseHelper.parseProvinces(data("pad.getCollegeList.do", "").getJSONArray("collegeList"), list);
		assertEquals(2, list.size());
		Province jiangsu = list.get(0);
		assertEquals("32江苏省", jiangsu.provinceCode + jiangsu.provinceName);
		assertEquals(2, jiangsu.schools.size());
		assertEquals(771, jiangsu.schools.get(0).schoolId);
		assertEquals("江南职业技术学院", jiangsu.schools.get(0).schoolName);
		assertEquals("http://www.study-portal.example/", jiangsu.schools.get(0).schoolUrl);
		assertEquals(801, list.get(1).schools.get(0).schoolId);
	}

	@Test
	public void coursesAppendAndCanStudyGivesTheStatus() throws Exception {
		List<Course> list = new ArrayList<Course>();
		ParseHelper.parseCourses(data("pad.myCourse.do", "curPage=1&pageCount=2").getJSONArray("courses"), list);
		// Two pages of size 2 give 3 courses in total, appended in call order.
		ParseHelper.parseCourses(data("pad.myCourse.do", "curPage=2&pageCount=2").getJSONArray("courses"), list);
		assertEquals(3, list.size());
		// newest choice first: course 3 (canStudy false), 2, 1
		assertEquals("3:-1 2:0 1:0", list.get(0).id + ":" + list.get(0).status + " " + list.get(1).id + ":"
				+ list.get(1).status + " " + list.get(2).id + ":" + list.get(2).status);
		assertEquals(1388534400000L, list.get(2).selectDate);
		assertEquals("Java程序设计", list.get(2).courseName);
		assertEquals(2, list.get(2).commentCount);
		// A course with only an id still parses and takes defaults: selectDate 1, status 0,
		// progress 0.
		ParseHelper.parseCourses(new JSONArray("[{\"courseId\":\"9\"}]"), list);
		Course bare = list.get(3);
		assertEquals(1, bare.selectDate);
		assertEquals(0, bare.status);
		assertEquals(0, bare.progress);

		List<Course> more = new ArrayList<Course>();
		ParseHelper.parseMoreCourses(data("pad.moreCourse.do", "keyWord=王建国").getJSONArray("courses"), more);
		assertEquals(2, more.size());
		assertEquals("王建国", more.get(1).teacherName);
	}

	@Test
	public void lecturesOfAChosenCourse() throws Exception {
		JSONArray dirs = data("pad.selectedCourse.do", "courseId=1").getJSONArray("drirectory");
		Chapter chap = new Chapter();
		chap.chapterId = 11;
		chap.userId = 1001;
		// Returns 1 for the first chapter's lectures; the empty and defaulted lists below return
		// 0, and a list with a non-object entry returns -1.
		assertEquals(1, ParseHelper.parseLectures(dirs.getJSONObject(0).getJSONArray("lectureList"), chap));
		// The second lecture carries chapterId and userId copied from the Chapter passed in.
		Lecture pdf = chap.lectures.get(1);
		assertEquals(102, pdf.lectureId);
		assertEquals(2, pdf.sortId);
		assertEquals(2, pdf.contentType);
		assertEquals(1, pdf.isOver);
		assertEquals(11, pdf.chapterId);
		assertEquals(1001, pdf.userId);
		assertEquals(1, chap.lectures.get(0).contentType);
		assertFalse(chap.lectures.get(0).vid.isEmpty());
		ParseHelper.parseLectures(dirs.getJSONObject(1).getJSONArray("lectureList"), chap);
		// Parsing the second chapter's list into the same Chapter replaces its lectures, and the
		// first one now has status 3.
		assertEquals(3, chap.lectures.get(0).status);

		// unusable values and broken lists
		assertEquals(0, ParseHelper.parseLectures(new JSONArray("[{\"contentType\":\"\",\"isOver\":\"\"}]"), chap));
		// Empty strings for contentType and isOver fall back to 2 and 1, and a missing url becomes
		// an empty string.
		assertEquals(2, chap.lectures.get(0).contentType);
		assertEquals(1, chap.lectures.get(0).isOver);
		assertEquals("", chap.lectures.get(0).url);
		assertEquals(0, ParseHelper.parseLectures(new JSONArray(), chap));
		assertTrue(chap.lectures.isEmpty());
		// The entry 7 is not an object, so the result is -1 and the lecture parsed before it is
		// kept; parsing stops at the bad entry.
		assertEquals(-1, ParseHelper.parseLectures(new JSONArray("[{\"lectureId\":5},7]"), chap));
		assertEquals(1, chap.lectures.size());
	}

	@Test
	public void courseDetailDirectoryCommentsAndSummary() throws Exception {
		String reply = post("pad.courseDetail.do", "courseId=1&curPage=1&pageCount=10", true);
		CourseInfo info = new CourseInfo();
		Comment mine = new Comment();
		info.comments.add(mine);
		// The comment placed in info beforehand stays at index 0 with the reply's comments after
		// it, so comments append while chapters are rebuilt.
		ParseHelper.parseCourseDetail(new JSONObject(reply), info);
		assertEquals(2, info.chapters.size());
		assertEquals(2, info.chapters.get(1).size);
		assertEquals(104, info.chapters.get(1).lectures.get(1).lectureId);
		assertEquals(2, info.chapters.get(0).lectures.get(1).contentType);
		assertEquals("4", info.totalLessons);
		assertEquals(3, info.comments.size());
		assertEquals(mine, info.comments.get(0));
		assertFalse(info.description.isEmpty());

		// Minimal JSON with empty objects shows the defaults: course star 4, lecture contentType
		// 7, comment star 4.
		JSONObject bare = new JSONObject("{\"data\":{\"drirectory\":{\"detailList\":[{\"lectureList\":[{}]}]},"
				+ "\"comment\":[{}],\"summary\":{}}}");
		CourseInfo other = new CourseInfo();
		ParseHelper.parseCourseDetail(bare, other);
		assertEquals(4f, other.courseStar, 0);
		assertEquals(7, other.chapters.get(0).lectures.get(0).contentType);
		assertEquals(4, other.comments.get(0).commStar);
		CourseInfo untouched = new CourseInfo();
		// A null reply leaves the target untouched, so chapters stays null.
		ParseHelper.parseCourseDetail(null, untouched);
		assertNull(untouched.chapters);

		List<Comment> comments = new ArrayList<Comment>();
		ParseHelper.parseComments(data("pad.courseCommentList.do", "courseId=1&curPage=1&pageCount=1")
				.getJSONArray("comment"), comments);
		// An empty comment object still adds an entry, with star 4.
		ParseHelper.parseComments(new JSONArray("[{}]"), comments);
		assertEquals(2, comments.size());
		assertFalse(comments.get(0).content.isEmpty());
		assertEquals(4, comments.get(1).commStar);
	}

	@Test
	public void testQuizzesKeepTheFourKnownTypes() throws Exception {
		ZhituApplication app = (ZhituApplication) RuntimeEnvironment.getApplication();
		List<TestQuiz> quizs = new ArrayList<TestQuiz>();
		ParseHelper.parseTestQuizs(data("pad.test.do", "chapterId=11&itemsCount=5").getJSONArray("topics"), quizs, app);
		StringBuilder types = new StringBuilder();
		for (TestQuiz q : quizs) {
			types.append(q.quizType);
		}
		// One digit per kept quiz, in order: the portal's five topics map to types 1, 2, 4, 5, 4.
		assertEquals("12454", types.toString());
		TestQuiz single = quizs.get(0);
		assertEquals(3, single.options.size());
		// Option idx counts from 0 within each quiz.
		assertEquals(2, single.options.get(2).idx);
		assertTrue(single.options.get(0).isCorret);
		assertFalse(single.options.get(1).isCorret);
		assertTrue(quizs.get(1).options.get(3).isCorret);
		assertTrue(quizs.get(2).jugdeAnswer);
		assertFalse(quizs.get(4).jugdeAnswer);
		assertEquals(3, quizs.get(3).options.get(0).order);
		assertEquals("运行 java Hello", quizs.get(3).options.get(0).content);

		// unknown types are dropped; an unreadable type ends the list
		quizs.clear();
		// Of the five entries only the type 4 one survives: types 3 and 6 are dropped, and "x"
		// stops parsing before the last type 1 entry is read.
		ParseHelper.parseTestQuizs(new JSONArray("[{\"quizType\":\"3\"},{\"quizType\":\"4\",\"jugdeAnswer\":\"1\"},"
				+ "{\"quizType\":\"6\"},{\"quizType\":\"x\"},{\"quizType\":\"1\",\"options\":[]}]"), quizs, app);
		assertEquals(1, quizs.size());
		assertEquals(4, quizs.get(0).quizType);
	}
}
