/*
 * Tests the comment, info and exam screens opened from a chosen course's CourseMainActivity.
 * openChosenCourse goes through My courses and builds CourseMainActivity from the intent
 * HomeActivity started, then waits until its content list has rows. open() clicks a button and
 * builds whichever activity the click started, typed by the caller's variable. Comments are added
 * and pages pulled with CourseDetailsTest.post and CourseDetailsTest.pullUp, so those helpers
 * share this class's portal and session.
 */
package com.solrifen.cnas.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.Host;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.ZhituApplication;
import com.solrifen.cnas.phone.widget.PullToRefreshView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

/** Jobs 8, 9, 10: the comment, info and exam buttons of a chosen course's CourseMainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CourseMainScreensTest {

	/**
	 * A class rule, shared by every test here.
	 */
	@ClassRule
	public static Host.Portal portal = new Host.Portal();

	/** My courses -> the course at position (0 course 3, 1 course 2, 2 course 1) -> its loaded CourseMainActivity. */
	static CourseMainActivity openChosenCourse(HomeActivity home, int position) {
		ListView list = (ListView) home.findViewById(R.id.my_course_listview);
		// The row must be laid out before getChildAt can return it.
		Host.waitFor(() -> list.getChildCount() > position);
		list.performItemClick(list.getChildAt(position), position, 0);
		CourseMainActivity main = Robolectric.buildActivity(CourseMainActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		ListView content = (ListView) main.findViewById(R.id.content_list);
		// The course content arrives without blocking, so the screen is returned only once the
		// list has rows.
		Host.waitFor(() -> content.getAdapter() != null && content.getAdapter().getCount() > 0);
		return main;
	}

	/** Clicks a button of the course screen and starts the screen it opens. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(CourseMainActivity main, int button) throws Exception {
		main.findViewById(button).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The cast is unchecked. If the caller's variable type does not match the started
		// activity, a ClassCastException is thrown at the caller's assignment.
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String row(ListView list, int position, int id) {
		// Builds a fresh row from the adapter, so positions that are off screen can be read too.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** A user's tap at the given share of the bar's width. */
	static void tap(View view, float share) {
		// x falls inside the padded area at the given share of its width. With five stars, 0.38
		// lands at 1.9 stars, which the test expects the bar to show as 2.
		float x = view.getPaddingLeft() + (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) * share;
		float y = view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A down and an up at the same point, 50 ms apart, make a single tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void commentsPageAndPostingRefreshesTheList() throws Exception {
		// Position 2 is course 1.
		CourseMainActivity main = openChosenCourse(Host.signIn(), 2);
		// 9 more comments on course 1 (2 in the seed): 11 in all
		for (int i = 1; i <= 9; i++) {
			// These replies are not checked here; the counts below show whether the posts went
			// through.
			CourseDetailsTest.post("pad.courseComment.do?courseId=1&star=5&pageCount=10&content=" + URLEncoder.encode("评论" + i, "UTF-8"));
		}
		CommentActivity comment = open(main, R.id.coursemain_star);
		ListView list = (ListView) comment.findViewById(R.id.comment_list);
		PullToRefreshView pull = (PullToRefreshView) comment.findViewById(R.id.commetn_list_refreshview);
		// Eleven comments in all, so the first page holds 10.
		Host.waitFor(() -> list.getCount() == 10);
		// The newest post comes first.
		assertEquals("评论9", row(list, 0, R.id.content));
		list.setSelection(9);
		// A pull-up loads more only at the end of the list.
		Host.waitFor(() -> list.getLastVisiblePosition() == 9);
		// the portal unreachable: the pull fails, the footer goes, and the next pull asks page 2 again
		String prefix = Constants.Http_ZhiTu_Prefix;
		// An address expected to refuse the connection.
		Constants.Http_ZhiTu_Prefix = "http://127.0.0.1:81/";
		try {
			CourseDetailsTest.pullUp(pull);
			Host.waitFor(() -> "网络连接失败，请稍后再试~".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Constants.Http_ZhiTu_Prefix = prefix;
		}
		// The footer is hidden again after the failed load.
		assertEquals(View.GONE, pull.getChildAt(pull.getChildCount() - 1).getVisibility());
		CourseDetailsTest.pullUp(pull);
		// Page 2 is asked for again and brings the eleventh comment.
		Host.waitFor(() -> list.getCount() == 11);
		// Position 10 holds the older seeded comment.
		assertEquals("入门首选。", row(list, 10, R.id.content));
		assertEquals(View.GONE, pull.getChildAt(pull.getChildCount() - 1).getVisibility());
		// later pages show only the footer: no progress dialog is left over the list
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// an empty comment only toasts
		EditText edit = (EditText) comment.findViewById(R.id.edit);
		// Text of spaces only is expected to be refused like empty text.
		edit.setText("   ");
		comment.findViewById(R.id.submit_btn).performClick();
		assertEquals("请输入您的评价！", ShadowToast.getTextOfLatestToast());

		// two stars chosen by the user, then posted: the list starts over with it on top
		RatingBar bar = (RatingBar) comment.findViewById(R.id.rating_bar);
		tap(bar, 0.38f);
		assertEquals(2f, bar.getRating(), 0f);
		edit.setText("例子很实用");
		comment.findViewById(R.id.submit_btn).performClick();
		// After the post the list reloads from page 1: 10 rows with the new comment on top.
		Host.waitFor(() -> list.getCount() == 10 && "例子很实用".equals(row(list, 0, R.id.content)));
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("张三", ((TextView) first.findViewById(R.id.name)).getText().toString());
		// The new row carries the two stars chosen by the tap.
		assertEquals(2f, ((RatingBar) first.findViewById(R.id.stars)).getRating(), 0f);
		// The input box is cleared after a successful post.
		assertEquals("", edit.getText().toString());
		// paging starts over: the next pull asks for page 2 again
		list.setSelection(9);
		Host.waitFor(() -> list.getLastVisiblePosition() == 9);
		CourseDetailsTest.pullUp(pull);
		// 9 posted, 2 seeded and 1 new make 12, so page 2 adds the last two.
		Host.waitFor(() -> list.getCount() == 12);
		assertEquals("入门首选。", row(list, 11, R.id.content));
	}

	@Test
	public void courseInfoShowsDescriptionAndTeacherTabs() throws Exception {
		// Position 1 is course 2.
		CourseInfoActivity info = open(openChosenCourse(Host.signIn(), 1), R.id.coursemain_info);
		// The teacher's name is filled only when the info reply has arrived.
		Host.waitFor(() -> text(info, R.id.teacher_name_txt).length() > 0);
		assertEquals("项目管理基础", text(info, R.id.courseinfo_course_name));
		// The score is shown with one decimal place.
		assertEquals("3.0", text(info, R.id.course_score));
		assertEquals("介绍项目的范围、进度与成本管理。", text(info, R.id.introduction_txt).trim());
		assertEquals("掌握项目计划的编制", text(info, R.id.target_txt));
		assertEquals("管理类专业学生", text(info, R.id.object_txt));
		assertEquals(View.VISIBLE, info.findViewById(R.id.courseinfo_layout_introduce).getVisibility());

		info.findViewById(R.id.courseinfo_introduce_btn).performClick();
		assertEquals(View.GONE, info.findViewById(R.id.courseinfo_layout_introduce).getVisibility());
		// The teacher button hides the course layout and shows the teacher layout.
		assertEquals(View.VISIBLE, info.findViewById(R.id.courseinfo_tintroduce_layout).getVisibility());
		assertEquals("刘芳", text(info, R.id.teacher_name_txt));
		assertEquals("苏州信息学院", text(info, R.id.company_txt));
		assertEquals("管理学院讲师", text(info, R.id.teacher_summary_txt).trim());
		assertEquals("PMP认证讲师", text(info, R.id.achievement_txt));
	}

	@Test
	public void examShowsScoreAndRequirements() throws Exception {
		CourseMainActivity main = openChosenCourse(Host.signIn(), 2);
		// the user's test score in chapter 11, the only test of course 1
		assertTrue(CourseDetailsTest.post("pad.submitScore.do?chapterId=11&score=80").contains("\"returnCode\": 200"));
		ExamineActivity exam = open(main, R.id.coursemain_descript);
		Host.waitFor(() -> text(exam, R.id.examine_score).length() > 0);
		// The score of 80 is shown as "80.0".
		assertEquals("80.0", text(exam, R.id.examine_score));
		WebView web = (WebView) exam.findViewById(R.id.examine_webview);
		// The requirement HTML is handed to the WebView as received.
		assertEquals("<p>学完全部课时，每章测试成绩60分以上。</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void expiredSessionOnEachScreenReturnsToSignIn() throws Exception {
		HomeActivity home = Host.signIn();
		CourseMainActivity main = openChosenCourse(home, 2);
		ZhituApplication app = (ZhituApplication) home.getApplication();
		// Each button is tried in turn from the same course screen.
		for (int button : new int[] { R.id.coursemain_star, R.id.coursemain_info, R.id.coursemain_descript }) {
			// the portal no longer knows the app's session
			app.SessionId = "JSESSIONID=expired";
			Activity screen = open(main, button);
			Host.waitFor(() -> screen.isFinishing());
			// The course screen and home are both expected to finish along with the opened screen.
			assertTrue(main.isFinishing() && home.isFinishing());
			assertEquals("请重新登录！", ShadowToast.getTextOfLatestToast());
			// Reset so the next loop's check sees a fresh toast.
			ShadowToast.reset();
		}
	}
}
