/*
 * Drives CourseDetailsActivity the way a user reaches it. The user signs in, opens More courses,
 * picks the first category and taps a course; the test then builds the activity from the intent
 * that HomeActivity started. post() adds comments straight to the portal under the app's session,
 * and pullUp() makes a touch drag on a PullToRefreshView; both are static so CourseMainScreensTest
 * can use them too. The tests cover the directory list, the introduction and comment tabs, comment
 * paging with the footer shown while a page loads, recovery after failed or late replies, and the
 * return to sign-in on an expired session.
 */
package com.solrifen.cnas.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.Host;
import com.solrifen.cnas.phone.LaucherActivity;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.ZhituApplication;
import com.solrifen.cnas.phone.entity.course.Comment;
import com.solrifen.cnas.phone.widget.PullToRefreshView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Job 6: a course not yet chosen, opened from More courses. */
@RunWith(RobolectricTestRunner.class)
public class CourseDetailsTest {

	/**
	 * A class rule, shared by every test here.
	 */
	@ClassRule
	public static Host.Portal portal = new Host.Portal();

	/** From the signed-in home: More courses -> 计算机 -> the course at position, as a user does; returns the intent the app starts. */
	static Intent openFromMoreCourses(HomeActivity home, int position) {
		ZhituApplication app = (ZhituApplication) home.getApplication();
		// The More courses menu is clicked only once sign-in has filled the category list.
		Host.waitFor(() -> app.categoryList.size() > 0);
		home.findViewById(R.id.menu_morecourse).performClick();
		// The category list view may not exist until the menu has shown it, hence the null check
		// before the cast.
		Host.waitFor(() -> home.findViewById(R.id.parentcotegory) != null
				&& ((ListView) home.findViewById(R.id.parentcotegory)).getChildCount() > 0);
		ListView categories = (ListView) home.findViewById(R.id.parentcotegory);
		categories.performItemClick(categories.getChildAt(0), 0, 0);
		ListView courses = (ListView) home.findViewById(R.id.morecourselist);
		// getChildAt needs the row to be laid out; child index matches adapter position only while
		// the list sits at its top.
		Host.waitFor(() -> courses.getChildCount() > position);
		courses.performItemClick(courses.getChildAt(position), position, 0);
		// Robolectric does not launch the next activity; the caller builds it from this intent.
		return shadowOf(home).getNextStartedActivity();
	}

