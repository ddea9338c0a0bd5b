/*
 * Holds a course's full detail view: summary fields, descriptive texts, score breakdowns,
 * progress, last watched position, video ids, reviews in comments and structure in chapters.
 * comments starts as an empty list, while chapters stays null until set. Each constructor fills
 * only the fields it takes, so every other field keeps its Java default.
 */
package com.solrifen.cnas.phone.entity.course;

import com.solrifen.cnas.phone.entity.Course;

import java.util.ArrayList;
import java.util.List;

public class CourseInfo {
    public String id;
    public String courseName;
    public String courseShortDes;
    public String courseCoverUrl;
    public String teacherName;
    public String teacherHeadUrl;
    public float courseScore;
    public float courseStar;
    public int commentCount;
    public int studentNums;
    public List<Comment> comments = new ArrayList<>();

    public String description;//描述(详情)
    public String targets; //学习目标
    public String suitables; //适用人群
    public String requirements; //预修要求
    public String totalLessons; //总课时
    public int totalLectures; //总视频
    public String companyName; //由某企业提供
    public int remainDays; //剩余时间(天数)
    public int joinTime; //参加人数
    public int praiseNum; //收藏
    public int studyProgress; //学习进度
    public String achievement; //我的学习成就
    public boolean testFlag; //是否需要自测题
    public int finishResults; //阶段测试(百分比分数)
    public int chapterResults; //期末测试(百分比分数)
    public int discussResults; //讨论区(百分比分数)
    public int usuallyResults; //平时成绩(百分比分数)
    public int totalResults; //综合成绩
    public int progress; //学习进度
    public long lastLectureId;
    public String lastPosition;
    public String teacherDescription;
    public String courseVid;
    public String courseUid;

    public List<Chapter> chapters;

    public CourseInfo() {
    }

    /**
     * Copies only the fields assigned below. progress, status, selectDate, courseInfo and userId
     * from Course are not carried over, so progress here stays 0. courseScore and courseStar are
     * narrowed from double to float; for example, 4.7 is stored as the nearest float to 4.7, which
     * is not exactly equal to the double.
     */
    public CourseInfo(Course course) {
        this.id = course.id;
        this.courseName = course.courseName;
        this.courseCoverUrl = course.courseCoverUrl;
        this.teacherName = course.teacherName;
        this.teacherHeadUrl = course.teacherHeadUrl;
        this.courseScore = (float) course.courseScore;
        this.courseStar = (float) course.courseStar;
        this.commentCount = course.commentCount;
        this.studentNums = course.studentNums;
    }

    public CourseInfo(String id, String courseName) {
        this.id = id;
        this.courseName = courseName;
    }

    public CourseInfo(String id, String courseName, String courseCoverUrl) {
        this.id = id;
        this.courseName = courseName;
        this.courseCoverUrl = courseCoverUrl;
    }

    public String toPrint() {
        return "id= " + id + ", courseName= " + courseName + ", courseShortDes= " + courseShortDes + "; ";
    }
}
