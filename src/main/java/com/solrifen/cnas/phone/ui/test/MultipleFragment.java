package com.solrifen.cnas.phone.ui.test;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.entity.test.Option;
import com.solrifen.cnas.phone.util.LogUtil;

public class MultipleFragment extends BaseTestFragment {
	private final String TAG = "MultipleFragment";
	private View mParent;
	private TestActivity mActivity; 

	LinearLayout optionsLayout;
	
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
		if(quiz.multipleSelecteds == null){
			quiz.multipleSelecteds = new boolean[quiz.options.size()];
		}
		char tempChar = 'A';
		for(int i=0;i<quiz.options.size();i++){
			Option option = quiz.options.get(i);
			final int index = i;
			CheckBox checkBox = new CheckBox(mActivity);
			checkBox.setText((char) (option.idx+tempChar) + "." + Html.fromHtml(option.content).toString());
			checkBox.setChecked(quiz.multipleSelecteds[i]);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					quiz.multipleSelecteds[index] = isChecked;
					LogUtil.d(TAG, "选项 " + index + ": " + isChecked);
				}
			});
			optionsLayout.addView(checkBox);
		}
		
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
		        if(isUserChecked() == false){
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
	
	private boolean isUserChecked() {
		for(boolean selected : quiz.multipleSelecteds){
			if(selected){
				return true;
			}
		}
		return false;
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
		quiz.userCorrect = true;
		for(int i=0;i<quiz.options.size();i++){
			if(quiz.multipleSelecteds[i] != quiz.options.get(i).isCorret){
				quiz.userCorrect = false;
				break;
			}
		}
		LogUtil.d(TAG, "userCorrect: " + quiz.userCorrect);
		
		//是否显示正确答案
		if(showAnswer){ 	
			char tempChar = 'A';
			StringBuffer temp = new StringBuffer("正确答案: ");
			for(Option option: quiz.options){
				if(option.isCorret){
					temp.append((char) (option.idx+tempChar));
				}
			}
			rightStr = temp.toString();
    	    Toast.makeText(mActivity, rightStr, Toast.LENGTH_SHORT).show();
        }
	}
}
