/*
 * Shows one selected course's details: the cover, name and rating, an outline of the course, and a
 * profile of the teacher. onCreate reads the course id, name and cover path from the launching
 * Intent into a CourseInfo. It then POSTs the id with the session cookie and builds the static
 * views. When the reply arrives, courseInfoAction parses it, fills the same CourseInfo through
 * flushInfoData and copies it onto the screen in setViewData. Two buttons switch between the
 * course layout and the teacher layout.
 */
package com.solrifen.cnas.phone.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.ZhituApplication;
import com.solrifen.cnas.phone.entity.course.CourseInfo;
import com.solrifen.cnas.phone.util.CommonUtil;
import com.solrifen.cnas.phone.util.LogUtil;
import com.solrifen.cnas.phone.widget.HtmlTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseInfoActivity extends Activity implements View.OnClickListener {

	/**
	 * Shared state: initData creates it from the Intent extras, flushInfoData overwrites its
	 * fields from the reply, and initView and setViewData read it.
	 */
	private CourseInfo courseInfo;
	private ZhituApplication app;
	/**
	 * Kept from the Intent so initView can load the cover before any reply has arrived.
	 */
	private String coverUrl;
	private RelativeLayout coverlayout;
	private LinearLayout courseintroduceLayout;
	private LinearLayout teachintroduceLayout;
	private Button describeBtn;
	private Button introduceBtn;
	private String TAG = "CourseInfoActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.courseinfo);
		// initData must run before initView, because initView reads app and coverUrl, which
		// initData sets. The request it sends answers asynchronously, so the reply is handled
		// after initView has built the views.
		initData();
		initView();
		app.addActivity(this);
	}

	private void initData() {
		app = (ZhituApplication)getApplication();
		String courseId = getIntent().getStringExtra("courseId");
		String courseName = getIntent().getStringExtra("courseName");
		coverUrl = getIntent().getStringExtra("coverUrl");
		courseInfo = new CourseInfo(courseId, courseName);
		courseInfo.courseCoverUrl = coverUrl;
		// Without a network no request is sent, so the rating, outline and teacher views are never
		// filled, and only the name and the cover are shown.
		if (CommonUtil.isNetworkAvilable(getApplicationContext())) {
			doCourseInfo(courseId);
		} else {
			Toast.makeText(this, "请检查网络连接!", Toast.LENGTH_SHORT).show();
		}
	}

	private void doCourseInfo(final String courseId) {
		final RequestParams params = new RequestParams();
		// The session id goes in as the Cookie header, so the server can tie the call to the
		// logged-in user.
		params.setHeader("Cookie", app.SessionId);
		params.addQueryStringParameter("courseId", courseId);
		LogUtil.d(TAG, "请求已选课程课程详情   参数 : courseId：" + courseId);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix
				+ "pad.selectedCourseDetail.do", params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						app.showProgressDialog(CourseInfoActivity.this);
						LogUtil.i(TAG, "已选课程课程详情  请求  url: "
								+ Constants.Http_ZhiTu_Prefix
								+ "pad.selectedCourseDetail.do");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d(TAG, "已选课程课程详情   返回： " + responseInfo.result);
						// The progress dialog opened in onStart is closed at the end of
						// courseInfoAction on this path, and in onFailure on the other path.
						courseInfoAction(responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						app.dismissProgressDialog();
						Toast.makeText(CourseInfoActivity.this,
								R.string.on_failure_warn, Toast.LENGTH_SHORT)
								.show();
					}
				});
	}
	
	public void courseInfoAction(String result){
		// Preset for the case where parsing fails: root stays null and returnCode stays 0, so the
		// branch taken depends on which constant, if any, equals 0. flushInfoData ignores a null
		// root.
		int returnCode = 0;
		String returnMsg = "服务器或网络出现错误，请稍后再试~";
		JSONObject root = null;
		try {
			root = new JSONObject(result);
			returnCode = root.optInt("returnCode", 0);
			// A reply without msg keeps the generic error text above, which the else branch shows
			// in the toast.
			returnMsg = root.optString("msg", returnMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (Constants.Code_Return_Success == returnCode) {
			flushInfoData(root);
			setViewData();
		} else if (Constants.Code_Session_Time_Out == returnCode) {
			// Other components are told that the session expired through this broadcast; this
			// screen fills no data in that case.
			Intent intent = new Intent("com.solrifen.cnas.phone.Session_Time_Out_Action");
			sendBroadcast(intent);
		} else {
			Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
		}
		// Reached on every branch, so the dialog is closed whatever the return code.
		app.dismissProgressDialog();
	}
	
	/**
	 * 解析后刷新数据
	 */
	private void flushInfoData(JSONObject root){
		if(root != null){
			// A missing data, summary or teacher object reads as an empty one, so its fields come
			// out empty (as for a missing field) instead of throwing.
			JSONObject data = root.optJSONObject("data");
			if (data == null) {
				data = new JSONObject();
			}
			// This value replaces the cover path from the Intent in courseInfo, but the cover
			// image was already loaded in initView and is not loaded again.
			courseInfo.courseCoverUrl = data.optString("courseCoverUrl");
			// A missing or non-numeric courseStar falls back to 4.0. The double is narrowed to
			// float for RatingBar.setRating.
			courseInfo.courseStar = (float)data.optDouble("courseStar", 4.0);
			// Missing counts read as 0, and missing strings read as "".
			courseInfo.studentNums = data.optInt("studentNums");
			courseInfo.remainDays = data.optInt("remainDays");
			courseInfo.courseShortDes = data.optString("courseShortDes");
			JSONObject summary = data.optJSONObject("summary");
			if (summary == null) {
				summary = new JSONObject();
			}
			courseInfo.description = summary.optString("description");
			courseInfo.requirements = summary.optString("requirements");
			courseInfo.suitables = summary.optString("suitables");
			courseInfo.targets = summary.optString("targets");
			JSONObject teacher = data.optJSONObject("teacher");
			if (teacher == null) {
				teacher = new JSONObject();
			}
			courseInfo.teacherName = teacher.optString("teacherName");
			courseInfo.teacherHeadUrl = teacher.optString("teacherHeadUrl");
			courseInfo.companyName = teacher.optString("companyName");
			courseInfo.teacherDescription = teacher.optString("teacherDescription");
			courseInfo.achievement = teacher.optString("achievement");
		}
	}

	private void initView() {
		courseintroduceLayout = (LinearLayout) findViewById(R.id.courseinfo_layout_introduce);
		teachintroduceLayout = (LinearLayout) findViewById(R.id.courseinfo_tintroduce_layout);
		//课程封面
		coverlayout = (RelativeLayout) findViewById(R.id.courseinfo_coverlayout);
		// Height is three quarters of the screen width, truncated by the int cast: a width of 1080
		// gives 810, and 1081 gives 810.75, which becomes 810.
		coverlayout.setLayoutParams(new RelativeLayout.LayoutParams(
				app.screenWidth, (int) (app.screenWidth * 0.75)));
		ImageView coverImg = (ImageView) findViewById(R.id.courseinfo_coverimg);
		// The same placeholder is shown while loading, for an empty URI and on failure. Images are
		// cached in memory and on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.course_suf)
				.showImageForEmptyUri(R.drawable.course_suf)
				.showImageOnFail(R.drawable.course_suf).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();
		// The cover path from the Intent is taken as relative to the server prefix.
		String url = Constants.Http_ZhiTu_Prefix + coverUrl;
		ImageLoader.getInstance().displayImage(url, coverImg, options);
		//课程名称
		TextView courseNameTxt = (TextView) findViewById(R.id.courseinfo_course_name);
		courseNameTxt.setText(courseInfo.courseName);
		//描述页签
		describeBtn = (Button) findViewById(R.id.courseinfo_describe_btn);
		introduceBtn = (Button) findViewById(R.id.courseinfo_introduce_btn);
		describeBtn.setOnClickListener(this);
		introduceBtn.setOnClickListener(this);
		// Marks the description tab as active at start. Which layout is visible at start is
		// decided by the layout resource, not here.
		describeBtn.setSelected(true);
	}
	
	/**
	 * Runs only after a successful reply, once flushInfoData has filled courseInfo. It looks up
	 * each view again instead of using fields.
	 */
	private void setViewData(){
		//课程评分
		RatingBar ratingBar = (RatingBar)findViewById(R.id.rating_bar);
		ratingBar.setRating(courseInfo.courseStar);
		TextView coursesStarTxt = (TextView) findViewById(R.id.course_score);
		// Appending "" turns the float into text: 4.0 shows as "4.0" and 4.5 shows as "4.5".
		coursesStarTxt.setText(courseInfo.courseStar + "");
		//课程概述
		HtmlTextView introductionTxt = (HtmlTextView) findViewById(R.id.introduction_txt);
		// The outline and the teacher summary go through HtmlTextView, so their text is treated as
		// HTML. The other fields are set as plain text.
		introductionTxt.setHtmlText(courseInfo.description);
		//学习目标
		TextView targetTxt = (TextView) findViewById(R.id.target_txt);
		targetTxt.setText(courseInfo.targets);
		//适用对象
		TextView objectTxt = (TextView) findViewById(R.id.object_txt);
		objectTxt.setText(courseInfo.suitables);
		//前置要求
		TextView requirementTxt = (TextView) findViewById(R.id.requirement_txt);
		requirementTxt.setText(courseInfo.requirements);
		//教师头像
		ImageView teacherHeadImg = (ImageView) findViewById(R.id.courseinfo_teacher_headimg);
		DisplayImageOptions hoptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar)
				.showImageForEmptyUri(R.drawable.avatar)
				.showImageOnFail(R.drawable.avatar).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();
		// Like the cover, the head image path is relative to the server prefix. If the path is
		// empty, the URL is just the prefix.
		String headUrl = Constants.Http_ZhiTu_Prefix + courseInfo.teacherHeadUrl;
		ImageLoader.getInstance().displayImage(headUrl, teacherHeadImg,
				hoptions, null);
		//教师姓名
		TextView teacherNameTxt = (TextView) findViewById(R.id.teacher_name_txt);
		teacherNameTxt.setText(courseInfo.teacherName);
		//所属公司
		TextView companyNameTxt = (TextView) findViewById(R.id.company_txt);
		companyNameTxt.setText(courseInfo.companyName);
		//教学简历
		HtmlTextView tDescTxt = (HtmlTextView) findViewById(R.id.teacher_summary_txt);
		tDescTxt.setHtmlText(courseInfo.teacherDescription);
		//代表成就
		TextView achievementTxt = (TextView) findViewById(R.id.achievement_txt);
		achievementTxt.setText(courseInfo.achievement);
	}

	@Override
	public void onClick(View v) {
		// Each tab selects its own button, deselects the other, shows its own layout and hides the
		// other with GONE, so exactly one tab is selected after any click.
		switch (v.getId()) {
		case R.id.courseinfo_describe_btn:
			describeBtn.setSelected(true);
			introduceBtn.setSelected(false);
			courseintroduceLayout.setVisibility(View.VISIBLE);
			teachintroduceLayout.setVisibility(View.GONE);
			break;
		case R.id.courseinfo_introduce_btn:
			describeBtn.setSelected(false);
			introduceBtn.setSelected(true);
			courseintroduceLayout.setVisibility(View.GONE);
			teachintroduceLayout.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override 
	protected void onResume() {
		super.onResume();
		// The StatService calls in onResume and onPause are paired, so the statistics library can
		// time how long this page is in the foreground.
		StatService.onResume(this);
	}

	@Override 
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
