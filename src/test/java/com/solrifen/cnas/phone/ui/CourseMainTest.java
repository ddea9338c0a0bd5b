/*
 * Robolectric tests of CourseMainActivity, the screen of one course, run against the portal that
 * the Host.Portal class rule serves. Each test signs in through Host.signIn, and some first seed
 * DbManager with lecture rows and files under Constants.ZhiTu_Folder_Name, as an earlier run would
 * leave them. open then clicks the course on My courses and starts the screen from the intent that
 * HomeActivity asked for. The tests check the merged DB rows, the files on disk, app().sd and the
 * list rows. The static helpers (open, row, click, text, started, network) are public so that
 * other test classes can drive the same screen.
 */
package com.solrifen.cnas.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.Host;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.ZhituApplication;
import com.solrifen.cnas.phone.db.DbManager;
import com.solrifen.cnas.phone.entity.course.Chapter;
import com.solrifen.cnas.phone.entity.course.Lecture;
import com.solrifen.cnas.phone.ui.study.AudioActivity;
import com.solrifen.cnas.phone.ui.study.PDFActivity;
import com.solrifen.cnas.phone.ui.study.VideoOffLineActivity;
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
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CourseMainTest {

	/**
	 * JUnit applies a static class rule once around all tests of the class, so every test here
	 * talks to the same portal instance.
	 */
	@ClassRule
	public static Host.Portal portal = new Host.Portal();

	/** Lecture files of this test would be taken as downloads by a later one. */
	@After
	public void dropFiles() {
		// Removes the whole folder tree after each test, seeded files and real downloads alike.
		FileUtil.recursionDeleteFile(new File(Constants.ZhiTu_Folder_Name));
	}

	/**
	 * The cast gives the tests access to the application's fields that they assert on, such as sd.
	 */
	static ZhituApplication app() {
		return (ZhituApplication) RuntimeEnvironment.getApplication();
	}

	/** Clicks the named course on My courses and starts the CourseMainActivity it asks for. */
	public static ActivityController<CourseMainActivity> open(HomeActivity home, String courseName) {
		// Looks up the list through the HomeActivity passed in, so the caller must already be on
		// My courses.
		ListView list = (ListView) home.findViewById(R.id.my_course_listview);
		// Blocks in Host.waitFor until the list shows exactly three course rows.
		Host.waitFor(() -> list.getChildCount() == 3);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// The match is on the exact text of the row's course_name view, and every matching row
			// is clicked.
			if (courseName.equals(((TextView) row.findViewById(R.id.course_name)).getText().toString())) {
				list.performItemClick(row, i, 0);
			}
		}
		// Robolectric records started activities without launching them, so the intent is taken
		// from the shadow and built by hand, with setup() running create, start and resume.
		Intent intent = shadowOf(home).getNextStartedActivity();
		ActivityController<CourseMainActivity> main = Robolectric.buildActivity(CourseMainActivity.class, intent).setup();
		ListView content = (ListView) main.get().findViewById(R.id.content_list);
		// The adapter is filled only after the course directory has loaded, so the helper waits
		// for a drawn child before it returns the screen.
		Host.waitFor(() -> content.getAdapter() != null && content.getChildCount() > 0);
		return main;
	}

	/** The row at a position of the course's list, scrolled into view. */
	public static View row(CourseMainActivity main, int position) {
		ListView content = (ListView) main.findViewById(R.id.content_list);
		// setSelection only asks the list to scroll; idling the main looper lets the layout pass
		// run before children are read.
		content.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		// Children are indexed from the first visible row. For example, position 6 with row 3
		// shown first gives child 3.
		return content.getChildAt(position - content.getFirstVisiblePosition());
	}

	/** A click on a lecture or test row, as the user taps it. */
	public static Intent click(CourseMainActivity main, int position) {
		View row = row(main, position);
		// Lecture rows carry lecture_layout and test rows carry test_lecture_layout, so a null for
		// the first means the row is a test.
		View target = row.findViewById(R.id.lecture_layout);
		(target != null ? target : row.findViewById(R.id.test_lecture_layout)).performClick();
		// Returns null when the click started nothing, which the tests use to detect a locked or
		// unavailable lecture.
		return shadowOf(main).getNextStartedActivity();
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	public static String started(Intent intent) {
		return intent.getComponent().getClassName();
	}

	/** Switches the host's network off or back on (the checks read active and all networks). */
	public static void network(boolean on) {
		// Works on the shadow of the application's own ConnectivityManager, so the activities see
		// the same state.
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE));
		if (on) {
			// A connected Wi-Fi NetworkInfo is stored both per type and as the active network,
			// because both are read.
			NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
			cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
			cm.setActiveNetworkInfo(info);
		} else {
			// Going offline needs both steps: clearing only the active info would leave Wi-Fi
			// listed among all networks.
			cm.setActiveNetworkInfo(null);
			cm.clearAllNetworks();
		}
		// The broadcast makes registered receivers react now, and idling the looper delivers it
		// before the caller continues.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A lecture row as a previous run leaves it in the local DB. */
	static void stored(DbManager db, String courseId, long chapterId, long lectureId, int contentType, String nodeId) {
		// 1001 is the same value the DbManager calls in these tests key every row by.
		Lecture lecture = new Lecture(chapterId, 1001);
		lecture.lectureId = lectureId;
		lecture.lectureNo = "1";
		lecture.lectureName = "旧的讲座";
		lecture.contentType = contentType;
		lecture.nodeId = nodeId;
		// Rows are stored under courseId with no download or progress set; callers add those with
		// the update calls that follow.
		db.addLecture(lecture, 1001, courseId);
	}

	static File file(String path, byte[] bytes) throws Exception {
		File f = new File(path);
		// Creates missing parent folders first, because Files.write does not create them; an
		// existing file is overwritten.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
		return f;
	}

	/**
	 * Course 1 online: the directory merged into the DB over rows a previous run left (102's
	 * nodeId changed: its download and cache file dropped, its queued progress and "finished"
	 * replaced by the portal's, the dialog shown, its row offering download again;
	 * 101 unchanged: its download and local "finished" kept), the order in app.sd, "continue
	 * from", a locked lecture's toast, and each lecture opening its study screen.
	 */
	@Test
	public void chosenCourseMergesDirectoryAndOpensLectures() throws Exception {
		HomeActivity home = Host.signIn();
		DbManager db = new DbManager(app());
		// nodeId n101a is left matching the portal, so lecture 101 counts as unchanged by the
		// merge.
		stored(db, "1", 11, 101, 1, "n101a");
		File video = file(Constants.ZhiTu_Folder_Name + "files/1001/1/0000000000000101", new byte[64]);
		// Status 3 with 64 of 64 bytes marks a finished download whose file really exists.
		db.updateLectureDownload(1001, 101, 3, 64, 64, video.getPath());
		db.updateLectureProgress(1001, 101, 2, 3000, 3000);
		// n102old differs from the portal's n102a, so the merge treats lecture 102 as changed.
		stored(db, "1", 11, 102, 2, "n102old");
		File cache = file(Constants.ZhiTu_Folder_Name + "files/2/java-intro.pdf.cache", new byte[16]);
		db.updateLectureCacheDownloadStatus(1001, 102, 3, cache.getPath());
		// The extra trailing argument queues this progress for upload; the merge must replace it,
		// which the empty-queue assertion below checks.
		db.updateLectureProgress(1001, 102, 2, 2, 2, 1);
		File doc = file(Constants.ZhiTu_Folder_Name + "files/1001/1/java-intro.pdf", new byte[16]);
		db.updateLectureDownload(1001, 102, 3, 16, 16, doc.getPath());

		ActivityController<CourseMainActivity> controller = open(home, "Java程序设计");
		CourseMainActivity main = controller.get();
		// The dialog comes from the merge finding the changed nodeId of lecture 102.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("一个或多个章节课程资源已更新,请重新下载!", shadowOf(dialog).getTitle().toString());
		// The changed lecture's cache file is deleted while the unchanged lecture's video stays.
		assertFalse(cache.exists());
		assertTrue(video.exists());
		Lecture changed = db.getLecture(1001, 102);
		assertEquals("n102a", changed.nodeId);
		assertEquals(0, changed.cacheDownStatus);
		assertEquals(1, changed.isOver);
		assertTrue(db.getNeedUpdaeStudyProgressLectures(1001).isEmpty());
		Lecture kept = db.getLecture(1001, 101);
		// Lecture 101 keeps its local isOver of 2, while 102 took the portal's value of 1.
		assertEquals(2, kept.isOver);
		assertEquals(3, kept.downStatus);
		assertEquals(View.VISIBLE, row(main, 2).findViewById(R.id.lecture_down_img).getVisibility());

		// Each chapter entry follows its own lectures in sd.list.
		assertEquals(Arrays.asList("lecture-101", "lecture-102", "chapter-11", "lecture-103", "lecture-104", "chapter-12"),
				app().sd.list);
		assertEquals("从第1章第1讲继续学习", text(main.getWindow().getDecorView(), R.id.position_txt));
		assertEquals("面向对象", text(row(main, 4), R.id.course_chaper_name_txt));
		assertEquals("暂无成绩", text(row(main, 3), R.id.chapter_best_score_txt));

		// Position 6 is a locked lecture: nothing starts and only a toast is shown.
		assertNull(click(main, 6));
		assertEquals("锁定状态无法查看~~", ShadowToast.getTextOfLatestToast());
		assertEquals(PDFActivity.class.getName(), started(click(main, 2)));
		// Point 1 is the index of lecture-102 in sd.list, the lecture just opened from row 2.
		assertEquals(1, app().sd.point);
		main.findViewById(R.id.coursemain_continue).performClick();
		assertEquals(VideoOffLineActivity.class.getName(), started(shadowOf(main).getNextStartedActivity()));
		// Continue opens the lecture at index 0, lecture-101, and moves the point back to 0.
		assertEquals(0, app().sd.point);
		controller.pause().stop().destroy();
		// The download status of lecture 102 is checked only after the screen has been destroyed.
		assertEquals(0, db.getLecture(1001, 102).downStatus);
	}

	/**
	 * Course 2 online opens its audio; then, offline, My courses lets the course with a download
	 * open and its list, continue text and downloaded lecture come from the DB, while a lecture
	 * that is not downloaded shows the no-network dialog.
	 */
	@Test
	public void offlineCourseComesFromDb() throws Exception {
		HomeActivity home = Host.signIn();
		DbManager db = new DbManager(app());
		stored(db, "2", 21, 201, 2, "n201a");
		// Copies the portal's own document, so the local download is a readable file.
		byte[] pdf = Files.readAllBytes(new File("stubs/portal/files/lecture/pm-basics.pdf").toPath());
		File doc = file(Constants.ZhiTu_Folder_Name + "files/1001/2/pm-basics.pdf", pdf);
		db.updateLectureDownload(1001, 201, 3, pdf.length, pdf.length, doc.getPath());

		ActivityController<CourseMainActivity> online = open(home, "项目管理基础");
		// Course 2 has one chapter, 21, with two lectures.
		assertEquals(Arrays.asList("lecture-201", "lecture-202", "chapter-21"), app().sd.list);
		assertEquals(AudioActivity.class.getName(), started(click(online.get(), 2)));
		online.pause().stop().destroy();

		// The network goes down before the screen is opened again, so the second screen starts
		// offline.
		network(false);
		CourseMainActivity main = open(home, "项目管理基础").get();
		assertFalse(main.isNetworkAvilable);
		assertEquals("从第1章第1讲继续学习", text(main.getWindow().getDecorView(), R.id.position_txt));
		assertEquals("项目与项目管理", text(row(main, 0), R.id.course_chaper_name_txt));
		assertEquals("项目经理访谈", text(row(main, 2), R.id.course_speak_name_txt));
		// offline_cover marks row 2, which has no local file.
		assertEquals(View.VISIBLE, row(main, 2).findViewById(R.id.offline_cover).getVisibility());

		// Without a network, a lecture that has no local file starts nothing and shows the
		// no-network dialog.
		assertNull(click(main, 2));
		assertEquals("网络不可用，请检查网络连接",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Row 1 is lecture 201, downloaded above, and its study screen opens from the file with
		// the point at index 0.
		assertEquals(PDFActivity.class.getName(), started(click(main, 1)));
		assertEquals(0, app().sd.point);
	}

	/**
	 * Where a list is missing: the screen opened with no user closes; delete all on a course
	 * whose resources failed removes nothing; a chapter without lectures opens its test.
	 */
	@Test
	public void missingUserResourcesOrLecturesCrashNothing() {
		// Built before Host.signIn and without an intent, so there is no logged-in user, and the
		// screen finishes itself during setup.
		ActivityController<CourseMainActivity> noUser = Robolectric.buildActivity(CourseMainActivity.class).setup();
		assertTrue(noUser.get().isFinishing());
		noUser.pause().stop().destroy();

		HomeActivity home = Host.signIn();
		// A chapter of course 2 that is stored locally with no lectures.
		Chapter empty = new Chapter(1001, "2");
		empty.chapterId = 22;
		empty.chapterNo = "2";
		new DbManager(app()).addChapter(empty, 1001, "2");
		CourseMainActivity main = open(home, "项目管理基础").get();
		// Position 5 is that empty chapter's test row, and clicking it starts TestActivity.
		assertEquals(TestActivity.class.getName(), started(click(main, 5)));

		// Course id 99 is one the portal does not know, so the screen only toasts and has no
		// resources.
		CourseMainActivity unknown = Robolectric.buildActivity(CourseMainActivity.class,
				new Intent(home, CourseMainActivity.class).putExtra("courseId", "99")).setup().get();
		Host.waitFor(() -> "课程不存在".equals(ShadowToast.getTextOfLatestToast()));
		unknown.findViewById(R.id.coursemain_deleteall).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The confirmed delete-all leaves the result at RESULT_CANCELED, while the download test
		// expects RESULT_OK after a delete that removes files.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(unknown).getResultCode());
	}
}
