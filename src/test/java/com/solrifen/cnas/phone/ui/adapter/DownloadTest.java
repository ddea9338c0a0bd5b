/*
 * Robolectric tests of lecture downloads started from the rows of CourseMainActivity. They use
 * StudyTest helpers to open a course, find a row by lecture id, open study screens, go offline and
 * read portal files. The DB's downStatus is checked as 3 when a download finishes, 2 when it is
 * paused and 0 when there is none. startAndCatchLoading steps the main looper by hand so that a
 * download can be caught while still in progress, and then its pop-up menu can pause or clear it.
 * The h1200dp qualifier gives a 1200dp-high screen, so more of a course's rows are laid out at
 * once.
 */
package com.solrifen.cnas.phone.ui.adapter;

import static com.solrifen.cnas.phone.ui.study.StudyTest.db;
import static com.solrifen.cnas.phone.ui.study.StudyTest.offline;
import static com.solrifen.cnas.phone.ui.study.StudyTest.openCourse;
import static com.solrifen.cnas.phone.ui.study.StudyTest.portalFile;
import static com.solrifen.cnas.phone.ui.study.StudyTest.prepare;
import static com.solrifen.cnas.phone.ui.study.StudyTest.reopen;
import static com.solrifen.cnas.phone.ui.study.StudyTest.row;
import static com.solrifen.cnas.phone.ui.study.StudyTest.study;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.lidroid.xutils.http.HttpHandler;
import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.Host;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.db.DbManager;
import com.solrifen.cnas.phone.entity.Course;
import com.solrifen.cnas.phone.entity.DownloadInfo;
import com.solrifen.cnas.phone.entity.course.Lecture;
import com.solrifen.cnas.phone.service.DownloadService;
import com.solrifen.cnas.phone.ui.CourseMainActivity;
import com.solrifen.cnas.phone.ui.HomeActivity;
import com.solrifen.cnas.phone.ui.study.PDFActivity;
import com.solrifen.cnas.phone.ui.study.VideoOffLineActivity;
import com.solrifen.cnas.phone.util.FileUtil;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;
import org.vudroid.core.DocumentView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

