/*
 * Robolectric tests of the course lists on Home and Search, run against the portal that the
 * Host.Portal class rule serves. The tests sign in, drive the screens with clicks, key events and
 * real touch gestures, and wait on the main looper through Host.waitFor before checking list
 * counts, the curPage counter, toasts and started intents. pullUp asks for the next page the way a
 * user would. unreachable makes one step's request fail by pointing the shared static
 * Constants.Http_ZhiTu_Prefix elsewhere and restoring it afterwards. restartOffline cuts every
 * network and starts the app again. ShadowToast's latest text is read after each step, so the
 * order of steps matters.
 */
package com.solrifen.cnas.phone.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.Host;
import com.solrifen.cnas.phone.LaucherActivity;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.ZhituApplication;
import com.solrifen.cnas.phone.db.DbHelper;
import com.solrifen.cnas.phone.ui.CourseDetailsActivity;
import com.solrifen.cnas.phone.ui.CourseMainActivity;
import com.solrifen.cnas.phone.ui.HomeActivity;
import com.solrifen.cnas.phone.ui.SearchActivity;
import com.solrifen.cnas.phone.widget.PullToRefreshView;

import java.time.Duration;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoursesTest {

	/**
	 * The rule wraps the whole class, so every test here talks to one portal instance.
	 */
	@ClassRule
	public static Host.Portal portal = new Host.Portal();

	/**
	 * A user's pull-up: swipes up (down, up half the view in steps past the touch slop, release)
	 * until the footer shows; while the list can still scroll, a swipe only scrolls it.
	 */
	static void pullUp(PullToRefreshView view) {
		// Each move must go past the touch slop, or the view would not take it as a drag. With a
		// slop of 8 and a height of 800, dy is max(9, 80) = 80, so the five moves cover 400
		// pixels, half the view.
		float dy = Math.max(ViewConfiguration.get(view.getContext()).getScaledTouchSlop() + 1, view.getHeight() / 10f);
		float x = view.getWidth() / 2f;
		// Starting at three quarters of the height keeps the whole swipe inside the view: 600 -
		// 400 leaves the last point at 200.
		float y = view.getHeight() * 3 / 4f;
		// The first swipes may only scroll the list to its end. The loop stops as soon as the
		// footer shows and gives up after five swipes.
		for (int i = 0; i < 5 && footer(view).getVisibility() != View.VISIBLE; i++) {
			// All events of one swipe share the down time t, and their event times are 100 ms
			// apart, ending at t + 600.
			long t = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			for (int step = 1; step <= 5; step++) {
				view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * step, MotionEvent.ACTION_MOVE, x, y - step * dy, 0));
			}
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, y - 5 * dy, 0));
			// Idling the main looper for 100 ms runs what the gesture posted before the footer is
			// checked again.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// The test fails here if five swipes never reveal the footer.
		assertEquals(View.VISIBLE, footer(view).getVisibility());
	}

	static View footer(PullToRefreshView view) {
		// The footer is taken to be the last child of the PullToRefreshView, so this depends on
		// the layout's child order.
		return view.getChildAt(view.getChildCount() - 1);
	}

	/** The row shown for the list position (the list may have scrolled). */
	static View row(ListView list, int position) {
		// getChildAt counts only the rows on screen. Position 6 with first visible position 3
		// gives child 3. A position that is off screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static String name(ListView list, int position) {
		// Reads the course_name text of that row, so the row must be on screen.
		return ((TextView) row(list, position).findViewById(R.id.course_name)).getText().toString();
	}

	/** The step's request finds the portal out of reach: it waits for the failure toast. */
	static void unreachable(Runnable step) {
		String prefix = Constants.Http_ZhiTu_Prefix;
		// Sends every request to port 1 of the local host, where the step's request is expected to
		// fail.
		Constants.Http_ZhiTu_Prefix = "http://127.0.0.1:1/";
		try {
			// Without this reset, an identical toast left over from an earlier step could end the
			// wait at once.
			ShadowToast.reset();
			step.run();
			Host.waitFor(() -> "网络连接失败，请稍后再试~".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restored in finally, so a failed wait does not leave later steps and tests pointed
			// at the dead address.
			Constants.Http_ZhiTu_Prefix = prefix;
		}
	}

	/** The network goes away and the app is started again: the stored user goes straight to Home. */
	static HomeActivity restartOffline(Context context) {
		// No active network, with both mobile and Wi-Fi disconnected, so any of these checks reads
		// offline.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo none = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, none);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, none);
		// setup runs create, start and resume. A launcher with a stored user finishes by itself,
		// and the wait below relies on that.
		LaucherActivity launcher = Robolectric.buildActivity(LaucherActivity.class).setup().get();
		Host.waitFor(() -> launcher.isFinishing());
		// Home is built from the launcher's own intent, so any extras it put there reach Home.
		return Robolectric.buildActivity(HomeActivity.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
	}

	@Test
	public void myCoursesLoadPageByPageAndOpen() {
		// 李四 signs in by email: 7 chosen courses, 5 a page
		LaucherActivity launcher = Host.launch();
		launcher.findViewById(R.id.email_login_type_btn).performClick();
		Host.waitFor(() -> launcher.findViewById(R.id.email_login_layout).getVisibility() == View.VISIBLE);
		((EditText) launcher.findViewById(R.id.emial_edit)).setText("lisi@study-portal.example");
		((EditText) launcher.findViewById(R.id.email_password_edit)).setText("abc123");
		launcher.findViewById(R.id.email_login_btn).performClick();
		Host.waitFor(() -> launcher.isFinishing());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
		ListView list = (ListView) home.findViewById(R.id.my_course_listview);
		ZhituApplication app = (ZhituApplication) home.getApplication();
		// All three must hold. The first page is 5 items long, its rows are laid out, and the
		// categories loaded at sign-in number 3.
		Host.waitFor(() -> list.getCount() == 5 && list.getChildCount() > 0 && app.categoryList.size() == 3);
		// newest choice first; course 10 is not open yet
		assertEquals("生产运营管理", name(list, 0));
		// Tapping a course that has not opened yet shows a toast and must start no activity.
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals("未到开课时间，无法进入课程", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());

		// page 2 appends the two oldest (asked again after a failed pull), page 3 is empty
		PullToRefreshView pull = (PullToRefreshView) home.findViewById(R.id.mycourse_pull_refresh_view);
		// The failed request for page 2 leaves curPage at 1, so the next pull asks for page 2
		// again and does not skip it.
		unreachable(() -> pullUp(pull));
		assertEquals(1, home.curPage);
		pullUp(pull);
		Host.waitFor(() -> list.getCount() == 7);
		assertEquals(2, home.curPage);
		pullUp(pull);
		// Page 3 comes back empty. The footer hides, and neither curPage nor the count moves.
		Host.waitFor(() -> "无更多数据~".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, footer(pull).getVisibility());
		assertEquals(2, home.curPage);
		assertEquals(7, list.getCount());
		assertEquals("数据库原理", name(list, 5));
		assertEquals("Java程序设计", name(list, 6));

		// Row 6 is on screen only after the pulls have scrolled the list, which is why row()
		// subtracts the first visible position.
		list.performItemClick(row(list, 6), 6, 0);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(CourseMainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1", open.getStringExtra("courseId"));
	}

	@Test
	public void offlineStartReadsCoursesFromCache() {
		HomeActivity home = Host.signIn();
		ListView online = (ListView) home.findViewById(R.id.my_course_listview);
		// The signed-in user has three courses, and loading them online is what fills the cache
		// read later.
		Host.waitFor(() -> online.getChildCount() == 3);
		// lecture 101 of course 1 downloaded
		SQLiteDatabase db = new DbHelper(home).getWritableDatabase();
		ContentValues lecture = new ContentValues();
		lecture.put("user_id", 1001L);
		lecture.put("course_id", "1");
		lecture.put("lecture_id", 101L);
		lecture.put("down_tatus", 3);
		db.insert("lecture", null, lecture);
		db.close();

		// The same device, now offline, so My courses must come from what was stored above.
		HomeActivity offline = restartOffline(home);
		ListView list = (ListView) offline.findViewById(R.id.my_course_listview);
		Host.waitFor(() -> list.getChildCount() == 3);
		assertEquals("大学英语听说", name(list, 0));
		assertEquals("Java程序设计", name(list, 2));
		// downloadNum counts the single lecture row inserted above for course 1.
		assertEquals(1, offline.courseList.get(2).downloadNum);
		// The cover shows on a course with no downloads and is gone on course 1, which has one.
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.coverlayout).getVisibility());
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.coverlayout).getVisibility());

		// A course with nothing downloaded only shows a toast offline.
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals("您还没有下载任何资源~~~", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(offline).getNextStartedActivity());
		list.performItemClick(list.getChildAt(2), 2, 0);
		assertEquals("1", shadowOf(offline).getNextStartedActivity().getStringExtra("courseId"));

		// no cached page 2
		PullToRefreshView pull = (PullToRefreshView) offline.findViewById(R.id.mycourse_pull_refresh_view);
		// Offline there is no cached second page. The footer hides again, curPage stays 1 and the
		// list keeps its 3 items.
		pullUp(pull);
		Host.waitFor(() -> footer(pull).getVisibility() == View.GONE);
		assertEquals("无更多数据~", ShadowToast.getTextOfLatestToast());
		assertEquals(1, offline.curPage);
		assertEquals(3, list.getCount());
	}

	@Test
	public void userWithoutCoursesSeesNoCourseLayout() {
		LaucherActivity launcher = Host.launch();
		// The school field opens a picker dialog. Province 1 and school 0 are chosen with a null
		// view, which performItemClick accepts.
		launcher.findViewById(R.id.school_edit).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((ListView) dialog.findViewById(R.id.province)).performItemClick(null, 1, 0);
		((ListView) dialog.findViewById(R.id.school)).performItemClick(null, 0, 0);
		((EditText) launcher.findViewById(R.id.stu_no_edit)).setText("2013101");
		((EditText) launcher.findViewById(R.id.stu_password_edit)).setText("qwe789");
		launcher.findViewById(R.id.stu_login_btn).performClick();
		Host.waitFor(() -> launcher.isFinishing());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
		View empty = home.findViewById(R.id.no_course_layout);
		// With no courses, the empty layout replaces the pull view and the course list stays
		// empty.
		Host.waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, home.findViewById(R.id.mycourse_pull_refresh_view).getVisibility());
		assertEquals(0, home.courseList.size());
		// offline, with nothing cached
		HomeActivity offline = restartOffline(home);
		assertEquals(View.VISIBLE, offline.findViewById(R.id.no_course_layout).getVisibility());
		assertEquals(View.GONE, offline.findViewById(R.id.mycourse_pull_refresh_view).getVisibility());
	}

	@Test
	public void moreCoursesByCategory() {
		HomeActivity home = Host.signIn();
		ZhituApplication app = (ZhituApplication) home.getApplication();
		// The categories must be loaded before the menu opens, or the category list would have
		// nothing to show.
		Host.waitFor(() -> app.categoryList.size() == 3);
		home.findViewById(R.id.menu_morecourse).performClick();
		// The category list exists only once the menu's fragment has been inflated, so its lookup
		// is polled.
		Host.waitFor(() -> home.findViewById(R.id.parentcotegory) != null);
		ListView categories = (ListView) home.findViewById(R.id.parentcotegory);
		Host.waitFor(() -> categories.getChildCount() == 3);
		assertEquals("外语", ((TextView) categories.getChildAt(2).findViewById(R.id.category_name)).getText().toString());

		// 经济管理 has 6 courses: page 2 appends one (asked again after a failed pull), page 3 is empty
		categories.performItemClick(categories.getChildAt(1), 1, 0);
		ListView courses = (ListView) home.findViewById(R.id.morecourselist);
		// Category 1 gives a first page of 5. Like My courses, a failed pull keeps the page and
		// the retry appends the sixth course.
		Host.waitFor(() -> courses.getCount() == 5 && courses.getChildCount() > 0);
		assertEquals("经济管理", ((TextView) home.findViewById(R.id.cotegory_text)).getText().toString());
		assertEquals("项目管理基础", name(courses, 0));
		PullToRefreshView pull = (PullToRefreshView) home.findViewById(R.id.more_pull_refresh_view);
		unreachable(() -> pullUp(pull));
		pullUp(pull);
		Host.waitFor(() -> courses.getCount() == 6);
		pullUp(pull);
		// This screen's end toast differs from My courses' in its trailing tildes, so the exact
		// text matters.
		Host.waitFor(() -> "无更多数据~~~".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, footer(pull).getVisibility());
		assertEquals(6, courses.getCount());
		assertEquals("生产运营管理", name(courses, 5));

		courses.performItemClick(row(courses, 5), 5, 0);
		Intent details = shadowOf(home).getNextStartedActivity();
		assertEquals(CourseDetailsActivity.class.getName(), details.getComponent().getClassName());
		// A course reached from a category opens CourseDetailsActivity, not CourseMainActivity,
		// carrying courseId "10".
		assertEquals("10", details.getStringExtra("courseId"));

		// Going back restores the category layout, hides the course list and resets the title.
		home.findViewById(R.id.cotegory_back_layout).performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.cotegory_layout).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.morecosrse_layout).getVisibility());
		assertEquals("课程类别", ((TextView) home.findViewById(R.id.cotegory_text)).getText().toString());
		// another category replaces the list
		categories.performItemClick(categories.getChildAt(2), 2, 0);
		// name() is called only when exactly two rows exist, because row() would return null for a
		// missing row.
		Host.waitFor(() -> "商务英语写作".equals(courses.getChildCount() == 2 ? name(courses, 1) : null));
		assertEquals(2, courses.getCount());
		assertEquals("大学英语听说", name(courses, 0));

		// the user leaves for Settings before a category's courses come: their reply is still taken in
		home.findViewById(R.id.cotegory_back_layout).performClick();
		// The category is tapped and the user leaves before its reply arrives.
		// executePendingTransactions commits the switch to Settings so the fragment check sees it.
		categories.performItemClick(categories.getChildAt(1), 1, 0);
		home.findViewById(R.id.menu_head_layout).performClick();
		home.getSupportFragmentManager().executePendingTransactions();
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_content_frame) instanceof SettingFragment);
		// The adapter still fills to 5 after the screen is left, so the late reply is not dropped.
		Host.waitFor(() -> courses.getAdapter().getCount() == 5);
	}

	/**
	 * A down and an up Enter event, as a hardware key would send them to the field.
	 */
	static void enter(EditText edit) {
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void searchByKeyword() {
		HomeActivity home = Host.signIn();
		home.findViewById(R.id.search).performClick();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		EditText edit = (EditText) search.findViewById(R.id.search_edit);
		// A keyword of only spaces counts as empty and gets the prompt toast, and no search
		// starts.
		edit.setText("  ");
		enter(edit);
		assertEquals("请输入关键字！", ShadowToast.getTextOfLatestToast());

		// 6 names hold 管理: page 2 appends one, page 3 is empty
		edit.setText("管理");
		enter(edit);
		ListView list = (ListView) search.findViewById(R.id.search_result);
		Host.waitFor(() -> list.getCount() == 5 && list.getChildCount() > 0);
		assertEquals("项目管理基础", name(list, 0));
		assertEquals("管理", ((TextView) search.findViewById(R.id.search_name)).getText().toString());
		// The first-visit image hides once results show.
		assertEquals(View.GONE, search.findViewById(R.id.search_first_img).getVisibility());
		PullToRefreshView pull = (PullToRefreshView) search.findViewById(R.id.search_pull_refresh_view);
		pullUp(pull);
		Host.waitFor(() -> list.getCount() == 6);
		pullUp(pull);
		Host.waitFor(() -> "无更多数据~~~".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, footer(pull).getVisibility());
		assertEquals(6, list.getCount());
		assertEquals("生产运营管理", name(list, 5));

		list.performItemClick(row(list, 5), 5, 0);
		Intent details = shadowOf(search).getNextStartedActivity();
		assertEquals(CourseDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("10", details.getStringExtra("courseId"));

		edit.setText("物理");
		enter(edit);
		View nofind = search.findViewById(R.id.search_nofind);
		Host.waitFor(() -> nofind.getVisibility() == View.VISIBLE);
		// With no match, the no-result view replaces the pull view and the list is emptied.
		assertEquals(View.GONE, pull.getVisibility());
		assertEquals(0, list.getCount());

		// Clicking the field is what reveals the clear button.
		edit.performClick();
		View clear = search.findViewById(R.id.search_clear);
		assertEquals(View.VISIBLE, clear.getVisibility());
		// Clearing empties the text, hides both the results and the no-result view, and brings
		// back the first-visit image.
		clear.performClick();
		assertEquals("", edit.getText().toString());
		assertEquals(View.GONE, search.findViewById(R.id.search_result_layout).getVisibility());
		assertEquals(View.GONE, nofind.getVisibility());
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_first_img).getVisibility());
	}

	@Test
	public void expiredSessionReturnsToLogin() {
		// a search: the timeout is broadcast and Home closes everything
		HomeActivity home = Host.signIn();
		ZhituApplication app = (ZhituApplication) home.getApplication();
		home.findViewById(R.id.search).performClick();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		// Replacing the session makes the next request carry an expired session. Its timeout is
		// broadcast, and Home finishes itself, the search screen, and starts the launcher.
		app.SessionId = "JSESSIONID=expired";
		EditText edit = (EditText) search.findViewById(R.id.search_edit);
		edit.setText("Java");
		enter(edit);
		Host.waitFor(() -> home.isFinishing());
		assertTrue(search.isFinishing());
		assertEquals(LaucherActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// the next page of My courses
		HomeActivity again = Host.signIn();
		ListView list = (ListView) again.findViewById(R.id.my_course_listview);
		Host.waitFor(() -> list.getChildCount() == 3);
		// The same expiry during a My courses page request also ends Home with a re-login toast.
		app.SessionId = "JSESSIONID=expired";
		pullUp((PullToRefreshView) again.findViewById(R.id.mycourse_pull_refresh_view));
		Host.waitFor(() -> again.isFinishing());
		assertEquals("请重新登录！", ShadowToast.getTextOfLatestToast());
		assertEquals(LaucherActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
