/*
 * Outline entry for a chapter. It carries its own copy of the chapter fields rather than a Chapter
 * reference, and getType always returns TYPE_CHAPTER.
 */
package com.solrifen.cnas.phone.entity.course;

/**
 * 课程章节
 */
public class ShowChapter implements IContnet {
    public long chapterId;
    public long userId;
    public String courseId;
    public String chapterNo;
    public String chapterName;
    public int size;
    public int bestScore;

    public ShowChapter() {
    }

    public ShowChapter(long userId, String courseId) {
        this.userId = userId;
        this.courseId = courseId;
    }

    public String toPrint() {
        return "chapterNo= " + chapterNo + ", chapterName= " + chapterName + ", size= " + size + "; ";
    }

    @Override
    public int getType() {
        return TYPE_CHAPTER;
    }
}