/** Job 15: lecture downloads from the course screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DownloadTest {

	@ClassRule
	public static Host.Portal portal = new Host.Portal();

	/**
	 * Portal path of lecture 101's video, compared byte for byte with what the download writes.
	 */
	private static final String VIDEO = "cc/A1B2C3D4E5F60718/0000000000000101.mp4";

	@Before
	public void freshStorage() {
		// Files from an earlier test of this JVM would be taken as downloaded parts.
		FileUtil.recursionDeleteFile(new File(Constants.ZhiTu_Folder_Name));
	}

	@Test
	public void finishedDownloadCountsOnMyCoursesAndPlaysOffline() throws Exception {
		HomeActivity home = Host.signIn();
		CourseMainActivity main = openCourse(home, "1");
		View row = row(main, 101);
		// The first click on file_layout starts the download, and pause_wait_img shows while it
		// waits.
		row.findViewById(R.id.file_layout).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.pause_wait_img).getVisibility());
		// The delete icon appears only once the download has finished.
		Host.waitFor(() -> row.findViewById(R.id.lecture_del_img).getVisibility() == View.VISIBLE);
		String path = db().getLecture(1001, 101).filePath;
		assertEquals(3, db().getLecture(1001, 101).downStatus);
		assertArrayEquals(portalFile(VIDEO), Files.readAllBytes(new File(path).toPath()));
		main.finish();

		// Offline, My courses covers the course without downloads only.
		offline();
		home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.waitFor(() -> cover(home, "2") == View.VISIBLE);
		assertEquals(View.GONE, cover(home, "1"));

		CourseMainActivity offlineMain = openCourse(home, "1");
		VideoOffLineActivity video = study(offlineMain, 101, VideoOffLineActivity.class);
		// Offline, the player is given the local file path that the DB recorded.
		assertEquals(path, shadowOf((VideoView) video.findViewById(R.id.offlie_videoview)).getVideoPath());
		video.finish();

		// The file gone, the same screen streams the public source behind its spinner.
		new File(path).delete();
		VideoOffLineActivity stream = study(offlineMain, 101, VideoOffLineActivity.class);
		ShadowVideoView player = shadowOf((VideoView) stream.findViewById(R.id.offlie_videoview));
		// With the local file deleted, the player gets a stream URL instead of a path.
		assertEquals("http://union.bokecc.com/file/A1B2C3D4E5F60718/0000000000000101.mp4", player.getVideoURIString());
		prepare(stream, player, 3000, 5);
	}

	@Test
	public void pausedDownloadSurvivesRestartAndResumesWhereItStopped() throws Exception {
		CourseMainActivity main = openCourse(Host.signIn(), "1");
		View row = row(main, 101);
		DownloadInfo info = startAndCatchLoading(main, 101, VIDEO);
		// Integer percent of the bytes already received, e.g. 3000 of 12000 bytes gives "25%".
		String percent = info.getProgress() * 100 / info.getFileLength() + "%";
		assertEquals(percent, ((TextView) row.findViewById(R.id.down_pro_txt)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.down_pro_txt).getVisibility());
		// Item 1 of the pop-up menu pauses the download; the progress text then hides and status 2
		// is stored.
		choose(main, 1, "暂停");
		assertEquals(View.VISIBLE, row.findViewById(R.id.pause_wait_img).getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.down_pro_txt).getVisibility());
		assertEquals(2, db().getLecture(1001, 101).downStatus);
		// The portal serves this small file before a pause can land; cut it to the 6000 bytes a
		// pause half-way leaves, marked so that only a resumed (Range) download keeps them.
		byte[] part = new byte[6000];
		Arrays.fill(part, (byte) 'x');
		// Overwrites the saved file with 6000 'x' bytes, which a restarted download would replace.
		Files.write(new File(info.getFileSavePath()).toPath(), part);
		main.finish();

		// A new process: DownloadService builds a new manager from the DB.
		Field manager = DownloadService.class.getDeclaredField("DOWNLOAD_MANAGER");
		manager.setAccessible(true);
		// Clearing the static manager makes DownloadService build a new one from the DB on next
		// use.
		manager.set(null, null);
		CourseMainActivity again = reopen(main.getIntent());
		View row2 = row(again, 101);
		// The paused download comes back as STOPPED with the same percent.
		assertEquals(HttpHandler.State.STOPPED, again.downloadManager.getDownloadInfo(1001, 101).getState());
		assertEquals(View.VISIBLE, row2.findViewById(R.id.pause_wait_img).getVisibility());
		assertEquals(percent, ((TextView) row2.findViewById(R.id.down_pro_txt)).getText().toString());
		row2.findViewById(R.id.file_layout).performClick();
		choose(again, 1, "继续");
		Host.waitFor(() -> row2.findViewById(R.id.lecture_del_img).getVisibility() == View.VISIBLE);
		byte[] whole = portalFile(VIDEO);
		byte[] got = Files.readAllBytes(new File(info.getFileSavePath()).toPath());
		assertEquals(whole.length, got.length);
		// The first 6000 bytes are still 'x', so the download resumed at that offset rather than
		// starting over.
		assertArrayEquals(part, Arrays.copyOf(got, 6000));
		// The rest matches the portal's file from byte 6000 on, and the total length matches too.
		assertArrayEquals(Arrays.copyOfRange(whole, 6000, whole.length), Arrays.copyOfRange(got, 6000, got.length));
		assertEquals(3, db().getLecture(1001, 101).downStatus);
	}

	@Test
	public void clearLoadingDeleteFinishedAndDeleteAllOfCourse() throws Exception {
		CourseMainActivity main = openCourse(Host.signIn(), "1");
		View video = row(main, 101);
		View pdf = row(main, 102);
		// The video download of lecture 101 starts first and keeps running while the PDF is
		// cleared.
		video.findViewById(R.id.file_layout).performClick();
		DownloadInfo loading = startAndCatchLoading(main, 102, "lecture/java-intro.pdf");
		// Item 0 of the menu clears a running download: its part file goes and its status returns
		// to 0.
		choose(main, 0, "清除");
		assertEquals(View.VISIBLE, pdf.findViewById(R.id.lecture_down_img).getVisibility());
		assertFalse(new File(loading.getFileSavePath()).exists());
		assertEquals(0, db().getLecture(1001, 102).downStatus);

		pdf.findViewById(R.id.file_layout).performClick();
		Host.waitFor(() -> video.findViewById(R.id.lecture_del_img).getVisibility() == View.VISIBLE
				&& pdf.findViewById(R.id.lecture_del_img).getVisibility() == View.VISIBLE);
		String videoPath = db().getLecture(1001, 101).filePath;
		String pdfPath = db().getLecture(1001, 102).filePath;
		// The downloaded document opens from its file, without a cache download.
		ViewGroup page = (ViewGroup) study(main, 102, PDFActivity.class).findViewById(R.id.pdf_layout);
		assertTrue(page.getChildAt(0) instanceof DocumentView);
		assertEquals(0, db().getLecture(1001, 102).cacheDownStatus);
		// A click on a finished row asks to delete it; only that lecture's file and status go,
		// while 101 keeps 3.
		pdf.findViewById(R.id.file_layout).performClick();
		confirm("确定要删除吗?");
		assertEquals(View.VISIBLE, pdf.findViewById(R.id.lecture_down_img).getVisibility());
		assertFalse(new File(pdfPath).exists());
		assertEquals(0, db().getLecture(1001, 102).downStatus);
		assertEquals(3, db().getLecture(1001, 101).downStatus);

		// Delete all removes the course's remaining downloads and sets RESULT_OK for the caller.
		main.findViewById(R.id.coursemain_deleteall).performClick();
		confirm("删除本课程的所有下载吗?");
		assertFalse(new File(videoPath).exists());
		assertEquals(0, db().getLecture(1001, 101).downStatus);
		assertEquals(View.VISIBLE, row(main, 101).findViewById(R.id.lecture_down_img).getVisibility());
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
	}

	/** Deleting all downloads while another call holds the lock and closes the database at its end. */
	@Test
	public void deleteAllWaitingForTheLockStillClearsTheDownloads() throws Exception {
		DbManager db = db();
		Lecture lecture = new Lecture();
		lecture.lectureId = 901;
		db.addLecture(lecture, 1001, "9");
		db.updateLectureDownloadStatus(1001, 901, 3, "x.mp4");
		// The private lock object and SQLiteOpenHelper are read by reflection to set up the
		// contention.
		Field lock = DbManager.class.getDeclaredField("synObj");
		Field helper = DbManager.class.getDeclaredField("dbHelper");
		lock.setAccessible(true);
		helper.setAccessible(true);
		Thread delete = new Thread(() -> db.deleteAllDownloadLecture(1001));
		// Holding synObj makes the delete thread block on it; the loop spins until the thread is
		// BLOCKED, so the close happens while it waits.
		synchronized (lock.get(db)) {
			delete.start();
			while (delete.getState() != Thread.State.BLOCKED) {
				Thread.sleep(1);
			}
			((SQLiteOpenHelper) helper.get(db)).getWritableDatabase().close();
		}
		delete.join();
		// The waiting delete still reset the lecture's status to 0 after the close.
		assertEquals(0, db.getLecture(1001, 901).downStatus);
	}

	/**
	 * Clicks the row's download icon and runs the main looper one task at a time until the
	 * download reports progress (its later events wait); once the file is there, opens the row's menu.
	 */
	private static DownloadInfo startAndCatchLoading(CourseMainActivity main, long lectureId, String file) throws Exception {
		View row = row(main, lectureId);
		row.findViewById(R.id.file_layout).performClick();
		// The DownloadInfo exists right after the click, before any bytes have arrived.
		DownloadInfo info = main.downloadManager.getDownloadInfo(1001, lectureId);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long size = portalFile(file).length;
		// Gives the download 20 seconds before the test fails, printing its state.
		long end = System.currentTimeMillis() + 20000;
		// Loops until the state is LOADING and the file has reached the portal file's full size.
		while (info.getState() != HttpHandler.State.LOADING || new File(info.getFileSavePath()).length() < size) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("download did not start: " + info.toPrint());
			}
			// Once LOADING, no more looper tasks are run, so later events such as the finish stay
			// queued; an idle looper means waiting for the download thread.
			if (info.getState() == HttpHandler.State.LOADING || looper.isIdle()) {
				Thread.sleep(5);
			} else {
				looper.runOneTask();
			}
		}
		// A second click on file_layout opens the row's pop-up menu rather than starting again.
		row.findViewById(R.id.file_layout).performClick();
		return info;
	}

	/** The visibility of the offline cover over the course in My courses. */
	private static int cover(HomeActivity home, String courseId) {
		ListView courses = (ListView) home.findViewById(R.id.my_course_listview);
		for (int i = 0; i < courses.getChildCount(); i++) {
			// Treats the child index as the adapter position, which holds while the list is
			// scrolled to its first row.
			if (courseId.equals(((Course) courses.getAdapter().getItem(i)).id)) {
				return courses.getChildAt(i).findViewById(R.id.coverlayout).getVisibility();
			}
		}
		throw new AssertionError("course " + courseId + " not shown");
	}

	/** Picks the item of the row's pop-up menu. */
	private static void choose(CourseMainActivity main, int position, String text) {
		ListView items = (ListView) main.mPopMenu.getContentView().findViewById(R.id.download_pop_menu_list);
		// Checks the item's label, so a change in menu order fails here, then clicks it with no
		// view.
		assertEquals(text, items.getAdapter().getItem(position));
		items.performItemClick(null, position, position);
		assertFalse(main.mPopMenu.isShowing());
	}

	private static void confirm(String title) {
		// The latest dialog must be an AlertDialog with the expected title; its positive button is
		// pressed, and the helper waits until it closes.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> !dialog.isShowing());
	}
}
