package com.solrifen.cnas.phone.ui.test;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.solrifen.cnas.phone.util.LogUtil;

public class JudgeFragment extends ChoiceFragment {
	private final String TAG = "JudgeFragment";

	//用户的判断: 1为正确；0为错误；-1未作答
	int judgeSelected = -1;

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
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				judgeSelected = (checkedId == 1) ? 1 : 0;
				LogUtil.d(TAG, "选择了: " + judgeSelected);
			}
		});
		optionsLayout.addView(radioGroup);
	}

	@Override
	protected boolean isAnswered() {
		return judgeSelected >= 0;
	}

	@Override
	protected boolean isCorrect() {
		return (judgeSelected == 1) == quiz.jugdeAnswer;
	}

	@Override
	protected String rightAnswer() {
		return quiz.jugdeAnswer ? "正确" : "错误";
	}
}
