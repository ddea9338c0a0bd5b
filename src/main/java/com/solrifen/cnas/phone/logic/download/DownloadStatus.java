/*
 * Holds shared integer codes for download task states and handler messages, plus the error texts
 * shown when a network, file create, file close or file write step fails; the class has no state
 * or behaviour of its own.
 */
package com.solrifen.cnas.phone.logic.download;

public class DownloadStatus {
	/** 初始化状态 */
	public final static int STATUS_INIT = 0;
	/** 下载中状态 */
	public final static int STATUS_DOWNLOADING = 1;
	/** 停止下载任务状态 */
	public final static int STATUS_PAUSE = 2;
	/** 任务下载完成状态 */
	public final static int STATUS_DONE = 3;
	/** 下载任务等待 */
	public static final int STATUS_WAITING = 4;
	/** handler message */
	public final static int STATUS_WHAT = 3;

	public static final int Download_Exception = -1;
	public static final int Download_Progress = 1;
	/**
	 * Works out to 1001, which keeps the finish code apart from the progress code 1.
	 */
	public static final int Download_Finish = 1000 + Download_Progress;
	/**
	 * Evaluates to 2.
	 */
	public static final int DELETE_WHAT = 1 + 1;

	public static final String NET_EXCEPTION = "网络错误";
	public static final String FILE_CREATE_FAILED = "建立文件失败";
	public static final String FILE_CLOSE_FAILED = "文件关闭错误";
	public static final String FILE_WRITE_FAILED = "文件写入失败";
}
