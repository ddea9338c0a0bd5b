/*
 * Outline entry for a test, reporting TYPE_TEST from getType. It copies chapter fields for display
 * and can also hold the related Chapter set through setChapter. The held Chapter is null until set
 * and is not kept in step with the copied fields.
 */
package com.solrifen.cnas.phone.entity.course;

/**
 * 模拟测试
 */
public class ShowTest implements IContnet {
    public long chapterId;
    public long userId;
    public String courseId;
    public String chapterNo;
    public String chapterName;
    public int size;
    public int bestScore;

    private Chapter chapter;

    public ShowTest() {
    }

    public ShowTest(long userId, String courseId) {
        this.userId = userId;
        this.courseId = courseId;
    }

    public String toPrint() {
        return "chapterNo= " + chapterNo + ", chapterName= " + chapterName + ", size= " + size + "; ";
    }

    @Override
    public int getType() {
        return TYPE_TEST;
    }

    public void setChapter(Chapter cha) {
        chapter = cha;
    }

    public Chapter getChapter() {
        return chapter;
    }
}
