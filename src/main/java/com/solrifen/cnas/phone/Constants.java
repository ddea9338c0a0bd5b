/*
 * Holds the app-wide string and number constants. There are broadcast action names, service flag
 * keys and relative request paths, grouped under banner comments by feature. There are also result
 * codes, page sizes and an external-storage cache folder. Most paths are relative names ending in
 * ".do", while the college-list entry is a full URL that repeats the host of Http_ZhiTu_Prefix.
 */
package com.solrifen.cnas.phone;

import android.os.Environment;

public class Constants {
	
	/**
	 * Fully written action string, built from the app package name plus a suffix, like the
	 * broadcast actions below.
	 */
	public static final String ZhiTuService = "com.solrifen.cnas.phone.zhituservice";
	
	/**
	 * Left non-final, so code can reassign it at runtime. The relative paths have no leading
	 * slash, so the trailing slash here is what separates host and path when the two are joined.
	 */
	public static String Http_ZhiTu_Prefix = "http://www.study-portal.example/";
	
	/**
	 * 200 is the same value as HTTP OK. The other two codes must stay different from it and from
	 * each other, or a failure would read as success.
	 */
	public static final int Code_Return_Success = 200;
	public static final int Code_Network_Failed = 111;
	public static final int Code_Session_Time_Out = 800;
	
	//课程评论分页大小
	public static final int CommentPageCount = 10;
	//课程列表分页大小
	public static final int CoursePageCount = 5;
	//测试条目个数
	public static final int Test_Items_Count = 5;
	
	/** 断线发出的广播  */
	public static final String Session_Time_Out_Action = "com.solrifen.cnas.phone.Session_Time_Out_Action";
	
	
	/** 日志反馈  */
	public static final String Feedback_Action = "com.solrifen.cnas.phone.Feedback_Action";
	/**
	 * From here on, each feature tends to have a broadcast action, a service flag key and a
	 * request path, though some groups lack the action or the flag.
	 */
	public static final String Feedback_Service_Flag = "Feedback_Service_Flag";
	public static final String Http_Feed_Back = "pad.feedback.do";
	
	public static final String Can_Next_Action = "com.solrifen.cnas.phone.Can_Next_Action";
	public static final String Can_Next_Service_Flag = "Can_Next_Service_Flag";
	/**
	 * All three can-next entries live under the package prefix or end in ".do", like the feedback
	 * entries above.
	 */
	public static final String Http_Can_Next = "pad.next.do";
	
	
	//************************获取所有的大学列表*******************************************************
	public static final String Http_Get_College_List = "http://www.study-portal.example/pad.getCollegeList.do";
	
	//************************登录登出*******************************************************
	/** 登出广播  */
	public static final String Log_Out_Action = "com.solrifen.cnas.phone.Log_Out_Action";
	public static final String Http_Login = "pad.login.do";
	
	//************************selectedCourse*******************************************************
	/** 已选课程详情 广播  */
	public static final String Course_Resources_Action = "com.solrifen.cnas.phone.Course_Resources_Action";
	public static final String Course_Resources_Service_Flag = "Course_Resources_Service_Flag";
	/**
	 * The selected-course path is grouped with the course-resources action and flag, not with
	 * Http_Course_Info further down.
	 */
	public static final String Http_Course_Resources = "pad.selectedCourse.do";
	
	//************************考试测试*******************************************************
	/** 考试测试 广播  */
	public static final String Get_Test_Action = "com.solrifen.cnas.phone.Get_Test_Action";
	public static final String Get_Test_Service_Flag = "Get_Test_Service_Flag";
	public static final String Http_Get_Test = "pad.test.do";
	
	//************************提交课程评分*******************************************************
	public static final String Submit_Score_Service_Flag = "Submit_Score_Service_Flag";
	/**
	 * The score-submit group has a flag and a path but no broadcast action.
	 */
	public static final String Http_Submit_Score = "pad.submitScore.do";
	
	//************************课程详情对话框*******************************************************
	public static final String Http_Course_Detail_Dialog = "pad.courseDetail.do";
	
	//************************获取课程评分*******************************************************
	/** 获取课程评分 广播  */
	public static final String Course_Grade_Action = "com.solrifen.cnas.phone.Course_Grade_Action";
	public static final String Course_Grade_Service_Flag = "Course_Grade_Service_Flag";
	/**
	 * The grade path points at the course comment endpoint. The comment list further down uses a
	 * different path.
	 */
	public static final String Http_Course_Grade = "pad.courseComment.do";
	
