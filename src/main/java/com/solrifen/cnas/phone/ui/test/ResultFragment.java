/*
 * Shows the test result and reports it. onActivityCreated computes a 0 to 100 score from the
 * counts given to setData, displays it, sends it to the service named by Constants.ZhiTuService,
 * and keeps it as the chapter's best score if it is higher. The next-chapter button moves the
 * application's shared position and asks the same service whether that chapter may be studied;
 * TestActivity handles the reply.
 */
package com.solrifen.cnas.phone.ui.test;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.util.LogUtil;

public class ResultFragment extends Fragment {
	private final String TAG = "ResultFragment";
	private View mParent;
	private TestActivity mActivity; 

	private int correct; //答对的题目数
	private int size; //题目总数
	private long userId;
	private long chapterId;
	private int score;
	
	public void setData(int correct, int size, long userId, long chapterId) {
		this.correct = correct;
		this.size = size;
		this.userId = userId;
		this.chapterId = chapterId;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return container == null ? null : inflater.inflate(R.layout.fragment_result, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.mParent = getView();
		mActivity = (TestActivity) getActivity(); 
		
		// An integer percentage rounded down; for example, 7 of 9 gives 700/9 = 77. size must not
		// be 0. Multiplying first keeps the precision that correct / size would lose.
		score = correct * 100 / size;
		LogUtil.d(TAG, "测试结果 correct: " + correct + ", size: " + size + ", score: " + score);
		
		TextView resultTxt = (TextView) mParent.findViewById(R.id.result_txt);
		TextView scoreTxt = (TextView) mParent.findViewById(R.id.score_txt);
		resultTxt.setText("共 " + size + " 题，答对 " + correct + " 题");
		scoreTxt.setText(score + "分");
		
		submitScore();
		
		Button nextChapterBtn = (Button) mParent.findViewById(R.id.next_chapter_btn);
		nextChapterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toNextChapter();
			}
		});
	}
	
	private void submitScore() {
		//提交成绩
		Intent intent = new Intent(Constants.ZhiTuService);
		intent.putExtra(Constants.ServiceFlag, Constants.Submit_Score_Service_Flag);
		intent.putExtra("userId", userId);
		intent.putExtra("chapterId", chapterId);
		intent.putExtra("score", score);
		mActivity.startService(intent);
		
		//保存最佳成绩
		if(score > mActivity.chapter.bestScore){
			mActivity.chapter.bestScore = score;
			mActivity.dbManager.updateChapterScore(userId, chapterId, score);
			mActivity.app.sd.addChangeChapter(chapterId);
		}
	}
	
	private void toNextChapter() {
		//下一章的第一讲
		mActivity.app.sd.point++;
		if (mActivity.app.sd.point >= mActivity.app.sd.list.size()) {
			Toast.makeText(mActivity, "下面没有数据了~~", Toast.LENGTH_SHORT).show();
			mActivity.app.sd.point--;
			return;
		}
		//判断能否进入下一章学习，结果由TestActivity处理
		Intent intent = new Intent(Constants.ZhiTuService);
		intent.putExtra(Constants.ServiceFlag, Constants.Can_Next_Service_Flag);
		intent.putExtra("userId", userId);
		// Reads the chapter from sd.getCurLecture() after point has moved, so the check is about
		// the new position.
		intent.putExtra("chapterId", mActivity.app.sd.getCurLecture().chapterId);
		mActivity.startService(intent);
		mActivity.app.showProgressDialog(mActivity);
	}
}
