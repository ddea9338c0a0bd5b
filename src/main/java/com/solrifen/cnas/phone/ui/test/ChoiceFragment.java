/*
 * Builds the option list through subclass hooks, then connects the previous and next buttons to
 * TestActivity's listener. The next button does nothing but show a toast until isAnswered is true.
 * Its first accepted click grades the answer and records it on the quiz; the next click hands over
 * to onSubmit and hides the button.
 */
package com.solrifen.cnas.phone.ui.test;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.entity.test.Option;
import com.solrifen.cnas.phone.util.LogUtil;

/**
 * The choice quizzes (radio, multiple, judge) on fragment_choice, with SortFragment's flow: next
 * checks the answer on its first click and goes on on its second.
 */
public abstract class ChoiceFragment extends BaseTestFragment {
	private final String TAG = "ChoiceFragment";
	protected TestActivity mActivity; 

	LinearLayout optionsLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// With no container the fragment gets no view.
		return container == null ? null : inflater.inflate(R.layout.fragment_choice, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View mParent = getView();
		mActivity = (TestActivity) getActivity(); 
		
		optionsLayout = (LinearLayout) mParent.findViewById(R.id.options_layout);
		lastBtn = (Button) mParent.findViewById(R.id.last_question_btn);
		nextBtn = (Button) mParent.findViewById(R.id.submit_btn);
		
		//选项
		addOptions();
		
        //设置按钮
		if(order == 0){
			// The first question hides the previous button but keeps its space; the last question
			// labels next as 提交 before any check.
			lastBtn.setVisibility(View.INVISIBLE);
		}
		if(order == (size - 1)){
			nextBtn.setText("提交");
		}
		lastBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onTestOperateListener!=null){
					onTestOperateListener.onLast();
				}
			}
		});
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // An unanswered question only shows a toast. clickTime rises only when a listener
		        // is set, so without one the next button does nothing.
		        if(isAnswered() == false){
		        	showCanotNextToast(mActivity);
		        }else{
					if(onTestOperateListener!=null){
						clickTime++;
						doSubmit();
					}
		        }
			}
		});
	}

	/** Adds the option views to optionsLayout. */
	protected abstract void addOptions();

	protected abstract boolean isAnswered();

	protected abstract boolean isCorrect();

	/** The right answer as shown after "正确答案: ": the letters of the correct options. */
	protected String rightAnswer() {
		// Letters come from each option's idx; for example, correct options with idx 0 and 2 give
		// "AC".
		char tempChar = 'A';
		StringBuffer temp = new StringBuffer();
		for(Option option: quiz.options){
			if(option.isCorret){
				temp.append((char) (option.idx+tempChar));
			}
		}
		return temp.toString();
	}

	/** An option's text: its letter, then its content without the HTML. */
	protected static String label(Option option) {
		// For example, idx 1 with content "<b>x</b>" gives "B.x".
		return (char) (option.idx+'A') + "." + Html.fromHtml(option.content).toString();
	}
	
	@Override
	protected void doSubmit()
	{
		// The first click relabels next and grades the answer; any later click reports to the
		// listener. The button is then hidden, so no third click reaches here.
		if(clickTime == 1){
			if(order == (size - 1)){
				nextBtn.setText("查看成绩");
			}else{
				nextBtn.setText("下一题");
			}
			checkAnswer();
		}else{
			onTestOperateListener.onSubmit();
			nextBtn.setVisibility(View.GONE);	
		}
	}
	private void checkAnswer() {
		//比较正确答案
		quiz.userCorrect = isCorrect();
		LogUtil.d(TAG, "userCorrect: " + quiz.userCorrect);
		
		//是否显示正确答案
		if(showAnswer){ 	
			rightStr = "正确答案: " + rightAnswer();
    	    Toast.makeText(mActivity, rightStr, Toast.LENGTH_SHORT).show();
        }
	}
}
