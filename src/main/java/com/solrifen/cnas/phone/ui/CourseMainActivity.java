/*
 * Shows one course's chapters and lectures for the logged-in user and lets them resume study, open
 * the comment, info and exam screens, or delete every download of the course. onCreate needs a
 * user in the application object; it takes that user's DownloadManager, reads the course from the
 * Intent and resets the shared StudyData in app.sd. With a network, doResources posts for the
 * course directory, and its callback parses it in flushResources, merges it into the database
 * through checkUpdate, reloads the chapters from the database and binds the list adapter. Without
 * a network the course fields and chapters come straight from DbManager. The callback writes to
 * views that initView creates, which is why initView runs right after the request is sent and
 * before any response is handled.
 */
package com.solrifen.cnas.phone.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.ZhituApplication;
import com.solrifen.cnas.phone.db.DbManager;
import com.solrifen.cnas.phone.entity.DownloadInfo;
import com.solrifen.cnas.phone.entity.course.Chapter;
import com.solrifen.cnas.phone.entity.course.CourseInfo;
import com.solrifen.cnas.phone.entity.course.Lecture;
import com.solrifen.cnas.phone.logic.ParseHelper;
import com.solrifen.cnas.phone.logic.download.DownloadManager;
import com.solrifen.cnas.phone.logic.download.DownloadStatus;
import com.solrifen.cnas.phone.logic.study.StudyData;
import com.solrifen.cnas.phone.service.DownloadService;
import com.solrifen.cnas.phone.ui.adapter.ContentSelectedAdapter;
import com.solrifen.cnas.phone.ui.study.AudioActivity;
import com.solrifen.cnas.phone.ui.study.PDFActivity;
import com.solrifen.cnas.phone.ui.study.VideoOffLineActivity;
import com.solrifen.cnas.phone.ui.study.VideoOnLineActivity;
import com.solrifen.cnas.phone.util.CommonUtil;
import com.solrifen.cnas.phone.util.FileUtil;
import com.solrifen.cnas.phone.util.LogUtil;
import com.solrifen.cnas.phone.util.StringUtil;
import com.solrifen.cnas.phone.widget.DownloadPopMenu;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人课程主界面
 * 
 */
