/*
 * Stores and reads courses, chapters and lectures for each user in a local SQLite database
 * obtained from DbHelper. It covers study progress, full downloads and online-cache downloads.
 * Apart from getLectures, which reuses its caller's handle, each method that queries or writes
 * opens its own handle inside a block synchronized on synObj and closes it before leaving, so
 * database calls on one instance run one at a time. Writes run in a transaction that commits only
 * when setTransactionSuccessful is reached. Reads copy cursor rows into Course, Chapter or Lecture
 * objects and return an empty list or null when nothing matches.
 */
package com.solrifen.cnas.phone.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.solrifen.cnas.phone.entity.Course;
import com.solrifen.cnas.phone.entity.course.Chapter;
import com.solrifen.cnas.phone.entity.course.CourseInfo;
import com.solrifen.cnas.phone.entity.course.Lecture;
import com.solrifen.cnas.phone.util.LogUtil;

import java.util.LinkedList;
import java.util.List;

public class DbManager {
	private final String TAG = "DbManager";
	
	/**
	 * Supplies every SQLite handle this class uses; each call asks it for a readable or writable
	 * database and closes that handle at the end.
	 */
	private DbHelper dbHelper;
	/**
	 * Lock shared by every database method of this instance. Each method closes the handle when it
	 * is done, so holding this lock keeps one call from closing the database while another call on
	 * the same instance is still using it. The lock does not coordinate separate DbManager
	 * instances.
	 */
	private final Object synObj = new Object();

	public DbManager(Context context) {
		dbHelper = new DbHelper(context);
	}
	
