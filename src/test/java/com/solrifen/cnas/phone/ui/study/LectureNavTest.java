/*
 * Tests of moving between a course's lectures with the last and next buttons on the PDF, video and
 * audio screens, and of how a chapter test's score gates the next chapter. Lectures are opened
 * through CourseMainTest's click helper. Scores reach the portal through submitScore, which starts
 * the app's service and waits for its reply broadcast. The shared app().sd keeps the current
 * position (point) and the lectures just unlocked (cList) across screens. Each test's lecture
 * files are deleted afterwards.
 */
package com.solrifen.cnas.phone.ui.study;

import static com.solrifen.cnas.phone.ui.CourseMainTest.click;
import static com.solrifen.cnas.phone.ui.CourseMainTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.Host;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.ZhituApplication;
import com.solrifen.cnas.phone.db.DbManager;
import com.solrifen.cnas.phone.ui.CourseMainActivity;
import com.solrifen.cnas.phone.ui.CourseMainTest;
import com.solrifen.cnas.phone.ui.HomeActivity;
import com.solrifen.cnas.phone.ui.test.TestActivity;
import com.solrifen.cnas.phone.util.FileUtil;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LectureNavTest {

	@ClassRule
	public static Host.Portal portal = new Host.Portal();

	/** Lecture files of this test would be taken as downloads by a later one. */
	@After
	public void dropFiles() {
		// Deletes the whole app folder after every test, passing or failing.
		FileUtil.recursionDeleteFile(new File(Constants.ZhiTu_Folder_Name));
	}

	static ZhituApplication app() {
		return (ZhituApplication) RuntimeEnvironment.getApplication();
	}

	/** Opens the PDF screen a lecture row starts and waits until the document shows. */
	static ActivityController<PDFActivity> pdf(CourseMainActivity main, int position) {
		// click gives the intent that the lecture row starts. Once next_btn becomes clickable, the
		// document is taken to have loaded.
		ActivityController<PDFActivity> pdf = Robolectric.buildActivity(PDFActivity.class, click(main, position)).setup();
		Host.waitFor(() -> pdf.get().findViewById(R.id.next_btn).isClickable());
		return pdf;
	}

	/** The chapter test's result as ResultFragment submits it: through ZhiTuService to pad.submitScore.do. */
	static void submitScore(long chapterId, int score) {
		// A one-element array gives the anonymous receiver a flag it can set.
		boolean[] back = new boolean[1];
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				back[0] = true;
			}
		};
		// The receiver is registered before the service starts, so its reply cannot come before
		// anyone listens.
		app().registerReceiver(receiver, new IntentFilter("submitScore"));
		Intent intent = new Intent("com.solrifen.cnas.phone.zhituservice");
		// ServiceFlag picks the submit-score path. The user, chapter and score travel as extras.
		intent.putExtra("ServiceFlag", "Submit_Score_Service_Flag");
		intent.putExtra("userId", 1001L);
		intent.putExtra("chapterId", chapterId);
		intent.putExtra("score", score);
		app().startService(intent);
		Host.waitFor(() -> back[0]);
		// Unregistered after the reply, so each call listens only for its own reply.
		app().unregisterReceiver(receiver);
	}

	/**
	 * Returns the activity the button started, or null when the click starts none.
	 */
	static Intent next(ActivityController<? extends Activity> study, int button) {
		study.get().findViewById(button).performClick();
		return shadowOf(study.get()).getNextStartedActivity();
	}

	/**
	 * Course 1 in app.sd order: from 102 next reaches chapter 11 without a score and opens its
	 * test; last goes back to 101 (video, online) and there is nothing before it. With a score of
	 * 40 the chapter is passed over and the locked 103 asks pad.next.do: not open, so the dialog
	 * offers to go back and "取消" stays. With 80 the portal opens chapter 12: 103 and 104 are
	 * unlocked in app.sd and the DB, 103's audio opens, and the course list shows them unlocked;
	 * from 103 last passes over the scored chapter back to 102.
	 */
	@Test
	public void previousAndNextFollowTheCourseOrder() {
		HomeActivity home = Host.signIn();
		ActivityController<CourseMainActivity> course = CourseMainTest.open(home, "Java程序设计");
		CourseMainActivity main = course.get();

		// Row 2 is lecture 102. With no score for chapter 11, next opens its test and the PDF
		// finishes, leaving point at 2.
		ActivityController<PDFActivity> pdf = pdf(main, 2);
		assertEquals(TestActivity.class.getName(), started(next(pdf, R.id.next_btn)));
		assertTrue(pdf.get().isFinishing());
		assertEquals(2, app().sd.point);
		pdf.pause().stop().destroy();

		ActivityController<PDFActivity> back = pdf(main, 2);
		Intent toVideo = next(back, R.id.last_btn);
		assertEquals(VideoOnLineActivity.class.getName(), started(toVideo));
		assertEquals(0, app().sd.point);
		back.pause().stop().destroy();
		ActivityController<VideoOnLineActivity> video = Robolectric.buildActivity(VideoOnLineActivity.class, toVideo).setup();
		// Nothing comes before the first lecture. A toast shows and point stays 0.
		assertNull(next(video, R.id.last_btn));
		assertEquals("上面没有数据了~~", ShadowToast.getTextOfLatestToast());
		assertEquals(0, app().sd.point);
		video.pause().stop().destroy();

		submitScore(11, 40);
		// The course is reopened after the score of 40 so its lectures are loaded again.
		course.pause().stop().destroy();
		course = CourseMainTest.open(home, "Java程序设计");
		main = course.get();
		ActivityController<PDFActivity> locked = pdf(main, 2);
		assertNull(next(locked, R.id.next_btn));
		// The dialog appears only after the pad.next.do reply, so its title is polled for.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "未满足进入下一章的学习条件,将返回课程目录页面".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		// The negative button keeps the user on the locked PDF. Point stays 2, and lecture 103's
		// status in the database stays 3.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, app().sd.point);
		assertFalse(locked.get().isFinishing());
		assertEquals(3, new DbManager(app()).getLecture(1001, 103).status);

		submitScore(11, 80);
		// next returns null at once because the unlock is asked for asynchronously. The audio
		// screen is started later, and the PDF finishes.
		assertNull(next(locked, R.id.next_btn));
		Host.waitFor(() -> locked.get().isFinishing());
		assertEquals(AudioActivity.class.getName(), started(shadowOf(locked.get()).getNextStartedActivity()));
		assertEquals(3, app().sd.point);
		// cList holds the lectures this step unlocked, by their ids.
		assertEquals(Arrays.asList("lecture-103", "lecture-104"), app().sd.cList);
		DbManager db = new DbManager(app());
		assertEquals(1, db.getLecture(1001, 103).status);
		assertEquals(1, db.getLecture(1001, 104).status);
		locked.pause().stop().destroy();

		// Restarting the course screen consumes cList, which is empty afterwards.
		course.pause().stop().restart().resume();
		assertTrue(app().sd.cList.isEmpty());
		// Row 5 is lecture 103's audio. From there, last skips the scored chapter and reaches the
		// PDF at point 1.
		ActivityController<AudioActivity> audio = Robolectric.buildActivity(AudioActivity.class, click(main, 5)).setup();
		assertEquals(PDFActivity.class.getName(), started(next(audio, R.id.last_btn)));
		assertEquals(1, app().sd.point);
	}

	/** Course 2 ends with its chapter's test: once it has a score, next from the last lecture stays there. */
	@Test
	public void nextAfterTheLastScoredChapterStays() {
		HomeActivity home = Host.signIn();
		// The score is submitted before the course opens, so its only chapter already counts as
		// scored.
		submitScore(21, 100);
		CourseMainActivity main = CourseMainTest.open(home, "项目管理基础").get();
		ActivityController<AudioActivity> audio = Robolectric.buildActivity(AudioActivity.class, click(main, 2)).setup();
		assertNull(next(audio, R.id.next_btn));
		assertEquals("下面没有数据了~~", ShadowToast.getTextOfLatestToast());
		assertEquals(1, app().sd.point);
		assertFalse(audio.get().isFinishing());
	}
}