	//************************获取课程评论信息*******************************************************
	/** 获取课程评论信息 广播  */
	public static final String Course_Comment_Action = "com.solrifen.cnas.phone.Course_Comment_Action";
	public static final String Get_Course_Comm_Service_Flag = "Get_Course_Comm_Service_Flag";
	public static final String Http_Course_Comments = "pad.courseCommentList.do";
	
	public static final String Course_Details_Action = "com.solrifen.cnas.phone.Course_Details_Action";
	public static final String Course_Details_Service_Flag = "Course_Details_Service_Flag";
	/**
	 * The category path sits in the group with Course_Details_Action and
	 * Course_Details_Service_Flag.
	 */
	public static final String Http_Course_Category = "pad.getCategory.do";
	
	public static final String Search_Action = "com.solrifen.cnas.phone.Search_Action";
	public static final String Search_Course_Service_Flag = "Search_Course_Service_Flag";
	/**
	 * The course-info path sits in the group with Search_Action and Search_Course_Service_Flag.
	 */
	public static final String Http_Course_Info = "pad.selectedCourseDetail.do";
	
	//************************更多课程*******************************************************
	/** 获取更多课程 广播  */
	public static final String More_Course_Action = "com.solrifen.cnas.phone.More_Course_Action";
	public static final String More_Course_category_Service_Flag = "More_Course_category_Service_Flag";
	public static final String More_Course_Service_Flag = "More_Course_Service_Flag";
	public static final String More_Course_Flag = "More_Course_Flag";
	/**
	 * This group has two flag keys, one for the category request and one for the course request,
	 * plus a third key (More_Course_Flag) meant to carry one of the ints below.
	 */
	public static final String Http_More_Course = "pad.moreCourse.do";
	/**
	 * Request kinds for more-course. 1 loads categories and data, 2 loads category data only, 3
	 * searches. The three values must stay distinct.
	 */
	public static final int More_Course_Category_And_Data = 1;
	public static final int More_Course_Category_Data = 2;
	public static final int More_Course_Category_Search = 3;
	
	//************************我的课程*******************************************************
	/** 我的课程广播  */
	@Deprecated
	public static final String My_Course_Action = "com.solrifen.cnas.phone.My_Course_Action";
	/**
	 * The action and flag are deprecated, but Http_My_Course below is not and stays in use.
	 */
	@Deprecated
	public static final String My_Course_Service_Flag = "My_Course_Service_Flag";
	public static final String Http_My_Course = "pad.myCourse.do";
		
	//************************更新播放进度*******************************************************
	/** 更新播放进度  */
	public static final String Real_Time_Update_Action = "com.solrifen.cnas.phone.Real_Time_Update_Action";
	public static final String Real_Time_Update_Service_Flag = "Real_Time_Update_Service_Flag";
	/**
	 * Sends a single progress update. Http_Update_Progress_List below is the batch form for
	 * offline progress.
	 */
	public static final String Http_Real_Time_Update = "pad.updateMyDuration.do";
	
	//************************批量更新播放进度*******************************************************
	/** 批量更新播放进度  */
	public static final String Progress_Update_List_Action = "com.solrifen.cnas.phone.Progress_Update_List_Action";
	public static final String Progress_Update_List_Service_Flag = "Progress_Update_List_Service_Flag";
	public static final String Http_Update_Progress_List= "pad.updateDurationOffline.do";
	
	
	
	//************************图片下载*******************************************************
	public static final String ZhiTu_Folder_Name = Environment.getExternalStorageDirectory().getPath() + "/cnasphone_cache/";
	/**
	 * Intent extra key for an image URL. ZhiTu_Folder_Name above is computed once, when the class
	 * loads, from the external storage path, and ends with a slash so file names can be added
	 * directly.
	 */
	public static final String Img_Url_Intent_Extra_Name = "Img_Url_Intent_Extra_Name";
	/** 下载完成的广播  */
	public static final String Img_Down_Ok_Action = "com.solrifen.cnas.phone.Img_Down_Ok_Action";
	
	//************************下载信息*******************************************************
	/** 下载信息广播  */
	public static final String Download_info_Action = "com.solrifen.cnas.phone.Download_info_Action";
	
	
	
	/**
	 * General extra key, not tied to any one feature group.
	 */
	public static final String ServiceFlag="ServiceFlag";
	
	
}
