/*
 * Reuses RadioFragment's buttons with fixed texts and grades against quiz.jugdeAnswer instead of
 * option flags; for example, answer false with 错误 (1) chosen gives false == false, so it counts as
 * correct.
 */
package com.solrifen.cnas.phone.ui.test;

/** A judge question: RadioFragment with the two options 正确 (radioSelected 0) and 错误 (1). */
public class JudgeFragment extends RadioFragment {

	@Override
	protected String[] optionTexts() {
		return new String[] {"正确", "错误"};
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
