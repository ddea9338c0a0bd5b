package com.solrifen.cnas.phone.entity.test;

import java.util.ArrayList;
import java.util.List;

public class TestQuiz {
	//题干
	public String quizContent;

	//1:单选题 ， 2:多选题  ，3:连线题 ，4:判断题  ，5:排序题
	public int quizType;

	//选项
	public List<Option> options;

	//用户选择了正确答案
	public boolean userCorrect = false;

	//用户的单选答案
	public int radioSelected = -1;

	//用户的多选答案
	public boolean[] multipleSelecteds;

	//判断题答案
	public boolean jugdeAnswer;

	public int matchType;

	/**
	 * Options starts empty so parseTestOptions can append to it directly; multipleSelecteds stays
	 * null until set elsewhere.
	 */
	public TestQuiz() {
		options = new ArrayList<Option>();
	}
	
}