public class CourseMainActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Log tag passed to LogUtil in this class.
	 */
	private String TAG = "CourseMainActivity";
	public ZhituApplication app;
	private ListView contentListView;
	private RelativeLayout continueLayout;
	private TextView continueTxt;
	private LinearLayout sourceLayout;
	private RelativeLayout coverLayout;
	private String coverUrl; // 封面图片url
	private Button coursemainstarBtn;
	private Button coursemaininfoBtn;
	private Button coursemaindescriptBtn;
	private ContentSelectedAdapter contentAdapter;
	
	private Animation upanimation;
	private Animation downanimation;
	/**
	 * Course model built from the Intent; its progress fields and chapters are filled either from
	 * the server response or from the database.
	 */
	private CourseInfo cInfo;
	public DownloadManager downloadManager;
	public DownloadPopMenu mPopMenu;
	public boolean iShowingDialog = false;
	private DbManager dbManager;
	public String courseId;
	public String courseName;
	/**
	 * Sampled once in initData to choose between the online and offline paths; onClick checks the
	 * network again on each click.
	 */
	public boolean isNetworkAvilable;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coursemain);
		app = (ZhituApplication) getApplication();
		dbManager = new DbManager(getApplicationContext());
		// Without a logged-in user the activity finishes before any other field is set, so
		// downloadManager, contentAdapter and the views stay null and onDestroy and removeAll
		// guard against that.
		if(app.user == null) {
			finish();
		} else {
			// The download manager is looked up per user id, so each user has their own download
			// list.
			downloadManager = DownloadService.getDownloadManager(getApplicationContext(), app.user.userId);
			downloadManager.printDownloadList();
			initData();
			app.addActivity(this);
		}
	}

	/**
	 * 初始化数据 
	 */
	private void initData() {
		Intent intent = this.getIntent();
		courseId = intent.getStringExtra("courseId");
		courseName = intent.getStringExtra("courseName");
		coverUrl = intent.getStringExtra("coverUrl");
		if (StringUtil.isEmpty(courseName)) {
			// A missing or empty title is replaced by a fixed placeholder so the header never
			// shows blank.
			courseName = "未知标题";
		}
		// 初始化课程数据
		cInfo = new CourseInfo(courseId, courseName, coverUrl);
		cInfo.teacherName = intent.getStringExtra("teachername");
		
		// app.sd lives on the application and is shared with other screens; it is cleared here, or
		// created on first use, before this course's lectures are shown.
		if(app.sd != null){
			app.sd.clean();
		} else {
			app.sd = new StudyData();
		}
		
		isNetworkAvilable = CommonUtil.isNetworkAvilable(getApplicationContext());
		// Online path: the list adapter is only set later, in flushResources, once the response
		// has been handled.
		if(isNetworkAvilable) {
			doResources(courseId); 	
			initView();
		}else {
			
			// Offline path: course fields and chapters come from the local database, and the
			// adapter is bound at once.
			dbManager.fillCoursedInfo(app.user.userId, cInfo);
			cInfo.chapters = dbManager.getChapters(app.user.userId, courseId);
			initView();
			// With no stored position the resume text falls back to the first chapter's first
			// lecture.
			if(StringUtil.isEmpty(cInfo.lastPosition)){
				cInfo.lastPosition = "第一章第一讲";
			}
			continueTxt.setText("从"+ cInfo.lastPosition + "继续学习");
			initSourseDataView();
		}
	}

	/**
	 * 请求资源列表
	 *  @param courseId 
	 */
	private void doResources(String courseId) {
		RequestParams params = new RequestParams();
		// The session id kept on the application is sent as the Cookie header, which the server
		// uses to tell the user and to detect an expired session.
		params.setHeader("Cookie", app.SessionId);
		params.addQueryStringParameter("courseId", courseId);
		LogUtil.d(TAG,"请求资源列表 "+ " 参数 : courseId："+courseId);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix + "pad.selectedCourse.do", params,
				new RequestCallBack<String>() {
					
					@Override
					public void onStart() {
						app.showProgressDialog(CourseMainActivity.this);
						LogUtil.i(TAG,"资源列表 请求  url: " + Constants.Http_ZhiTu_Prefix + "pad.selectedCourse.do");
					}
					
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d(TAG,"资源列表   返回： "+
								responseInfo.result);
						resourcesAction(responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// On a transport failure the adapter is never set, so contentAdapter stays
						// null until the screen is opened again.
						app.dismissProgressDialog();
						Toast.makeText(CourseMainActivity.this,R.string.on_failure_warn, Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * 资源列表 请求的结果处理方法
	 *  @param s
	 */
	public void resourcesAction(String s) {
		// If the body is not valid JSON, root stays null, returnCode keeps 0 and returnMsg keeps
		// the default text, so the outcome depends on how 0 compares with the two constants below.
		int returnCode = 0;
		String returnMsg = "服务器或网络出现错误，请稍后再试~";
		JSONObject root = null;
		try {
			root = new JSONObject(s);
			returnCode = root.optInt("returnCode", 0);
			returnMsg = root.optString("msg", returnMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Any exception thrown while parsing or saving the directory is caught here and reported
		// with a single toast.
		if (Constants.Code_Return_Success == returnCode) {
			try {
				flushResources(root);
			} catch (Exception e) {
				Toast.makeText(this, "服务器数据错误！", Toast.LENGTH_LONG).show();
				e.printStackTrace();	
			} 
		} else if(Constants.Code_Session_Time_Out == returnCode) { //无效用户或Session已过期
			// An expired session is not handled on this screen; a broadcast with this action is
			// sent instead.
			Intent intent = new Intent("com.solrifen.cnas.phone.Session_Time_Out_Action");
			sendBroadcast(intent);
		} else {
			Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
		}
		// The progress dialog opened in onStart is dismissed on every branch, including after a
		// parse error.
		app.dismissProgressDialog();
	}

	/**
	 * Saves the course progress first, then builds a fresh chapter list from "drirectory", merges
	 * it into the database, and finally replaces it with the database copy so the adapter shows
	 * the stored rows.
	 */
	private void flushResources(JSONObject root) throws Exception{
		JSONObject data;
		if (root != null) {
			data = root.optJSONObject("data");
			cInfo.progress = data.optInt("progress");
			cInfo.lastPosition = data.optString("lastPosition");
			cInfo.lastLectureId = data.optLong("lastLectureId");
			continueTxt.setText("从"+ cInfo.lastPosition + "继续学习");
			dbManager.updateCourseInfo(app.user.userId, cInfo);
			JSONArray drirectory= data.optJSONArray("drirectory");
			cInfo.chapters = new ArrayList<Chapter>();
			for (int i = 0; i < drirectory.length(); i++) {
				JSONObject chapJson = drirectory.optJSONObject(i);
				Chapter chap = new Chapter(app.user.userId, cInfo.id);
				chap.chapterId = chapJson.optInt("chapterId");
				chap.chapterNo = chapJson.optString("chapterNo");
				chap.chapterName = chapJson.optString("chapterName");
				chap.size = chapJson.optInt("chapterLectures");
				// A missing bestScore becomes -1 rather than 0, which keeps "no score" apart from
				// a score of zero.
				chap.bestScore = chapJson.optInt("bestScore",-1);
				// ParseHelper fills the chapter's lectures from lectureList; checkUpdate later
				// walks chap.lectures.
				ParseHelper.parseLectures(chapJson.optJSONArray("lectureList"), chap);
				cInfo.chapters.add(chap);
			}
			checkUpdate(app.user.userId,cInfo.chapters);
			cInfo.chapters = dbManager.getChapters(app.user.userId, courseId);
			initSourseDataView();
		}
	}

	/**
	 * 初始化界面的方法
	 */
	private void initView() {

		upanimation = AnimationUtils.loadAnimation(this, R.anim.up);
		downanimation = AnimationUtils.loadAnimation(this, R.anim.dowm);
		// The up animation hides the cover only when it ends; the down animation needs no listener
		// because the scroll listener makes the cover visible itself.
		upanimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				coverLayout.setVisibility(View.GONE);
			}
		});

		coverLayout = (RelativeLayout) findViewById(R.id.coursemain_coverlayout);
		// The cover is sized at a 4:3 ratio from the screen width; for example, a width of 720
		// gives a height of (int)(720 * 0.75) = 540.
		coverLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				app.screenWidth, (int) (app.screenWidth * 0.75)));
		ImageView coverImg = (ImageView) findViewById(R.id.coursemain_coverimg);
		DisplayImageOptions coverOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.course_suf)
				.showImageForEmptyUri(R.drawable.course_suf)
				.showImageOnFail(R.drawable.course_suf).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();
		// coverUrl is a relative path joined to the same prefix used for the API; if it is null
		// the result ends in "null" and the placeholder image is shown when loading fails.
		String url = Constants.Http_ZhiTu_Prefix + coverUrl;
		ImageLoader.getInstance().displayImage(url, coverImg, coverOptions,
				null);

		sourceLayout = (LinearLayout) findViewById(R.id.coursemain_source_layout);
		contentListView = (ListView) findViewById(R.id.content_list);
		contentListView.setOnScrollListener(new ContentOnScrollListener());

		continueLayout = (RelativeLayout) findViewById(R.id.coursemain_continue);
		continueLayout.setOnClickListener(this);
		continueTxt = (TextView) findViewById(R.id.position_txt);

		coursemainstarBtn = (Button) findViewById(R.id.coursemain_star);
		coursemaininfoBtn = (Button) findViewById(R.id.coursemain_info);
		coursemaindescriptBtn = (Button) findViewById(R.id.coursemain_descript);
		Button deleteallBtn = (Button) findViewById(R.id.coursemain_deleteall);
		
		TextView courseNameTxt = (TextView) findViewById(R.id.course_name_txt);
		courseNameTxt.setText(cInfo.courseName);
		
		TextView teacherNameTxt = (TextView) findViewById(R.id.coursemain_techname);
		teacherNameTxt.setText(cInfo.teacherName);
		
		coursemainstarBtn.setOnClickListener(this);
		coursemaininfoBtn.setOnClickListener(this);
		coursemaindescriptBtn.setOnClickListener(this);
		deleteallBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.coursemain_star:      //评论
			if(CommonUtil.isNetworkAvilable(getApplicationContext())){
				Intent intent = new Intent(CourseMainActivity.this,CommentActivity.class);
				intent.putExtra("courseId", courseId);
				startActivity(intent);
				overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);
			} else {
				Toast.makeText(this, "请检查网络连接!", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.coursemain_info:   
			if(CommonUtil.isNetworkAvilable(getApplicationContext())){
				Intent intent = new Intent(CourseMainActivity.this,CourseInfoActivity.class);
				intent.putExtra("courseId", courseId);
				intent.putExtra("courseName", courseName);
				intent.putExtra("coverUrl", coverUrl);
				startActivity(intent);
				overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);
			} else {
				Toast.makeText(this, "请检查网络连接!", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.coursemain_descript:
			if(CommonUtil.isNetworkAvilable(getApplicationContext())){
				Intent intent = new Intent(CourseMainActivity.this, ExamineActivity.class);
				intent.putExtra("courseId", courseId);
				startActivity(intent);
				overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);
			} else {
				Toast.makeText(this, "请检查网络连接!", Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.coursemain_continue:  //继续学习,点击事件
			// The key is built from the last lecture id, for example 12 gives "lecture-12"; when
			// app.sd holds no lecture under that key the click does nothing.
			Lecture lecture = app.sd.getLecture("lecture-" + cInfo.lastLectureId);
			if (lecture != null) {
				// 3: 已下载完成
				if (lecture.downStatus == DownloadStatus.STATUS_DONE || CommonUtil.isNetworkAvilable(getApplicationContext())) {
					// The lecture is handed to app.sd before the study screen starts.
					app.sd.make(lecture);
					startStudyActivity(lecture);
					
					StatService.onEvent(getApplicationContext(), "continue_study_event", "click", 1);
				} else {
					Toast.makeText(this, "请检查网络连接!", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.coursemain_deleteall: //删除所有
			/**删除本课程的所有下载**/
			new AlertDialog.Builder(CourseMainActivity.this)
			.setTitle("删除本课程的所有下载吗?")
			.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					removeAll();
				}
			}).setNegativeButton("取消", null).create().show();
			break;

		default:
			break;
		}
	}
	
	/**
	 * 内容选择，填充数据到列表显示
	 */
	private void initSourseDataView() {
		// The adapter gets the activity and the whole CourseInfo, so any change to cInfo.chapters
		// shows up after notifyDataSetChanged.
		contentAdapter = new ContentSelectedAdapter(CourseMainActivity.this,
				cInfo);
		contentListView.setAdapter(contentAdapter);
	}

	@Override
	protected void onRestart() { 
		super.onRestart();
		// A non-empty app.sd.cList means lecture data changed while another screen was on top; the
		// list is refreshed once and the change list is cleared so the next restart does not
		// refresh again.
		if(app.sd.cList.size() > 0) {
			contentAdapter.notifyDataSetChanged();
			app.sd.cList.clear();
		}
	}
	
	@Override
	protected void onDestroy() { 
		super.onDestroy();
		/**清空学习数据*/
		// sd is still null when onCreate finished at once for want of a logged-in user.
		if (app.sd != null) {
			app.sd.clean();
		}
	    /**备份下载任务到DownloadManager*/
		try {
			// The download list is backed up only when the course list was loaded and a download
			// manager exists, that is, only after a successful setup.
			if (contentAdapter != null && downloadManager != null) {
				downloadManager.backupDownloadInfoList();
			}
		} catch (DbException e) {
			LogUtils.e(e.getMessage(), e);
		}
	}

	class ContentOnScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The cover is animated only when scrolling stops: it slides away when the list is
			// left off its first row, and it comes back when the list returns to row 0 while the
			// cover is hidden.
			int firstVisibalePosition = contentListView.getFirstVisiblePosition();
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (firstVisibalePosition != 0	&& coverLayout.getVisibility() == View.VISIBLE) { //上滑
					coverLayout.startAnimation(upanimation);
					sourceLayout.startAnimation(upanimation);
				} else if (firstVisibalePosition == 0 && coverLayout.getVisibility() == View.GONE) { //回到顶端
					coverLayout.startAnimation(downanimation);
					coverLayout.setVisibility(View.VISIBLE);
					sourceLayout.startAnimation(downanimation);
				}
			}
		}
	}
	
	/**
	 * Merges the server's chapters and lectures into the database, updating rows that exist and
	 * adding new ones. A lecture whose nodeId changed has its old download, file and cache file
	 * dropped. One dialog is shown for all such changes.
	 */
	private void checkUpdate(long userId,List<Chapter> chapters) throws DbException {
		boolean hasResourceChanged = false;
		for(int i = 0 ; i < chapters.size();i ++){
			Chapter chapter = chapters.get(i);
			//保存Chapter到数据库中
			Boolean hasCha = dbManager.isExistChapter(userId, courseId, chapter.chapterId);
			if(hasCha){
				dbManager.updateChapter(chapter, userId);
			} else{
				dbManager.addChapter(chapter, userId, courseId);
			}
			//保存Lecture到数据库中
			for(int j = 0; j < chapter.lectures.size(); j ++){
				Lecture lecture = chapter.lectures.get(j);
				Boolean hasLec = dbManager.isExistLecture(userId, lecture.lectureId);
				if(hasLec){
					Lecture oldLecture = dbManager.getLecture(userId, lecture.lectureId);
					if(oldLecture != null) {
						// A lecture that keeps its nodeId is updated in place; a changed nodeId
						// means the resource itself changed, so the row is updated with the true
						// flag and the old local copy is removed.
						if(lecture.nodeId.equals(oldLecture.nodeId)) {
							dbManager.updateLecture(lecture, userId, false);
						} else {
							dbManager.updateLecture(lecture, userId, true);
						    hasResourceChanged = true;
							// The old download task is removed before its files are deleted.
							DownloadInfo oldDownload = downloadManager.getDownloadInfo(userId, lecture.lectureId);
							if (oldDownload != null) {
								downloadManager.removeDownload(oldDownload);
							}
							FileUtil.delFile(oldLecture.filePath);
							FileUtil.delFile(oldLecture.cacheFilePath);
							LogUtil.e(TAG, "资源改变了  " + lecture.lectureName + "新: "+lecture.nodeId + ", 老: "+ oldLecture.nodeId);
						}
					}
				} else{
					// A lecture that is not yet stored is added under the current course.
					dbManager.addLecture(lecture, userId, courseId);
				}
			}
		}
		//当前课程的资源有更改，提示用户重新下载
		if(hasResourceChanged){
			new AlertDialog.Builder(CourseMainActivity.this)
			.setTitle("一个或多个章节课程资源已更新,请重新下载!")
			.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
				}
			}).create().show();
		}
	}
	
	public void updateLecture(Lecture lecture) {
		// Saves only the download status and file path of one lecture for the current user; the
		// other lecture fields are not written here.
		dbManager.updateLectureDownloadStatus(app.user.userId, lecture.lectureId, lecture.downStatus, lecture.filePath);
	}
	
	private void removeAll() {
		// Without the resource list (its request failed) there is no adapter and nothing is removed.
		if (contentAdapter == null) {
			return;
		}
		contentAdapter.removeAll();
		StatService.onEvent(getApplicationContext(), "lecture_operate_event", "course_all_delete", 1);
		// RESULT_OK tells the screen that opened this one that the course's downloads were
		// removed.
		setResult(Activity.RESULT_OK);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//可以统计到每个Activity页面的统计量、使用时长、打开次数
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		//可以统计到每个Activity页面的统计量、使用时长、打开次数
		StatService.onPause(this);
	}
	
	/**
	 * 按内容类型打开学习界面：1 视频，5 音频，2/3/4 文档
	 */
	public void startStudyActivity(Lecture lecture) {
		Intent intent;
		if (lecture.contentType == 1) {
			// A video opens in the offline player only when its download is finished; in every
			// other state it streams.
			if (lecture.downStatus == DownloadStatus.STATUS_DONE) {
				intent = new Intent(CourseMainActivity.this,VideoOffLineActivity.class);
			} else {
				intent = new Intent(CourseMainActivity.this,VideoOnLineActivity.class);
			}
		} else if(lecture.contentType == 5) {
			intent = new Intent(CourseMainActivity.this,AudioActivity.class);
		} else if(lecture.contentType == 2 || lecture.contentType == 3 || lecture.contentType == 4) {
			intent = new Intent(CourseMainActivity.this,PDFActivity.class);
		} else {
			// Any other content type shows a toast and returns without starting a screen.
			Toast.makeText(this, "外部课程无法查看!", Toast.LENGTH_LONG).show();
			return;
		}
		startActivity(intent);
	}
	
	public void showNoNetWorkDialog(Context context) {
		// The dialog cannot be cancelled with the back key, so it closes only through its button.
		new AlertDialog.Builder(context)
		.setTitle("对不起")
		.setMessage("网络不可用，请检查网络连接")
		.setPositiveButton("知道了", null).setCancelable(false).show();
	}
}
