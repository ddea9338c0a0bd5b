/*
 * Outline entry for a lecture, reporting TYPE_LECTURE from getType. It keeps its own copies of
 * lecture fields plus lectureNum. It can also hold the source Lecture and a DownloadInfo, both set
 * by callers. Nothing here keeps the copied fields in step with the held Lecture.
 */
package com.solrifen.cnas.phone.entity.course;

import com.solrifen.cnas.phone.entity.DownloadInfo;

/**
 * 小节
 */
public class ShowLecture implements IContnet {
    public long lectureId;
    public long userId;
    public long chapterId;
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
    public int lectureNum;

    private DownloadInfo downloadInfo;
    private Lecture lecture;

    public ShowLecture() {
    }

    /**
     * Takes chapterId before userId, and both are long, so swapped arguments compile without
     * error.
     */
    public ShowLecture(long chapterId, long userId) {
        this.chapterId = chapterId;
        this.userId = userId;
    }

    public String toPrint() {
        return "lectureId= " + lectureId + ", lectureName= " + lectureName + ", contentType= " + contentType
                + ", downStatus= " + downStatus + ", uid= " + uid + ", vid= " + vid + ", url= " + url + ", filePath= " + filePath + ", duration= " + duration + "; ";
    }

    @Override
    public int getType() {
        return TYPE_LECTURE;
    }

    public void setLecture(Lecture lec) {
        lecture = lec;
    }

    public Lecture getLecture() {
        return lecture;
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    /**
     * When no DownloadInfo is set, returns a new empty one without storing it. Changes made to
     * that returned object are therefore lost, and each call gives a different instance.
     */
    public DownloadInfo getDownloadInfoNotNull(){
        return downloadInfo != null ? downloadInfo : new DownloadInfo();
    }
    public void setDownloadInfo(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
    }
}
