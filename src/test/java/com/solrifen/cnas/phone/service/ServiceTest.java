/*
 * Runs ZhiTuService inside the Robolectric application and checks the broadcasts it sends back.
 * Each test starts the service with an intent built by flag() and reads what comes back. listen()
 * registers a receiver before every test that collects every broadcast on the listed actions into
 * received. reply() clears that list, starts the service and takes the first entry. data() also
 * checks the action and a returnCode of 200, then hands back the data object. Tests that point
 * Constants.Http_ZhiTu_Prefix elsewhere restore it in finally, because the field is static and
 * later tests depend on it. The category tests call onHandleIntent directly so they can read
 * app.categoryList as soon as it returns.
 */
package com.solrifen.cnas.phone.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.Host;
import com.solrifen.cnas.phone.ZhituApplication;
import com.solrifen.cnas.phone.entity.Category;
import com.solrifen.cnas.phone.entity.Image;
import com.solrifen.cnas.phone.logic.ParseHelper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	/**
	 * A class rule, so one instance serves every test in this class and is set up before the first
	 * of them.
	 */
	@ClassRule
	public static Host.Portal portal = new Host.Portal();

	/**
	 * The package prefix that the service puts on its actions; data() strips it so tests can name
	 * actions by their short form.
	 */
	private static final String P = "com.solrifen.cnas.phone.";
	/**
	 * The receiver hears only these actions and "submitScore". A reply on any other action never
	 * reaches received, so the waitFor in reply() would never see its condition met.
	 */
	private static final String[] ACTIONS = { "My_Course_Action", "More_Course_Action", "Search_Action",
			"Course_Resources_Action", "Course_Comment_Action", "Course_Info_Action", "Course_Details_Action",
			"Course_Grade_Action", "Real_Time_Update_Action", "Progress_Update_List_Action", "Can_Next_Action",
			"Get_Test_Action", "Session_Time_Out_Action", "Img_Down_Ok_Action" };

	private ZhituApplication app;
	/**
	 * The receiver fills this list and the helpers read it. reply() clears it, so after data()
	 * index 0 always holds the reply to the latest request.
	 */
	private final List<Intent> received = new ArrayList<Intent>();

	@Before
	public void listen() {
		app = (ZhituApplication) RuntimeEnvironment.getApplication();
		// "submitScore" is added without the prefix, because the submit-score reply is expected on
		// that bare action; replace(P, "") in data() leaves it unchanged.
		IntentFilter filter = new IntentFilter("submitScore");
		for (String a : ACTIONS) {
			filter.addAction(P + a);
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/** The service intent as the app's callers build it. */
	private static Intent flag(String flag) {
		return new Intent(Constants.ZhiTuService).putExtra(Constants.ServiceFlag, flag);
	}

	/** Starts the service and returns the first broadcast that comes back. */
	private Intent reply(Intent intent) {
		// Clearing first keeps an earlier reply from being taken as the answer to this intent.
		received.clear();
		app.startService(intent);
		// Only the first broadcast is returned. Anything that arrives later stays in received for
		// the caller to count.
		Host.waitFor(() -> !received.isEmpty());
		return received.get(0);
	}

	/** The reply's data, after checking it came on the action with returnCode 200. */
	private JSONObject data(String action, Intent intent) throws Exception {
		Intent back = reply(intent);
		// Stripping P lets a prefixed action and the bare "submitScore" both compare against short
		// names.
		assertEquals(action, back.getAction().replace(P, ""));
		JSONObject json = new JSONObject(back.getStringExtra("backFromServer"));
		// The whole reply is the assertion message, so a failing code shows the body that came
		// with it.
		assertEquals(json.toString(), 200, json.getInt("returnCode"));
		return json.getJSONObject("data");
	}

	/**
	 * Reads courseId from each entry in reply order; for example, courses
	 * [{courseId:"3"},{courseId:"5"}] give {"3","5"}.
	 */
	private static String[] ids(JSONObject data) throws Exception {
		JSONArray courses = data.getJSONArray("courses");
		String[] ids = new String[courses.length()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = courses.getJSONObject(i).getString("courseId");
		}
		return ids;
	}

	@Test
	public void eachFlagPostsItsRequestAndBroadcastsTheReplyOnItsAction() throws Exception {
		// Every request below needs a session; without one the service broadcasts only the
		// timeout, as a later test shows.
		Host.signIn();
		assertEquals(3, data("My_Course_Action", flag("My_Course_Service_Flag").putExtra("curPage", 1))
				.getJSONArray("courses").length());
		assertEquals(5, ids(data("More_Course_Action", flag("More_Course_Service_Flag").putExtra("curPage", 1))).length);
		// Passing categoryId 3 narrows the five courses to "3" and "5".
		assertArrayEquals(new String[] { "3", "5" }, ids(data("More_Course_Action",
				flag("More_Course_Service_Flag").putExtra("categoryId", 3L).putExtra("pageCount", 10))));
		Intent search = flag("Search_Course_Service_Flag").putExtra("keyWord", "英语").putExtra("curPage", 1);
		assertArrayEquals(new String[] { "3", "5" }, ids(data("Search_Action", search)));
		// The reply intent carries the request's keyWord back, so a screen can tell which search a
		// reply belongs to.
		assertEquals("英语", received.get(0).getStringExtra("keyWord"));

		JSONArray comments = data("Course_Comment_Action", flag("Get_Course_Comm_Service_Flag")
				.putExtra("courseId", "1").putExtra("curPage", 2).putExtra("pageCount", 1)).getJSONArray("comment");
		assertEquals(1, comments.length());
		// curPage comes back on the reply as well, here 2 from the request.
		assertEquals(2, received.get(0).getIntExtra("curPage", 0));
		assertEquals("<p>学完全部课时，每章测试成绩60分以上。</p>", data("Course_Info_Action",
				flag("Course_Info_Service_Flag").putExtra("courseId", "1").putExtra("userId", 1001L)).getString("requireMsg"));
		JSONObject detail = data("Course_Details_Action",
				flag("Course_Details_Service_Flag").putExtra("courseId", "2").putExtra("tag", "more"));
		assertEquals(1, detail.getJSONObject("drirectory").getJSONArray("detailList").length());
		assertEquals("more", received.get(0).getStringExtra("tag"));
		JSONObject first = data("Course_Grade_Action", flag("Course_Grade_Service_Flag").putExtra("courseId", "2")
				.putExtra("star", 5).putExtra("content", "讲得很好")).getJSONArray("comment").getJSONObject(0);
		assertEquals("讲得很好", first.getString("content"));
		assertEquals(5, first.getInt("commStar"));

		// progress reported online and offline is kept: two of course 1's four lectures are over
		assertEquals(101, data("Real_Time_Update_Action", flag("Real_Time_Update_Service_Flag").putExtra("courseId", "1")
				.putExtra("lectureId", 101L).putExtra("progress", 30).putExtra("isOver", 2)).getInt("lectureId"));
		// The offline list is a JSON string of progress records; count reports how many were
		// taken, here the single one for lecture 102.
		assertEquals(1, data("Progress_Update_List_Action", flag("Progress_Update_List_Service_Flag")
				.putExtra("userId", 1001L)
				.putExtra("progresses", "[{courseId:\"1\",lectureId:102,progress:3,videoOver:\"2\"}]")).getInt("count"));
		JSONObject course = data("Course_Resources_Action", flag("Course_Resources_Service_Flag").putExtra("courseId", "1"));
		assertEquals("1", received.get(0).getStringExtra("courseId"));
		// With two of four lectures over, progress is 2 / 4 = 50 percent, and the last lecture is
		// 102, the one reported offline after 101.
		assertEquals(50, course.getInt("progress"));
		assertEquals(102, course.getInt("lastLectureId"));

		// a passed chapter 11 test opens chapter 12
		assertEquals(80, data("submitScore", flag("Submit_Score_Service_Flag").putExtra("chapterId", 11L)
				.putExtra("score", 80)).getInt("bestScore"));
		// Chapter 12 can be learned only because chapter 11 was passed with 80 just above.
		assertTrue(data("Can_Next_Action", flag("Can_Next_Service_Flag").putExtra("chapterId", 12L))
				.getBoolean("canLearning"));
		JSONObject test = data("Get_Test_Action",
				flag("Get_Test_Service_Flag").putExtra("chapterId", 11L).putExtra("itemsCount", 3));
		assertEquals(3, test.getJSONArray("topics").length());
		// times reads 1 here, after the one score submitted above.
		assertEquals(1, test.getInt("times"));
	}

	@Test
	public void categoryFetchAfterMyCoursesFillsTheCategoryList() {
		Host.signIn();
		// Sign-in fills the category list without blocking, so the test waits until three entries
		// are there.
		Host.waitFor(() -> app.categoryList.size() >= 3);
		List<String> names = new ArrayList<String>();
		for (Category c : app.categoryList) {
			names.add(c.id + c.name);
		}
		// Each entry is id followed by name, in the order the list holds them.
		assertEquals("[1计算机, 2经济管理, 3外语]", names.toString());
	}

	/** Without a session: only the timeout is broadcast, and the category fetch leaves its list. */
	@Test
	public void withoutSessionOnlyTheSessionTimeOutIsBroadcast() {
		// No signIn here, so the request has no session to go with it.
		Intent back = reply(flag("Get_Course_Comm_Service_Flag").putExtra("courseId", "1"));
		// The condition is already true. This call is placed so that anything the service sends
		// after the first reply is in received before it is counted.
		Host.waitFor(() -> true);
		assertEquals(Constants.Session_Time_Out_Action, back.getAction());
		assertNull(back.getStringExtra("backFromServer"));
		assertEquals(1, received.size());

		// the category fetch on a timed-out session leaves the list as it was and does not throw
		Category kept = new Category();
		app.categoryList.add(kept);
		// Calling onHandleIntent on the test thread means the list can be checked as soon as the
		// call returns.
		Robolectric.buildService(ZhiTuService.class).create().get()
				.onHandleIntent(flag(Constants.More_Course_category_Service_Flag));
		assertEquals(1, app.categoryList.size());
		assertEquals(kept, app.categoryList.get(0));
	}

	/** A category reply whose data holds no categorys leaves the list as it was, without a crash. */
	@Test
	public void categoryReplyWithoutCategoriesLeavesTheList() throws Exception {
		// Port 0 lets the system choose a free port; the URL reads it back through
		// getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A successful reply whose data object has no categories in it.
			byte[] body = "{\"returnCode\":200,\"msg\":\"成功\",\"data\":{}}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String prefix = Constants.Http_ZhiTu_Prefix;
		Constants.Http_ZhiTu_Prefix = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		try {
			Robolectric.buildService(ZhiTuService.class).create().get()
					.onHandleIntent(flag(Constants.More_Course_category_Service_Flag));
			// Nothing is signed in, so the list starts empty and is expected to stay empty.
			assertTrue(app.categoryList.isEmpty());
		} finally {
			Constants.Http_ZhiTu_Prefix = prefix;
			server.stop(0);
		}
	}

	@Test
	public void networkFailureBroadcastsCode111OnTheAction() {
		String prefix = Constants.Http_ZhiTu_Prefix;
		// This prefix is expected to fail to connect.
		Constants.Http_ZhiTu_Prefix = "http://www.study-portal.example:1/";
		try {
			Intent back = reply(flag("Get_Course_Comm_Service_Flag").putExtra("courseId", "1").putExtra("curPage", 3));
			assertEquals(P + "Course_Comment_Action", back.getAction());
			String body = back.getStringExtra("backFromServer");
			// The failure comes inside the reply body as Code_Network_Failed, on the request's own
			// action, not as a session timeout.
			assertEquals(Constants.Code_Network_Failed, ParseHelper.getReturnCode(body));
			assertEquals("网络连接失败，请稍后再试", ParseHelper.getReturnMsg(body));
			// The request's curPage is still echoed when the network fails.
			assertEquals(3, back.getIntExtra("curPage", 0));
		} finally {
			Constants.Http_ZhiTu_Prefix = prefix;
		}
	}

	@Test
	public void queuedImagesAreDownloadedIntoTheImageFolderOnce() throws Exception {
		// A relative path, so the folder is resolved against the working directory of the test
		// run.
		File folder = new File(Constants.ZhiTu_Folder_Name);
		File kept = new File(folder, "files/head/t1.png");
		kept.getParentFile().mkdirs();
		// An image already on disk with the content "old"; the download is expected to leave it
		// alone.
		Files.write(kept.toPath(), "old".getBytes());
		// The "../" path in the queue below would resolve here, beside the image folder instead of
		// inside it; neither the file nor its ".temp" may appear.
		File outside = new File(folder.getParentFile(), "files/cover/c2.png");
		app.imgList.add(new Image("files/cover/c1.png", Image.Course_Img));
		app.imgList.add(new Image("files/head/t1.png", Image.Head_Img));
		app.imgList.add(new Image("../files/cover/c2.png"));
		// A file the portal is not expected to have, so no local copy should be created for it.
		app.imgList.add(new Image("files/cover/none.png"));
		app.startImgDownService();
		// Waits for the first broadcast, then gives one more pass so that a second broadcast would
		// be counted.
		Host.waitFor(() -> !received.isEmpty());
		Host.waitFor(() -> true);

		// One Img_Down_Ok broadcast covers the whole queue.
		assertEquals(1, received.size());
		assertEquals(Constants.Img_Down_Ok_Action, received.get(0).getAction());
		assertTrue(app.imgUrls.isEmpty());
		// The downloaded bytes must equal the source file under stubs/portal.
		assertArrayEquals(Files.readAllBytes(new File("stubs/portal/files/cover/c1.png").toPath()),
				Files.readAllBytes(new File(folder, "files/cover/c1.png").toPath()));
		assertEquals("old", new String(Files.readAllBytes(kept.toPath())));
		assertFalse(outside.exists() || new File(outside.getPath() + ".temp").exists());
		assertFalse(new File(folder, "files/cover/none.png").exists());
	}
}
