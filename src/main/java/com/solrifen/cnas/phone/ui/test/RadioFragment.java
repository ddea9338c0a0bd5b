package com.solrifen.cnas.phone.ui.test;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.solrifen.cnas.phone.util.LogUtil;

public class RadioFragment extends ChoiceFragment {
	private final String TAG = "RadioFragment";

	@Override
	protected void addOptions() {
		RadioGroup radioGroup = new RadioGroup(mActivity);
		radioGroup.setOrientation(RadioGroup.VERTICAL);
		for(int i=0;i<quiz.options.size();i++){
			RadioButton radioButton = new RadioButton(mActivity);
			radioButton.setId(i+1);
			radioButton.setText(label(quiz.options.get(i)));
			radioGroup.addView(radioButton);
		}
		//上次的选择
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
		return quiz.options.get(quiz.radioSelected).isCorret;
	}
}
