/*
 * Holds one chapter of a course, keyed by chapterId and tied to a user and a course, with its
 * lectures kept in a list. The lectures list is not initialized, so it stays null until assigned.
 */
package com.solrifen.cnas.phone.entity.course;

import java.util.List;

/**
 * 课程章节
 */
public class Chapter {
    public long chapterId;
    public long userId;
    public String courseId;
    public String chapterNo;
    public String chapterName;
    public int size;
    public int bestScore;

    public List<Lecture> lectures;//小节

    public Chapter() {
    }

    public Chapter(long userId, String courseId) {
        this.userId = userId;
        this.courseId = courseId;
    }

    public String toPrint() {
        return "chapterNo= " + chapterNo + ", chapterName= " + chapterName + ", size= " + size + "; ";
    }
}
