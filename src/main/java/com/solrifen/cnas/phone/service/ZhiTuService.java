/*
 * An IntentService that turns each incoming intent, chosen by its "ServiceFlag" extra, into one
 * form-encoded POST against Constants.Http_ZhiTu_Prefix and hands the raw reply back to the app as
 * a broadcast. Most branches read extras with defaults, build name-value pairs and call
 * commExecute with a reply action and an optional bundle. commExecute attaches the application's
 * SessionId cookie, posts, and on status 200 broadcasts either a session-timeout action or the
 * given action carrying "backFromServer" plus the bundle. The category request differs: it parses
 * the reply itself and appends into the application's shared categoryList instead of broadcasting.
 * IntentService runs intents one at a time on a worker thread, so these blocking network calls
 * execute in order and never on the UI thread.
 */
package com.solrifen.cnas.phone.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.ZhituApplication;
import com.solrifen.cnas.phone.entity.Category;
import com.solrifen.cnas.phone.logic.ParseHelper;
import com.solrifen.cnas.phone.util.LogUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields besides TAG, so each request builds its own client and parameter list and
 * nothing carries over between intents.
 */
public class ZhiTuService extends IntentService {
	public static final String TAG = "ZhiTuService";

	public ZhiTuService() {
		super("ZhiTuService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing flag or one that matches no branch falls through every test, so the intent is
		// dropped with no request and no broadcast. Calling equals on the literal keeps a null
		// flag from throwing.
		String flag = intent.getStringExtra("ServiceFlag");
		if ("My_Course_Service_Flag".equals(flag)) {
			LogUtil.w(TAG,"----- onHandleIntent ----- 我的课程   过时了废弃 ---------");
			// 课程列表
			int curPage = intent.getIntExtra("curPage", 1);
			// This branch ignores any pageCount extra and always uses the fixed course page size.
			int pageCount = Constants.CoursePageCount;
			startMyCourse(curPage, pageCount);
		} else if ("Course_Resources_Service_Flag".equals(flag)) {
			LogUtil.w(TAG,"----- onHandleIntent ----- 资源列表 ---------");
			// 资源列表
			String courseId = intent.getStringExtra("courseId");
			getResources(courseId);

		} else if ("Get_Course_Comm_Service_Flag".equals(flag)) {
			LogUtil.w(TAG,"----- onHandleIntent ----- 获取课程评价 ---------");
			// 获取课程评价
			long userId = intent.getLongExtra("userId", -1);
			String courseId = intent.getStringExtra("courseId");
			int curPage = intent.getIntExtra("curPage", 1);
			int pageCount = intent.getIntExtra("pageCount", Constants.CommentPageCount);

			getComments(userId, courseId, curPage, pageCount);

		} else if ("Course_Info_Service_Flag".equals(flag)) {
			LogUtil.w(TAG,"----- onHandleIntent ----- 课程信息 (已选课程，包括课程描述、讲师介绍、考核标准) ---------");
			// 课程信息 (已选课程，包括课程描述、讲师介绍、考核标准)
			long userId = intent.getLongExtra("userId", -1);
			String courseId = intent.getStringExtra("courseId");
			getCourseInfos(userId, courseId);
		} else if ("More_Course_category_Service_Flag".equals(flag)) {
			LogUtil.w(TAG,"----- onHandleIntent ----- 课程类别 ---------");
			startCourseCategory();
		} else if ("More_Course_Service_Flag".equals(flag)) {
			LogUtil.w(TAG,"----- onHandleIntent ----- 更多课程  ---------");
			// 更多课程
			long categoryId=intent.getLongExtra("categoryId", -1);
			int curPage = intent.getIntExtra("curPage", 1);
			long userId = intent.getLongExtra("userId", -1);
			int pageCount = intent.getIntExtra("pageCount", Constants.CoursePageCount);
			
			// -1 is the "no category" sentinel and is also the default when the extra is missing.
			// For example, categoryId 7 sends curPage, pageCount and categoryId=7, while an absent
			// extra sends only curPage and pageCount.
			if(categoryId==-1){
				startMoreCourse(userId, curPage, pageCount);	
			}else{
				startMoreCourse(userId, curPage, pageCount,categoryId);	
			}

		} else if ("Search_Course_Service_Flag".equals(flag)) {
			LogUtil.w(TAG,"----- onHandleIntent ----- 搜索课程  ---------");
			// 搜索课程
			int curPage = intent.getIntExtra("curPage", 1);
			long userid = intent.getLongExtra("userId", -1);
			int pageCount = intent.getIntExtra("pageCount", Constants.CoursePageCount);
			String keyWord = intent.getStringExtra("keyWord");
			
			startSearch(userid, curPage, pageCount, keyWord);

		} else if ("Course_Details_Service_Flag".equals(flag)) {
			LogUtil.w(TAG,"----- onHandleIntent ----- 课程详情 (更多课程，包括目录、评论、简介) ---------");
			// 课程详情 (更多课程，包括目录、评论、简介)
			String courseId = intent.getStringExtra("courseId");
			int curPage = intent.getIntExtra("curPage", 1);
			int pageCount = intent.getIntExtra("pageCount", Constants.CommentPageCount);
			String tag = intent.getStringExtra("tag");

			getCourseDetail(courseId, curPage, pageCount, tag);
		} else if ("Course_Grade_Service_Flag".equals(flag)) {
			LogUtil.d(TAG,"----- onHandleIntent ----- 课程评分评价 ---------");
			// 课程评分评价
			long userId = intent.getLongExtra("userId", -1);
			String courseId = intent.getStringExtra("courseId");
			// Without a "star" extra the rating sent is 4.
			int star = intent.getIntExtra("star", 4);
			String content = intent.getStringExtra("content");
			int pageCount = intent.getIntExtra("pageCount", Constants.CommentPageCount);

			courseGrade(userId, courseId, star, content, pageCount);
		} else if ("Real_Time_Update_Service_Flag".equals(flag)) {
			LogUtil.w(TAG,"----- onHandleIntent ----- 进度更新（实时） ---------");
			// 进度更新
			String courseId = intent.getStringExtra("courseId");
			long lectureId = intent.getLongExtra("lectureId", -1);
			int progress = intent.getIntExtra("progress", 0);
			// isOver defaults to 1 and goes to the server under the field name "videoOver".
			int isOver = intent.getIntExtra("isOver", 1);

			updateProgerss(courseId, lectureId, progress, isOver);
		} else if ("Progress_Update_List_Service_Flag".equals(flag)) {
			LogUtil.w(TAG,"----- onHandleIntent ----- 进度更新（离线学习，后上线） ---------");
			// pad.updateDurationOffline.do
			// 进度更新
			long userId = intent.getLongExtra("userId", -1);
			String progresses = intent.getStringExtra("progresses");
			// The progresses string is passed through unchanged as one form field, so its format
			// is whatever the caller built.
			updateProgerss(userId, progresses);

		} else if ("Submit_Score_Service_Flag".equals(flag)) {
			LogUtil.w(TAG,"----- onHandleIntent ----- 提交测试结果  ---------");
			// 提交测试结果
			long userId = intent.getLongExtra("userId", -1);
			long chapterId = intent.getLongExtra("chapterId", -1);
			int score = intent.getIntExtra("score", 0);

			submitScore(userId, chapterId, score);

		} else if ("Can_Next_Service_Flag".equals(flag)) {
			LogUtil.w(TAG,"----- onHandleIntent ----- 判断能否进入下一讲学习  ---------");
			long userId = intent.getLongExtra("userId", -1);
			long chapterId = intent.getLongExtra("chapterId", -1);

			canNext(userId, chapterId);

		} else if ("Get_Test_Service_Flag".equals(flag)) {
			LogUtil.w(TAG,"----- onHandleIntent ----- 请求测试数据  ---------");
			long userId = intent.getLongExtra("userId", -1);
			long chapterId = intent.getLongExtra("chapterId", -1);
			// Without an explicit count the request asks for Constants.Test_Items_Count items.
			int itemsCount = intent.getIntExtra("itemsCount", Constants.Test_Items_Count);

			getTestData(userId, chapterId, itemsCount);
		}
	}

	// pad.test.do
	private void getTestData(long userId, long chapterId, int itemsCount) {
		LogUtil.i(TAG, "222请求测试数据 url: " + Constants.Http_ZhiTu_Prefix
				+ "pad.test.do");
		LogUtil.i(TAG, "222请求测试数据 : userId=" + userId + "&chapterId="
				+ chapterId + "&itemsCount=" + itemsCount);

		// The capacity argument only sizes the list at the start; adding more pairs still works.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs
				.add(new BasicNameValuePair("chapterId",String.valueOf(chapterId)));
		nameValuePairs.add(new BasicNameValuePair("itemsCount", String
				.valueOf(itemsCount)));

		// A null bundle means the reply broadcast carries only the backFromServer extra.
		commExecute("pad.test.do", nameValuePairs,
				"com.solrifen.cnas.phone.Get_Test_Action", null);
	}

	private void courseGrade(long userId, String courseId, int star,
			String content, int pageCount) {
		LogUtil.i(TAG, "课程评分评价 url: " + Constants.Http_ZhiTu_Prefix
				+ "pad.courseComment.do");
		LogUtil.i(TAG, "课程评分评价 : userId=" + userId + "&courseId="
				+ courseId + "&star=" + star + "&content=" + content
				+ "&pageCount=" + pageCount);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("courseId", courseId));
		nameValuePairs.add(new BasicNameValuePair("star", String.valueOf(star)));
		nameValuePairs.add(new BasicNameValuePair("content", content));
		nameValuePairs.add(new BasicNameValuePair("pageCount", String
				.valueOf(pageCount)));

		// The comment reply is broadcast with no echoed extras, so receivers get only the server
		// text.
		commExecute("pad.courseComment.do", nameValuePairs,
				"com.solrifen.cnas.phone.Course_Grade_Action", null);
	}

