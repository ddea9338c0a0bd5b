package com.solrifen.cnas.phone.ui.test;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.solrifen.cnas.phone.util.LogUtil;

public class JudgeFragment extends ChoiceFragment {
	private final String TAG = "JudgeFragment";

	@Override
	protected void addOptions() {
		RadioGroup radioGroup = new RadioGroup(mActivity);
		radioGroup.setOrientation(RadioGroup.VERTICAL);
		RadioButton rightButton = new RadioButton(mActivity);
		rightButton.setId(1);
		rightButton.setText("正确");
		radioGroup.addView(rightButton);
		RadioButton wrongButton = new RadioButton(mActivity);
		wrongButton.setId(2);
		wrongButton.setText("错误");
		radioGroup.addView(wrongButton);
		//上次的选择: quiz.radioSelected 0为正确；1为错误
		if(quiz.radioSelected >= 0){
			radioGroup.check(quiz.radioSelected+1);
		}
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				quiz.radioSelected = checkedId - 1;
				LogUtil.d(TAG, "选择了: " + quiz.radioSelected);
			}
		});
		optionsLayout.addView(radioGroup);
	}

	@Override
	protected boolean isAnswered() {
		return quiz.radioSelected >= 0;
	}

	@Override
	protected boolean isCorrect() {
		return (quiz.radioSelected == 0) == quiz.jugdeAnswer;
	}

	@Override
	protected String rightAnswer() {
		return quiz.jugdeAnswer ? "正确" : "错误";
	}
}
