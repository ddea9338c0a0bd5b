/*
 * Converts server JSON into the app's model objects: provinces with their schools, course lists,
 * comments, course details with chapters and lectures, and test quizzes with options. It also
 * reads the returnCode and msg fields of a raw response. Nested parsers are chained: provinces
 * call parseSchools, course detail calls parseMoreLectures for each chapter, and quiz parsing
 * calls parseTestOptions, which may queue images on the application and start its download
 * service. Of the list-filling parsers, only parseProvinces clears its list first; the others
 * append, while the chapter and lecture parsers swap in a new list. Missing scalar keys fall back
 * to opt* defaults instead of throwing.
 */
package com.solrifen.cnas.phone.logic;

import com.solrifen.cnas.phone.ZhituApplication;
import com.solrifen.cnas.phone.entity.Course;
import com.solrifen.cnas.phone.entity.Image;
import com.solrifen.cnas.phone.entity.course.Chapter;
import com.solrifen.cnas.phone.entity.course.Comment;
import com.solrifen.cnas.phone.entity.course.CourseInfo;
import com.solrifen.cnas.phone.entity.course.Lecture;
import com.solrifen.cnas.phone.entity.school.Province;
import com.solrifen.cnas.phone.entity.school.School;
import com.solrifen.cnas.phone.entity.test.Option;
import com.solrifen.cnas.phone.entity.test.TestQuiz;
import com.solrifen.cnas.phone.util.FileUtil;
import com.solrifen.cnas.phone.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseHelper {


	/**
	 * Clears list first, so afterwards it holds only this response's provinces; each province's
	 * schools are filled from its "school" array.
	 */
	public static void parseProvinces(JSONArray provinces, List<Province> list) {
		list.clear();
		for (int i = 0; i < provinces.length(); i++) {
			JSONObject pObj = provinces.optJSONObject(i);
			Province province = new Province();

			province.provinceCode = pObj.optString("provinceCode");
			province.provinceName = pObj.optString("provinceName");

			JSONArray schools = pObj.optJSONArray("school");
			parseSchools(schools, province);

			list.add(province);
		}
	}

	public static void parseSchools(JSONArray schools, Province province) {
		for (int i = 0; i < schools.length(); i++) {
			JSONObject sObj = schools.optJSONObject(i);
			School school = new School();

			// A missing or non-numeric schoolId becomes 0.
			school.schoolId = sObj.optInt("schoolId", 0);
			school.schoolName = sObj.optString("schoolName");
			school.schoolUrl = sObj.optString("schoolUrl");

			province.schools.add(school);
		}
	}

	/**
	 * Appends one Course per element; selectDate defaults to 1 and progress to 0 when absent.
	 */
	public static void parseCourses(JSONArray courseList, List<Course> list) {
		for (int i = 0; i < courseList.length(); i++) {
			JSONObject itemJson = courseList.optJSONObject(i);
			Course course = new Course();
			
			course.id = itemJson.optString("courseId");
			course.selectDate = itemJson.optLong("selectDate", 1l);
			course.courseName = itemJson.optString("courseName");
			course.courseCoverUrl = itemJson.optString("courseCoverUrl");
			course.teacherName = itemJson.optString("teacherName");
			course.teacherHeadUrl = itemJson.optString("teacherHeadUrl");
			course.studentNums = itemJson.optInt("studentNums");
			course.courseStar = itemJson.optDouble("courseStar");
			
			course.commentCount = itemJson.optInt("commentCount");
			course.courseScore = itemJson.optDouble("courseScore");
			course.progress = itemJson.optInt("progress", 0);

			// A missing canStudy counts as true; status becomes 0 for courses that can be studied
			// and -1 otherwise.
			boolean canStudy = itemJson.optBoolean("canStudy",true);
			if(canStudy) {
				course.status = 0;
			}else {
				course.status = -1;
			}
			list.add(course);
		}
	}

	//课程详情页面->查看全部课程，注意:可以当做课程首页的查看更多解析的方法外用
	//只解析搜索到的课程列表数据
	public static void parseMoreCourses(JSONArray courseList, List<Course> list) {
		// Appends courses with display fields only; unlike parseCourses it does not set
		// selectDate, progress or status.
		for (int i = 0; i < courseList.length(); i++) {
			JSONObject itemJson = courseList.optJSONObject(i);
			
			Course course = new Course();
			
			course.id = itemJson.optString("courseId");
			course.courseName = itemJson.optString("courseName");
			course.courseCoverUrl = itemJson.optString("courseCoverUrl");
			course.teacherName = itemJson.optString("teacherName");
			course.teacherHeadUrl = itemJson.optString("teacherHeadUrl");
			course.studentNums = itemJson.optInt("studentNums");
			course.courseStar = itemJson.optDouble("courseStar");
			
			course.commentCount = itemJson.optInt("commentCount");
			course.courseScore = itemJson.optDouble("courseScore");
			
			list.add(course);
		}
	}

	/**
	 * Appends one Comment per element; commStar falls back to 4 when it is missing or not numeric.
	 */
	public static void parseComments(JSONArray commentList, List<Comment> list){
		for (int i = 0; i < commentList.length(); i++) {
			JSONObject comment = commentList.optJSONObject(i);
			Comment comm = new Comment();

			comm.userId = comment.optLong("userId");
			comm.userName = comment.optString("userName");
			comm.headUrl = comment.optString("headUrl");
			comm.timeStr = comment.optString("timeStr");
			comm.commStar = comment.optInt("commStar", 4);
			comm.content = comment.optString("content");

			list.add(comm);
		}
	}
	
    //解析课程详情返回的json数据
	public static void parseCourseDetail(JSONObject object,CourseInfo info) {
		// A null response leaves info unchanged. Inside, the drirectory, comment and summary
		// entries of data are each read directly, so the response is expected to contain all
		// three.
		if(object != null) {
			
			JSONObject dataObj = object.optJSONObject("data");
			
			JSONObject driObj = dataObj.optJSONObject("drirectory");
			info.totalLectures = driObj.optInt("totalLectures");
			info.totalLessons = driObj.optString("totalLessons");
			info.courseUid = driObj.optString("uid");
			info.courseVid = driObj.optString("videoid");
			
			JSONArray detailList = driObj.optJSONArray("detailList");
			// Replaces any earlier chapters, so repeated calls do not pile them up; the comments
			// parsed below are instead appended to info.comments.
			info.chapters  = new ArrayList<Chapter>();
			
			for (int i = 0; i < detailList.length(); i++) {
				JSONObject chapJson = detailList.optJSONObject(i);
				
				//章节
				Chapter chap = new Chapter();
				
				chap.chapterNo = chapJson.optString("chapterNo");
				chap.chapterName = chapJson.optString("chapterName");
				// size comes from the chapterLectures count, not from the length of lectureList.
				chap.size = chapJson.optInt("chapterLectures");
				
				//课时
				JSONArray lectureList = chapJson.optJSONArray("lectureList");
				parseMoreLectures(lectureList,chap);
				
				info.chapters.add(chap);
			}
			
			JSONArray commentList = dataObj.optJSONArray("comment");
			for (int i = 0; i < commentList.length(); i++) {
				
				JSONObject comment = commentList.optJSONObject(i);
				Comment comm = new Comment();

				comm.userId = comment.optLong("userId");
				comm.userName = comment.optString("userName");
				comm.headUrl = comment.optString("headUrl");
				comm.timeStr = comment.optString("timeStr");
				comm.commStar = comment.optInt("commStar",4);
				comm.content = comment.optString("content");
				
				info.comments.add(comm);
			}
			
			JSONObject summaryObj = dataObj.optJSONObject("summary");
			info.description = summaryObj.optString("description");
			info.requirements = summaryObj.optString("requirements");
			info.suitables = summaryObj.optString("suitables");
			info.targets = summaryObj.optString("targets");
			
			// The rating defaults to 4 when absent and is narrowed to float.
			info.courseStar = (float) summaryObj.optDouble("courseStar", 4);
		}
	}
	
	public static void parseMoreLectures(JSONArray lectureList,Chapter chap) {
		
		// Replaces chap.lectures before parsing; an exception mid-loop keeps the lectures added so
		// far and is only logged.
		chap.lectures  = new ArrayList<Lecture>();

		try{
			for (int i = 0; i < lectureList.length(); i++) {
				//课时
				JSONObject lecJson = lectureList.optJSONObject(i);
				Lecture lec = new Lecture();
				
				lec.lectureId = lecJson.optLong("lectureId");
				lec.lectureName = lecJson.optString("lectureName");
				lec.lectureNo = lecJson.optString("lectureNo");
				
				try{
					// optString yields an empty string for a missing key, which parseInt rejects,
					// so an absent or non-integer contentType falls back to 7.
					lec.contentType =  Integer.parseInt(lecJson.optString("contentType"));
				}catch(Exception e) {
					lec.contentType = 7;
					e.printStackTrace();
				}
				
				lec.duration = lecJson.optInt("duration");
				
				
				chap.lectures.add(lec);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return 最后一个解析出的课时的下标，解析出错时返回-1
	 */
	public static int parseLectures(JSONArray lectureList,Chapter chap) {
		// The chapter's chapterId and userId must be set beforehand because each Lecture is built
		// with them. res tracks the index of the last lecture added: three lectures return 2, an
		// empty array also returns 0, and any exception returns -1 while the lectures added before
		// it stay in the list.
		int res = 0;
		chap.lectures  = new ArrayList<Lecture>();

		try{
			for (int i = 0; i < lectureList.length(); i++) {
				//课时
				JSONObject lecJson = lectureList.optJSONObject(i);
				Lecture lec = new Lecture(chap.chapterId,chap.userId);
				
				lec.lectureId = lecJson.optInt("lectureId");
				lec.lectureNo = lecJson.optString("lectureNo");
				// sortId is 1-based: the first element gets 1.
				lec.sortId = i + 1;
				lec.lectureName = lecJson.optString("lectureName");
				lec.nodeId = lecJson.optString("nodeId");
				
				try{
					lec.contentType =  Integer.parseInt(lecJson.optString("contentType"));
				}catch(Exception e) {
					// Same fallback as in parseMoreLectures, but the default here is 2.
					lec.contentType = 2;
					e.printStackTrace();
				}
				
				//后台返回String类型
				try{
					String isOverStr = lecJson.optString("isOver");
					// isOver arrives as a string; empty and non-integer values both become 1.
					if(StringUtil.isEmpty(isOverStr))
						lec.isOver = 1;
					else
						lec.isOver = Integer.parseInt(isOverStr);
				}catch(Exception e) {
					lec.isOver = 1;
					e.printStackTrace();
				}
				
				lec.status = lecJson.optInt("status");
				lec.duration = lecJson.optInt("duration");
				lec.myDuration = lecJson.optInt("myDuration");
				lec.maxDuration = lecJson.optInt("maxDuration");
				
				//课时其他信息
				lec.introduction = lecJson.optString("introduction", "");
				// These fields default to an empty string when their key is absent.
				lec.uid = lecJson.optString("uid", "");
				lec.vid = lecJson.optString("vid", "");
				lec.url = lecJson.optString("url", "");
				
				chap.lectures.add(lec);
				res = i;
			}
		}catch(Exception e) {
			res = -1;
			e.printStackTrace();
		}
		return res;
	}

	
	
	//解析测试题
	public static void parseTestQuizs(JSONArray quizList, List<TestQuiz> list, ZhituApplication app) {
		try {
			for (int i = 0; i < quizList.length(); i++) {
				
				JSONObject itemJson = quizList.optJSONObject(i);
				TestQuiz item = new TestQuiz();
				String quizTypeStr = itemJson.optString("quizType");
				// quizType is sent as a string; a non-numeric value throws NumberFormatException,
				// and the outer catch logs it, which stops the remaining quizzes while keeping
				// those already added.
				item.quizType = Integer.parseInt(quizTypeStr);

				switch (item.quizType) {

				case 1://单选题
					item.quizContent = itemJson.optString("quizContent");
					JSONArray optionArray = itemJson.optJSONArray("options");
					
					parseTestOptions(optionArray,item,app);
					
					break;
				case 2://多选题
					item.quizContent = itemJson.optString("quizContent");
					JSONArray optionArray2 = itemJson.optJSONArray("options");
					
					parseTestOptions(optionArray2,item,app);
					
					break;
				case 4://判断题
					item.quizContent = itemJson.optString("quizContent");
					
					//1为true；0为false
					if("1".equals(itemJson.optString("jugdeAnswer"))){
						item.jugdeAnswer = true;
					}else{
						item.jugdeAnswer = false;
					}
					
					break;
					
				case 5://排序题
					item.quizContent = itemJson.optString("quizContent");
					JSONArray options3 = itemJson.optJSONArray("options");
					
					parseTestOptions(options3,item,app);
					
					break;

				default:
					break;
				}
				
				// Only quiz types 1, 2, 4 and 5 are added to the list; any other type is dropped.
				if(item.quizType == 1 
						|| item.quizType == 2  
						|| item.quizType == 4 
						|| item.quizType == 5 ) {
					list.add(item);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	

	/**
	 * @param optionList 选项数据
	 * @param quiz 需要填充的题目对象，可直接操作对象
	 */
	private static void parseTestOptions(JSONArray optionList,TestQuiz quiz,ZhituApplication app) {
		try {
			for (int i = 0; i < optionList.length(); i++) {
				
				JSONObject json = optionList.getJSONObject(i);
				
				Option option = new Option(i);
				switch (quiz.quizType) {
				case 1:
				case 2:
					// Choice questions read their content and correctness flag.
					option.content = json.optString("content");
					option.isCorret = json.optBoolean("isCorret");
					break;
				case 3:
					option.contentA = json.optString("left","");
					option.contentB = json.optString("right","");
					option.imgUrlA = json.optString("leftImg","");
					option.imgUrlB = json.optString("rightImg","");
					
					//将当前匹配题的图片加入的缓存队列中
					if(!StringUtil.isEmpty(option.imgUrlA) 
							&& !FileUtil.isImgExist(option.imgUrlA)){
						app.imgList.add(new Image(option.imgUrlA,Image.Match_Test_Img));
					}
					if(!StringUtil.isEmpty(option.imgUrlB) 
							&& !FileUtil.isImgExist(option.imgUrlB)){
						app.imgList.add(new Image(option.imgUrlB,Image.Match_Test_Img));
					}
					
					break;
				case 5:
					// Sort questions read their content and target order.
					option.content = json.optString("content");
					option.order = json.optInt("order");
					break;
				default:
					break;
				}
				
				quiz.options.add(option);
			}
			//启动图片下载服务
			app.startImgDownService();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
   /**
    * 解析返回的code，解析失败则返回-1
    * @param backFromServer
    * @return
    */
	public static int getReturnCode(String backFromServer) {
		// A missing returnCode gives 0, while text that fails to parse, or any other exception,
		// gives -1. For example, {"returnCode":200} returns 200.
		int code = 0;
		try {
			code = new JSONObject(backFromServer).optInt("returnCode",0);
		} catch (JSONException e) {
			e.printStackTrace();
			code = -1;
		}catch(Exception e) {
			e.printStackTrace();
			code = -1;
		}
		return code;
	}
	
	public static String getReturnMsg(String backFromServer) {
		// This default message is returned both when msg is absent and when the text cannot be
		// parsed.
		String msg = "服务器出现未知错误，请稍后再试...";
		try {
			msg = new JSONObject(backFromServer).optString("msg",msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return msg;
	}
}
