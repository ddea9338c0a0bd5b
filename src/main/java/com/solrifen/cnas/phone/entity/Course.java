/*
 * Mutable data holder for one course's summary: identity, owner, display details, ratings,
 * progress, status and a selection time in selectDate. Both constructors leave every unset field
 * at its Java default (null, 0 or 0.0). toPrint shows only id, name, info, cover URL and progress.
 */
package com.solrifen.cnas.phone.entity;

/**
 * 课程实体
 */
public class Course {
    public String id;
    public long userId;
    public String courseName;
    public String courseInfo;
    public String courseCoverUrl;

    public int progress;
    public String teacherName;
    public String teacherHeadUrl;
    public String endDate;
    public int studentNums;
    public double courseStar;
    public int commentCount;
    public double courseScore;
    public int status;

    public int downloadNum;
    public long selectDate;//加入时间

    public Course() {
    }

    public Course(String courseName) {
        this.courseName = courseName;
    }

    public String toPrint() {
        return "id= " + id + ", courseName= " + courseName + ", courseInfo= " + courseInfo + ", courseCoverUrl= " + courseCoverUrl + ", progress= " + progress + "; ";
    }
}
