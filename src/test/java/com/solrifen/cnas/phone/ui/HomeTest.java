/*
 * Robolectric tests of HomeActivity and the screens reached from its menu and Settings: content
 * switching, rebuilding from saved state, back-to-exit, session timeout, reaction to connectivity
 * changes, downloads clean-up, feedback posting and the about screen. Every test signs in through
 * Host.signIn against the portal of the class rule. Helpers at the end do the shared work:
 * downloaded seeds a finished download in the DB and on disk, offline cuts the network without
 * telling anyone, cover and content read the UI, and portalLecture asks the portal directly. click
 * presses a button of the latest dialog and waits until it has closed.
 */
package com.solrifen.cnas.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.Host;
import com.solrifen.cnas.phone.LaucherActivity;
import com.solrifen.cnas.phone.MyPreference;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.ZhituApplication;
import com.solrifen.cnas.phone.entity.Course;
import com.solrifen.cnas.phone.entity.course.Lecture;
import com.solrifen.cnas.phone.ui.home.MoreCourseFragment;
import com.solrifen.cnas.phone.ui.home.MyCourseFragment;
import com.solrifen.cnas.phone.ui.home.SettingFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@ClassRule
	public static Host.Portal portal = new Host.Portal();

	/** Job 2: the menu shows the user, its items switch the content, search opens SearchActivity. */
	@Test
	public void menuSwitchesContent() {
		HomeActivity home = Host.signIn();
		assertEquals("张三", text(home, R.id.menu_head_name));
		ImageView avatar = (ImageView) home.findViewById(R.id.menu_head_img);
		// The avatar loads asynchronously, so the test waits for a bitmap 48 pixels wide instead
		// of reading it at once.
		Host.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 48);
		assertTrue(content(home) instanceof MyCourseFragment);

		View menu = home.findViewById(R.id.menu_frame);
		// The menu button opens menu_frame, and choosing an item hides it again, which the
		// INVISIBLE check below confirms.
		home.findViewById(R.id.menu).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		home.findViewById(R.id.menu_morecourse).performClick();
		Host.waitFor(() -> content(home) instanceof MoreCourseFragment);
		assertEquals("更多课程", text(home, R.id.title));
		assertEquals(View.INVISIBLE, menu.getVisibility());
		View search = home.findViewById(R.id.search);
		assertEquals(View.VISIBLE, search.getVisibility());
		search.performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		home.findViewById(R.id.menu_head_layout).performClick();
		Host.waitFor(() -> content(home) instanceof SettingFragment);
		assertEquals("设置", text(home, R.id.title));
		// The search button shows only on More courses and is GONE on Settings.
		assertEquals(View.GONE, search.getVisibility());
		home.findViewById(R.id.menu_mycourse).performClick();
		Host.waitFor(() -> content(home) instanceof MyCourseFragment);
		assertEquals("我的课程", text(home, R.id.title));
	}

	/** The screen turns: Home is made again from its saved state, and its menu still switches the content. */
	@Test
	public void recreatedFromSavedState() {
		HomeActivity first = Host.signIn();
		// A second HomeActivity built from the signed-in intent, so that recreate() can save and
		// restore this one.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, first.getIntent()).setup();
		// recreate() runs the save, destroy and create cycle of a screen turn, and the fragment
		// must be restored from the saved state.
		controller.recreate();
		HomeActivity home = controller.get();
		Host.waitFor(() -> content(home) instanceof MyCourseFragment);
		assertEquals("张三", text(home, R.id.menu_head_name));
		home.findViewById(R.id.menu_head_layout).performClick();
		Host.waitFor(() -> content(home) instanceof SettingFragment);
		assertEquals("设置", text(home, R.id.title));
	}

	/** More courses needs the network: offline it toasts and the content stays. */
	@Test
	public void moreCoursesOfflineToasts() {
		HomeActivity home = Host.signIn();
		Host.waitFor(() -> content(home) instanceof MyCourseFragment);
		// offline() sends no broadcast, so only the check made at click time sees the network
		// gone.
		offline();
		home.findViewById(R.id.menu_morecourse).performClick();
		Host.waitFor(() -> true);
		assertEquals("请检查网络连接!", ShadowToast.getTextOfLatestToast());
		assertTrue(content(home) instanceof MyCourseFragment);
	}

	/** Back once toasts, the count resets after a while, back twice in a row exits. */
	@Test
	public void backTwiceExits() throws Exception {
		HomeActivity home = Host.signIn();
		back(home);
		assertEquals("再按一次退出~~~", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		// Three seconds outlasts the window in which a first back press counts, so the next press
		// toasts again instead of exiting.
		Thread.sleep(3000);
		// Clears earlier toasts, so the assertion that follows reads the toast of the new press.
		ShadowToast.reset();
		back(home);
		assertEquals("再按一次退出~~~", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		back(home);
		assertTrue(home.isFinishing());
		// Exiting kills the app's own process, which ShadowProcess records.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/** The session-timeout broadcast logs out, closes the open screens and shows the login form. */
	@Test
	public void sessionTimeoutReturnsToLogin() {
		HomeActivity home = Host.signIn();
		// A second open screen, to check that the timeout closes more than Home.
		Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		home.sendBroadcast(new Intent(Constants.Session_Time_Out_Action));
		Host.waitFor(() -> home.isFinishing());
		assertEquals("请重新登录！", ShadowToast.getTextOfLatestToast());
		assertTrue(about.isFinishing());
		// -1 is the stored login id after a logout.
		assertEquals(-1L, MyPreference.getLoginUserId(PreferenceManager.getDefaultSharedPreferences(home)));
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(LaucherActivity.class.getName(), next.getComponent().getClassName());
		LaucherActivity login = Robolectric.buildActivity(LaucherActivity.class, next).setup().get();
		Host.waitFor(() -> login.findViewById(R.id.login_layout).getVisibility() == View.VISIBLE);
		assertFalse(login.isFinishing());
		// The login form comes back with the last student number filled in.
		assertEquals("2013001", text(login, R.id.stu_no_edit));
	}

	/**
	 * Offline, My courses is redrawn with the cover on courses without a download; back online the
	 * covers go and the progress studied offline is uploaded and its queue cleared.
	 */
	@Test
	public void connectivityChangeRedrawsAndUploads() throws Exception {
		HomeActivity home = Host.signIn();
		ListView list = (ListView) home.findViewById(R.id.my_course_listview);
		Host.waitFor(() -> list.getChildCount() == 3);
		// Lecture 102 of course 1 gets a finished download, so course 1 keeps working offline.
		downloaded(home, 102, 2);
		// The trailing 1 queues this progress (duration 3, state 2) for upload to the portal.
		home.dbManager.updateLectureProgress(1001, 102, 2, 3, 3, 1);

		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Kept before going offline, so the same network can be restored later.
		Network network = cm.getActiveNetwork();
		offline();
		// offline() does not broadcast, so the change is announced here by hand.
		home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.waitFor(() -> cover(list, "Java程序设计") == View.GONE);
		assertEquals(View.VISIBLE, cover(list, "项目管理基础"));
		// While offline the queued progress stays, one entry.
		assertEquals(1, home.dbManager.getNeedUpdaeStudyProgressLectures(1001).size());

		// Adds back the saved network and active info, then broadcasts the change.
		shadowOf(cm).addNetwork(network, info);
		shadowOf(cm).setActiveNetworkInfo(info);
		home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Coming back online triggers the upload, and the queue empties only once it has gone
		// through.
		Host.waitFor(() -> home.dbManager.getNeedUpdaeStudyProgressLectures(1001).isEmpty());
		assertEquals(View.GONE, cover(list, "项目管理基础"));
		JSONObject lecture = portalLecture("1", 102);
		// The portal now holds the queued duration 3 and state 2 for lecture 102.
		assertEquals(3, lecture.getInt("myDuration"));
		assertEquals("2", lecture.getString("isOver"));
	}

	/** Job 17: delete all downloads (records and files), open feedback and about, log out. */
	@Test
	public void settings() throws Exception {
		HomeActivity home = Host.signIn();
		ListView list = (ListView) home.findViewById(R.id.my_course_listview);
		Host.waitFor(() -> list.getChildCount() == 3);
		File file = downloaded(home, 102, 2);
		home.findViewById(R.id.menu_head_layout).performClick();
		Host.waitFor(() -> content(home) instanceof SettingFragment);

		home.findViewById(R.id.delete_all).performClick();
		// The positive button of the confirm dialog runs the delete.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("删除完成！", ShadowToast.getTextOfLatestToast());
		assertFalse(file.exists());
		// The whole per-user folder goes, not only the seeded file.
		assertFalse(new File(Constants.ZhiTu_Folder_Name + "files/1001").exists());
		assertTrue(home.dbManager.getDownloadLectures(1001).isEmpty());
		// Every course in the list is reset to a download count of zero, not only course 1.
		for (Course c : home.courseList) {
			assertEquals(0, c.downloadNum);
		}

		home.findViewById(R.id.advices_layout).performClick();
		assertEquals(FeedbackActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.about_layout).performClick();
		assertEquals(AboutActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		home.findViewById(R.id.out_layout).performClick();
		// The negative button of the logout dialog cancels, so Home stays open.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(home.isFinishing());
		home.findViewById(R.id.out_layout).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(home.isFinishing());
		assertEquals(-1L, MyPreference.getLoginUserId(PreferenceManager.getDefaultSharedPreferences(home)));
		// Logging out also empties the application's category list.
		assertTrue(app().categoryList.isEmpty());
		assertEquals(LaucherActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/** Job 18: empty text toasts, a rejected post keeps the text, a post clears it; offline nothing goes. */
	@Test
	public void feedback() {
		FeedbackActivity feedback = openFeedback();
		EditText box = (EditText) feedback.findViewById(R.id.advice_edit);
		View submit = feedback.findViewById(R.id.advice_submit_btn);
		// Text made only of spaces counts as empty.
		box.setText("  ");
		submit.performClick();
		assertEquals("请输入反馈内容！", ShadowToast.getTextOfLatestToast());
		String session = app().SessionId;
		// A session the portal rejects makes it refuse the post; the real session is restored
		// afterwards.
		app().SessionId = "JSESSIONID=EXPIRED";
		box.setText("希望增加离线字幕");
		submit.performClick();
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("提交失败!!"));
		assertEquals("提交失败!!无效用户或会话已过期，请重新登录", ShadowToast.getTextOfLatestToast());
		// A rejected post keeps the typed text, while a successful one clears it.
		assertEquals("希望增加离线字幕", box.getText().toString());
		app().SessionId = session;
		submit.performClick();
		Host.waitFor(() -> "提交成功！！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", box.getText().toString());
		box.setText("内容");
		// Offline, the network check toasts before any request is sent.
		offline();
		submit.performClick();
		assertEquals("请检查网络连接!", ShadowToast.getTextOfLatestToast());
	}

	/** A post that fails (portal out of reach, or an HTTP error status) ends the wait and toasts; the text stays. */
	@Test
	public void feedbackFailureToasts() throws Exception {
		FeedbackActivity feedback = openFeedback();
		EditText box = (EditText) feedback.findViewById(R.id.advice_edit);
		// A local server on a free port that answers every request with status 503 and no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		server.start();
		String prefix = Constants.Http_ZhiTu_Prefix;
		try {
			// Port 1 has no listener, so the first post fails to connect; the second gets the HTTP
			// error from the server above.
			for (String to : new String[] {"http://127.0.0.1:1/", "http://127.0.0.1:" + server.getAddress().getPort() + "/"}) {
				// Http_ZhiTu_Prefix is a shared static, and the finally block puts it back so
				// later tests reach the portal again.
				Constants.Http_ZhiTu_Prefix = to;
				ShadowToast.reset();
				box.setText("希望增加离线字幕");
				feedback.findViewById(R.id.advice_submit_btn).performClick();
				Host.waitFor(() -> "提交失败!!".equals(ShadowToast.getTextOfLatestToast()));
				// Besides the toast, the progress dialog must close on failure.
				Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
				assertEquals("希望增加离线字幕", box.getText().toString());
			}
		} finally {
			Constants.Http_ZhiTu_Prefix = prefix;
			server.stop(0);
		}
	}

	/** Job 19: the about screen opens from Settings and its back button closes it. */
	@Test
	public void aboutOpens() {
		HomeActivity home = Host.signIn();
		home.findViewById(R.id.menu_head_layout).performClick();
		Host.waitFor(() -> content(home) instanceof SettingFragment);
		home.findViewById(R.id.about_layout).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		// The app name shown on the about screen.
		assertEquals("课程学习", text(about, R.id.about_app_name));
		about.findViewById(R.id.about_back).performClick();
		assertTrue(about.isFinishing());
	}

	private static FeedbackActivity openFeedback() {
		HomeActivity home = Host.signIn();
		home.findViewById(R.id.menu_head_layout).performClick();
		Host.waitFor(() -> content(home) instanceof SettingFragment);
		home.findViewById(R.id.advices_layout).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
	}

	/** A finished download of the lecture as the app keeps it: the lecture row and its file. */
	private static File downloaded(HomeActivity home, long lectureId, int contentType) throws Exception {
		// The lecture sits in chapter 11 of course "1" for key 1001, with no other fields set.
		Lecture lecture = new Lecture();
		lecture.lectureId = lectureId;
		lecture.chapterId = 11;
		lecture.contentType = contentType;
		home.dbManager.addLecture(lecture, 1001, "1");
		// The file lives under files/1001/<contentType>/<lectureId>.pdf, and is created empty.
		File file = new File(Constants.ZhiTu_Folder_Name + "files/1001/" + contentType + "/" + lectureId + ".pdf");
		file.getParentFile().mkdirs();
		file.createNewFile();
		// Status 3 marks the download as finished, pointing at the file just made.
		home.dbManager.updateLectureDownloadStatus(1001, lectureId, 3, file.getPath());
		return file;
	}

	/**
	 * Clears both the active info and the network list, and sends no connectivity broadcast;
	 * callers send one where a screen must react.
	 */
	private static void offline() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager shadow = shadowOf(cm);
		shadow.setActiveNetworkInfo(null);
		shadow.clearAllNetworks();
	}

	/** The cover of the My courses row showing that course name. */
	private static int cover(ListView list, String courseName) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (courseName.equals(((TextView) row.findViewById(R.id.course_name)).getText().toString())) {
				return row.findViewById(R.id.coverlayout).getVisibility();
			}
		}
		throw new AssertionError("no row " + courseName);
	}

	/** The lecture as the portal now keeps it for the signed-in user. */
	private static JSONObject portalLecture(String courseId, long lectureId) throws Exception {
		// Asks the portal for the course directory with the app's own session cookie, so the reply
		// shows that user's stored progress.
		URLConnection conn = new URL(Constants.Http_ZhiTu_Prefix + "pad.selectedCourse.do?courseId=" + courseId).openConnection();
		conn.setRequestProperty("Cookie", app().SessionId);
		String reply = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Walks every chapter's lectureList and returns the first lecture with a matching id.
		JSONArray chapters = new JSONObject(reply).getJSONObject("data").getJSONArray("drirectory");
		for (int i = 0; i < chapters.length(); i++) {
			JSONArray lectures = chapters.getJSONObject(i).getJSONArray("lectureList");
			for (int j = 0; j < lectures.length(); j++) {
				if (lectures.getJSONObject(j).getLong("lectureId") == lectureId) {
					return lectures.getJSONObject(j);
				}
			}
		}
		throw new AssertionError("no lecture " + lectureId);
	}

	private static void click(int button) {
		// Acts on the latest AlertDialog, so it must be called right after the click that opens
		// it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// Waits until the dialog has closed, so the click's work has run before the caller goes
		// on.
		Host.waitFor(() -> !dialog.isShowing());
	}

	private static void back(HomeActivity home) {
		// Only the key-down event is sent, which is enough for the back handling.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static Fragment content(HomeActivity home) {
		// Reads the fragment currently placed in home_content_frame, the content the menu
		// switches.
		return home.getSupportFragmentManager().findFragmentById(R.id.home_content_frame);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static ZhituApplication app() {
		return (ZhituApplication) RuntimeEnvironment.getApplication();
	}
}