	/**
	 * 更新  课程学习进度、上一次学习位置
	 * @param userId 用户ID
	 * @param cInfo 课程信息
	 */
	public void updateCourseInfo(long userId,CourseInfo cInfo) {
		synchronized (synObj) {
			// The handle is opened before the try, so a failure to open reaches the caller rather
			// than the catch below. Once inside the try, any exception skips
			// setTransactionSuccessful, and endTransaction then rolls the change back.
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("course_sprogress", cInfo.progress);
				values.put("last_lecture_id", cInfo.lastLectureId);
				values.put("last_position", cInfo.lastPosition);
				// Only an existing my_course row for this user and course is changed. When none
				// exists, update matches zero rows, nothing is inserted and the empty transaction
				// still commits.
				db.update("'my_course'", values,  
						"user_id= ? and course_id = ?", 
						new String[] {userId + "", cInfo.id + ""});
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				// endTransaction must run before close. It commits only if
				// setTransactionSuccessful was reached, otherwise it rolls back.
				db.endTransaction();
				db.close();
				// This log is in finally, so it is written after failed updates as well.
				LogUtil.i(TAG, "Leave :::::::::::::::::::::::::  "
						+ "更新  课程学习进度、上一次学习位置");
			}
		}
	}
	
	/**
	 * 从数据库读取  课程学习进度、上一次学习位置
	 * @param userId 用户ID
	 * @param cInfo 课程信息
	 */
	public void fillCoursedInfo(long userId,CourseInfo cInfo) {
		synchronized (synObj) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				cursor = db.query("my_course", null, 
						"user_id = ? and course_id = ?", 
						new String[] {userId+"",cInfo.id+""}, null, null, null);
				// Returning here still runs the finally block, so the handle is closed. The log
				// line after the lock is skipped.
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					return ;
				}

				// With no matching row cInfo keeps whatever values it already held. With several
				// matching rows only the first is read.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					cInfo.progress = cursor.getInt(cursor.getColumnIndex("course_sprogress"));
					cInfo.lastLectureId = cursor.getLong(cursor.getColumnIndex("last_lecture_id"));
					cInfo.lastPosition = cursor.getString(cursor.getColumnIndex("last_position"));
				}
			} catch (SQLException e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
		// Runs after the lock is released and only when the method did not return early. It
		// reports either the stored values or the caller's untouched ones.
		LogUtil.i(TAG, "Leave ::::  fillCoursedInfo()  from database ; "
				+ "progress:" + cInfo.progress
				+ ", lastLectureId:" + cInfo.lastLectureId
				+ ", lastPosition:" + cInfo.lastPosition);
	}
	
	/**
	 * 插入当前页Course。 存在则更新
	 * @param userId 用户ID
	 * @param courseList Course集合
	 */
	public void addOrUpdateMyCourse(long userId,List<Course> courseList,int curPage,int pageSize) {
		Course c;
		// The lock is taken separately by isExistCourse and then by updateCourse or addCourse, not
		// across the pair. Each course gets its own transaction, so a failure on one course leaves
		// earlier courses written. Example: for a page of three courses where only the second is
		// already stored, the calls are add, update, add, each tagged with curPage.
		for(int i=0;i<courseList.size();i++) {
			c = courseList.get(i);
			// Reference comparison with Boolean.TRUE works because isExistCourse only ever returns
			// the Boolean.TRUE or Boolean.FALSE constants.
			if(Boolean.TRUE == isExistCourse(userId,c.id)) {
				updateCourse(userId, c, curPage);
			} else {
				addCourse(userId, c, curPage);
			}
		}
	}

	/**
	 * 判断数据库中是否已存在课程
	 * @param userId 用户ID
	 * @param courseId 课程ID
	 */
	private Boolean isExistCourse(long userId,String courseId) {
		synchronized (synObj) {
			int size = 0;
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				cursor = db.query("my_course", null, 
						"user_id = ? and course_id = ?", 
						new String[] {userId+"",courseId}, null, null, null);
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					size = 0;
				} else {
					// Any number of matching rows counts as present. size stays 0 when the query
					// throws, so a database error reports the course as absent and the caller goes
					// on to insert it.
					size = cursor.getCount();
				}
			} catch (Exception e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
			LogUtil.d(TAG, "Leave :::::  isExistCourse()   "+"userId = "+userId+", courseId="+courseId
					+", size = " + size);
			
			return size > 0 ? Boolean.TRUE : Boolean.FALSE;
		}
	}


	/**
	 * 插入Course到数据库
	 * @param userId 用户ID
	 * @param course Course对象
	 */
	private void addCourse(long userId,Course course,int curPage) {
		// A null course is skipped without taking the lock or opening the database.
		if (course != null) {
			synchronized (synObj) {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {
					db.beginTransaction();
					ContentValues values = new ContentValues();
					
					// Every column of the course row is written on insert. updateCourse later
					// refreshes only a subset of them.
					values.put("user_id", userId);
					values.put("course_id", course.id);
					values.put("select_date", course.selectDate);
					values.put("course_name", course.courseName);
					values.put("course_coverurl", course.courseCoverUrl);
					values.put("course_tname", course.teacherName);
					values.put("course_theadurl", course.teacherHeadUrl);
					values.put("course_end_date", course.endDate);
					values.put("course_snums", course.studentNums);
					values.put("course_cstar", course.courseStar);
					values.put("course_commnums", course.commentCount);
					values.put("course_score", course.courseScore);
					values.put("course_sprogress", course.progress);
					values.put("course_status", course.status);
					// course_page records which list page the course arrived on. getMyCourses
					// selects by this value, so a course seen again on another page moves to that
					// page when updateCourse rewrites it.
					values.put("course_page", curPage);
					
					// SQLiteDatabase.insert reports a rejected row by returning -1 rather than
					// throwing. The result is not checked here, so such a row still leaves the
					// transaction marked successful.
					db.insert("'my_course'", null, values);
					db.setTransactionSuccessful();
				} catch (SQLException e) {
					LogUtil.e(TAG, e.getMessage());
					e.printStackTrace();
				} finally {
					db.endTransaction();
					db.close();
					LogUtil.i(TAG, "Leave ::::::::::::::::::::::::: "
							+ "   addCourse()  course: " + course.toPrint());
				}
			}
		}
	}
	
	/**
	 * 更新Course
	 * @param userId 用户ID
	 * @param course Course对象
	 */
	private void updateCourse(long userId,Course course,int curPage) {
		if (course != null) {
			synchronized (synObj) {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {
					db.beginTransaction();
					ContentValues values = new ContentValues();
					// Name, cover, teacher fields and select_date are not in this set, so those
					// columns keep the values written by addCourse. Only end date, status, counts,
					// star, score, progress and page are refreshed.
					values.put("course_end_date", course.endDate);
					values.put("course_status", course.status);
					values.put("course_snums", course.studentNums);
					values.put("course_cstar", course.courseStar);  
					values.put("course_commnums", course.commentCount);
					values.put("course_score", course.courseScore);
					values.put("course_sprogress", course.progress);
					values.put("course_page", curPage);
					db.update("'my_course'", values, 
							"user_id= ? and course_id= ?", 
							new String[] {userId+"",course.id+""});
					db.setTransactionSuccessful();
				} catch (Exception e) {
					LogUtil.e(TAG, e.getMessage());
					e.printStackTrace();
				} finally {
					db.endTransaction();
					db.close();
					LogUtil.d(TAG, "Leave ::::::::::::::::::::::::: "
							+ "   updateCourse() course: " + course.toPrint());
				}
			}
		}
	}
	
	/**
	 * 更新学习进度
	 * @param userId 用户ID
	 * @param list Course集合
	 */
	public void updateCoursesProgress(long userId,List<Course> list) {
		synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				// All progress values go into one transaction. If any update throws, none of them
				// are kept. A course with no stored row is passed over, because update simply
				// matches zero rows.
				db.beginTransaction();
				for(int i=0;i<list.size();i++) {
					ContentValues values = new ContentValues();
					values.put("course_sprogress",list.get(i).progress);  
					db.update("'my_course'", values, 
							"user_id= ? and course_id= ?", 
							new String[] {userId+"",list.get(i).id+""});
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
				LogUtil.d(TAG, "Leave ::::::::::::::::::"
						+ "  更新学习进度  userId:"+userId
						+", list size: " + list.size());
			}
		}
	}
	
	/**
	 * 查询数据库Course，保存到list
	 * @param userId 用户ID
	 * @param curPage 当前页码
	 */
	public List<Course> getMyCourses(Long userId,int curPage) {
		// Allocated before the lock so that an empty list, not null, comes back when the cursor is
		// null or the query fails.
		List<Course> list = new LinkedList<Course>();
		synchronized (synObj) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				// Only rows tagged with this page number are returned, newest select_date first.
				// Example: after addOrUpdateMyCourse(u, list, 2, 10), getMyCourses(u, 2) returns
				// those courses, and getMyCourses(u, 1) does not.
				cursor = db.query("my_course", null, 
						"user_id = ? and course_page = ?", 
						new String[] {userId+"",curPage+""}, null, null, "select_date desc");
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					return list;
				}
				
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						// select_date and course_page are used to filter and sort but are not
						// copied into the Course. The last_lecture_id and last_position columns
						// are read only by fillCoursedInfo.
						Course item = new Course();
						item.userId = cursor.getLong(cursor.getColumnIndex("user_id"));
						item.id = cursor.getString(cursor.getColumnIndex("course_id"));
						item.courseName = cursor.getString(cursor.getColumnIndex("course_name"));
						item.courseCoverUrl = cursor.getString(cursor.getColumnIndex("course_coverurl"));
						item.teacherName = cursor.getString(cursor.getColumnIndex("course_tname"));
						item.teacherHeadUrl = cursor.getString(cursor.getColumnIndex("course_theadurl"));
						item.endDate = cursor.getString(cursor.getColumnIndex("course_end_date"));
						item.status = cursor.getInt(cursor.getColumnIndex("course_status"));
						item.studentNums = cursor.getInt(cursor.getColumnIndex("course_snums"));
						item.courseStar = cursor.getFloat(cursor.getColumnIndex("course_cstar"));
						item.commentCount =cursor.getInt( cursor.getColumnIndex("course_commnums"));
						item.courseScore = cursor.getInt(cursor.getColumnIndex("course_score"));
						item.progress = cursor.getInt(cursor.getColumnIndex("course_sprogress"));
					
						list.add(item);
					} while (cursor.moveToNext());
				}
			} catch (SQLException e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
		LogUtil.i(TAG, "Leave ::::  getMyCourse()  from database ; "
				+ "datas size = " + list.size());
		
		return list;
	}
	
	/**
	 * 更新课程资源下载个数
	 * @param userId 用户ID
	 * @param course Course对象
	 */
	public void getAndUpdateCourseDownloadNum(long userId,Course course) {
		// A null course is skipped. Otherwise the count is computed from lecture rows rather than
		// read from a stored column.
		if (course != null) {
			synchronized (synObj) {
				SQLiteDatabase db = null;
				Cursor cursor = null;
				try {
					// A readable handle is enough here because nothing is written; the result goes
					// into the Course object only.
					db = dbHelper.getReadableDatabase();
					// 下载状态 3：已下载完成
					cursor = db.query("lecture", null, 
							"user_id = ? and course_id = ? and down_tatus = ?", 
							new String[] {userId+"",course.id,"3"}, null, null, "lecture_id");
					// An early return here leaves course.downloadNum unchanged and skips the log
					// line below.
					if (cursor == null) {
						LogUtil.w(TAG, "cursor == null");
						return ;
					}
					
					// The count is the number of matching lecture rows. Example: 4 finished
					// lectures out of 10 gives downloadNum 4. If the query throws, downloadNum
					// keeps its earlier value.
					course.downloadNum = cursor.getCount();
				} catch (SQLException e) {
					LogUtil.e(TAG, "" + e.getMessage());
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					if (db != null) {
						db.close();
					}	
				}
			}
			
			LogUtil.d(TAG, "Leave ::::  getAndUpdateCourseDownloadNum() "
					+ "更新课程资源下载个数 downloadNum = " + course.downloadNum
					+ " courseName:"+course.courseName);
		}
	}
	
	/**
	 * 插入课程信息：章和节
	 * @param list 章集合
	 * @param userId 用户ID
	 * @param courseId 课程ID
	 */
	@Deprecated
	public void addChaptersAndLectures(List<Chapter> list,long userId,long courseId) {
		// A null or empty list is ignored. Otherwise every chapter and all of its lectures are
		// written in a single transaction, so they persist or roll back together.
		if (list != null && list.size() >= 1) {
			synchronized (synObj) {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {
					db.beginTransaction();
					for (Chapter item : list) {
						ContentValues values = new ContentValues();
						values.put("user_id", userId);
						values.put("course_id", courseId);
						values.put("chapter_id", item.chapterId);
						values.put("chapter_no", item.chapterNo);
						values.put("chapter_name", item.chapterName);
						values.put("chapter_size", item.size);
						values.put("chapter_score", item.bestScore);
						
						db.insert("'chapter'", null, values);
						
						// item.lectures must not be null. A NullPointerException is not a
						// SQLException, so it escapes after finally rolls back every row written
						// so far. Each lecture's chapter_id comes from the lecture itself, not
						// from the enclosing chapter.
						for(Lecture lecture:item.lectures) {
							ContentValues lecValues = new ContentValues();
							lecValues.put("user_id", userId);
							lecValues.put("course_id", courseId);
							lecValues.put("chapter_id", lecture.chapterId);
							lecValues.put("lecture_id", lecture.lectureId);
							lecValues.put("lecture_no", lecture.lectureNo);
							lecValues.put("sort_id", lecture.sortId);
							lecValues.put("lecture_name", lecture.lectureName);
							lecValues.put("content_type", lecture.contentType);
							lecValues.put("nodeId", lecture.nodeId);
							lecValues.put("duration", lecture.duration);
							lecValues.put("my_duration", lecture.myDuration);
							lecValues.put("max_duration", lecture.maxDuration);
							lecValues.put("is_over", lecture.isOver);
							lecValues.put("introduction", lecture.introduction);
							lecValues.put("status", lecture.status);
							
							lecValues.put("uid", lecture.uid);
							lecValues.put("vid", lecture.vid);
							lecValues.put("url", lecture.url);

							db.insert("'lecture'", null, lecValues);
						}
						
					}
					
					// Reached only after every chapter and lecture insert has been issued. Any row
					// that insert rejected with -1 is still committed as missing.
					db.setTransactionSuccessful();
				} catch (SQLException e) {
					LogUtil.e(TAG, e.getMessage());
					e.printStackTrace();
				} finally {
					db.endTransaction();
					db.close();
					LogUtil.i(TAG, "Leave ::::::::::::::::::::::::: "
							+ "   addChapters()  size: " + list.size());
				}
			}
		
		}
	}
	
	/**
	 * 插入课程 章
	 * @param chapter 章对象
	 * @param userId 用户ID
	 * @param courseId 课程ID
	 */
	public void addChapter(Chapter chapter,long userId,String courseId) {
		// Inserts without checking for an existing row. isExistChapter and updateChapter work on
		// the same user, course and chapter columns.
		if (chapter != null) {
			synchronized (synObj) {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {
					db.beginTransaction();
					ContentValues values = new ContentValues();
					values.put("user_id", userId);
					values.put("course_id", courseId);
					values.put("chapter_id", chapter.chapterId);
					values.put("chapter_no", chapter.chapterNo);
					values.put("chapter_name", chapter.chapterName);
					values.put("chapter_size", chapter.size);
					values.put("chapter_score", chapter.bestScore);
					
					// A null chapter never reaches this point, because of the check above; the
					// other fields may be null and are stored as given.
					db.insert("'chapter'", null, values);
					db.setTransactionSuccessful();
				} catch (SQLException e) {
					LogUtil.e(TAG, e.getMessage());
					e.printStackTrace();
				} finally {
					db.endTransaction();
					db.close();
					LogUtil.i(TAG, "Leave ::::::::::::::::::::::::: "
							+ "  添加章 addChapter()   ");
				}
			}
		
		}
	}
	
	/**
	 * 插入课程节
	 * @param lecture 讲对象
	 * @param userId 用户ID
	 * @param courseId 课程ID
	 */
	public void addLecture(Lecture lecture,long userId,String courseId) {
		// Only catalogue and progress columns are set. The download, cache and file-path columns
		// are not written, so they take whatever the table gives a new row.
		if (lecture != null) {
			synchronized (synObj) {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {
					db.beginTransaction();
					ContentValues values = new ContentValues();
					values.put("user_id", userId);
					values.put("course_id", courseId);
					values.put("chapter_id", lecture.chapterId);
					values.put("lecture_id", lecture.lectureId);
					values.put("lecture_no", lecture.lectureNo);
					values.put("sort_id", lecture.sortId);
					values.put("lecture_name", lecture.lectureName);
					values.put("content_type", lecture.contentType);
					values.put("nodeId", lecture.nodeId);
					values.put("duration", lecture.duration);
					values.put("my_duration", lecture.myDuration);
					values.put("max_duration", lecture.maxDuration);
					values.put("is_over", lecture.isOver);
					values.put("introduction", lecture.introduction);
					values.put("status", lecture.status);
					
					values.put("uid", lecture.uid);
					values.put("vid", lecture.vid);
					values.put("url", lecture.url);


					// Inserts unconditionally. isExistLecture is the matching check for the same
					// user and lecture key.
					db.insert("'lecture'", null, values);
					db.setTransactionSuccessful();
				} catch (SQLException e) {
					LogUtil.e(TAG, e.getMessage());
					e.printStackTrace();
				} finally {
					db.endTransaction();
					db.close();
					LogUtil.i(TAG, "Leave ::::::::::::::::::::::::: "
							+ "  添加讲 addLecture()   ");
				}
			}
		
		}
	}
	
	/**
	 * 更新章内容
	 * @param chapter 章对象
	 * @param userId 用户ID
	 */
	public void updateChapter(Chapter chapter,long userId) {
		if (chapter != null) {
			synchronized (synObj) {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {
					db.beginTransaction();
					ContentValues values = new ContentValues();
					values.put("chapter_no", chapter.chapterNo);
					values.put("chapter_name", chapter.chapterName);
					values.put("chapter_size", chapter.size);
					values.put("chapter_score", chapter.bestScore);
					
					// The match is on user_id and chapter_id only. course_id is not part of the
					// key here, unlike isExistChapter.
					db.update("'chapter'", values, 
							"user_id= ? and chapter_id= ?", 
							new String[] {userId+"", chapter.chapterId+""});
					db.setTransactionSuccessful();
				} catch (SQLException e) {
					LogUtil.e(TAG, e.getMessage());
					e.printStackTrace();
				} finally {
					db.endTransaction();
					db.close();
					LogUtil.i(TAG, "Leave ::::::::::::::::::::::::: "
							+ "   updateChapter()  更新 章  ");
				}
			}
		}
	}
	
	/**
	 * 更新讲内容、如果nodeId改变重置讲学习进度
	 * @param lecture 讲对象
	 * @param userId 用户ID
	 * @param nodeIdChanged nodeId是否改变
	 */
	public void updateLecture(Lecture lecture, long userId, boolean nodeIdChanged) {
		if (lecture != null) {
			synchronized (synObj) {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {
					db.beginTransaction();
					ContentValues values = new ContentValues();
					
					// Descriptive fields and my_duration and max_duration are always overwritten
					// with the incoming lecture's values, replacing whatever progress was stored
					// locally.
					values.put("lecture_no", lecture.lectureNo);
					values.put("sort_id", lecture.sortId);
					values.put("lecture_name", lecture.lectureName);
					values.put("content_type", lecture.contentType);
					values.put("duration", lecture.duration);
					values.put("introduction", lecture.introduction);

					values.put("uid", lecture.uid);
					values.put("vid", lecture.vid);
					values.put("url", lecture.url);
					values.put("my_duration", lecture.myDuration);
					values.put("max_duration", lecture.maxDuration);
					// On a normal update is_over is written only when the incoming value is 2. Any
					// other value keeps the stored one unless nodeIdChanged forces it below.
					// Example: stored 2, incoming 0, nodeIdChanged false leaves 2.
					if(lecture.isOver==2) {
						values.put("is_over", lecture.isOver);
					}
					values.put("status", lecture.status);
					// When nodeId changes, nodeId and is_over are replaced, and the full-download
					// and online-cache status and progress are zeroed. file_path and
					// cache_file_path are not touched in this branch.
					if(nodeIdChanged) {
						values.put("nodeId", lecture.nodeId);
						values.put("is_over", lecture.isOver);
						
						values.put("is_update", 0);  // 不再上传学习进度，完全覆盖原值
						
						values.put("down_tatus", 0);
						values.put("start", 0);
						values.put("end", 0);

						values.put("cache_down_status", 0);
						values.put("cache_start", 0);
						values.put("cache_end", 0);
					}						
					// Keyed on user_id and lecture_id, the same key isExistLecture checks.
					// course_id and chapter_id are not changed by this update.
					db.update("'lecture'", values, 
							"user_id= ? and lecture_id= ?", 
							new String[] {userId+"", lecture.lectureId+""});
					db.setTransactionSuccessful();
				} catch (SQLException e) {
					LogUtil.e(TAG, e.getMessage());
					e.printStackTrace();
				} finally {
					db.endTransaction();
					db.close();
					LogUtil.i(TAG, "Leave ::::::::::::::::::::::::: "
							+ "   updateLectureNormal()  更新 讲  信息    nodeIdChanged:"+nodeIdChanged);
				}
			}
		}
	}
	
	/**
	 * 删除所有课件下载缓存数据
	 * @param userId 用户ID
	 */
	public void deleteAllDownloadLecture(long userId) {
		synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues lecValues = new ContentValues();
				lecValues.put("is_update", 0);
				lecValues.put("down_tatus", 0);
				lecValues.put("start", 0);
				lecValues.put("end", 0);
				// Paths are set to empty strings rather than null.
				lecValues.put("file_path", "");

				lecValues.put("cache_down_status", 0);
				lecValues.put("cache_start", 0);
				lecValues.put("cache_end", 0);
				lecValues.put("cache_file_path", "");

				// Applies to every lecture row of the user. The rows stay and only download,
				// cache, path and is_update columns are reset, unlike clearAllData, which deletes
				// rows.
				db.update("'lecture'", lecValues, 
						"user_id= ?",
						new String[] {userId+""});
				
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
				LogUtil.i(TAG, "Leave ::::::::::::::::::::::::: "
						+ "   deleteAllDownloadLecture() 清除所有下载讲座内容"+"    userId:"+userId);
			}
		}
	}
	
	/**
	 * 判断数据库中是否已存在章
	 * @param userId 用户ID
	 * @param courseId 课程ID
	 * @param chapterId 章ID
	 */
	public Boolean isExistChapter(long userId,String courseId,long chapterId) {
		synchronized (synObj) {
			int size = 0;
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				// The key is user, course and chapter id, one column more than updateChapter and
				// getChapter use.
				cursor = db.query("chapter", null, 
						"user_id = ? and course_id = ? and "
						+ "chapter_id = ?", 
						new String[] {userId+"",courseId, chapterId+""}, null, null, null);
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					size = 0;
				} else {
					size = cursor.getCount();
				}
			} catch (Exception e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
			LogUtil.d(TAG, "Leave :::::  isExistCourse()   "+"userId = "+userId+", courseId="+courseId
					+", size = " + size);
			
			// Returns one of the shared Boolean constants, so callers may compare by reference as
			// addOrUpdateMyCourse does. A query failure reports false.
			return size > 0 ? Boolean.TRUE : Boolean.FALSE;
		}
	}
	
	/**
	 * 判断数据库中是否已存在讲座
	 * @param userId 用户ID
	 * @param lectureId 讲座id
	 */
	public Boolean isExistLecture(long userId, long lectureId) {
		synchronized (synObj) {
			int size = 0;
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				// Keyed on user_id and lecture_id, the same pair that updateLecture and the
				// per-lecture update methods match on.
				cursor = db.query("lecture", null, 
						"user_id = ? and lecture_id = ?", 
						new String[] {userId+"", lectureId+""}, null, null, null);
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					size = 0;
				} else {
					size = cursor.getCount();
				}
			} catch (Exception e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
			LogUtil.d(TAG, "Leave :::::  isExistLecture()   " + "userId = " + userId + ", lectureId=" + lectureId);
			
			return size > 0 ? Boolean.TRUE : Boolean.FALSE;
		}
	}
	
	/**
	 * 获取课程章总个数
	 * @param userId 用户ID
	 * @param courseId 课程ID
	 */
	@Deprecated
	public int getChapterSize(long userId,long courseId) {
		synchronized (synObj) {
			int size = 0;
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				// The count is taken by fetching every matching row and reading the cursor's
				// count. It returns 0 on a null cursor or a query error.
				cursor = db.query("chapter", null, 
						"user_id = ? and course_id = ?", 
						new String[] {userId+"",courseId+""}, null, null, null);
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					size = 0;
				} else {
					size = cursor.getCount();
				}
			} catch (Exception e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
			LogUtil.d(TAG, "Leave :::::  getChapterSize()   "+"userId = "+userId+", courseId="+courseId
					+", size = " + size);
			
			return size;
		}
	}
	
	/**
	 * 获取章集合
	 * @param userId 用户ID
	 * @param courseId 课程ID
	 */
	public List<Chapter> getChapters(long userId,String courseId) {
		List<Chapter> list = new LinkedList<Chapter>();
		synchronized (synObj) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				// Chapters come back sorted by chapter_id. Each one's lectures are loaded
				// immediately through getLectures while this cursor and handle are still open.
				cursor = db.query("chapter", null, 
						"user_id = ? and course_id = ?", 
						new String[] {userId+"",courseId}, null, null, "chapter_id");
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					return list;
				}
				
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						Chapter item = new Chapter();
						item.userId = cursor.getLong(cursor.getColumnIndex("user_id"));
						item.courseId = cursor.getString(cursor.getColumnIndex("course_id"));
						item.chapterId = cursor.getLong(cursor.getColumnIndex("chapter_id"));
						item.chapterNo = cursor.getString(cursor.getColumnIndex("chapter_no"));
						item.chapterName = cursor.getString(cursor.getColumnIndex("chapter_name"));
						item.size = cursor.getInt(cursor.getColumnIndex("chapter_size"));
						item.bestScore = cursor.getInt(cursor.getColumnIndex("chapter_score"));
						
						// The open handle is passed in rather than reopened. getLectures re-enters
						// synObj, which Java monitors allow, so the whole chapter tree is read
						// under one hold of the lock and closed once in finally.
						item.lectures = getLectures(userId, item.chapterId,db);
						
						list.add(item);
					} while (cursor.moveToNext());
				}
			} catch (SQLException e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
				
			}
		}
		LogUtil.i(TAG, "Leave ::::  getChapters() "
				+"userId: "+userId+", courseId:"+courseId+", size:"+list.size());
		return list;
	}
	
	/**
	 * 获取章
	 * @param userId 用户ID
	 * @param chapterId 章ID
	 */
	public Chapter getChapter(long userId,long chapterId) {
		Chapter item = null;
		synchronized (synObj) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				// Unlike getChapters, this does not load lectures, so item.lectures is not filled
				// here.
				cursor = db.query("chapter", null, 
						"user_id = ? and chapter_id = ?", 
						new String[] {userId+"",chapterId+""}, null, null, "chapter_id");
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					return item;
				}
				
				// Only the first matching row is used. item stays null when nothing matches or the
				// query throws.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					
					item = new Chapter();
					item.userId = cursor.getLong(cursor.getColumnIndex("user_id"));
					item.courseId = cursor.getString(cursor.getColumnIndex("course_id"));
					item.chapterId = cursor.getLong(cursor.getColumnIndex("chapter_id"));
					item.chapterNo = cursor.getString(cursor.getColumnIndex("chapter_no"));
					item.chapterName = cursor.getString(cursor.getColumnIndex("chapter_name"));
					item.size = cursor.getInt(cursor.getColumnIndex("chapter_size"));
					item.bestScore = cursor.getInt(cursor.getColumnIndex("chapter_score"));
				}
			} catch (SQLException e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
				
			}
		}
		
		// The branch exists because toPrint cannot be called when no chapter was found.
		if (item != null) {
			LogUtil.i(TAG, "Leave ::::  getChapter() "
					+ " from database ; lecture: size = " + item.toPrint());
		} else {
			LogUtil.i(TAG, "Leave ::::  getChapter() "
					+ " from database ; lecture: size = " + item);
		}
		
		return item;
	}
	
	/**
	 * 更新Chapter分数
	 * @param userId 用户ID
	 * @param chapterId 章ID
	 * @param score 分数
	 */
	public void updateChapterScore(long userId,long chapterId,int score) {
		synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();

				ContentValues values = new ContentValues();
				values.put("chapter_score", score);

				// score overwrites chapter_score as given. No comparison with the stored value is
				// made.
				db.update("'chapter'", values, 
						"user_id= ? and chapter_id = ?", 
						new String[] {userId+"", chapterId+""});
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
				LogUtil.d(TAG, "Leave :::::::::: 更新Chapter状态   userId, chapterId, score:"+userId+", "+chapterId+", "+score);
			}
		}
	}
	
	/**
	 * 获取需要更新学习时长的讲
	 * @param userId  用户ID
	 */
	public List<Lecture> getNeedUpdaeStudyProgressLectures(long userId) {
		List<Lecture> list = new LinkedList<Lecture>();
		synchronized (synObj) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				// Selects lectures whose is_update flag is 1. The six-argument
				// updateLectureProgress sets that flag, and updateLecturesProgressUpdated sets it
				// back to 0 for all of the user's rows.
				cursor = db.query("lecture", null, 
						"user_id = ? and is_update = ?", 
						new String[] {userId+"", "1"}, null, null, "lecture_id");
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					return list;
				}
				
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						// Only ids, progress and descriptive columns are copied. duration, nodeId
						// and all download and cache fields keep the Lecture defaults.
						Lecture item = new Lecture();
						item.lectureId = cursor.getLong(cursor.getColumnIndex("lecture_id"));
						item.myDuration = cursor.getInt( cursor.getColumnIndex("my_duration"));
						item.isOver = cursor.getInt(cursor.getColumnIndex("is_over"));
						// The query already guarantees is_update is 1, so the flag is set directly
						// instead of being read.
						item.isUpdate = 1;
						
						item.userId = cursor.getLong(cursor.getColumnIndex("user_id"));
						item.courseId = cursor.getString(cursor.getColumnIndex("course_id"));
						item.chapterId = cursor.getLong(cursor.getColumnIndex("chapter_id"));
						item.lectureNo = cursor.getString(cursor.getColumnIndex("lecture_no"));
						item.lectureName = cursor.getString(cursor.getColumnIndex("lecture_name"));
						item.contentType = cursor.getInt(cursor.getColumnIndex("content_type"));
						item.status = cursor.getInt(cursor.getColumnIndex("status"));
						
						list.add(item);
					} while (cursor.moveToNext());
				}
			} catch (SQLException e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
				
			}
		}
		LogUtil.i(TAG, "Leave ::::  获取需要更新进度的Lecture集合 "
				+"userId: "+userId+", size:"+list.size());
		return list;
	}
	
	/**
	 * 获取课程节集合
	 * @param userId 用户ID
	 * @param chapterId 章ID
	 * @param db  SQLiteDatabase实例
	 */
	private List<Lecture> getLectures(long userId,long chapterId,SQLiteDatabase db) {
		// Runs on the caller's open handle and never closes it. The caller must keep the handle
		// open until this returns and close it afterwards.
		List<Lecture> list = new LinkedList<Lecture>();
		synchronized (synObj) {
			Cursor cursor = null;
			try {
				cursor = db.query("lecture", null, 
						"user_id = ? and chapter_id = ?", 
						new String[] {userId+"",chapterId+""}, null, null, "sort_id");
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					return list;
				}
				
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						Lecture item = new Lecture();
						// userId comes from the argument. courseId is not read from the row, so it
						// stays at the Lecture default.
						item.userId = userId;
						item.lectureId = cursor.getLong(cursor.getColumnIndex("lecture_id"));
						item.chapterId = cursor.getLong(cursor.getColumnIndex("chapter_id"));
						item.lectureNo = cursor.getString(cursor.getColumnIndex("lecture_no"));
						item.sortId = cursor.getInt(cursor.getColumnIndex("sort_id"));
						item.lectureName = cursor.getString(cursor.getColumnIndex("lecture_name"));
						item.contentType = cursor.getInt(cursor.getColumnIndex("content_type"));
						item.nodeId = cursor.getString(cursor.getColumnIndex("nodeId"));
						item.duration = cursor.getInt(cursor.getColumnIndex("duration"));
						item.myDuration = cursor.getInt(cursor.getColumnIndex("my_duration"));
						item.maxDuration = cursor.getInt(cursor.getColumnIndex("max_duration"));
						item.isOver = cursor.getInt(cursor.getColumnIndex("is_over"));
						item.introduction = cursor.getString(cursor.getColumnIndex("introduction"));
						item.status = cursor.getInt(cursor.getColumnIndex("status"));
						
						item.uid = cursor.getString(cursor.getColumnIndex("uid"));
						item.vid = cursor.getString(cursor.getColumnIndex("vid"));
						item.url = cursor.getString(cursor.getColumnIndex("url"));

						// Full-download and online-cache state are both copied, so a lecture
						// loaded through getChapters carries its progress and file paths.
						item.downStatus =  cursor.getInt(cursor.getColumnIndex("down_tatus"));
						item.start = cursor.getLong(cursor.getColumnIndex("start"));
						item.end = cursor.getLong(cursor.getColumnIndex("end"));
						item.filePath = cursor.getString(cursor.getColumnIndex("file_path"));
						
						item.cacheDownStatus = cursor.getInt(cursor.getColumnIndex("cache_down_status"));
						item.cacheStart = cursor.getInt(cursor.getColumnIndex("cache_start"));
						item.cacheEnd = cursor.getInt(cursor.getColumnIndex("cache_end"));
						item.cacheFilePath = cursor.getString(cursor.getColumnIndex("cache_file_path"));
						
						list.add(item);
					} while (cursor.moveToNext());
				}
			} catch (SQLException e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		LogUtil.i(TAG, "Leave ::::  getLectures() "
				+ "userId: " + userId + ", chapterId:" + chapterId + ", size:" + list.size());
		return list;
	}
	
	
	/**
	 * 获取讲
	 * @param userId 用户ID
	 * @param lectureId 讲ID
	 */
	public Lecture getLecture(long userId,long lectureId) {
		Lecture item = null;
		synchronized (synObj) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				cursor = db.query("lecture", null, 
						"user_id = ? and lecture_id = ?", 
						new String[] {userId+"",lectureId+""}, null, null, "lecture_id");
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					return item;
				}
				
				// Only the first matching row is used. item stays null when there is no row or the
				// query throws.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					// userId and lectureId are taken from the arguments, which equal the matched
					// row's key. courseId is not read.
					item = new Lecture();
					item.userId = userId;
					item.lectureId = lectureId;
					item.chapterId = cursor.getLong(cursor.getColumnIndex("chapter_id"));
					item.lectureNo = cursor.getString(cursor.getColumnIndex("lecture_no"));
					item.sortId = cursor.getInt(cursor.getColumnIndex("sort_id"));
					item.lectureName = cursor.getString(cursor.getColumnIndex("lecture_name"));
					item.contentType = cursor.getInt(cursor.getColumnIndex("content_type"));
					item.nodeId = cursor.getString(cursor.getColumnIndex("nodeId"));
					item.duration = cursor.getInt(cursor.getColumnIndex("duration"));
					item.myDuration = cursor.getInt(cursor.getColumnIndex("my_duration"));
					item.maxDuration = cursor.getInt(cursor.getColumnIndex("max_duration"));
					item.isOver = cursor.getInt(cursor.getColumnIndex("is_over"));
					item.introduction = cursor.getString(cursor.getColumnIndex("introduction"));
					item.status = cursor.getInt(cursor.getColumnIndex("status"));
					
					item.uid = cursor.getString(cursor.getColumnIndex("uid"));
					item.vid = cursor.getString(cursor.getColumnIndex("vid"));
					item.url = cursor.getString(cursor.getColumnIndex("url"));

					item.downStatus =  cursor.getInt(cursor.getColumnIndex("down_tatus"));
					item.start = cursor.getLong(cursor.getColumnIndex("start"));
					item.end = cursor.getLong(cursor.getColumnIndex("end"));
					item.filePath = cursor.getString(cursor.getColumnIndex("file_path"));
					
					item.cacheDownStatus = cursor.getInt(cursor.getColumnIndex("cache_down_status"));
					item.cacheStart = cursor.getInt(cursor.getColumnIndex("cache_start"));
					item.cacheEnd = cursor.getInt(cursor.getColumnIndex("cache_end"));
					item.cacheFilePath = cursor.getString(cursor.getColumnIndex("cache_file_path"));
				}
			} catch (SQLException e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
				
			}
		}
		
		if (item != null) {
			LogUtil.i(TAG, "Leave ::::  getLecture() "
					+ " from database ; lecture: " + item.toPrint());
		} else {
			LogUtil.i(TAG, "Leave ::::  getLecture() "
					+ " from database ; lecture: " + item);
		}
	
		return item;
	}
	
	/**
	 * 更新在线缓存下载进度
	 * @param userId 用户ID
	 * @param lectureId 讲ID
	 * @param cacheStart 下载进度
	 */
	public void updateLectureCacheDownloadProgress(long userId,long lectureId,int cacheStart) {
		synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				
				ContentValues values = new ContentValues();
				// Only cache_start changes. The cache status and path are written by
				// updateLectureCacheDownloadStatus.
				values.put("cache_start", cacheStart);
				db.update("'lecture'", values, 
						"user_id= ? and lecture_id = ?", 
						new String[] {userId+"", lectureId+""});
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
				LogUtil.i(TAG, "Leave ::::::::::::::::::::::::: "
						+ "   更新在线缓存下载进度 [lectureId, cacheStart] - ["+lectureId+", "+cacheStart+", ]");
			}
		}
	}
	
    /**
     * 更新下载状态
     * @param userId 用户ID
	 * @param lectureId 讲ID
     * @param downStatus 状态
     * @param filePath 文件路径
     */
	public void updateLectureDownloadStatus(long userId,long lectureId,int downStatus,String filePath) {
		synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				// Status and path are written, but the start and end progress columns are not.
				// updateLectureDownload writes all four together.
				values.put("down_tatus", downStatus);
				values.put("file_path", filePath);
			
				db.update("'lecture'", values, 
						"user_id= ? and lecture_id = ?", 
						new String[] {userId+"", lectureId+""});
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
				LogUtil.d(TAG, "Leave :::::::::: 更新下载状态   userId, lectureId, downStatus, filePath:"
						+ userId + ", " + lectureId + ", " + downStatus + ", " + filePath);
			}
		}
	}
	
	/**
	 * 更新下载状态、进度和文件路径
	 * @param userId 用户ID
	 * @param lectureId 讲ID
	 * @param downStatus 状态
	 * @param start 已下载字节数
	 * @param end 文件总长度
	 * @param filePath 文件路径
	 */
	public void updateLectureDownload(long userId, long lectureId, int downStatus, long start, long end, String filePath) {
		synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("down_tatus", downStatus);
				// Example: 5,000,000 of 20,000,000 bytes stores start 5000000 and end 20000000, a
				// quarter of the file.
				values.put("start", start);
				values.put("end", end);
				values.put("file_path", filePath);

				db.update("'lecture'", values, 
						"user_id= ? and lecture_id = ?", 
						new String[] {userId+"", lectureId+""});
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
				LogUtil.d(TAG, "Leave :::::::::: 更新下载状态和进度   userId, lectureId, downStatus, start, end, filePath:"
						+ userId + ", " + lectureId + ", " + downStatus + ", " + start + ", " + end + ", " + filePath);
			}
		}
	}
	
	/**
	 * 获取有下载状态的讲（下载中、暂停、等待、已完成）
	 * @param userId 用户ID
	 */
	public List<Lecture> getDownloadLectures(long userId) {
		List<Lecture> list = new LinkedList<Lecture>();
		synchronized (synObj) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				// Any positive down_tatus qualifies, ordered by lecture_id. The 0 written by
				// deleteAllDownloadLecture, and by updateLecture on a nodeId change, excludes a
				// lecture from this list.
				cursor = db.query("lecture", null, 
						"user_id = ? and down_tatus > ?", 
						new String[] {userId+"", "0"}, null, null, "lecture_id");
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					return list;
				}
				
				// Only the columns needed for download handling are copied. Progress, duration and
				// cache fields stay at the Lecture defaults.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						Lecture item = new Lecture();
						item.userId = userId;
						item.courseId = cursor.getString(cursor.getColumnIndex("course_id"));
						item.chapterId = cursor.getLong(cursor.getColumnIndex("chapter_id"));
						item.lectureId = cursor.getLong(cursor.getColumnIndex("lecture_id"));
						item.lectureName = cursor.getString(cursor.getColumnIndex("lecture_name"));
						item.contentType = cursor.getInt(cursor.getColumnIndex("content_type"));
						
						item.uid = cursor.getString(cursor.getColumnIndex("uid"));
						item.vid = cursor.getString(cursor.getColumnIndex("vid"));
						item.url = cursor.getString(cursor.getColumnIndex("url"));

						item.downStatus =  cursor.getInt(cursor.getColumnIndex("down_tatus"));
						item.start = cursor.getLong(cursor.getColumnIndex("start"));
						item.end = cursor.getLong(cursor.getColumnIndex("end"));
						item.filePath = cursor.getString(cursor.getColumnIndex("file_path"));
						
						list.add(item);
					} while (cursor.moveToNext());
				}
			} catch (SQLException e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
		LogUtil.i(TAG, "Leave ::::  getDownloadLectures() "
				+ "userId: " + userId + ", size:" + list.size());
		return list;
	}
	
	 /**
     * 更新 在线缓存下载状态
     * @param userId 用户ID
	 * @param lectureId 讲ID
     * @param cacheDownStatus 状态
     * @param cacheFilePath 文件路径
     */
	public void updateLectureCacheDownloadStatus(long userId, long lectureId, int cacheDownStatus, String cacheFilePath) {
		synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				// Only the online-cache status and path change. The full-download columns of the
				// same row are left alone.
				values.put("cache_down_status", cacheDownStatus);
				values.put("cache_file_path", cacheFilePath);
			
				db.update("'lecture'", values, 
						"user_id= ? and lecture_id = ?", 
						new String[] {userId+"", lectureId+""});
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
				LogUtil.d(TAG, "Leave :::::::::: 更新在线缓存下载状态   userId, lectureId, cacheDownStatus, cacheFilePath:"
						+ userId + ", " + lectureId + ", " + cacheDownStatus + ", " + cacheFilePath);
			}
		}
	}
	
	 /**
    * 更新CC视频文件下载状态
    * @param userId 用户ID
	 * @param vid CC视频ID
    * @param downStatus 状态
    * @param filePath 文件路径
    */
	public void updateLectureDownloadStatus(long userId, String vid, int downStatus, String filePath) {
		synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("down_tatus", downStatus);
				values.put("file_path", filePath);
			
				// The match is by vid, not lecture id. Every lecture row of this user that shares
				// the video id gets the same status and path.
				db.update("'lecture'", values, 
						"user_id= ? and vid = ?", 
						new String[] {userId+"", vid});
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
				LogUtil.i(TAG, "Leave :::::::::::::::  更新CC视频文件下载状态 userId:"+userId
						+", vid:"+vid+", downStatus:"+downStatus+", filePath:"+filePath);
			}
		}
	}
	
	/**
	 * 更新学习进度信息
	 * @param userId 用户ID
	 * @param lectureId 讲ID
	 * @param isOver 是否学完课程
	 * @param myDuration 视频已学习时长
	 * @param maxDuration 能够达到的最大时长
	 */
	public void updateLectureProgress(long userId,long lectureId,int isOver,int myDuration, int maxDuration) {
		synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				// This overload leaves is_update as stored, so it does not by itself queue the
				// lecture for getNeedUpdaeStudyProgressLectures.
				values.put("is_over", isOver);
				values.put("my_duration", myDuration);
				values.put("max_duration", maxDuration);
				
				db.update("'lecture'", values, 
						"user_id= ? and lecture_id = ?", 
						new String[] {userId+"", lectureId+""});
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
				LogUtil.d(TAG, "Leave :::::::::: 更新学习进度    userId, lectureId, isOver, myDuration:"
						+ userId + ", " + lectureId + ", " + isOver + ", " + myDuration);
			}
		}
	}
	
	/**
	 * 更新学习进度信息
	 * @param userId 用户ID
	 * @param lectureId 讲ID
	 * @param isOver 是否学完进度
	 * @param myDuration 视频已学习时长
	 * @param maxDuration 能够达到的最大时长
	 * @param isUpdate 是否需要上传学习进度
	 */
	public void updateLectureProgress(long userId,long lectureId,int isOver,int myDuration,
			 int maxDuration ,int isUpdate) {
		synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("is_over", isOver);
				values.put("my_duration", myDuration);
				values.put("max_duration", maxDuration);
				// Writing 1 puts the lecture in the result of getNeedUpdaeStudyProgressLectures,
				// and writing 0 takes it out.
				values.put("is_update", isUpdate);
				
				db.update("'lecture'", values, 
						"user_id= ? and lecture_id = ?", 
						new String[] {userId+"", lectureId+""});
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
				LogUtil.d(TAG, "Leave :::::::::: 更新学习进度    userId:"
			+userId+", lectureId:"+lectureId
			+", isOver:"+isOver+", myDuration:"+myDuration+", isUpdate:"+isUpdate);
			}
		}
	}

	/**
	 * 更新Lecture状态
	 * @param userId 用户ID
	 * @param lectureId 讲ID
	 * @param status 状态
	 */
	public void updateLectureStatus(long userId,long lectureId,int status) {
		synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				// Only the status column changes. Progress and download state are untouched.
				values.put("status", status);
				
				db.update("'lecture'", values, 
						"user_id= ? and lecture_id = ?", 
						new String[] {userId+"", lectureId+""});
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
				LogUtil.d(TAG, "Leave :::::::::: 更新Lecture状态   userId, lectureId, status:"+userId+", "+lectureId+", "+status);
			}
		}
	}
    
    /**
     * 将是否需要更新进度标识设置为0
     * @param userId 用户ID
     */
    public void updateLecturesProgressUpdated(long userId) {
    	synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				// Clears the flag on every lecture row of the user in one statement, not just the
				// rows a previous getNeedUpdaeStudyProgressLectures call returned.
				values.put("is_update", 0);
				db.update("'lecture'", values, 
						"user_id= ?",
						new String[] {userId+""});
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();	
				LogUtil.d(TAG, "Leave :::::::::: 学习进度全部更新完成"+"    userId:"+userId);
			}
		}
    }
	
	/**
	 * 清除数据库中所有章和讲数据
	 */
	public void clearAllData() {
		synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				// user_id > -100 matches every row whose user_id is above -100, across all users.
				// Both deletes share one transaction, so they succeed or roll back together. The
				// my_course table is not touched.
				db.delete("chapter", "user_id > ?", new String[] {"-100"});
				db.delete("lecture", "user_id > ?", new String[] {"-100"});
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
				LogUtil.e(TAG, "Leave :::::::::: 删除数据库中所有数据");
			}
		}
		
	}
}
