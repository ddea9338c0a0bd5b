/*
 * Shows each option as a CheckBox whose ticks are kept in quiz.multipleSelecteds, so choices
 * survive leaving and rebuilding the page. The answer counts as correct only when every tick
 * equals that option's isCorret flag.
 */
package com.solrifen.cnas.phone.ui.test;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.solrifen.cnas.phone.util.LogUtil;

public class MultipleFragment extends ChoiceFragment {
	private final String TAG = "MultipleFragment";

	@Override
	protected void addOptions() {
		// Created once, sized to the options and all false; an existing array is reused as it is.
		if(quiz.multipleSelecteds == null){
			quiz.multipleSelecteds = new boolean[quiz.options.size()];
		}
		for(int i=0;i<quiz.options.size();i++){
			final int index = i;
			CheckBox checkBox = new CheckBox(mActivity);
			checkBox.setText(label(quiz.options.get(i)));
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
	}

	@Override
	protected boolean isAnswered() {
		for(boolean selected : quiz.multipleSelecteds){
			if(selected){
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean isCorrect() {
		for(int i=0;i<quiz.options.size();i++){
			// For example, flags [true,false,true] with ticks [true,false,false] fail at index 2.
			if(quiz.multipleSelecteds[i] != quiz.options.get(i).isCorret){
				return false;
			}
		}
		return true;
	}
}
