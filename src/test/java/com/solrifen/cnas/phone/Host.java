/*
 * Supplies what the simulated Android runtime leaves out. Portal is a class rule that runs the
 * python3 portal script on port 80, with its output in target/portal.log. runServices resolves
 * each queued service intent through the package manager, then creates and starts that service.
 * waitFor alternates runServices, 20 ms of main-looper time and a condition check, so requests
 * handed to services and replies posted back can complete. launch and signIn use it to reach the
 * ready sign-in screen and a home screen.
 */
package com.solrifen.cnas.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solrifen.cnas.phone.ui.HomeActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The system's part that Robolectric leaves out, for the tests and the start: the portal
 * replacement (stubs/portal) as a process, and started services resolved through the manifest,
 * created and handed their intents.
 */
public class Host {

	/** Starts stubs/portal on 127.0.0.1:80 with its seed data, stops it after. */
	public static class Portal extends ExternalResource {
		private Process process;

		@Override
		protected void before() throws Exception {
			process = new ProcessBuilder("python3", "stubs/portal/portal.py", "--port", "80")
					.redirectErrorStream(true).redirectOutput(new File("target/portal.log")).start();
			// Polls up to 100 times at 100 ms, about 10 seconds, until a socket connects; the
			// connection is closed at once and only proves the port is listening.
			for (int i = 0; i < 100; i++) {
				try (Socket s = new Socket("127.0.0.1", 80)) {
					return;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
			throw new IllegalStateException("stubs/portal did not start, see target/portal.log");
		}

		@Override
		protected void after() {
			// Waiting after destroy makes sure the process has ended before the class finishes.
			process.destroy();
			try {
				process.waitFor();
			} catch (InterruptedException e) {
			}
		}
	}

	/** The sign-in screen, shown with the portal's school list loaded. */
	public static LaucherActivity launch() {
		LaucherActivity activity = Robolectric.buildActivity(LaucherActivity.class).setup().get();
		// Ready means a dialog was created and is no longer showing, and the login layout is
		// visible; if no dialog has been created yet, the wait continues.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing()
				&& activity.findViewById(R.id.login_layout).getVisibility() == View.VISIBLE);
		return activity;
	}

	/**
	 * Signs the student 2013001 (school 771) in from the launcher as a user does: the school
	 * dialog, the form, the login button. Returns the started HomeActivity.
	 */
	public static HomeActivity signIn() {
		LaucherActivity activity = launch();
		activity.findViewById(R.id.school_edit).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView provinces = (ListView) dialog.findViewById(R.id.province);
		provinces.performItemClick(null, 0, 0);
		ListView schools = (ListView) dialog.findViewById(R.id.school);
		schools.performItemClick(null, 0, 0);
		((EditText) activity.findViewById(R.id.stu_no_edit)).setText("2013001");
		((EditText) activity.findViewById(R.id.stu_password_edit)).setText("abc123");
		activity.findViewById(R.id.stu_login_btn).performClick();
		// The launcher finishes itself after a successful login; its next started intent is then
		// used to build the home screen.
		waitFor(() -> activity.isFinishing());
		Intent home = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(HomeActivity.class, home).setup().get();
	}

	/** Creates each started service and hands it its intent, as Android does. */
	@SuppressWarnings("unchecked")
	public static void runServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Loops until the queue is empty, so a service started by another service's onStartCommand
		// runs in the same call.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			if (info == null) {
				throw new IllegalStateException("no service for " + intent);
			}
			try {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
				Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs services and the main looper until the condition holds (20 s at most). */
	public static void waitFor(BooleanSupplier condition) {
		// Wall-clock deadline of 20 s; because the check follows a full pass, waitFor(() -> true)
		// performs exactly one pass and just flushes pending work.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			runServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
