package com.solrifen.cnas.phone.ui.test;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.util.LogUtil;

public class JudgeFragment extends BaseTestFragment {
	private final String TAG = "JudgeFragment";
	private View mParent;
	private TestActivity mActivity; 

	private RadioGroup radioGroup;
	LinearLayout optionsLayout;
	
	//用户的判断: 1为正确；0为错误；-1未作答
	int judgeSelected = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return container == null ? null : inflater.inflate(R.layout.fragment_choice, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.mParent = getView();
		mActivity = (TestActivity) getActivity(); 
		
		optionsLayout = (LinearLayout) mParent.findViewById(R.id.options_layout);
		lastBtn = (Button) mParent.findViewById(R.id.last_question_btn);
		nextBtn = (Button) mParent.findViewById(R.id.submit_btn);
		
		//选项
		radioGroup = new RadioGroup(mActivity);
		radioGroup.setOrientation(RadioGroup.VERTICAL);
		RadioButton rightButton = new RadioButton(mActivity);
		rightButton.setId(1);
		rightButton.setText("正确");
		radioGroup.addView(rightButton);
		RadioButton wrongButton = new RadioButton(mActivity);
		wrongButton.setId(2);
		wrongButton.setText("错误");
		radioGroup.addView(wrongButton);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				judgeSelected = (checkedId == 1) ? 1 : 0;
				LogUtil.d(TAG, "选择了: " + judgeSelected);
			}
		});
		optionsLayout.addView(radioGroup);
		
        //设置按钮
		if(order == 0){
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
		        if(judgeSelected < 0){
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
	
	@Override
	protected void doSubmit()
	{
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
		quiz.userCorrect = ((judgeSelected == 1) == quiz.jugdeAnswer);
		LogUtil.d(TAG, "userCorrect: " + quiz.userCorrect);
		
		//是否显示正确答案
		if(showAnswer){ 	
			rightStr = "正确答案: " + (quiz.jugdeAnswer ? "正确" : "错误");
    	    Toast.makeText(mActivity, rightStr, Toast.LENGTH_SHORT).show();
        }
	}
}
