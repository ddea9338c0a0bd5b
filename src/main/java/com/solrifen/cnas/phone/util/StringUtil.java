/*
 * String checks for input validation and a duration formatter for time display.
 */
package com.solrifen.cnas.phone.util;

import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * One or more word characters, dots, plus or minus signs, then "@", then a domain with at
	 * least one dot-separated part.
	 */
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/** 大陆手机号：1开头的11位数字 */
	private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

	/**
	 * null、空串或只含空白都算空
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isEmail(String str) {
		return str != null && EMAIL.matcher(str).matches();
	}

	public static boolean isPhone(String str) {
		return str != null && PHONE.matcher(str).matches();
	}

	/**
	 * 把毫秒格式化成 mm:ss，满一小时为 h:mm:ss
	 * @param millis 毫秒数
	 */
	public static String Duration(int millis) {
		// Fractions of a second are dropped; for example, 3,725,000 ms gives 1:02:05 and 65,000 ms
		// gives 01:05.
		int t = millis / 1000;
		int h = t / 3600;
		int m = t % 3600 / 60;
		int s = t % 60;
		if (h > 0) {
			return String.format("%d:%02d:%02d", h, m, s);
		}
		return String.format("%02d:%02d", m, s);
	}
}
