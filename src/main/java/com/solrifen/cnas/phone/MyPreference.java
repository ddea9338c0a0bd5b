/*
 * Static helpers that read and write the login state in a SharedPreferences the caller passes in.
 * There are two login modes: student number with a school, and email. Each mode keeps its own
 * credential keys, while the user id, name and avatar are shared by both. Getters return -1 or an
 * empty string when a key was never saved. Setters call commit, which writes to disk before
 * returning.
 */
package com.solrifen.cnas.phone;

import android.content.SharedPreferences;

import com.solrifen.cnas.phone.util.LogUtil;

public class MyPreference {
	
	private static final String Login_Type = "Login_Type";
	
	private static final String Email_Pwd_Md5 = "Email_Pwd_Md5";
	private static final String Login_Email = "Login_Email";
	
	private static final String Sno_Pwd_Md5 = "Sno_Pwd_Md5";
	private static final String School_Id = "School_Id";
	private static final String School_Name = "School_Name";
	private static final String School_Url = "School_Url";
	private static final String Login_Sno = "Login_Sno";
	
	/** 登录时所选的用户id */
	private static final String Login_User_Id = "Login_User_Id";
	/** 登录时所选的用户名 */
	private static final String Login_User_Name = "Login_User_Name";
	/** 登录用户头像*/
	private static final String Login_User_Head_Img="Login_User_Head_Img";
	/** 最后一次更新我的课程的时间  */
	private static final String Last_My_Course_Update_Time = "Last_My_Course_Update_Time";
	
	//****************************************************************************************************************
	
	public static int getLoginType(SharedPreferences pref) {
		// Returns 1 when no login type has been saved yet.
		return pref.getInt(Login_Type, 1);
	}
	
	public static String getLoginSno(SharedPreferences pref) {
		return pref.getString(Login_Sno, "");
	}
	
	public static String getSnoPwd(SharedPreferences pref) {
		return pref.getString(Sno_Pwd_Md5, "");
	}
	
	/**
	 * getLong's result is boxed into Long. -1 means no school has been stored.
	 */
	public static Long getSchoolId(SharedPreferences pref) {
		return pref.getLong(School_Id, -1);
	}
	public static String getSchoolName(SharedPreferences pref) {
		return pref.getString(School_Name, "");
	}
	public static String getSchoolUrl(SharedPreferences pref) {
		return pref.getString(School_Url, "");
	}
	
	
	public static String getLoginEmail(SharedPreferences pref) {
		return pref.getString(Login_Email, "");
	}
	
	public static String getEmailPwd(SharedPreferences pref) {
		return pref.getString(Email_Pwd_Md5, "");
	}
	
	
	/**
	 * -1 means no user. setLogout writes this same value.
	 */
	public static long getLoginUserId(SharedPreferences pref) {
		return pref.getLong(Login_User_Id, -1);
	}
	
	public static String getLoginUserName(SharedPreferences pref) {
		return pref.getString(Login_User_Name, "");
	}
	public static String getLoginUserHeadImg(SharedPreferences pref) {
		return pref.getString(Login_User_Head_Img, "");
	}
	
	
	/**
	 * Student-number login writes all ten login keys in one commit. The log lines show the student
	 * number and school but never the password.
	 */
	public static void setLoginInfos(SharedPreferences pref, int type, String sno, String password, long schoolId, String schoolName, String schoolUrl, long userId, String UserName, String UserHeadImg) {
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt(Login_Type, type);
		edit.putString(Login_Sno, sno);
		edit.putString(Sno_Pwd_Md5, password);
		edit.putLong(School_Id, schoolId);
		edit.putString(School_Name, schoolName);
		edit.putString(School_Url, schoolUrl);
		
		LogUtil.d("tang", "保存到xml   loginSno:" + sno);
		LogUtil.d("tang", "保存到xml   schoolId:" + schoolId + ", schoolName:" + schoolName);
		
		edit.putLong(Login_User_Id, userId);
		edit.putString(Login_User_Name, UserName);
		edit.putString(Login_User_Head_Img, UserHeadImg);
		edit.commit();
	}
	
	/**
	 * Email login does not touch the student-number and school keys. Values from an earlier
	 * student-number login stay readable through getLoginSno and getSchoolId.
	 */
	public static void setLoginInfos(SharedPreferences pref, int type, String email, String password, long userId, String UserName, String UserHeadImg) {
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt(Login_Type, type);
		edit.putString(Login_Email, email);
		edit.putString(Email_Pwd_Md5, password);
		edit.putLong(Login_User_Id, userId);
		edit.putString(Login_User_Name, UserName);
		edit.putString(Login_User_Head_Img, UserHeadImg);
		
		edit.commit();
	}
	
	
	/**
	 * Clears only the user id and name. The login type, credentials and avatar stay, so
	 * getLoginUserHeadImg still returns the old image after logout.
	 */
	public static void setLogout(SharedPreferences pref) {
		SharedPreferences.Editor edit = pref.edit();
		edit.putLong(Login_User_Id, -1);
		edit.putString(Login_User_Name, "");
		edit.commit();
	}
	
	/**
	 * Changes only the user id. The name and avatar keep whatever was saved before.
	 */
	public static void setLoginLastUserId(SharedPreferences pref, long userId) {
		SharedPreferences.Editor edit = pref.edit();
		edit.putLong(Login_User_Id, userId);
		edit.commit();
	}
	
	
	public static String getLastUpdateTime(SharedPreferences pref) {
		return pref.getString(Last_My_Course_Update_Time, "");
	}
	
	/**
	 * Stores the day string exactly as given, with no format check. getLastUpdateTime returns ""
	 * until this is first called.
	 */
	public static void setLastUpdateTime(SharedPreferences pref, String day) {
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(Last_My_Course_Update_Time, day);
		edit.commit();
	}
}