	private void updateProgerss(String courseId, long lectureId, int progress,
			int isOver) {
		LogUtil.i(TAG, "实时更新进度 url: " + Constants.Http_ZhiTu_Prefix
				+ "pad.updateMyDuration.do");
		LogUtil.i(TAG, "实时更新进度 : courseId=" + courseId + "&lectureId="
				+ lectureId + "&progress=" + progress + "&videoOver=" + isOver);

		// courseId is logged but not added to the form; only lectureId, progress and videoOver are
		// posted.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("lectureId", String
				.valueOf(lectureId)));
		nameValuePairs.add(new BasicNameValuePair("progress", String
				.valueOf(progress)));
		nameValuePairs.add(new BasicNameValuePair("videoOver", String
				.valueOf(isOver)));

		commExecute("pad.updateMyDuration.do",
				nameValuePairs,
				"com.solrifen.cnas.phone.Real_Time_Update_Action", null);
	}

	private void submitScore(long userId, long chapterId, int score) {
		LogUtil.i(TAG, "222提交测试结果  url: " + Constants.Http_ZhiTu_Prefix
				+ "pad.submitScore.do");
		LogUtil.i(TAG, "222提交测试结果 : userId=" + userId + "&chapterId="
				+ chapterId + "&score=" + score);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs
				.add(new BasicNameValuePair("chapterId", String.valueOf(chapterId)));
		nameValuePairs.add(new BasicNameValuePair("score", String
				.valueOf(score)));

		// The reply is broadcast under the plain action string "submitScore", so a receiver must
		// register exactly that string to get it.
		commExecute("pad.submitScore.do", nameValuePairs, "submitScore", null);
	}

	// pad.next.do
	private void canNext(long userId, long chapterId) {
		LogUtil.e(TAG, "判断能否进入下一讲学习  url: " + Constants.Http_ZhiTu_Prefix
				+ "pad.next.do");
		LogUtil.e(TAG, "判断能否进入下一讲学习 : userId=" + userId + "&chapterId="
				+ chapterId);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs
				.add(new BasicNameValuePair("chapterId", String.valueOf(chapterId)));

		// Only chapterId is posted; the user is identified by the session cookie that commExecute
		// adds.
		commExecute("pad.next.do", nameValuePairs,
				"com.solrifen.cnas.phone.Can_Next_Action", null);
	}

	// pad.updateDurationOffline.do
	private void updateProgerss(long userId, String progresses) {
		LogUtil.i(TAG, "更新进度（离线学习，后上线） url: " + Constants.Http_ZhiTu_Prefix
				+ "pad.updateDurationOffline.do");
		LogUtil.i(TAG, "更新进度（离线学习，后上线） : userId=" + userId + "&progresses="
				+ progresses);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		// Unlike the real-time update, this offline batch posts userId explicitly along with the
		// progresses.
		nameValuePairs.add(new BasicNameValuePair("userId", String
				.valueOf(userId)));
		nameValuePairs
				.add(new BasicNameValuePair("progresses", progresses));

		commExecute("pad.updateDurationOffline.do", nameValuePairs,
				"com.solrifen.cnas.phone.Progress_Update_List_Action", null);
	}

	// pad.selectedCourseDetail.do
	private void getCourseInfos(long userId, String courseId) {
		LogUtil.d(TAG, "获取课程详情信息 请求 = url：" + Constants.Http_ZhiTu_Prefix
				+ "pad.selectedCourseDetail.do");
		LogUtil.d(TAG, "获取课程详情信息 请求 = userId=" + userId + "&courseId="
				+ courseId);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs
				.add(new BasicNameValuePair("courseId", courseId));
		// Both courseId and userId are posted, in that order.
		nameValuePairs.add(new BasicNameValuePair("userId", String
				.valueOf(userId)));

		commExecute("pad.selectedCourseDetail.do", nameValuePairs,
				"com.solrifen.cnas.phone.Course_Info_Action", null);
	}

	// pad.courseDetail.do
	private void getCourseDetail(String courseId, int curPage, int pageCount,
			String tag) {
		LogUtil.d(TAG, "222请求 课程信息(更多页面) ------ url:"
				+ Constants.Http_ZhiTu_Prefix
				+ "pad.courseDetail.do");
		LogUtil.d(TAG, "222请求 课程信息(更多页面) ------ courseId=" + courseId
				+ "&curPage=" + curPage + "&pageCount=" + pageCount);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs
				.add(new BasicNameValuePair("courseId", courseId));
		nameValuePairs.add(new BasicNameValuePair("curPage", String
				.valueOf(curPage)));
		nameValuePairs.add(new BasicNameValuePair("pageCount", String
				.valueOf(pageCount)));

		// tag is never sent to the server; it rides in the bundle so the reply broadcast returns
		// it next to backFromServer.
		Bundle bundle = new Bundle();
		bundle.putString("tag", tag);

		commExecute("pad.courseDetail.do", nameValuePairs,
				"com.solrifen.cnas.phone.Course_Details_Action", bundle);
	}

	private void startMyCourse(int curPage, int pageCount) {
		LogUtil.i(TAG, "222我的课程的请求 url: " + Constants.Http_ZhiTu_Prefix
				+ "pad.myCourse.do");
		LogUtil.i(TAG, "222我的课程的请求 : curPage=" + curPage + "&pageCount="
				+ pageCount);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs
				.add(new BasicNameValuePair("curPage", String.valueOf(curPage)));
		nameValuePairs.add(new BasicNameValuePair("pageCount", String
				.valueOf(pageCount)));

		Bundle bundle = new Bundle();
		// curPage is echoed into the reply broadcast so the receiver can match the response to the
		// page it asked for.
		bundle.putInt("curPage", curPage);

		commExecute("pad.myCourse.do", nameValuePairs,
				"com.solrifen.cnas.phone.My_Course_Action", bundle);
	}

	/**
	 * Performs its own blocking POST with no form body and no from_os header, and writes its
	 * result into shared application state rather than broadcasting.
	 */
	private void startCourseCategory() {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(Constants.Http_ZhiTu_Prefix
				+ "pad.getCategory.do");

		// The application object owns SessionId and categoryList; this method reads the former and
		// appends to the latter.
		ZhituApplication app = (ZhituApplication) getApplication();
		
		LogUtil.w(TAG, "请求课程类别  ::::::: ");
		LogUtil.i(TAG, "请求课程类别 url: " + Constants.Http_ZhiTu_Prefix
				+ "pad.getCategory.do");
		httppost.setHeader("Cookie", app.SessionId);
		LogUtil.d(TAG, "传给服务的Cookie: ");
		try {
			HttpResponse response = httpclient.execute(httppost);
			int code = response.getStatusLine().getStatusCode();

			// On any non-200 status, or when "data" or its "categorys" is missing, the category
			// list is left as it was.
			if (code == 200) {
				String backFromServer = EntityUtils
						.toString(response.getEntity());
				LogUtil.d(TAG, "课程类别 backFromServer = " + backFromServer);
				
				JSONObject json = new JSONObject(backFromServer);
				JSONArray categorys=json.getJSONObject("data").getJSONArray("categorys");
				// parseCategory appends to whatever categoryList already holds, and nothing in
				// this method clears it first.
				parseCategory(categorys, app.categoryList);
				
				LogUtil.w(TAG, "课程类别, 所有课程  ----- 解析后的数据：");
				for(Category p : app.categoryList){
					LogUtil.w(TAG, "类别：" + p.toPrint());
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on every caught failure, releasing the connections of this
			// one-off client.
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Converts each array element into a Category. Missing keys fall back to optLong's 0 and
	 * optString's empty string. For example, [{"categoryId":3,"categoryName":"A"}] appends one
	 * Category with id 3 and name "A".
	 */
	private void parseCategory(JSONArray array,
			List<Category> categoryList) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject pJson = array.optJSONObject(i);
			
			Category cat=new Category();
			cat.id=pJson.optLong("categoryId");
			cat.name=pJson.optString("categoryName");
			
			categoryList.add(cat);
		}
	}

	// pad.moreCourse.do
	private void startMoreCourse(long userId, int curPage, int pageCount) {
		LogUtil.d(TAG, "222请求更多课程 url: " + Constants.Http_ZhiTu_Prefix
				+ "pad.moreCourse.do");
		LogUtil.d(TAG, "222请求更多课程 : userId=" + userId + "&curPage=" + curPage
				+ "&pageCount=" + pageCount);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs
				.add(new BasicNameValuePair("curPage", String.valueOf(curPage)));
		nameValuePairs.add(new BasicNameValuePair("pageCount", String
				.valueOf(pageCount)));

		Bundle bundle = new Bundle();
		bundle.putInt("curPage", curPage);

		commExecute("pad.moreCourse.do", nameValuePairs,
				"com.solrifen.cnas.phone.More_Course_Action", bundle);
	}

	/**
	 * Same request as the three-argument overload but adds categoryId as a third form field, so
	 * the server can narrow the list; the reply uses the same More_Course_Action.
	 */
	private void startMoreCourse(long userId, int curPage, int pageCount, long categoryId) {
		LogUtil.d(TAG, "222请求更多课程 url: " + Constants.Http_ZhiTu_Prefix
				+ "pad.moreCourse.do");
		LogUtil.d(TAG, "222请求更多课程 : userId=" + userId + "&curPage=" + curPage
				+ "&pageCount=" + pageCount+"&categoryId="+categoryId);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs
				.add(new BasicNameValuePair("curPage", String.valueOf(curPage)));
		nameValuePairs.add(new BasicNameValuePair("pageCount", String
				.valueOf(pageCount)));
		nameValuePairs.add(new BasicNameValuePair("categoryId", String
				.valueOf(categoryId)));

		Bundle bundle = new Bundle();
		bundle.putInt("curPage", curPage);

		commExecute("pad.moreCourse.do", nameValuePairs,
				"com.solrifen.cnas.phone.More_Course_Action", bundle);
	}

	private void startSearch(long userId, int curPage, int pageCount,
			String keyWord) {
		// This method logs only its arguments and not the URL.
		LogUtil.w(TAG, "222请求搜索课程 userId: " + userId + ", curPage: " + curPage
				+ ", pageCount: " + pageCount + ", keyWord:" + keyWord);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs
				.add(new BasicNameValuePair("curPage", String.valueOf(curPage)));
		nameValuePairs.add(new BasicNameValuePair("pageCount", String
				.valueOf(pageCount)));
		nameValuePairs.add(new BasicNameValuePair("keyWord", keyWord));

		Bundle bundle = new Bundle();
		bundle.putInt("curPage", curPage);
		// Both the page and the keyword are echoed back so the receiver can tell which search and
		// page the reply answers.
		bundle.putString("keyWord", keyWord);

		// Posts to the same endpoint as the course list with keyWord added. Replies come back
		// under Search_Action, so listeners for More_Course_Action don't receive them.
		commExecute("pad.moreCourse.do", nameValuePairs,
				"com.solrifen.cnas.phone.Search_Action", bundle);
	}

	private void getResources(String courseId) {
		LogUtil.i(TAG, "222资源列表 、进度信息请求 url: " + Constants.Http_ZhiTu_Prefix
				+ "pad.selectedCourse.do");
		LogUtil.i(TAG, "222资源列表 、进度信息请求 : courseId=" + courseId);

		// pad.selectedCourse.do
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("courseId", courseId));

		Bundle bundle = new Bundle();
		// courseId is echoed so the receiver knows which course the resource list belongs to.
		bundle.putString("courseId", courseId);

		commExecute("pad.selectedCourse.do", nameValuePairs,
				"com.solrifen.cnas.phone.Course_Resources_Action", bundle);
	}

	private void getComments(long userId, String courseId, int curPage,
			int pageCount) {
		// 获取课程评论 pad.courseCommentList.do
		LogUtil.i(TAG, "222查看课程评价 请求  url: " + Constants.Http_ZhiTu_Prefix
				+ "pad.courseCommentList.do");
		LogUtil.i(TAG, "222查看课程评价 : userId=" + userId + "&courseId=" + courseId
				+ "&curPage=" + curPage + "&pageCount=" + pageCount);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("courseId", courseId));
		nameValuePairs.add(new BasicNameValuePair("curPage", String
				.valueOf(curPage)));
		nameValuePairs.add(new BasicNameValuePair("pageCount", String
				.valueOf(pageCount)));

		Bundle bundle = new Bundle();
		bundle.putString("courseId", courseId);
		// The course and page are both echoed so the receiver can place the comment page under the
		// right course.
		bundle.putInt("curPage", curPage);

		commExecute("pad.courseCommentList.do", nameValuePairs,
				"com.solrifen.cnas.phone.Course_Comment_Action", bundle);

	}

	/**
	 * Shared request path for every branch except categories. Broadcast outcomes: status 200
	 * broadcasts the session-timeout action or the given action; any other status broadcasts
	 * nothing. An IOException, which includes ClientProtocolException, broadcasts a fixed error
	 * body under the given action. An UnsupportedEncodingException is only printed.
	 */
	private void commExecute(String tailUrl,
			List<NameValuePair> nameValuePairs, String action, Bundle bundle) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(Constants.Http_ZhiTu_Prefix + tailUrl);

		try {
			// The application's SessionId is sent verbatim as the Cookie header; this is how the
			// server ties the request to the logged-in user.
			httppost.setHeader("Cookie",
					((ZhituApplication) getApplication()).SessionId);
			// Parameters are form-encoded as UTF-8, so the Chinese text in content or keyWord
			// survives the POST.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					"utf-8"));
			httppost.addHeader("from_os", "android_pad");

			HttpResponse response;
			response = httpclient.execute(httppost);
			int code = response.getStatusLine().getStatusCode();

			if (code == 200) {
				String backFromServer = EntityUtils
						.toString(response.getEntity());
				LogUtil.d(TAG, "backFromServer = " + backFromServer);
				// When the reply's return code equals Constants.Code_Session_Time_Out, only the
				// timeout broadcast goes out and the caller's own action receives nothing.
				if (ParseHelper.getReturnCode(backFromServer) == Constants.Code_Session_Time_Out) {
					// 处理session校验不过
					Intent intent = new Intent(
							"com.solrifen.cnas.phone.Session_Time_Out_Action");
					// setPackage limits delivery to receivers in this app's package.
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
				} else {
					Intent intent = new Intent(action);
					intent.setPackage(getPackageName());
					intent.putExtra("backFromServer", backFromServer);
					if (bundle != null) {
						// The bundle's entries are merged beside backFromServer, so receivers read
						// echoed keys such as curPage or courseId from the same intent.
						intent.putExtras(bundle);
					}
					sendBroadcast(intent);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// This fixed JSON-like body with returnCode 111 is broadcast under the caller's
			// action, so receivers parse a network failure the same way they parse a server reply.
			String error = "{msg:\"网络连接失败，请稍后再试\",returnCode:111}";

			Intent intent = new Intent(action);
			intent.setPackage(getPackageName());
			intent.putExtra("backFromServer", error);
			if (bundle != null) {
				intent.putExtras(bundle);
			}
			sendBroadcast(intent);
		} finally {
			// Each call creates its own DefaultHttpClient, and shutting down its connection
			// manager here frees it whatever the outcome.
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Only delegates to IntentService, which sets up the worker thread that runs onHandleIntent.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Only delegates. IntentService stops itself once its queue of intents is empty.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
