/*
 * End-to-end sign-in scenarios against the local portal process: the student and email forms,
 * wrong passwords, validation toasts, the card flip, and automatic sign-in from stored preferences
 * both online and offline. Each test drives real views by clicks and text. It then uses
 * Host.waitFor to let services and the main looper run until something observable happens: a
 * finishing activity, a toast or a visible layout. Some tests reset the application's user and
 * session fields by hand so that a later step depends only on stored preferences.
 */
package com.solrifen.cnas.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrifen.cnas.phone.ui.HomeActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/**
	 * A class rule runs one portal process for every test here, started before the first test and
	 * stopped after the last.
	 */
	@ClassRule
	public static Host.Portal portal = new Host.Portal();

	@Test
	public void studentSignsInAndReachesHome() throws Exception {
		HomeActivity home = Host.signIn();
		// An always-true condition makes one pass, which lets the home screen finish pending loads
		// before its header is read.
		Host.waitFor(() -> true);
		assertEquals("张三", ((TextView) home.findViewById(R.id.menu_head_name)).getText().toString());
		// the password goes in the body: the portal's request log, like a proxy's, shows none
		String log = new String(Files.readAllBytes(Paths.get("target/portal.log")), "UTF-8");
		// The trailing space pins the query as the whole logged path, so an extra parameter would
		// fail the check.
		assertTrue(log, log.contains("/pad.login.do?loginNo=2013001&schoolId=771 "));
		assertFalse(log, log.contains("password"));
	}

	/** Another school than 771 (chosen after going back in the dialog) sends the MD5. */
	@Test
	public void otherSchoolSendsMd5Password() {
		LaucherActivity activity = Host.launch();
		activity.findViewById(R.id.school_edit).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView provinces = (ListView) dialog.findViewById(R.id.province);
		ListView schools = (ListView) dialog.findViewById(R.id.school);
		provinces.performItemClick(null, 0, 0);
		// Clicking the header goes back from the school list to the provinces; the wait confirms
		// the school list is hidden before the second province is picked.
		dialog.findViewById(R.id.select_school_layout).performClick();
		Host.waitFor(() -> schools.getVisibility() == View.GONE);
		provinces.performItemClick(null, 1, 0);
		schools.performItemClick(null, 0, 0);
		assertEquals("杭州理工学院", text(activity, R.id.school_edit));
		login(activity, R.id.stu_no_edit, "2013101", R.id.stu_password_edit, "qwe789", R.id.stu_login_btn);
		Host.waitFor(() -> activity.isFinishing());
		assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("王五", app().user.userName);
	}

	@Test
	public void wrongPasswordShowsServerMessage() {
		LaucherActivity activity = Host.launch();
		pickSchool(activity, 0, 0);
		login(activity, R.id.stu_no_edit, "2013001", R.id.stu_password_edit, "abc124", R.id.stu_login_btn);
		// The expected text is the portal's own msg for this reply, shown unchanged; no activity
		// starts and no user is stored.
		Host.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(app().user);
	}

	/** Missing fields, school or email format toast; a phone number passes to the portal and signs in. */
	@Test
	public void incompleteFormsToast() {
		LaucherActivity activity = Host.launch();
		// The checks run in order, so each case fills just enough to fail the next rule; these
		// toasts appear at once, without waitFor.
		login(activity, R.id.stu_no_edit, "", R.id.stu_password_edit, "abc123", R.id.stu_login_btn);
		assertEquals("请输入学号！", ShadowToast.getTextOfLatestToast());
		login(activity, R.id.stu_no_edit, "2013001", R.id.stu_password_edit, "", R.id.stu_login_btn);
		assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast());
		login(activity, R.id.stu_no_edit, "2013001", R.id.stu_password_edit, "abc123", R.id.stu_login_btn);
		// School is checked after number and password, and no school was picked in this test.
		assertEquals("请选择学校！", ShadowToast.getTextOfLatestToast());
		login(activity, R.id.emial_edit, "", R.id.email_password_edit, "abc123", R.id.email_login_btn);
		assertEquals("请输入邮箱地址！", ShadowToast.getTextOfLatestToast());
		login(activity, R.id.emial_edit, "lisi@study-portal", R.id.email_password_edit, "abc123", R.id.email_login_btn);
		assertEquals("请输入正确的邮箱格式！", ShadowToast.getTextOfLatestToast());
		login(activity, R.id.emial_edit, "lisi@study-portal.example", R.id.email_password_edit, "", R.id.email_login_btn);
		assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast());
		// A value without @ is not rejected as a bad email; it goes to the portal, which replies
		// that the user does not exist.
		login(activity, R.id.emial_edit, "13800000000", R.id.email_password_edit, "abc123", R.id.email_login_btn);
		Host.waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
		assertNull(app().user);
		login(activity, R.id.emial_edit, "13912345678", R.id.email_password_edit, "abc123", R.id.email_login_btn);
		Host.waitFor(() -> activity.isFinishing());
		assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** The card turns to the email form and back; an email account signs in there. */
	@Test
	public void cardFlipsToEmailFormAndBack() {
		LaucherActivity activity = Host.launch();
		View stu = activity.findViewById(R.id.stu_login_layout);
		View email = activity.findViewById(R.id.email_login_layout);
		activity.findViewById(R.id.email_login_type_btn).performClick();
		Host.waitFor(() -> email.getVisibility() == View.VISIBLE);
		// After the flip the hidden face is INVISIBLE, not GONE, so it keeps its space in the
		// layout.
		assertEquals(View.INVISIBLE, stu.getVisibility());
		activity.findViewById(R.id.stu_login_type_btn).performClick();
		Host.waitFor(() -> stu.getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, email.getVisibility());

		activity.findViewById(R.id.email_login_type_btn).performClick();
		Host.waitFor(() -> email.getVisibility() == View.VISIBLE);
		login(activity, R.id.emial_edit, "lisi@study-portal.example", R.id.email_password_edit, "abc123", R.id.email_login_btn);
		Host.waitFor(() -> activity.isFinishing());
		assertEquals("李四", app().user.userName);
		assertEquals(1002L, MyPreference.getLoginUserId(prefs()));
	}

	/** A stored user is signed in again on the next start; offline it goes straight to Home. */
	@Test
	public void storedUserSignsInAgainOrGoesHomeOffline() {
		// signIn leaves the login stored in preferences; clearing the in-memory user and session
		// makes the next launcher rely on that stored login alone.
		Host.signIn();
		app().user = null;
		app().SessionId = null;
		LaucherActivity again = Robolectric.buildActivity(LaucherActivity.class).setup().get();
		Host.waitFor(() -> again.isFinishing());
		assertEquals("张三", app().user.userName);
		// A new session cookie shows the portal was actually asked again, not just the preferences
		// read.
		assertTrue(app().SessionId.startsWith("JSESSIONID="));
		Intent home = shadowOf(again).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

		app().user = null;
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE));
		// With no active network, the launcher skips the portal and rebuilds the user from
		// preferences, which is checked by id and name.
		cm.setActiveNetworkInfo(null);
		cm.clearAllNetworks();
		LaucherActivity offline = Robolectric.buildActivity(LaucherActivity.class).setup().get();
		Host.waitFor(() -> offline.isFinishing());
		assertEquals(1001L, app().user.userId);
		assertEquals("张三", app().user.userName);
		home = shadowOf(offline).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		Host.waitFor(() -> true);
		assertEquals("张三", text(homeActivity, R.id.menu_head_name));
	}

	/** A stored password the portal no longer accepts: its msg, the user logged out, the form shown. */
	@Test
	public void storedUserRejectedShowsForm() {
		// Seeds a stored login whose password the portal rejects; the launcher tries it on start.
		MyPreference.setLoginInfos(prefs(), 1, "2013001", "old123", 771L, "江南职业技术学院",
				"http://www.study-portal.example/", 1001L, "张三", "files/head/u1001.png");
		LaucherActivity activity = Robolectric.buildActivity(LaucherActivity.class).setup().get();
		Host.waitFor(() -> activity.findViewById(R.id.login_layout).getVisibility() == View.VISIBLE
				&& !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		// -1 is the id read back once the stored login has been cleared.
		assertEquals(-1L, MyPreference.getLoginUserId(prefs()));
		assertFalse(activity.isFinishing());
		// The stored school still fills the form, and picking position 0, 1 replaces it.
		assertEquals("江南职业技术学院", text(activity, R.id.school_edit));
		pickSchool(activity, 0, 1);
		assertEquals("苏州信息学院", text(activity, R.id.school_edit));
	}

	/**
	 * Asserts that the dialog closes on the school click, which shows the choice reached the form.
	 */
	private static void pickSchool(LaucherActivity activity, int province, int school) {
		activity.findViewById(R.id.school_edit).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((ListView) dialog.findViewById(R.id.province)).performItemClick(null, province, 0);
		((ListView) dialog.findViewById(R.id.school)).performItemClick(null, school, 0);
		assertFalse(dialog.isShowing());
	}

	/**
	 * Both fields are always set, even to empty, so text left over from an earlier call in the
	 * same test cannot satisfy a check.
	 */
	private static void login(LaucherActivity activity, int noEdit, String no, int pwdEdit, String pwd, int button) {
		((EditText) activity.findViewById(noEdit)).setText(no);
		((EditText) activity.findViewById(pwdEdit)).setText(pwd);
		activity.findViewById(button).performClick();
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static ZhituApplication app() {
		return (ZhituApplication) RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}
}
