/*
 * Tests of study progress. Turning a PDF page reports the new duration to the portal when online,
 * or queues it in the database when offline. On reconnect the queue is uploaded through the app's
 * service, and it is cleared only when the upload succeeds. DbManager's queue queries are also
 * checked directly, for two users. Each test's lecture files are deleted afterwards.
 */
package com.solrifen.cnas.phone.ui.study;

import static com.solrifen.cnas.phone.ui.CourseMainTest.click;
import static com.solrifen.cnas.phone.ui.CourseMainTest.network;
import static com.solrifen.cnas.phone.ui.study.StudyTest.portalLecture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.Host;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.ZhituApplication;
import com.solrifen.cnas.phone.db.DbManager;
import com.solrifen.cnas.phone.entity.course.Lecture;
import com.solrifen.cnas.phone.ui.CourseMainActivity;
import com.solrifen.cnas.phone.ui.CourseMainTest;
import com.solrifen.cnas.phone.ui.HomeActivity;
import com.solrifen.cnas.phone.util.FileUtil;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.vudroid.core.DocumentView;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProgressTest {

	@ClassRule
	public static Host.Portal portal = new Host.Portal();

	/** Lecture files of this test would be taken as downloads by a later one. */
	@After
	public void dropFiles() {
		FileUtil.recursionDeleteFile(new File(Constants.ZhiTu_Folder_Name));
	}

	static ZhituApplication app() {
		return (ZhituApplication) RuntimeEnvironment.getApplication();
	}

	/** The reader's swipe up: the next page. */
	static void swipeUp(PDFActivity pdf) {
		ViewGroup layout = (ViewGroup) pdf.findViewById(R.id.pdf_layout);
		View page = null;
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof DocumentView) {
				page = layout.getChildAt(i);
			}
		}
		float x = page.getWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, page.getHeight() * 3 / 4f, 0));
		// A 50 ms stroke from three quarters to one quarter of the page's height, which turns to
		// the next page.
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, page.getHeight() / 4f, 0));
	}

	/**
	 * Reading 102's PDF: page 2 online goes to pad.updateMyDuration.do and the DB; page 3
	 * offline is only queued (is_update 1). On reconnect HomeActivity's receiver has My courses
	 * upload the queue through ZhiTuService (pad.updateDurationOffline.do): while the portal
	 * can't be reached (code 111) the queue stays; once it answers 200 it keeps the progress and
	 * the queue is cleared.
	 */
	@Test
	public void offlineProgressIsUploadedOnReconnect() throws Exception {
		HomeActivity home = Host.signIn();
		CourseMainActivity main = CourseMainTest.open(home, "Java程序设计").get();
		PDFActivity pdf = Robolectric.buildActivity(PDFActivity.class, click(main, 2)).setup().get();
		Host.waitFor(() -> pdf.findViewById(R.id.next_btn).isClickable());
		DbManager db = new DbManager(app());
		// Counts Progress_Update_List_Action broadcasts, one for each upload attempt.
		int[] replies = new int[1];
		app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				replies[0]++;
			}
		}, new IntentFilter("com.solrifen.cnas.phone.Progress_Update_List_Action"));

		swipeUp(pdf);
		// optInt reads 0 until the portal holds a duration, so the wait ends only when page 2 is
		// recorded.
		Host.waitFor(() -> portalLecture("1", 102).optInt("myDuration") == 2);
		assertEquals(2, db.getLecture(1001, 102).myDuration);
		assertTrue(db.getNeedUpdaeStudyProgressLectures(1001).isEmpty());

		// network(false) comes from CourseMainTest and makes the app see no network.
		network(false);
		swipeUp(pdf);
		shadowOf(Looper.getMainLooper()).idle();
		// Offline, no service is started. The page only goes into the queue with duration 3, while
		// the portal keeps 2.
		assertNull(shadowOf(app()).peekNextStartedService());
		List<Lecture> queued = db.getNeedUpdaeStudyProgressLectures(1001);
		assertEquals(1, queued.size());
		assertEquals(3, queued.get(0).myDuration);
		assertEquals(2, portalLecture("1", 102).getInt("myDuration"));

		String prefix = Constants.Http_ZhiTu_Prefix;
		// The reconnect's upload goes to an unreachable address. Its reply is still broadcast, but
		// the queued row stays.
		Constants.Http_ZhiTu_Prefix = "http://127.0.0.1:1/";
		try {
			network(true);
			Host.waitFor(() -> replies[0] == 1);
		} finally {
			Constants.Http_ZhiTu_Prefix = prefix;
		}
		assertEquals(1, db.getNeedUpdaeStudyProgressLectures(1001).size());

		// Dropping and restoring the network triggers a second upload. Its progresses extra
		// carries the queued row as JSON.
		network(false);
		network(true);
		Intent upload = shadowOf(app()).peekNextStartedService();
		assertEquals("[{courseId:\"1\",lectureId:102,progress:3,videoOver:\"1\"}]", upload.getStringExtra("progresses"));
		// The second reply clears the queue, and the portal now holds duration 3.
		Host.waitFor(() -> replies[0] == 2);
		assertTrue(db.getNeedUpdaeStudyProgressLectures(1001).isEmpty());
		assertEquals(3, portalLecture("1", 102).getInt("myDuration"));
	}

	/**
	 * The queue rules: only the user's rows marked is_update 1 come back (progress recorded
	 * online is not queued), and clearing it touches no other user's queue.
	 */
	@Test
	public void progressQueueIsPerUser() {
		DbManager db = new DbManager(app());
		// Two users, each with lectures 101 and 102 of chapter 11 in course "1".
		for (long user : new long[] {1001, 1002}) {
			for (long id : new long[] {101, 102}) {
				Lecture lecture = new Lecture(11, user);
				lecture.lectureId = id;
				lecture.nodeId = "n" + id + "a";
				db.addLecture(lecture, user, "1");
			}
		}
		// The calls ending in 1 mark a row for upload. The five-argument call for 1001's lecture
		// 102 records progress without queuing it, as the assertions below show.
		db.updateLectureProgress(1001, 101, 2, 3000, 3000, 1);
		db.updateLectureProgress(1001, 102, 1, 2, 2);
		db.updateLectureProgress(1002, 102, 1, 1, 1, 1);

		List<Lecture> queued = db.getNeedUpdaeStudyProgressLectures(1001);
		assertEquals(1, queued.size());
		assertEquals(101, queued.get(0).lectureId);
		assertEquals(2, queued.get(0).isOver);
		assertEquals(3000, queued.get(0).myDuration);
		assertEquals("1", queued.get(0).courseId);

		// Clearing 1001's queue leaves 1002's queued lecture 102 in place.
		db.updateLecturesProgressUpdated(1001);
		assertTrue(db.getNeedUpdaeStudyProgressLectures(1001).isEmpty());
		assertEquals(102, db.getNeedUpdaeStudyProgressLectures(1002).get(0).lectureId);
	}
}