	/** Sends a request to the portal as the signed-in app does (its session as the cookie). */
	static String post(String endpointAndQuery) throws Exception {
		ZhituApplication app = (ZhituApplication) RuntimeEnvironment.getApplication();
		// Uses the same static prefix as the app, so a test that swaps the prefix redirects these
		// posts too.
		HttpURLConnection c = (HttpURLConnection) new URL(Constants.Http_ZhiTu_Prefix + endpointAndQuery).openConnection();
		c.setRequestMethod("POST");
		// SessionId is sent as the whole Cookie header, for example "JSESSIONID=expired".
		c.setRequestProperty("Cookie", app.SessionId);
		// HttpURLConnection throws from getInputStream on an error status, so a failed post ends
		// the test instead of returning a body.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** A user's pull-up on the list: down, up past the touch slop, release. */
	static void pullUp(PullToRefreshView view) {
		// The final move covers three touch slops, well past the threshold, while the first small
		// move of 2 px stays below it.
		int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
		float x = view.getWidth() / 2f;
		// The drag starts low in the view so the upward move has room.
		float y = view.getHeight() * 3 / 4f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y - 2, 0));
		// A falling y is an upward finger, which pulls the list content up at its end.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y - 3 * slop, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y - 3 * slop, 0));
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void detailsShowDirectoryCommentsPagedAndIntroduction() throws Exception {
		Intent intent = openFromMoreCourses(Host.signIn(), 0);
		assertEquals(CourseDetailsActivity.class.getName(), intent.getComponent().getClassName());
		// 10 more comments on course 1 (2 in the seed): the first page holds 10, the second 2
		for (int i = 1; i <= 10; i++) {
			// Each post's reply must contain the exact text "\"returnCode\": 200", space included.
			assertTrue(post("pad.courseComment.do?courseId=1&star=3&pageCount=10&content="
					+ URLEncoder.encode("评论" + i, "UTF-8")).contains("\"returnCode\": 200"));
		}
		// setup() takes the activity through create, start and resume, so its requests go out
		// here.
		CourseDetailsActivity details = Robolectric.buildActivity(CourseDetailsActivity.class, intent).setup().get();
		ListView content = (ListView) details.findViewById(R.id.details_content_list);
		Host.waitFor(() -> content.getAdapter() != null && content.getAdapter().getCount() > 0);
		assertEquals("Java程序设计", text(details.getWindow().getDecorView(), R.id.details_course_name));
		assertEquals("王建国", text(details.getWindow().getDecorView(), R.id.details_teacher_name));

		// directory: chapter, its lectures, next chapter
		ListAdapter dir = content.getAdapter();
		// Six rows: chapter 1 with two lectures at positions 1 and 2, then chapter 2 at 3 with its
		// lectures at 4 and 5.
		assertEquals(6, dir.getCount());
		View chapter = dir.getView(0, null, content);
		assertEquals("第1章", text(chapter, R.id.course_chapter_list_txt));
		assertEquals("Java入门", text(chapter, R.id.course_chaper_name_txt));
		assertEquals("共2讲", text(chapter, R.id.course_chapter_txt));
		assertEquals("认识Java", text(dir.getView(1, null, content), R.id.course_speak_name_txt));
		assertEquals("面向对象", text(dir.getView(3, null, content), R.id.course_chaper_name_txt));
		assertEquals("继承与多态", text(dir.getView(5, null, content), R.id.course_speak_name_txt));

		// introduction tab: the HTML description shows as text
		details.findViewById(R.id.details_introduction_btn).performClick();
		assertEquals(View.VISIBLE, details.findViewById(R.id.detail_layout_introduce).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.detail_layout_list).getVisibility());
		// trim because the description arrives as HTML and the converted text may carry
		// surrounding whitespace.
		assertEquals("本课程讲授Java语言基础与面向对象编程。",
				text(details.getWindow().getDecorView(), R.id.introduction_txt).trim());
		assertEquals("能独立编写简单的Java程序", text(details.getWindow().getDecorView(), R.id.target_txt));

		// comments tab: first page, newest first; pull-up at the end loads page 2
		details.findViewById(R.id.details_comment_btn).performClick();
		assertTrue(details.findViewById(R.id.details_comment_btn).isSelected());
		assertFalse(details.findViewById(R.id.details_introduction_btn).isSelected());
		ListView comments = (ListView) details.findViewById(R.id.details_commtent_list);
		assertEquals(10, comments.getCount());
		// Newest first: the last of the ten posts heads the first page.
		assertEquals("评论10", ((Comment) comments.getItemAtPosition(0)).content);
		// A pull-up loads more only at the end of the list, so the last row is brought into view
		// first.
		comments.setSelection(9);
		Host.waitFor(() -> comments.getLastVisiblePosition() == 9);
		PullToRefreshView pull = (PullToRefreshView) details.findViewById(R.id.pull_refresh_view);
		pullUp(pull);
		// The footer is the pull view's last child and shows while the next page loads.
		assertEquals(View.VISIBLE, pull.getChildAt(pull.getChildCount() - 1).getVisibility());
		// 10 on page one plus the 2 seeded comments on page two makes 12.
		Host.waitFor(() -> comments.getCount() == 12);
		assertEquals(View.GONE, pull.getChildAt(pull.getChildCount() - 1).getVisibility());
		// Position 11 holds the older of the two seeded comments.
		assertEquals("入门首选。", text(comments.getAdapter().getView(11, null, comments), R.id.content));
		assertEquals("李四", text(comments.getAdapter().getView(11, null, comments), R.id.name));

