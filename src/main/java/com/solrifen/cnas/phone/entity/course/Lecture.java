/*
 * Holds one lecture of a chapter: its position, name and content type, play durations, status
 * flags, video ids and URL. It also keeps two separate download records, one for the main file and
 * one for the cache file, each with a status, start, end and path.
 */
package com.solrifen.cnas.phone.entity.course;

/**
 * 小节
 */
public class Lecture {
    public long lectureId;
    public long userId;
    public long chapterId;
    public String courseId;
    public String chapterNo;
    public String lectureNo;
    public int sortId;
    public String lectureName;
    public int contentType;
    public String nodeId;

    public int duration;
    public int myDuration;
    public int maxDuration;
    public int isOver;
    public int isUpdate;
    public int status;
    public String introduction;

    public String uid;//播客发布的uid
    public String vid;//视频的vid
    public String url;

    public int downStatus;//下载状况
    public long start;
    public long end;
    public String filePath;

    public int cacheDownStatus;//下载状况
    /**
     * cacheStart and cacheEnd are int while start and end are long, so cache values above
     * 2147483647 do not fit here.
     */
    public int cacheStart;
    public int cacheEnd;
    public String cacheFilePath;

    public Lecture() {
    }

    /**
     * Takes chapterId first and userId second. Both are long, so swapped arguments still compile.
     */
    public Lecture(long chapterId, long userId) {
        this.chapterId = chapterId;
        this.userId = userId;
    }

    public String toPrint() {
        return "lectureId= " + lectureId + ", lectureName= " + lectureName + ", contentType= " + contentType
                + ", downStatus= " + downStatus + ", uid= " + uid + ", vid= " + vid+ ", url= " + url + ", filePath= " + filePath + ", duration= " + duration + "; ";
    }
}
