/*
 * Holds the shared state of one quiz page: the TestQuiz, its position and the question count,
 * whether answers are revealed, the navigation buttons, and the TestActivity listener. setQuiz,
 * setShowAnswer and setOnTestOperateListener must be called before the view is built, because
 * subclasses read these fields in onActivityCreated.
 */
package com.solrifen.cnas.phone.ui.test;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.Toast;

import com.solrifen.cnas.phone.entity.test.TestQuiz;

public abstract class BaseTestFragment extends Fragment {
	
	protected TestQuiz quiz;
	protected int order; //第order题
	protected int size; //题目总数
	protected boolean showAnswer; //是否显示正确答案
	
	protected Button lastBtn;
	protected Button nextBtn;
	
	protected TestActivity.OnTestOperateListener onTestOperateListener;
	
	/**
	 * Counts accepted clicks on the next button. ChoiceFragment.doSubmit treats 1 as "check the
	 * answer" and any later value as "move on".
	 */
	protected int clickTime = 0; //点击提交的次数
	protected String rightStr; //正确答案
	
	public void setQuiz(TestQuiz quiz, int order, int size) {
		this.quiz = quiz;
		this.order = order;
		this.size = size;
	}
	
	public void setShowAnswer(boolean showAnswer) {
		this.showAnswer = showAnswer;
	}
	
	public void setOnTestOperateListener(TestActivity.OnTestOperateListener onTestOperateListener) {
		this.onTestOperateListener = onTestOperateListener;
	}
	
	protected void showCanotNextToast(Context context) {
		Toast.makeText(context, "请先作答~", Toast.LENGTH_SHORT).show();
	}
	
	protected abstract void doSubmit();
}