		// past the end: the empty page toasts and the list stays
		comments.setSelection(11);
		Host.waitFor(() -> comments.getLastVisiblePosition() == 11);
		pullUp(pull);
		Host.waitFor(() -> "无更多数据~~".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12, comments.getCount());
	}

	/** A screen of course 2 (one comment) whose detail reply failed, on its comments tab. */
	static ActivityController<CourseDetailsActivity> commentsTab(Intent intent) {
		// Reset so that the waitFor below sees only this screen's toast.
		ShadowToast.reset();
		ActivityController<CourseDetailsActivity> c = Robolectric.buildActivity(CourseDetailsActivity.class, intent).setup();
		// Callers point the prefix at an unreachable address first, so the detail request fails
		// with this toast.
		Host.waitFor(() -> "网络连接失败，请稍后再试~".equals(ShadowToast.getTextOfLatestToast()));
		c.get().findViewById(R.id.details_comment_btn).performClick();
		// Waits for layout so pullUp's coordinates fall inside the view.
		Host.waitFor(() -> pull(c).getHeight() > 0);
		return c;
	}

	static PullToRefreshView pull(ActivityController<CourseDetailsActivity> c) {
		return (PullToRefreshView) c.get().findViewById(R.id.pull_refresh_view);
	}

	/**
	 * With the detail reply failed, and then a pull, the next pull shows page 1; a screen closed
	 * while its page is on the way takes the reply without a crash.
	 */
	@Test
	public void failedAndLateRepliesKeepTheCommentsTab() {
		// The intent is built directly for course 2 rather than through the menus.
		Intent intent = new Intent(Host.signIn(), CourseDetailsActivity.class).putExtra("courseId", "2");
		String prefix = Constants.Http_ZhiTu_Prefix;
		// Both screens and the first pull run against an address expected to refuse the
		// connection.
		Constants.Http_ZhiTu_Prefix = "http://127.0.0.1:81/";
		ActivityController<CourseDetailsActivity> open, closed;
		try {
			open = commentsTab(intent);
			// A second screen on the same course, kept to be closed later while its page is still
			// loading.
			closed = commentsTab(intent);
			ShadowToast.reset();
			pullUp(pull(open));
			Host.waitFor(() -> "网络连接失败，请稍后再试~".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restored before the next pulls, so they reach the portal.
			Constants.Http_ZhiTu_Prefix = prefix;
		}
		ListView comments = (ListView) open.get().findViewById(R.id.details_commtent_list);
		pullUp(pull(open));
		// Course 2 has a single comment, so page 1 is one row.
		Host.waitFor(() -> comments.getCount() == 1);
		assertEquals("内容偏理论。", ((Comment) comments.getItemAtPosition(0)).content);

		pullUp(pull(closed));
		// The footer view is kept so that it can be checked after the screen is destroyed.
		View footer = pull(closed).getChildAt(pull(closed).getChildCount() - 1);
		assertEquals(View.VISIBLE, footer.getVisibility());
		closed.pause().stop().destroy();
		// The late reply still hides the footer, and the destroyed screen does not crash.
		Host.waitFor(() -> footer.getVisibility() == View.GONE);
	}

	@Test
	public void expiredSessionReturnsToSignIn() {
		HomeActivity home = Host.signIn();
		Intent intent = openFromMoreCourses(home, 1);
		// the portal no longer knows the app's session
		((ZhituApplication) home.getApplication()).SessionId = "JSESSIONID=expired";
		CourseDetailsActivity details = Robolectric.buildActivity(CourseDetailsActivity.class, intent).setup().get();
		// The details screen finishes by itself once its request comes back without a valid
		// session.
		Host.waitFor(() -> details.isFinishing());
		assertEquals("请重新登录！", ShadowToast.getTextOfLatestToast());
		// Home finishes too, and it is home that starts LaucherActivity.
		assertTrue(home.isFinishing());
		assertEquals(LaucherActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
