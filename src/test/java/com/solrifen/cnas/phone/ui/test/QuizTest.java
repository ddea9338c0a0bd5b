/*
 * Walks through the chapter test of course 1 over three attempts, then through the test of course
 * 2, as a user would. Each run opens the course, clicks a test row, answers each question fragment
 * and reads the result fragment. It then checks the portal's state and the local database.
 * Attempts are counted at the portal across the class, so name order matters: a fails, b scores
 * 100, c scores lower and then meets the limit. answer does most of the work: it waits for the
 * question, picks options or drags the sort list, submits once for the verdict and again to move
 * on.
 */
package com.solrifen.cnas.phone.ui.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.Host;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.ZhituApplication;
import com.solrifen.cnas.phone.db.DbManager;
import com.solrifen.cnas.phone.entity.Course;
import com.solrifen.cnas.phone.entity.course.Chapter;
import com.solrifen.cnas.phone.entity.course.Lecture;
import com.solrifen.cnas.phone.ui.CourseMainActivity;
import com.solrifen.cnas.phone.ui.HomeActivity;
import com.solrifen.cnas.phone.ui.study.AudioActivity;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Job 16: the chapter test of course 1, chapter 11 (single, multiple, judge, sort, judge; 3
 * attempts). The portal keeps its state for the whole class, so the attempts run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuizTest {

	/**
	 * As a JUnit class rule, one portal instance serves all four ordered tests.
	 */
	@ClassRule
	public static Host.Portal portal = new Host.Portal();

	/** Rows of course 1 in CourseMainActivity: chapter 11, 101, 102, test 11, chapter 12, 103, 104, test 12. */
	private static final int TEST_11 = 3, TEST_12 = 7;

	@Test
	public void a_wrongAnswersAreJudgedAndAFailedScoreKeepsChapter12Locked() throws Exception {
		// Waits for all 8 rows of course 1 before any row is used.
		ActivityController<CourseMainActivity> main = openCourse("1", 8);
		// While chapter 12 is locked, its test row only shows a toast and starts no screen.
		clickTestRow(main.get(), TEST_12);
		assertEquals("锁定状态无法测试~~", ShadowToast.getTextOfLatestToast());

		ActivityController<TestActivity> test = openTest(main.get(), TEST_11);
		TestActivity t = test.get();
		assertEquals("单选题", text(t, R.id.quiz_type_txt));
		assertEquals("Java源文件的扩展名是？", text(t, R.id.quiz_content));
		assertEquals("/5", text(t, R.id.total_num_txt));
		// Submitting with nothing picked is refused by a toast, and the question stays.
		shown(t, 0).getView().findViewById(R.id.submit_btn).performClick();
		assertEquals("请先作答~", ShadowToast.getTextOfLatestToast());

		// Only the fifth question is answered right: 1 of 5 gives 20 points, so each question is
		// worth 100 / 5 = 20.
		answer(t, 0, "正确答案: A", false, 1);
		answer(t, 1, "正确答案: ACD", false, 0);
		answer(t, 2, "正确答案: 正确", false, 1);
		// For the sort question, moving item 1 to position 2 gives a wrong order.
		answer(t, 3, "正确顺序: BCA", false, 1, 2);
		answer(t, 4, "正确答案: 错误", true, 1);
		assertResult(t, 1, 20);

		// times counts the attempts the portal has recorded.
		assertEquals(1, portal("pad.test.do?chapterId=11&itemsCount=5").getInt("times"));
		assertFalse(portal("pad.next.do?chapterId=12").getBoolean("canLearning"));
		assertEquals(20, dbScore(t, 11));

		// 进入下一章: the portal says no, the dialog offers to go back.
		t.findViewById(R.id.next_chapter_btn).performClick();
		AlertDialog dialog = alert();
		assertEquals("未满足进入下一章的学习条件,将返回课程目录页面", shadowOf(dialog).getTitle().toString());
		// The positive button returns to the course directory by finishing the test screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> t.isFinishing());
		test.destroy();
	}

	@Test
	public void b_passingTestIsKeptAsBestScoreAndOpensChapter12() throws Exception {
		ActivityController<CourseMainActivity> main = openCourse("1", 8);
		// The row shows the score from attempt a.
		assertEquals("最佳成绩   20分", testRowScore(main.get(), TEST_11));
		ActivityController<TestActivity> test = openTest(main.get(), TEST_11);
		TestActivity t = test.get();

		answer(t, 0, "正确答案: A", true, 0);
		// 上一题 on the second question: the first comes back with its choice, uncounted.
		shown(t, 1).getView().findViewById(R.id.last_question_btn).performClick();
		Fragment first = shown(t, 0);
		assertTrue(((RadioButton) options(first).getChildAt(0)).isChecked());
		assertEquals("1", text(t, R.id.current_num_txt));
		// The earlier right answer is not counted while the question is revisited. Submitting it
		// again below counts it once.
		assertEquals(0, t.correct);
		answer(t, 0, "正确答案: A", true);
		shown(t, 1);
		assertEquals("2", text(t, R.id.current_num_txt));
		assertEquals("多选题", text(t, R.id.quiz_type_txt));
		// Indexes 0, 2 and 3 are options A, C and D.
		answer(t, 1, "正确答案: ACD", true, 0, 2, 3);
		shown(t, 2);
		assertEquals("判断题", text(t, R.id.quiz_type_txt));
		answer(t, 2, "正确答案: 正确", true, 0);
		// 上一题 on the fourth question: the judge question comes back with its choice.
		shown(t, 3).getView().findViewById(R.id.last_question_btn).performClick();
		assertTrue(((RadioButton) options(shown(t, 2)).getChildAt(0)).isChecked());
		answer(t, 2, "正确答案: 正确", true);
		shown(t, 3);
		assertEquals("排序题", text(t, R.id.quiz_type_txt));
		// Moving item 0 to position 2 gives the right order, BCA.
		answer(t, 3, "正确顺序: BCA", true, 0, 2);
		answer(t, 4, "正确答案: 错误", true, 1);
		// 5 right × 20 = 100.
		assertResult(t, 5, 100);

		assertEquals(2, portal("pad.test.do?chapterId=11&itemsCount=5").getInt("times"));
		assertTrue(portal("pad.next.do?chapterId=12").getBoolean("canLearning"));
		assertEquals(100, dbScore(t, 11));

		// 进入下一章: the first lecture of chapter 12 (103, audio) opens, unlocked in the DB.
		t.findViewById(R.id.next_chapter_btn).performClick();
		Host.waitFor(() -> t.isFinishing());
		Intent next = shadowOf(t).getNextStartedActivity();
		assertEquals(AudioActivity.class.getName(), next.getComponent().getClassName());
		// The application's current lecture is 103, and the database marks it unlocked with status
		// 1.
		assertEquals(103, t.app.sd.getCurLecture().lectureId);
		assertEquals(1, dbLecture(t, 12, 103).status);
		test.destroy();

		// Back in the course: the row shows the best score, chapter 12's test row opens but has
		// no test.
		main.restart();
		// After restart, the row reads the new best score.
		assertEquals("最佳成绩   100分", testRowScore(main.get(), TEST_11));
		ActivityController<TestActivity> none = openTest(main.get(), TEST_12);
		// The screen finishes by itself and shows a toast, because chapter 12 has no questions.
		Host.waitFor(() -> none.get().isFinishing());
		assertEquals("该章节下没有测试题~", ShadowToast.getTextOfLatestToast());
		none.destroy();
	}

	@Test
	public void c_lowerScoreKeepsTheBestAndTheFourthAttemptIsRefused() throws Exception {
		ActivityController<CourseMainActivity> main = openCourse("1", 8);
		ActivityController<TestActivity> test = openTest(main.get(), TEST_11);
		TestActivity t = test.get();
		answer(t, 0, "正确答案: A", false, 2);
		// Two wrong and three right give 3 × 20 = 60. Both the portal's bestScore for the first
		// chapter and the database keep 100.
		answer(t, 1, "正确答案: ACD", false, 0, 1, 2, 3);
		answer(t, 2, "正确答案: 正确", true, 0);
		answer(t, 3, "正确顺序: BCA", true, 0, 2);
		answer(t, 4, "正确答案: 错误", true, 1);
		assertResult(t, 3, 60);
		assertEquals(3, portal("pad.test.do?chapterId=11&itemsCount=5").getInt("times"));
		assertEquals(100, portal("pad.selectedCourse.do?courseId=1").getJSONArray("drirectory")
				.getJSONObject(0).getInt("bestScore"));
		assertEquals(100, dbScore(t, 11));
		test.destroy();

		ActivityController<TestActivity> fourth = openTest(main.get(), TEST_11);
		// A fourth attempt opens only the limit dialog; its positive button closes the screen.
		AlertDialog dialog = alert();
		assertEquals("您已经达到最大测试次数，不能再测试了。", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> fourth.get().isFinishing());
		fourth.destroy();
	}

	@Test
	public void d_hiddenAnswersNoLimitAndNoChapterAfterTheLast() {
		// Course 2: its only chapter's test hides the right answers and has no attempts limit.
		ActivityController<CourseMainActivity> main = openCourse("2", 4);
		// Row 3 is the test row of course 2's four rows.
		ActivityController<TestActivity> test = openTest(main.get(), 3);
		TestActivity t = test.get();
		// No alert dialog is showing, so this test has no attempts-limit prompt.
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		// The toast count is recorded so the check below shows no right-answer toast appeared.
		int toasts = ShadowToast.shownToastCount();
		answer(t, 0, null, true, 2);
		answer(t, 1, null, false, 1);
		assertEquals(toasts, ShadowToast.shownToastCount());
		// 1 of 2 right gives 50 points.
		assertResult(t, 1, 50);
		// With no chapter after this one, the next-chapter button only toasts: point is unchanged
		// and the screen stays open.
		int point = t.app.sd.point;
		t.findViewById(R.id.next_chapter_btn).performClick();
		assertEquals("下面没有数据了~~", ShadowToast.getTextOfLatestToast());
		assertEquals(point, t.app.sd.point);
		assertFalse(t.isFinishing());
		test.destroy();
	}

	/** Signs in and opens a course from My courses; waits for its directory of `rows` rows. */
	private static ActivityController<CourseMainActivity> openCourse(String courseId, int rows) {
		HomeActivity home = Host.signIn();
		ListView list = (ListView) home.findViewById(R.id.my_course_listview);
		// At least three children must exist before the course position is looked up.
		Host.waitFor(() -> list.getAdapter() != null && list.getChildCount() >= 3);
		int pos = 0;
		// The position comes from scanning home.courseList in order, which is taken to match the
		// adapter's order.
		for (Course c : home.courseList) {
			if (courseId.equals(c.id)) {
				break;
			}
			pos++;
		}
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		Intent intent = shadowOf(home).getNextStartedActivity();
		ActivityController<CourseMainActivity> main = Robolectric.buildActivity(CourseMainActivity.class, intent).setup();
		ListView content = (ListView) main.get().findViewById(R.id.content_list);
		// Waits for the exact row count, so later positions refer to a fully loaded directory.
		Host.waitFor(() -> content.getAdapter() != null && content.getAdapter().getCount() == rows);
		return main;
	}

	private static View testRow(CourseMainActivity main, int position) {
		ListView content = (ListView) main.findViewById(R.id.content_list);
		// getView with a null convertView builds a fresh row from current adapter data, whether or
		// not the row is on screen.
		return content.getAdapter().getView(position, null, content);
	}

	private static String testRowScore(CourseMainActivity main, int position) {
		return ((TextView) testRow(main, position).findViewById(R.id.chapter_best_score_txt)).getText().toString();
	}

	private static void clickTestRow(CourseMainActivity main, int position) {
		// The click listener sits on test_lecture_layout inside the row, not on the row itself.
		testRow(main, position).findViewById(R.id.test_lecture_layout).performClick();
	}

	/** Clicks a test row and starts the TestActivity it asks for; waits for its first question or its end. */
	private static ActivityController<TestActivity> openTest(CourseMainActivity main, int position) {
		clickTestRow(main, position);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(TestActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<TestActivity> test = Robolectric.buildActivity(TestActivity.class, intent).setup();
		TestActivity t = test.get();
		// A screen may finish at once, either at the attempts limit or with no questions, so the
		// wait accepts that as well as a shown question.
		Host.waitFor(() -> t.isFinishing() || current(t) != null && current(t).getView() != null);
		return test;
	}

	private static Fragment current(TestActivity t) {
		// The fragment in test_content_layout is either the current question or the result.
		return t.getSupportFragmentManager().findFragmentById(R.id.test_content_layout);
	}

	/** Waits until question `order` shows. */
	private static BaseTestFragment shown(TestActivity t, int order) {
		Host.waitFor(() -> current(t) instanceof BaseTestFragment && ((BaseTestFragment) current(t)).order == order
				&& current(t).getView() != null);
		return (BaseTestFragment) current(t);
	}

	private static ViewGroup options(Fragment f) {
		ViewGroup layout = (ViewGroup) f.getView().findViewById(R.id.options_layout);
		View first = layout.getChildAt(0);
		// Options are a RadioGroup, a DragSortListView, or plain children of options_layout; each
		// case returns the group to click in.
		return first instanceof RadioGroup || first instanceof DragSortListView ? (ViewGroup) first : layout;
	}

	/**
	 * Answers question `order`: clicks the options `picks` (for the sort question, a drag of item
	 * picks[0] dropped at picks[1]), submits (the right answer is toasted unless null) and goes on.
	 */
	private static void answer(TestActivity t, int order, String rightToast, boolean right, int... picks) {
		BaseTestFragment f = shown(t, order);
		ViewGroup options = options(f);
		if (options instanceof DragSortListView) {
			((DragSortListView) options).moveItem(picks[0], picks[1]);
		} else {
			for (int i : picks) {
				// Each listed index is clicked in turn, so several picks build a multiple choice.
				options.getChildAt(i).performClick();
			}
		}
		View submit = f.getView().findViewById(R.id.submit_btn);
		// The first submit judges the answer and toasts the right one. The second submit, after
		// the checks, moves on.
		submit.performClick();
		if (rightToast != null) {
			assertEquals(rightToast, ShadowToast.getTextOfLatestToast());
		}
		// userCorrect on the quiz entry records the verdict the screen reached.
		assertEquals(right, t.quizs.get(order).userCorrect);
		submit.performClick();
	}

	private static void assertResult(TestActivity t, int correct, int score) {
		Host.waitFor(() -> current(t) instanceof ResultFragment && current(t).getView() != null);
		// The total comes from t.size, so the text follows the number of questions loaded.
		assertEquals("共 " + t.size + " 题，答对 " + correct + " 题", text(t, R.id.result_txt));
		assertEquals(score + "分", text(t, R.id.score_txt));
		// The question's header and stem go with the questions.
		assertFalse(t.findViewById(R.id.quiz_type_txt).isShown());
		assertFalse(t.findViewById(R.id.quiz_content).isShown());
		// The score goes out through ZhiTuService, whose reply comes on the action "submitScore".
		Host.waitFor(() -> shadowOf(t.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "submitScore".equals(i.getAction())));
	}

	/** The alert dialog showing now (not the progress dialog). */
	private static AlertDialog alert() {
		// ProgressDialog is a subclass of AlertDialog, so without the second check a showing
		// progress dialog would be returned.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String text(TestActivity t, int id) {
		return ((TextView) t.findViewById(id)).getText().toString();
	}

	private static Chapter dbChapter(TestActivity t, long chapterId) {
		// The course id is fixed to "1", so only chapters of course 1 can be found here.
		for (Chapter c : new DbManager(t).getChapters(t.userId, "1")) {
			if (c.chapterId == chapterId) {
				return c;
			}
		}
		throw new AssertionError("no chapter " + chapterId);
	}

	private static int dbScore(TestActivity t, long chapterId) {
		return dbChapter(t, chapterId).bestScore;
	}

	private static Lecture dbLecture(TestActivity t, long chapterId, long lectureId) {
		for (Lecture l : dbChapter(t, chapterId).lectures) {
			if (l.lectureId == lectureId) {
				return l;
			}
		}
		throw new AssertionError("no lecture " + lectureId);
	}

	/** The portal's data for a request made with the signed-in user's session. */
	private static JSONObject portal(String call) throws Exception {
		ZhituApplication app = (ZhituApplication) RuntimeEnvironment.getApplication();
		HttpURLConnection c = (HttpURLConnection) new URL(Constants.Http_ZhiTu_Prefix + call).openConnection();
		// The session cookie makes the portal answer for the signed-in user.
		c.setRequestProperty("Cookie", app.SessionId);
		try (InputStream in = c.getInputStream()) {
			JSONObject root = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			// The reply must carry returnCode 200; only its data object is returned.
			assertEquals(200, root.getInt("returnCode"));
			return root.getJSONObject("data");
		}
	}
}
