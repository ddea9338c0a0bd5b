/*
 * Shows optionTexts in one vertical RadioGroup and keeps the chosen index in quiz.radioSelected.
 * That index also restores the selection when the page is rebuilt. JudgeFragment replaces the
 * texts and the grading.
 */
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
		String[] texts = optionTexts();
		for(int i=0;i<texts.length;i++){
			RadioButton radioButton = new RadioButton(mActivity);
			// Option index i gets view id i+1, and the listener subtracts 1 to get it back; for
			// example, id 3 is option index 2.
			radioButton.setId(i+1);
			radioButton.setText(texts[i]);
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

	/** The text of each option, in order; quiz.radioSelected is an index into them. */
	protected String[] optionTexts() {
		String[] texts = new String[quiz.options.size()];
		for(int i=0;i<texts.length;i++){
			texts[i] = label(quiz.options.get(i));
		}
		return texts;
	}

	@Override
	protected boolean isAnswered() {
		// A negative radioSelected means nothing has been chosen yet.
		return quiz.radioSelected >= 0;
	}

	@Override
	protected boolean isCorrect() {
		// Indexes the options by radioSelected, so it needs an answer first; ChoiceFragment checks
		// isAnswered before grading.
		return quiz.options.get(quiz.radioSelected).isCorret;
	}
}
