/*
 * Runs a chapter test: it asks a service for the chapter's quizzes, and the reply arrives as a
 * broadcast handled by StudyReceiver. testDataOk parses that reply into quizs, and nextFragment
 * picks a fragment per quiz type, with a result fragment once order reaches size. Quiz fragments
 * report through OnTestOperateListener; onSubmit and onLast adjust the count of right answers and
 * post a delayed message that mHandler turns into showNext. The same receiver also handles a
 * can-next reply that either opens the next lecture or offers to leave.
 */
package com.solrifen.cnas.phone.ui.test;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.ZhituApplication;
import com.solrifen.cnas.phone.db.DbManager;
import com.solrifen.cnas.phone.entity.course.Chapter;
import com.solrifen.cnas.phone.entity.course.Lecture;
import com.solrifen.cnas.phone.entity.test.TestQuiz;
import com.solrifen.cnas.phone.logic.ParseHelper;
import com.solrifen.cnas.phone.logic.download.DownloadStatus;
import com.solrifen.cnas.phone.ui.study.AudioActivity;
import com.solrifen.cnas.phone.ui.study.PDFActivity;
import com.solrifen.cnas.phone.ui.study.VideoOffLineActivity;
import com.solrifen.cnas.phone.ui.study.VideoOnLineActivity;
import com.solrifen.cnas.phone.util.CommonUtil;
import com.solrifen.cnas.phone.util.LogUtil;
import com.solrifen.cnas.phone.util.ScreenUtil;
import com.solrifen.cnas.phone.widget.HtmlTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Handler is an inner class tied to this activity; posted messages reach it only through
 * mHandler.
 */
@SuppressLint("HandlerLeak") public class TestActivity extends FragmentActivity {
	private final String TAG = "TestActivity";
	
	public ZhituApplication app;
	public DbManager dbManager;
	public long userId;
	public String chapterNo;
	public long chapterId;
	public Chapter chapter;
	public View studyTopLayout;
	
	private StudyReceiver studyReceiver;	
	
	private ImageView typeImg;	
	private TextView typeTxt;
	
	private HtmlTextView quizContent;	
	private TextView curTxt;
	private TextView totalTxt;	
	
	/**
	 * Filled by testDataOk; order indexes into it while the test is running.
	 */
	List<TestQuiz> quizs;
	
	//来自解析
	protected int testNum;
	protected String testNumFlag;
	protected int times; //测试次数
	int topicCount; //章节测试题的总数
	
	boolean showAnswer;
	/**
	 * order runs from 0 up to size; at size the result fragment is shown.
	 */
	int order = 0; //第order个Fragment
	/**
	 * Raised on each right answer moving forward and lowered when going back past a right answer,
	 * so it counts right answers up to the current quiz.
	 */
	int correct = 0; //答对的题目数
	int size = 0; //章节测试题的总数
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		app = (ZhituApplication) getApplication();

		// initGeneral must come first: getTestData reads userId and chapter, which it sets.
		initGeneral();
		initTestData();		
		
		studyReceiver = new StudyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solrifen.cnas.phone.Can_Next_Action");
		filter.addAction("com.solrifen.cnas.phone.Get_Test_Action");
		// The receiver is registered with a permission, so only senders holding it can deliver the
		// test and can-next replies.
		registerReceiver(studyReceiver, filter, "com.solrifen.cnas.phone.permission.BROADCAST", null);
		
