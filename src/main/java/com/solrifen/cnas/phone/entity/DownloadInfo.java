/*
 * Holds the changing state of one lecture download: the lecture it belongs to, the source URL and
 * target path, the byte counts, and the live HttpHandler with its last known State.
 * DownloadManager builds these objects either from stored lecture rows or from new requests. Its
 * ManagerCallBack then keeps progress, fileLength and state current as transfer events arrive. The
 * class only stores values; it does no checking and no synchronization.
 */
package com.solrifen.cnas.phone.entity;

import com.lidroid.xutils.http.HttpHandler;

import java.io.File;

/**
 * One lecture download of one user. It belongs to the lecture row of the same userId and
 * lectureId, where DownloadManager keeps its status, progress and file path.
 */
public class DownloadInfo {

	private long userId;
	private String courseId;
	private long lectureId;

	/**
	 * Null until DownloadManager.resumeDownload starts a transfer. Downloads restored from the
	 * database have no handler, so every caller checks for null before stopping one.
	 */
	private HttpHandler<File> handler;
	/**
	 * Last known transfer state. DownloadManager.save turns it into the stored download status and
	 * treats null, STOPPED and FAILURE alike as paused.
	 */
	private HttpHandler.State state;

	private String downloadUrl;
	private String fileName;
	private String fileSavePath;
	private long progress; // 已下载字节数
	private long fileLength; // 文件总长度

	/**
	 * Passed directly to HttpUtils.download as its resume flag. DownloadManager sets it to true
	 * for restored downloads.
	 */
	private boolean autoResume;
	/**
	 * Also passed to HttpUtils.download. Restored downloads set it to false, so the transfer
	 * writes to the stored fileSavePath.
	 */
	private boolean autoRename;

	public DownloadInfo() {
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getCourseId() {
		return courseId;
	}

	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}

	public long getLectureId() {
		return lectureId;
	}

	public void setLectureId(long lectureId) {
		this.lectureId = lectureId;
	}

	public HttpHandler<File> getHandler() {
		return handler;
	}

	public void setHandler(HttpHandler<File> handler) {
		this.handler = handler;
	}

	public HttpHandler.State getState() {
		return state;
	}

	public void setState(HttpHandler.State state) {
		this.state = state;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileSavePath() {
		return fileSavePath;
	}

	public void setFileSavePath(String fileSavePath) {
		this.fileSavePath = fileSavePath;
	}

	public long getProgress() {
		return progress;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public boolean isAutoResume() {
		return autoResume;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public boolean isAutoRename() {
		return autoRename;
	}

	public void setAutoRename(boolean autoRename) {
		this.autoRename = autoRename;
	}

	/**
	 * Builds a one-line dump for DownloadManager's log calls; the handler is left out.
	 */
	public String toPrint() {
		return "userId= " + userId + ", courseId= " + courseId + ", lectureId= " + lectureId
				+ ", state= " + state + ", progress= " + progress + ", fileLength= " + fileLength
				+ ", fileName= " + fileName + ", downloadUrl= " + downloadUrl
				+ ", fileSavePath= " + fileSavePath + "; ";
	}
}
