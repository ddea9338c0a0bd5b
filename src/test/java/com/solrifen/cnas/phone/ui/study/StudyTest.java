/*
 * Drives the study screens the way a user reaches them: sign in, pick a course from My courses,
 * click a lecture row, then start whichever screen that click asks for. Each test then checks the
 * screen, the local database and the portal's copy of the lecture. The document tests cover the
 * cached file, page changes sent online or queued offline, resuming a partial cache, and the error
 * dialogs. The media tests call the shadow player's listeners and advance the main looper so the
 * screens' periodic refresh records progress. The static helpers are public, and every test starts
 * from an empty storage folder.
 */
package com.solrifen.cnas.phone.ui.study;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.Host;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.ZhituApplication;
import com.solrifen.cnas.phone.db.DbManager;
import com.solrifen.cnas.phone.entity.Course;
import com.solrifen.cnas.phone.entity.course.Lecture;
import com.solrifen.cnas.phone.entity.course.ShowLecture;
import com.solrifen.cnas.phone.ui.CourseMainActivity;
import com.solrifen.cnas.phone.ui.HomeActivity;
import com.solrifen.cnas.phone.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.vudroid.core.DocumentView;

import java.io.File;
import java.net.URLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** Jobs 11 and 12: studying a document, audio and video from a chosen course. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class StudyTest {

	/**
	 * As a JUnit class rule, one portal instance serves every test of this class, set up before
	 * the first test and torn down after the last.
	 */
	@ClassRule
	public static Host.Portal portal = new Host.Portal();

	/**
	 * Runs before every test, so no test sees cache files that another test left behind.
	 */
	@Before
	public void freshStorage() {
		// Files from an earlier test of this JVM would be taken as downloaded parts.
		FileUtil.recursionDeleteFile(new File(Constants.ZhiTu_Folder_Name));
	}

	@Test
	public void documentIsCachedOpenedAtSavedPageAndReportsPageChanges() throws Exception {
		CourseMainActivity main = openCourse(Host.signIn(), "1");
		// study asserts that the row click starts PDFActivity. With empty storage, waitForPage
		// only returns once the whole file has been fetched and the document laid out.
		PDFActivity pdf = study(main, 102, PDFActivity.class);
		View page = waitForPage(pdf);
		Lecture lecture = db().getLecture(1001, 102);
		// Status 3 is also the value that marks a lecture as downloaded further on. The byte
		// comparison shows the file holds exactly the portal's file.
		assertEquals(3, lecture.cacheDownStatus);
		assertArrayEquals(portalFile("lecture/java-intro.pdf"), Files.readAllBytes(new File(lecture.cacheFilePath).toPath()));

		// An upward swipe goes from page 1 to page 2. The page text reads "current/total".
		swipe(page, -1);
		assertEquals("2/3", pageText(pdf));
		// For a document, the page number is kept in myDuration. waitFor polls because the upload
		// to the portal is asynchronous.
		Host.waitFor(() -> portalLecture("1", 102).optInt("myDuration") == 2);
		assertEquals(2, db().getLecture(1001, 102).myDuration);

		// Offline the page is kept for upload (is_update 1) and the portal keeps the old one.
		offline();
		// Offline, the page change still reaches the local row and the upload queue, but not the
		// portal.
		swipe(page, -1);
		assertEquals("3/3", pageText(pdf));
		assertEquals(102, db().getNeedUpdaeStudyProgressLectures(1001).get(0).lectureId);
		assertEquals(3, db().getLecture(1001, 102).myDuration);
		assertEquals(2, portalLecture("1", 102).optInt("myDuration"));

		// Opened again, the document comes from the cache at the saved page.
		pdf.finish();
		// The intent names only the class. The screen must take its lecture from application state
		// left by the earlier click, the same state read later through sd.getCurLecture().
		PDFActivity again = Robolectric.buildActivity(PDFActivity.class, new Intent(main, PDFActivity.class)).setup().get();
		waitForPage(again);
		// It opens on page 3, the page saved while offline, and not on page 1.
		assertEquals("3/3", pageText(again));
	}

	@Test
	public void interruptedCacheResumesWithRangeAndBrokenFileShowsError() throws Exception {
		HomeActivity home = Host.signIn();
		// The course intent is kept so a new course screen can be started after the database is
		// seeded.
		Intent course = openCourse(home, "2").getIntent();
		// A visit that stopped after 500 bytes left its part and cache_start behind.
		byte[] whole = portalFile("lecture/pm-basics.pdf");
		File cache = new File(Constants.ZhiTu_Folder_Name + "files/2/pm-basics.pdf.cache");
		cache.getParentFile().mkdirs();
		Files.write(cache.toPath(), Arrays.copyOf(whole, 500));
		// The recorded path is how the screen finds the part. Status 1 and progress 500 reproduce
		// a visit that stopped mid-download.
		db().updateLectureCacheDownloadStatus(1001, 201, 1, cache.getPath());
		db().updateLectureCacheDownloadProgress(1001, 201, 500);

		// A new course screen is built so that it starts after the seeded rows exist.
		CourseMainActivity main = reopen(course);
		PDFActivity pdf = study(main, 201, PDFActivity.class);
		waitForPage(pdf);
		// The rest came with Range: a whole reply would have been written behind the part.
		assertArrayEquals(whole, Files.readAllBytes(cache.toPath()));
		assertEquals("3/3", pageText(pdf)); // left on page 3
		pdf.finish();

		// The database still records this cache, so the open fails when the bytes are parsed, not
		// during a download.
		Files.write(cache.toPath(), "<html>not a document</html>".getBytes(StandardCharsets.UTF_8));
		PDFActivity broken = study(main, 201, PDFActivity.class);
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("文档数据损坏,打开失败!", shadowOf(dialog).getMessage().toString());
		// The positive button must close the screen; the wait ends once it is finishing.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> broken.isFinishing());
	}

	@Test
	public void videoSwitchesSourceHoldsSeekingUntilOverAndReportsProgress() {
		CourseMainActivity main = openCourse(Host.signIn(), "1");
		VideoOnLineActivity video = study(main, 101, VideoOnLineActivity.class);
		VideoView view = (VideoView) video.findViewById(R.id.onlie_videoview);
		ShadowVideoView player = shadowOf(view);
		// The campus source is the lecture's portal file; the second string is the other source
		// the screen can switch to.
		String campus = "http://www.study-portal.example/files/lecture/java-intro.mp4";
		String cc = "http://union.bokecc.com/file/A1B2C3D4E5F60718/0000000000000101.mp4";
		assertEquals(campus, player.getVideoURIString());

		// The campus source fails: the dialog offers the public one.
		player.getOnErrorListener().onError(null, 1, 0);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("校内网视频播放失败,请稍后重试!", shadowOf(error).getMessage().toString());
		error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The neutral button picks the other source. The change lands after a posted step, so the
		// test polls for it.
		Host.waitFor(() -> cc.equals(player.getVideoURIString()));
		video.findViewById(R.id.net_source_btn).performClick();
		// Choosing the campus entry in the source menu switches back.
		video.findViewById(R.id.xiaonei).performClick();
		assertEquals(campus, player.getVideoURIString());

		// Sets a 60000 ms duration; the spinner is child 6 of video_layout.
		prepare(video, player, 60000, 6);
		play(view, 5000);
		// After a refresh at 5000 ms the stored position is still 0; after one at 9000 ms it is
		// 9000, and the portal then receives the same value.
		assertEquals(0, db().getLecture(1001, 101).myDuration);
		play(view, 9000);
		assertEquals(9000, db().getLecture(1001, 101).myDuration);
		Host.waitFor(() -> portalLecture("1", 101).optInt("myDuration") == 9000);

		// Not over yet: a drag to 48 s stops at the farthest point, 9 s.
		drag(video, 800);
		assertEquals(9000, view.getCurrentPosition());

		// Completion marks the lecture over at the portal (isOver "2"). After that the same drag
		// reaches 48000 ms.
		player.getOnCompletionListener().onCompletion(null);
		Host.waitFor(() -> "2".equals(portalLecture("1", 101).optString("isOver")));
		drag(video, 800);
		assertEquals(48000, view.getCurrentPosition());
	}

	@Test
	public void audioPlaysUrlAndStoresProgressOffline() {
		CourseMainActivity main = openCourse(Host.signIn(), "2");
		AudioActivity audio = study(main, 202, AudioActivity.class);
		VideoView view = (VideoView) audio.findViewById(R.id.video_view);
		assertEquals("http://www.study-portal.example/files/lecture/oop-talk.mp3", shadowOf(view).getVideoURIString());
		// The audio screen uses the same spinner index and prepare checks as the video screen.
		prepare(audio, shadowOf(view), 30000, 6);

		// Going offline before any progress means nothing from this run reaches the portal.
		offline();
		play(view, 8500);
		play(view, 20000);
		shadowOf(view).getOnCompletionListener().onCompletion(null);
		// The queued row carries completion (isOver 2) and the farthest point, 20000 ms. The
		// portal still has isOver "1".
		Lecture queued = db().getNeedUpdaeStudyProgressLectures(1001).get(0);
		assertEquals(202, queued.lectureId);
		assertEquals(2, queued.isOver);
		assertEquals(20000, db().getLecture(1001, 202).maxDuration);
		assertEquals("1", portalLecture("2", 202).optString("isOver"));
	}

	@Test
	public void deletedCacheIsFetchedAgainAndAFailedFetchSaysSo() throws Exception {
		CourseMainActivity main = openCourse(Host.signIn(), "1");
		PDFActivity pdf = study(main, 102, PDFActivity.class);
		waitForPage(pdf);
		pdf.finish();
		// The test edits this object directly. The next PDFActivity takes its url and cache path
		// from it, which is how the changed address below takes effect.
		Lecture lecture = ((ZhituApplication) RuntimeEnvironment.getApplication()).sd.getCurLecture();
		// The delete must succeed, which shows the first visit left a cache file.
		assertTrue(new File(lecture.cacheFilePath).delete());

		// The portal can't be reached: the screen says so instead of waiting on.
		String url = lecture.url;
		// With nothing listening at this address, the fetch fails and the screen shows the
		// download error dialog.
		lecture.url = url.replace("www.study-portal.example", "127.0.0.1:1");
		Robolectric.buildActivity(PDFActivity.class, new Intent(main, PDFActivity.class)).setup();
		Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& "文档下载失败,请稍候重试!".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));

		// With the address restored, a third screen fetches the file again, byte for byte.
		lecture.url = url;
		waitForPage(Robolectric.buildActivity(PDFActivity.class, new Intent(main, PDFActivity.class)).setup().get());
		assertArrayEquals(portalFile("lecture/java-intro.pdf"), Files.readAllBytes(new File(lecture.cacheFilePath).toPath()));
	}

	@Test
	public void longLecturesSeekPastIntRangeAndClosedScreensStopRefreshing() {
		HomeActivity home = Host.signIn();
		CourseMainActivity main = openCourse(home, "1");
		// The row is clicked by hand instead of through study because the controller is needed to
		// drive pause, stop and destroy.
		row(main, 101).findViewById(R.id.lecture_layout).performClick();
		ActivityController<VideoOnLineActivity> online = Robolectric.buildActivity(VideoOnLineActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		VideoView view = (VideoView) online.get().findViewById(R.id.onlie_videoview);
		prepare(online.get(), shadowOf(view), 60000, 6);
		play(view, 9000);
		// A failed source is handled by the screen: the player's own dialog would run completion.
		assertTrue(shadowOf(view).getOnErrorListener().onError(null, 1, 0));
		online.get().onKeyDown(KeyEvent.KEYCODE_BACK, null);
		online.pause().stop().destroy();
		// Message 1 is the screen's refresh; none may remain once the screen is destroyed.
		assertFalse(online.get().myHandler.hasMessages(1));

		// 101 downloaded: played from its file.
		Lecture lecture = ((ZhituApplication) RuntimeEnvironment.getApplication()).sd.getCurLecture();
		// Status 3 plus a local path make the next screen play the file instead of a URL.
		lecture.downStatus = 3;
		lecture.filePath = "stubs/portal/files/lecture/java-intro.mp4";
		ActivityController<VideoOffLineActivity> video = Robolectric.buildActivity(VideoOffLineActivity.class,
				new Intent(main, VideoOffLineActivity.class)).setup();
		longLecture(video, R.id.offlie_videoview, video.get().myHandler);

		// A second course is opened from the same home screen, for the audio lecture 202.
		main = openCourse(home, "2");
		row(main, 202).findViewById(R.id.lecture_layout).performClick();
		ActivityController<AudioActivity> audio = Robolectric.buildActivity(AudioActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		longLecture(audio, R.id.video_view, audio.get().myHandler);
	}

	/**
	 * 50 minutes (ms × 1000 is past the int range): at 45:00 the bar shows 900 and a drag to 800
	 * seeks to 40:00; a failed source is handled by the screen; once closed no refresh is left.
	 */
	private static void longLecture(ActivityController<? extends Activity> screen, int player, Handler refresh) {
		// Worked numbers: 2700000 × 1000 / 3000000 gives 900 on the bar, and 800 × 3000000 / 1000
		// gives 2400000 ms. The intermediate 2.7e9 exceeds Integer.MAX_VALUE.
		VideoView view = (VideoView) screen.get().findViewById(player);
		shadowOf(view).setDuration(3000000);
		shadowOf(view).getOnPreparedListener().onPrepared(null);
		play(view, 2700000);
		assertEquals(900, ((SeekBar) screen.get().findViewById(R.id.video_pb_seekbar)).getProgress());
		drag(screen.get(), 800);
		assertEquals(2400000, view.getCurrentPosition());
		assertTrue(shadowOf(view).getOnErrorListener().onError(null, 1, 0));
		screen.pause().stop().destroy();
		// Neither refresh message, 1 or 2, may survive destroy.
		assertFalse(refresh.hasMessages(1) || refresh.hasMessages(2));
	}

	// ---- shared with DownloadTest: the way a user gets to a lecture ----

	/** Clicks the course in My courses and returns the started CourseMainActivity with its list. */
	public static CourseMainActivity openCourse(HomeActivity home, String courseId) {
		ListView courses = (ListView) home.findViewById(R.id.my_course_listview);
		// Waits until every adapter item has a child view, so child i is item i. The tall h1200dp
		// screen set by @Config lets every row fit.
		Host.waitFor(() -> courses.getAdapter() != null && courses.getChildCount() == courses.getAdapter().getCount()
				&& courses.getChildCount() > 0);
		for (int i = 0; i < courses.getAdapter().getCount(); i++) {
			if (courseId.equals(((Course) courses.getAdapter().getItem(i)).id)) {
				courses.performItemClick(courses.getChildAt(i), i, i);
				// The click only records the intent; reopen builds the activity from it.
				return reopen(shadowOf(home).getNextStartedActivity());
			}
		}
		throw new AssertionError("course " + courseId + " not in My courses");
	}

	/** Starts CourseMainActivity with the intent and waits for its lecture list. */
	public static CourseMainActivity reopen(Intent intent) {
		CourseMainActivity main = Robolectric.buildActivity(CourseMainActivity.class, intent).setup().get();
		ListView list = (ListView) main.findViewById(R.id.content_list);
		Host.waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
		return main;
	}

	/** The list row of the lecture. */
	public static View row(CourseMainActivity main, long lectureId) {
		ListView list = (ListView) main.findViewById(R.id.content_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof ShowLecture && ((ShowLecture) item).getLecture().lectureId == lectureId) {
				// Child indexes count from the first visible row, not from the adapter's start.
				return list.getChildAt(i - list.getFirstVisiblePosition());
			}
		}
		throw new AssertionError("lecture " + lectureId + " not listed");
	}

	/** Clicks the lecture and starts the study screen it asks for, which must be of the given class. */
	public static <T extends Activity> T study(CourseMainActivity main, long lectureId, Class<T> screen) {
		row(main, lectureId).findViewById(R.id.lecture_layout).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// getNextStartedActivity returns null if the click started nothing.
		assertNotNull("no study screen started", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	public static DbManager db() {
		// A new DbManager is created on every call, so each check reads what the screens have
		// written by then.
		return new DbManager(RuntimeEnvironment.getApplication());
	}

	public static void offline() {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Both the active network and the network list are cleared, so the app sees no connection
		// by either check.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).clearAllNetworks();
	}

	public static byte[] portalFile(String path) throws Exception {
		// The path is relative to the working directory and matches the file path the offline
		// video uses.
		return Files.readAllBytes(new File("stubs/portal/files/" + path).toPath());
	}

	/** The lecture as the portal now has it for the signed-in user (pad.selectedCourse.do). */
	public static JSONObject portalLecture(String courseId, long lectureId) {
		try {
			// The session cookie makes the portal answer for the signed-in user. The key
			// "drirectory" is spelled as the reply spells it.
			URLConnection conn = new URL(Constants.Http_ZhiTu_Prefix + "pad.selectedCourse.do?courseId=" + courseId).openConnection();
			conn.setRequestProperty("Cookie", ((ZhituApplication) RuntimeEnvironment.getApplication()).SessionId);
			JSONArray chapters = new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
					.getJSONObject("data").getJSONArray("drirectory");
			for (int i = 0; i < chapters.length(); i++) {
				JSONArray lectures = chapters.getJSONObject(i).getJSONArray("lectureList");
				for (int j = 0; j < lectures.length(); j++) {
					if (lectures.getJSONObject(j).getLong("lectureId") == lectureId) {
						return lectures.getJSONObject(j);
					}
				}
			}
		} catch (Exception e) {
			// Any network or JSON failure fails the calling test.
			throw new AssertionError(e);
		}
		throw new AssertionError("lecture " + lectureId + " not at the portal");
	}

	/** The player reports it is ready: the spinner (that child of video_layout) hides. */
	public static void prepare(Activity screen, ShadowVideoView player, int duration, int spinner) {
		player.setDuration(duration);
		// The prepared callback is what the screen waits for: a hidden spinner and a clickable
		// next button show that it ran.
		player.getOnPreparedListener().onPrepared(null);
		View view = ((ViewGroup) screen.findViewById(R.id.video_layout)).getChildAt(spinner);
		assertTrue(view instanceof ProgressBar);
		assertEquals(View.INVISIBLE, view.getVisibility());
		assertTrue(screen.findViewById(R.id.next_btn).isClickable());
	}

	/** Playback reaches the position; the screen's 200 ms refresh sees it. */
	private static void play(VideoView view, int position) {
		view.seekTo(position);
		// 250 ms of looper time lets the 200 ms refresh run at least once after the seek.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
	}

	/** The user drags the seek bar to the per-mille position and lets go. */
	private static void drag(Activity screen, int progress) {
		SeekBar bar = (SeekBar) screen.findViewById(R.id.video_pb_seekbar);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		// The listener gets the three calls in the order a real drag produces, with fromUser true.
		listener.onStartTrackingTouch(bar);
		listener.onProgressChanged(bar, progress, true);
		listener.onStopTrackingTouch(bar);
	}

	/** The page view, once shown (the cache path leaves its spinner below it). */
	private static View waitForPage(PDFActivity pdf) {
		ViewGroup layout = (ViewGroup) pdf.findViewById(R.id.pdf_layout);
		// The document view is second to last because the page text is the last child, which
		// pageText reads.
		Host.waitFor(() -> layout.getChildCount() > 1 && layout.getChildAt(layout.getChildCount() - 2) instanceof DocumentView);
		return layout.getChildAt(layout.getChildCount() - 2);
	}

	private static String pageText(PDFActivity pdf) {
		ViewGroup layout = (ViewGroup) pdf.findViewById(R.id.pdf_layout);
		return ((TextView) layout.getChildAt(layout.getChildCount() - 1)).getText().toString();
	}

	/** A vertical swipe over the page: -1 up (next page), 1 down. */
	private static void swipe(View page, int direction) {
		long t = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		// Down and up are at the same x and 200 px apart vertically, 100 ms apart. Direction -1
		// ends at y 100, an upward swipe.
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300 + 200 * direction, 0));
	}
}
