/*
 * Base screen for study pages that moves a cursor shared through the application (app.sd.point)
 * over a list of chapter and lecture tags, opening the matching player, document or test screen
 * for the entry it lands on. Moving forward onto a lecture with status 3 asks a service whether
 * the learner may continue; the answer returns as a broadcast that flushNext parses, marking
 * lectures as status 1 in memory and database before opening the next one. Subclasses must call
 * initBaseView after setting a layout holding the expected ids, and report playback progress
 * through the two update methods. The receiver registered in onCreate is unregistered in
 * onDestroy.
 */
package com.solrifen.cnas.phone.ui.study;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.ZhituApplication;
import com.solrifen.cnas.phone.db.DbManager;
import com.solrifen.cnas.phone.entity.course.Lecture;
import com.solrifen.cnas.phone.logic.download.DownloadStatus;
import com.solrifen.cnas.phone.ui.test.TestActivity;
import com.solrifen.cnas.phone.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class StudyBaseActivity extends Activity {
	
	private final String TAG = "StudyBaseActivity";
	
	private StudyReceiver studyReceiver;
	protected ZhituApplication app;
	protected DbManager dbManager;
	protected RelativeLayout indicateLayout;
	protected RelativeLayout upDownLayout;
	/**
	 * Read once in onCreate from the shared cursor, so it is the entry the previous screen
	 * navigated to before finishing itself; initBaseView fills the header from it.
	 */
	protected Lecture lecture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (ZhituApplication) getApplication();
		dbManager = new DbManager(getApplicationContext());
		studyReceiver = new StudyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.solrifen.cnas.phone.Can_Next_Action");
		registerReceiver(studyReceiver, intentFilter, "com.solrifen.cnas.phone.permission.BROADCAST", null); // 注册广播接收者：只收持有本应用签名权限者发出的广播
		lecture = app.sd.getCurLecture();
	}

	class StudyReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solrifen.cnas.phone.Can_Next_Action".equals(action)) {
				String backFromServer = intent.getStringExtra("backFromServer");
				flushNext(backFromServer);
			}
		}
	}
	
	/**
	 * Handles the service's answer to the status-3 check that toNextLecture starts; the progress
	 * dialog shown there is dismissed first whatever the reply.
	 */
	private void flushNext(String backFromServer){
		app.dismissProgressDialog();
		try {
			JSONObject root = new JSONObject(backFromServer);
			int returnCode = root.optInt("returnCode");
			if(returnCode == Constants.Code_Return_Success) {
				boolean canLearning = root.optJSONObject("data").optBoolean("canLearning", false);
				if(canLearning) {
					int currentLecturePoint = app.sd.point;
					// Walks forward from the cursor without moving it, stopping only at the first
					// tag containing "chapter". If the tags from point 4 on are lecture, lecture,
					// chapter, the lectures at 4 and 5 become status 1 and the lecture at point 4
					// is then opened.
					for (int i = currentLecturePoint; true; i++) {
						String lectureTag = app.sd.getTag(i);
						if(lectureTag.contains("chapter")) {
							showNextLecture(app.sd.getCurLecture());
							break;
						} else if(lectureTag.contains("lecture")) {
							Lecture temp = app.sd.getLecture(lectureTag);
							temp.status = 1;
							app.sd.addChangeLecture(temp.lectureId);
							//更新数据库
							dbManager.updateLectureStatus(app.user.userId, temp.lectureId, 1);
						}
					}
				} else {
					nextNot();
				}
			} else {
				// Undoes the step made in toNextLecture before the service was asked, so the
				// cursor points at this screen's entry again.
				app.sd.point--;
				Toast.makeText(StudyBaseActivity.this, root.optString("msg"), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void nextNot() {
		new AlertDialog.Builder(this).setTitle("未满足进入下一章的学习条件,将返回课程目录页面")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling keeps the learner here, so the advance made in toNextLecture
						// is rolled back.
						app.sd.point--;
					}
				}).create().show();
	}
	
	/**
	 * Needs the layout to be set and lecture to be non-null, since both are read without checks.
	 */
	protected void initBaseView() {
		indicateLayout = (RelativeLayout) this.findViewById(R.id.study_indicate_layout);
		upDownLayout = (RelativeLayout) this.findViewById(R.id.up_down_control_lt);
		TextView chapterNo = (TextView) this.findViewById(R.id.chapter_no_txt);
		chapterNo.setText("第" + lecture.chapterNo + "章");
		TextView lectureNo = (TextView) this.findViewById(R.id.lecture_no_txt);
		lectureNo.setText("第" + lecture.lectureNo + "讲");
		TextView lectureName = (TextView) this.findViewById(R.id.lecture_name_txt);
		lectureName.setText(lecture.lectureName);
		
		this.findViewById(R.id.last_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toLastLceture();
			}
		});
		
		this.findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toNextLecture();
			}
		});
	}
	
	/**
	 * Steps the cursor back and opens that entry; stepping past index 0 is reverted and only a
	 * toast is shown.
	 */
	protected void toLastLceture() {
		app.sd.point--;
		if (app.sd.point < 0) {
			Toast.makeText(StudyBaseActivity.this, "上面没有数据了~~", Toast.LENGTH_SHORT).show();
			app.sd.point++;
		} else {
			String curTag = app.sd.getCur();
			if (curTag.contains("lecture")) {
				final Lecture temp = app.sd.getCurLecture();
				Intent intents;
				// Type 1 is video, opened offline when its download is done and online otherwise;
				// type 5 is audio; every other type opens the PDF screen.
				if (temp.contentType == 1) {
					if(temp.downStatus == DownloadStatus.STATUS_DONE) {
						intents = new Intent(StudyBaseActivity.this, VideoOffLineActivity.class);
					} else {
						intents = new Intent(StudyBaseActivity.this, VideoOnLineActivity.class);
					}
				} else if (temp.contentType == 5) {
					intents = new Intent(StudyBaseActivity.this, AudioActivity.class);
				} else {
					intents = new Intent(StudyBaseActivity.this, PDFActivity.class);
				}
				// This screen is finished before the next starts, so only one study screen stays
				// in the back stack, and the downward animation marks backward movement.
				finish();
				overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
				startActivity(intents);
			} else if (curTag.contains("chapter")) {
				// A chapter whose bestScore is zero or more is passed over by recursing one step
				// further back.
				if (app.sd.getCurChapter().bestScore >= 0) {
					toLastLceture();
				}
			}
		}
	}
	
	protected void toNextLecture() {
		app.sd.point++;
		if (app.sd.point >= app.sd.list.size()) {
			Toast.makeText(StudyBaseActivity.this, "下面没有数据了~~", Toast.LENGTH_SHORT).show();
			app.sd.point = app.sd.point - 2;
		} else {
			String curTag = app.sd.getCur();
			if (curTag.contains("lecture")) {
				final Lecture temp = app.sd.getCurLecture();
				// Status 3 defers navigation: the cursor stays advanced while the service checks
				// with the server, and flushNext finishes or rolls back the move.
				if (temp.status == 3) {
					Intent serviceIntent = new Intent("com.solrifen.cnas.phone.zhituservice");
					serviceIntent.putExtra("ServiceFlag", "Can_Next_Service_Flag");
					serviceIntent.putExtra("userId", app.user.userId);
					serviceIntent.putExtra("chapterId", app.sd.getCurLecture().chapterId);
					startService(serviceIntent);
					app.showProgressDialog(StudyBaseActivity.this);
				} else {
					Intent intents;
					if (temp.contentType == 1) {
						if(temp.downStatus == DownloadStatus.STATUS_DONE) {
							intents = new Intent(StudyBaseActivity.this, VideoOffLineActivity.class);
						} else {
							intents = new Intent(StudyBaseActivity.this, VideoOnLineActivity.class);
						}
					} else if (temp.contentType == 5) {
						intents = new Intent(StudyBaseActivity.this, AudioActivity.class);
					} else {
						intents = new Intent(StudyBaseActivity.this, PDFActivity.class);
					}
					finish();
					// Forward moves use the upward animation, as showNextLecture does.
					overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
					startActivity(intents);
				}
			} else if (curTag.contains("chapter")) {
				// A chapter with bestScore zero or more is skipped by recursing forward; a
				// negative score sends the learner to the chapter test.
				if (app.sd.getCurChapter().bestScore >= 0) {
					toNextLecture();
				} else {
					Intent intent = new Intent(StudyBaseActivity.this, TestActivity.class);
					finish();
					overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
					startActivity(intent);
				}
			}
		}
	}
	
	/**
	 * Opens the lecture chosen by flushNext using the same content-type rules and forward
	 * animation as toNextLecture.
	 */
	private void showNextLecture(Lecture temp){
		Intent intents;
		if (temp.contentType == 1) {
			if(temp.downStatus == DownloadStatus.STATUS_DONE) {
				intents = new Intent(StudyBaseActivity.this, VideoOffLineActivity.class);
			} else {
				intents = new Intent(StudyBaseActivity.this, VideoOnLineActivity.class);
			}
		} else if (temp.contentType == 5) {
			intents = new Intent(StudyBaseActivity.this, AudioActivity.class);
		} else {
			intents = new Intent(StudyBaseActivity.this, PDFActivity.class);
		}
		finish();
		overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
		startActivity(intents);
	}
	
	/**
	 * 把毫秒格式化成 mm:ss
	 * @param millis 毫秒数
	 */
	protected String getFormatTime(int millis) {
		// Truncates to whole seconds and does not wrap minutes: 125000 gives 02:05 and 3600000
		// gives 60:00.
		int t = millis / 1000;
		int m = t / 60;
		int s = t % 60;
		return String.format("%02d:%02d", m, s);
	}
	
	/**
	 * 实时更新学习进度
	 */
	public void realTimeProgressUpdate(String courseId, long lectureId, int progress, int maxDuration, int isOver) {
		// Sends the progress to the service and also writes it locally; maxDuration goes only to
		// the database, not to the service.
		LogUtil.d(TAG, "实时更新学习进度，启动service...  courseId:" + courseId + ", lectureId:" + lectureId + ", progress:" + progress + ", isOver:" + isOver);
		Intent intent = new Intent("com.solrifen.cnas.phone.zhituservice");
		intent.putExtra("ServiceFlag", "Real_Time_Update_Service_Flag");
		intent.putExtra("courseId", courseId);
		intent.putExtra("lectureId", lectureId);
		intent.putExtra("progress", progress);
		intent.putExtra("isOver", isOver);
		startService(intent);
		//更新数据库
		dbManager.updateLectureProgress(app.user.userId, lectureId, isOver, progress, maxDuration);
	}
	
	/**
	 * 离线更新学习进度
	 */
	public void offlineProgressUpdate(long lectureId, int progress, int maxDuration, int isOver) {
		//更新数据库
		dbManager.updateLectureProgress(app.user.userId, lectureId, isOver, progress, maxDuration, 1);
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the receiver lives exactly as long as this
		// screen.
		super.onDestroy();
		unregisterReceiver(studyReceiver);
	}
}