		app.addActivity(this);
	}

	private void initGeneral(){
		dbManager = new DbManager(getApplicationContext());
		userId = app.user.userId;
		
		chapter = app.sd.getCurChapter();
		chapterId = chapter.chapterId;
		
		// The guide panel's width scales with screen height: a height of 800 gives 150*800/480 =
		// 250.
		int width  = (int)(150.0*app.screenHeight/480.0);
		ScreenUtil.setViewParamsWidth(findViewById(R.id.test_guide_layout), width);
		
		typeImg = (ImageView) findViewById(R.id.quiz_type_img);
		typeTxt = (TextView) findViewById(R.id.quiz_type_txt);
		
		quizContent = (HtmlTextView) findViewById(R.id.quiz_content);
		curTxt = (TextView) findViewById(R.id.current_num_txt);
		totalTxt = (TextView) findViewById(R.id.total_num_txt);
	}
	
	private void initTestData() {		
		quizs = new ArrayList<TestQuiz>();
		
		//上一题下一题
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SHOW_NEXT:
					showNext(1);
					break;
				case SHOW_LAST:
					showNext(-1);
					break;
				default:
					break;
				}
			}
		};
		
		onTestOperateListener = new OnTestOperateListener() {
			@Override
			public void onSubmit() {
		    	// A right answer raises the score before moving on; either way the next quiz or
		    	// the result follows.
		    	if(quizs.get(order).userCorrect){
		    		nextOrder(order,true);
		    	}else{
		    		nextOrder(order,false);
		    	}	
			}
			@Override
			public void onLast() {
		    	// Reads the previous quiz, which is only reachable from order 1 up because quiz
		    	// fragments hide the back button at order 0.
		    	if(quizs.get(order-1).userCorrect){
		    		lastOrder(order,true);
		    	}else{
		    		lastOrder(order,false);
		    	}	
				
			}
		};
		
		// Without a network the test cannot load, so the dialog's button ends the activity and no
		// request is sent.
		if (!CommonUtil.isNetworkAvilable(getApplicationContext())) {
			new AlertDialog.Builder(this).setTitle("对不起").setMessage("网络不可用，请检查网络连接!").setPositiveButton("知道了",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(true).show();
			return;
		}else{
			getTestData();				
		}	
	}
	private void getTestData(){
		// The progress dialog stays up until testDataOk handles the reply.
		app.showProgressDialog(this);
		Intent intent = new Intent("com.solrifen.cnas.phone.zhituservice");
		intent.putExtra("ServiceFlag", "Get_Test_Service_Flag");
		intent.putExtra("userId", userId);
		intent.putExtra("chapterId", chapter.chapterId);
		intent.putExtra("itemsCount", Constants.Test_Items_Count);
		startService(intent);
	}

	//TEST
	private void testDataOk(String backFromServer){
		try {
			JSONObject root = new JSONObject(backFromServer);
			// Any return code other than success means the chapter has no test, and the activity
			// closes.
			int returnCode = root.optInt("returnCode");
			String msg = root.optString("msg");
			if(returnCode!=Constants.Code_Return_Success){
				Toast.makeText(TestActivity.this, "该章节下没有测试题~", Toast.LENGTH_SHORT).show();
				app.dismissProgressDialog();
				finish();
				return;
			}
			
			JSONObject data = root.optJSONObject("data");		
			// Missing fields fall back to defaults: testNumFlag "1", testNum and times 1,
			// topicCount 0.
			testNumFlag = data.optString("testNumFlag", "1");
			testNum = data.optInt("testNum", 1);
			times = data.optInt("times", 1);
			topicCount = data.optInt("topicCount", 0);
			String canSeeAnswer = data.optString("canSeeAnswer", "0");
			// A canSeeAnswer of "0" is taken to mean the right answers may be shown.
			if("0".equals(canSeeAnswer)){
				showAnswer = true;
			}else{
				showAnswer = false;
			}
			
			quizs.clear();
			JSONArray topics = data.optJSONArray("topics");
			ParseHelper.parseTestQuizs(topics, quizs, app);
			
		} catch (JSONException e) {
			e.printStackTrace();
			// An unreadable reply ends the test like a failed one, instead of showing a result.
			Toast.makeText(TestActivity.this, "服务器或网络出现错误，请稍后再试~", Toast.LENGTH_SHORT).show();
			app.dismissProgressDialog();
			finish();
			return;
		}
		// The quiz count sets size, the total shown and the point where the result fragment takes
		// over.
		size = quizs.size();
		curTxt.setText("1");
		totalTxt.setText("/"+size);
		
		initFragment();
		
		app.dismissProgressDialog();
		// With testNumFlag "0" a limit applies: testNum 3 and times 3 block the test, and the
		// dialog cannot be cancelled, so only its button, which finishes, closes it.
		if("0".equals(testNumFlag) && times>=testNum){
			new AlertDialog.Builder(TestActivity.this)
			.setTitle("您已经达到最大测试次数，不能再测试了。").setPositiveButton("确定", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setCancelable(false).create().show(); 
		}
	}
	private void initFragment() {	
		//显示fragment
		Fragment fr = nextFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.replace(R.id.test_content_layout, fr);
		ft.commit();
	}

	private OnTestOperateListener onTestOperateListener;
	public interface OnTestOperateListener {  
		public void onSubmit();
		public void onLast();
    } 
	
    private static final int SHOW_NEXT = 1;
    /**
     * SHOW_NEXT and SHOW_LAST are distinct message codes that handleMessage tells apart;
     * DELAYED_TIME is in milliseconds.
     */
    private static final int SHOW_LAST = 3;
    private static final int DELAYED_TIME = 100;
	Handler mHandler;
	private void showNext(int step){
		// step is 1 for forward and -1 for back, so order moves one quiz either way.
		order+=step;
		
		//显示fragment
		Fragment fr = nextFragment();
		if (fr != null) {
			FragmentManager fm = getSupportFragmentManager();
			if (fm != null) {		    
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.test_content_layout, fr);
				
				ft.commit();

				//更新答题顺序
				if(order>=size){
					findViewById(R.id.test_guide_layout).setVisibility(View.GONE);
				}else{
					curTxt.setText(""+(order+1));
				}
			}
		}else{
			Toast.makeText(TestActivity.this, "切换异常！", Toast.LENGTH_SHORT).show();
		}
	}
	
	private Fragment nextFragment() {
		Fragment newFragment = null;
		// From order equal to size on, the result fragment is built with the right-answer count.
		if(order >= size){
			ResultFragment resultFragment = new ResultFragment();
			newFragment = resultFragment;
			resultFragment.setData(correct, size, userId, chapterId);//设置答对的题目数
		}else{
			TestQuiz testQuiz = quizs.get(order);
			int quizType = testQuiz.quizType;
			// Types 1, 2, 4 and 5 each set the type icon, label and quiz text, then get their own
			// fragment with the same quiz, position, answer flag and listener; any other type
			// leaves the fragment null.
			switch (quizType) {
				case 1:			
					typeImg.setBackgroundResource(R.drawable.srudy_question_singlechose);
					typeTxt.setText("单选题");
					quizContent.setHtmlText(testQuiz.quizContent);
					RadioFragment radioFragment = new RadioFragment();
					newFragment = radioFragment;
					radioFragment.setQuiz(testQuiz,order,size);
					radioFragment.setShowAnswer(showAnswer);
					radioFragment.setOnTestOperateListener(onTestOperateListener);
					break;
	
				case 2:			
					typeImg.setBackgroundResource(R.drawable.srudy_question_multiplechose);
					typeTxt.setText("多选题");
					quizContent.setHtmlText(testQuiz.quizContent);
					MultipleFragment multipleFragment = new MultipleFragment();
					newFragment = multipleFragment;
					multipleFragment.setQuiz(testQuiz,order,size);
					multipleFragment.setShowAnswer(showAnswer);
					multipleFragment.setOnTestOperateListener(onTestOperateListener);
					break;
	
				case 4:			
					typeImg.setBackgroundResource(R.drawable.srudy_question_judge);
					typeTxt.setText("判断题");
					quizContent.setHtmlText(testQuiz.quizContent);
					JudgeFragment judgeFragment = new JudgeFragment();
					newFragment = judgeFragment;
					judgeFragment.setQuiz(testQuiz,order,size);
					judgeFragment.setShowAnswer(showAnswer);
					judgeFragment.setOnTestOperateListener(onTestOperateListener);
					break;
	
				case 5:			
					typeImg.setBackgroundResource(R.drawable.srudy_question_sort);
					typeTxt.setText("排序题");
					quizContent.setHtmlText(testQuiz.quizContent);
					SortFragment sortFragment = new SortFragment();
					newFragment = sortFragment;
					sortFragment.setQuiz(testQuiz,order,size);
					sortFragment.setShowAnswer(showAnswer);
					sortFragment.setOnTestOperateListener(onTestOperateListener);
					break;
				default:
				break;
			}	
		}

		return newFragment;
	}
	
	private void nextOrder(int order, boolean correct) {
		// Both branches move forward; only a right answer raises the score first.
		if(order>=size){
			//没有下一题
		}else{
			//答对
			if(correct){
				this.correct++;
				mHandler.sendEmptyMessageDelayed(SHOW_NEXT, DELAYED_TIME);
			}
			else//答错
			{
				mHandler.sendEmptyMessageDelayed(SHOW_NEXT, DELAYED_TIME);
				}	
			}
	}

	private void lastOrder(int order, boolean correct) {
		if(order<0){
			//没有上一题
		}else{
			//答对
			if(correct){
				this.correct--;
			}
		
			mHandler.sendEmptyMessageDelayed(SHOW_LAST, DELAYED_TIME);
			}
	}
	
	class StudyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			LogUtil.d(TAG,"接收到广播 action："+action);
			
			String backFromServer = intent.getStringExtra("backFromServer");
			LogUtil.d(TAG, "backFromServer : " + backFromServer);
			
			// The action picks the handler; both read the server reply from the backFromServer
			// extra.
			if("com.solrifen.cnas.phone.Can_Next_Action".equals(action)){
				flushNext(backFromServer);
			}else if("com.solrifen.cnas.phone.Get_Test_Action".equals(action)){
				testDataOk(backFromServer);
			}
		}
	}
	
	private void flushNext(String backFromServer){
		try {
			JSONObject root = new JSONObject(backFromServer);
			int returnCode = root.optInt("returnCode");
			// On a failed return code this returns before the progress dialog is dismissed.
			if(returnCode!=Constants.Code_Return_Success){return;}
			
			app.dismissProgressDialog();
			JSONObject data = root.optJSONObject("data");
			boolean canLearning = data.optBoolean("canLearning",false);
			if(canLearning){
				int curpointer = app.sd.point;
				String tag = "";
				//这一章学完啦,跳到下一章去结束学习
				for(int i = curpointer ;;i++){
					tag = app.sd.getTag(i);
					if (tag.contains("chapter")) {
						showNextLecture(app.sd.getCurLecture());
						break;
					}
					if (tag.contains("lecture")) {
						Lecture lec = app.sd.getLecture(tag);
						lec.status = 1;//刷新状态
						app.sd.addChangeLecture(lec.lectureId);
						dbManager.updateLectureStatus(userId, lec.lectureId, lec.status);
					}
				}	
			}else{
					nextNot();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void nextNot(){
		new AlertDialog.Builder(TestActivity.this)
		.setTitle("未满足进入下一章的学习条件,将返回课程目录页面") 
			.setPositiveButton("确定", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Cancelling keeps the user here and steps the study pointer back by one.
					app.sd.point--;
				}
			}).create().show(); 
	}
	private void showNextLecture(Lecture lec){
		
		Intent intent;
		//如果是视频
		if(lec.contentType==1){
			//已经下载下来了，就跳转到视频演讲播放系统
			if(lec.downStatus==DownloadStatus.STATUS_DONE){
				intent = new Intent(TestActivity.this,VideoOffLineActivity.class);
			}else{
				intent = new Intent(TestActivity.this,VideoOnLineActivity.class);
			}			
		}else if(lec.contentType==5){
			//如果是音频
			intent = new Intent(TestActivity.this,AudioActivity.class);
		}else{
			//如果是PDF
			intent = new Intent(TestActivity.this,PDFActivity.class);
		}
		// The test screen is finished before the lecture starts, so going back does not return to
		// it.
		this.finish();
		this.overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate, so the receiver does not outlive the activity.
		unregisterReceiver(studyReceiver);
	}
}
