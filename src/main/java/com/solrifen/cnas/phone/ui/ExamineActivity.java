/*
 * Shows the exam score and exam requirements for one course, fetched from the server by the
 * courseId in the launching Intent. When the network is up, onCreate's call to initData posts that
 * id with the session cookie, and the HTTP callback hands the reply text to courseExamineAction.
 * On success that method calls flushInfoData to fill courseInfo and requireMsg, then setViewData
 * copies them into the views, so those two calls must stay in that order. The progress dialog
 * opened in onStart is closed in onFailure or at the end of courseExamineAction.
 */
package com.solrifen.cnas.phone.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.ZhituApplication;
import com.solrifen.cnas.phone.entity.course.CourseInfo;
import com.solrifen.cnas.phone.util.CommonUtil;
import com.solrifen.cnas.phone.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ExamineActivity extends Activity {
	
	private String TAG = "ExamineActivity";
	
	private ZhituApplication app;
	private String courseId;
	private CourseInfo courseInfo;
	/**
	 * Fallback text shown in the WebView; a successful reply replaces it with the server's
	 * requireMsg.
	 */
	private String requireMsg = "暂无数据，请稍后再试。";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.examine);
		initData();
		app.addActivity(this);
	}
	
	private void initData(){
		app = (ZhituApplication) getApplication();
		Intent intent = getIntent();
		
		courseId = intent.getStringExtra("courseId");
		// An empty holder is created first so flushInfoData has an object to write courseScore
		// into.
		courseInfo = new CourseInfo();
		
		// When offline no request is sent, so no dialog appears and the views keep their layout
		// defaults.
		if (CommonUtil.isNetworkAvilable(getApplicationContext())) {
			doCourseExamine(courseId);
		} else {
			Toast.makeText(this, "请检查网络连接!", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void doCourseExamine(String courseId){
		RequestParams params = new RequestParams();
		// The session id goes in as the Cookie header so the request carries the logged-in
		// session.
		params.setHeader("Cookie", app.SessionId);
		params.addQueryStringParameter("courseId", courseId);

		LogUtil.d(TAG, "请求已选课程课程详情   参数 : courseId："+ courseId );
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix
				+ "pad.selectedCourseDetail.do", params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						app.showProgressDialog(ExamineActivity.this);
						LogUtil.i(TAG, "已选课程课程详情  请求  url: "
								+ Constants.Http_ZhiTu_Prefix
								+ "pad.selectedCourseDetail.do");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d(TAG, "已选课程课程详情   返回： "
								+ responseInfo.result);
						// The dialog stays open here; courseExamineAction closes it after the
						// views are updated.
						courseExamineAction(responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						app.dismissProgressDialog();
						Toast.makeText(ExamineActivity.this, R.string.on_failure_warn,
								Toast.LENGTH_SHORT).show();
					}
				});
	}
	
	
	public void courseExamineAction(String result) {

		// If the reply is not valid JSON, these defaults stay: returnCode is 0, the generic error
		// message is kept and root stays null.
		int returnCode = 0;
		String returnMsg = "服务器或网络出现错误，请稍后再试~";
		JSONObject root = null;
		try {
			root = new JSONObject(result);
			// 解析返回码和返回客户端的消息
			returnCode = root.optInt("returnCode", 0);
			returnMsg = root.optString("msg", returnMsg);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		if (Constants.Code_Return_Success == returnCode) {// 返回成功
			// Must run before setViewData, which only reads the fields this call fills.
			flushInfoData(root);
			setViewData();
		} else if (Constants.Code_Session_Time_Out == returnCode) {
			// A timed-out session is only announced by broadcast, and nothing on this screen
			// changes.
			Intent intent = new Intent("com.solrifen.cnas.phone.Session_Time_Out_Action");
			sendBroadcast(intent);
		} else {
			Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
		}
		app.dismissProgressDialog();
	}
	
	public void flushInfoData(JSONObject root) {
		if (root != null) {
			JSONObject data = root.optJSONObject("data");
			JSONObject examRequirements = data.optJSONObject("examRequirements");
			// The score is read as a double and narrowed to float, or 0 if the key is absent; for
			// example 92.5 becomes 92.5f.
			courseInfo.courseScore = (float) examRequirements
					.optDouble("courseScore", 0);
			requireMsg =data.optString("requireMsg",
					"暂无数据，请稍后再试。");
		}
	}
	
	private void setViewData(){
		//设置考核成绩
		TextView examineScoreTxt = (TextView) this
				.findViewById(R.id.examine_score);
		
		// Appending an empty string formats the float, so 92.5f shows as 92.5 and a missing score
		// shows as 0.0.
		examineScoreTxt.setText(courseInfo.courseScore + "");
		
		//设置考核要求（webview）
		WebView webView = (WebView) this.findViewById(R.id.examine_webview);
		if (requireMsg != null) {
			webView.setBackgroundColor(Color.TRANSPARENT); // 透明背景
			// A null base URL loads the string as inline UTF-8 HTML, and the transparent
			// background lets the layout show through.
			webView.loadDataWithBaseURL(null, requireMsg, "text/html", "utf-8", null);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * StatService.onResume and StatService.onPause are paired so the analytics service can time
	 * this page.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 百度统计
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 百度统计
		StatService.onPause(this);
	}
	
}
