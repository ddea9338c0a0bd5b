/*
 * Keeps one user's downloads in memory and writes every change into that user's lecture rows
 * through DbManager. The constructor rebuilds the list from rows that have download data.
 * resumeDownload and addNewDownload start xUtils transfers whose events pass through
 * ManagerCallBack, which updates the DownloadInfo, saves it and then forwards the event to the
 * caller's callback. Stop and backup calls write state through save, which turns HttpHandler.State
 * into a DownloadStatus code; the two remove calls use clear, which resets the row. Whether an
 * item is still in the list decides whether later events are saved.
 */
package com.solrifen.cnas.phone.logic.download;

import android.content.Context;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.solrifen.cnas.phone.db.DbManager;
import com.solrifen.cnas.phone.entity.DownloadInfo;
import com.solrifen.cnas.phone.entity.course.Lecture;
import com.solrifen.cnas.phone.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The download list of one user. Every download is kept in the lecture table's download columns
 * (down_tatus, start, end, file_path), so the list comes back after a restart.
 */
public class DownloadManager {

	private static final String TAG = "DownloadManager";

	/**
	 * Holds every DownloadInfo the manager knows, and lookups scan it in order. ManagerCallBack
	 * saves an event only while its object is still in this list.
	 */
	private List<DownloadInfo> downloadInfoList;
	private long userId;
	private DbManager dbManager;

	public DownloadManager(Context appContext, long userId) {
		this.userId = userId;
		this.dbManager = new DbManager(appContext);
		this.downloadInfoList = new ArrayList<DownloadInfo>();

		// 从数据库恢复下载列表：已完成的为 SUCCESS，其他的为 STOPPED
		List<Lecture> lectures = dbManager.getDownloadLectures(userId);
		// Restored downloads get no handler and are not restarted here. A caller must call
		// resumeDownload to continue one from lecture.start bytes.
		for (Lecture lecture : lectures) {
			DownloadInfo downloadInfo = new DownloadInfo();
			downloadInfo.setUserId(userId);
			downloadInfo.setCourseId(lecture.courseId);
			downloadInfo.setLectureId(lecture.lectureId);
			downloadInfo.setFileName(lecture.lectureName);
			downloadInfo.setFileSavePath(lecture.filePath);
			// 同 ContentSelectedAdapter 的下载地址
			if (lecture.contentType == 1) {// video
				// Video lectures (contentType 1) get a URL built from lecture.uid and lecture.vid.
				// Every other content type downloads lecture.url as stored.
				downloadInfo.setDownloadUrl("http://union.bokecc.com/file/"
						+ lecture.uid + "/" + lecture.vid + ".mp4");
			} else {
				downloadInfo.setDownloadUrl(lecture.url);
			}
			downloadInfo.setAutoResume(true);
			downloadInfo.setAutoRename(false);
			// The stored start and end columns come back as bytes downloaded and total length, so
			// a paused item shows its old progress before it resumes.
			downloadInfo.setProgress(lecture.start);
			downloadInfo.setFileLength(lecture.end);
			// Only STATUS_DONE comes back as SUCCESS. Waiting, downloading and paused rows all
			// become STOPPED, since nothing is running for them yet.
			if (lecture.downStatus == DownloadStatus.STATUS_DONE) {
				downloadInfo.setState(HttpHandler.State.SUCCESS);
			} else {
				downloadInfo.setState(HttpHandler.State.STOPPED);
			}
			downloadInfoList.add(downloadInfo);
		}
		LogUtil.i(TAG, "DownloadManager  userId:" + userId + ", 恢复下载任务个数:" + downloadInfoList.size());
	}

	public long getUserId() {
		return userId;
	}

	public void printDownloadList() {
		LogUtil.d(TAG, "下载列表  userId:" + userId + ", size:" + downloadInfoList.size());
		for (DownloadInfo downloadInfo : downloadInfoList) {
			LogUtil.d(TAG, "    " + downloadInfo.toPrint());
		}
	}

	/**
	 * Returns the first entry that matches both ids, or null. addNewDownload adds without
	 * checking, so a second add for the same lecture leaves two entries and this method returns
	 * the older one.
	 */
	public DownloadInfo getDownloadInfo(long userId, long lectureId) {
		for (DownloadInfo downloadInfo : downloadInfoList) {
			if (downloadInfo.getUserId() == userId && downloadInfo.getLectureId() == lectureId) {
				return downloadInfo;
			}
		}
		return null;
	}

	/**
	 * Adds the item before starting it, so the entry is already in the list when ManagerCallBack's
	 * first event checks membership; otherwise that event would not be saved.
	 */
	public void addNewDownload(DownloadInfo downloadInfo, RequestCallBack<File> callback) throws DbException {
		LogUtil.d(TAG, "addNewDownload: " + downloadInfo.toPrint());
		downloadInfoList.add(downloadInfo);
		resumeDownload(downloadInfo, callback);
	}

	/**
	 * Each call builds a fresh HttpUtils and handler, replacing any earlier handler on
	 * downloadInfo. The caller's callback is wrapped in ManagerCallBack so that every event is
	 * saved first. The state read right after download() is saved at once, so the row changes
	 * before the first event arrives.
	 */
	public void resumeDownload(DownloadInfo downloadInfo, RequestCallBack<File> callback) throws DbException {
		LogUtil.d(TAG, "resumeDownload: " + downloadInfo.toPrint());
		HttpUtils http = new HttpUtils();
		HttpHandler<File> handler = http.download(downloadInfo.getDownloadUrl(),
				downloadInfo.getFileSavePath(), downloadInfo.isAutoResume(),
				downloadInfo.isAutoRename(), new ManagerCallBack(downloadInfo, callback));
		downloadInfo.setHandler(handler);
		downloadInfo.setState(handler.getState());
		save(downloadInfo);
	}

	public void stopDownload(DownloadInfo downloadInfo) throws DbException {
		LogUtil.d(TAG, "stopDownload: " + downloadInfo.toPrint());
		HttpHandler<File> handler = downloadInfo.getHandler();
		if (handler != null && !handler.isStopped()) {
			handler.stop();
		}
		// STOPPED is set and saved even when there is no handler or it has already stopped, so a
		// restored download can also be stopped; save stores it as STATUS_PAUSE.
		downloadInfo.setState(HttpHandler.State.STOPPED);
		save(downloadInfo);
	}

	/**
	 * 停止下载，删除文件，清除下载记录
	 */
	public void removeDownload(DownloadInfo downloadInfo) throws DbException {
		LogUtil.d(TAG, "removeDownload: " + downloadInfo.toPrint());
		// Taken out of the list first, so the onStopped event caused by the stop in clear is not
		// saved back over the reset row.
		downloadInfoList.remove(downloadInfo);
		clear(downloadInfo);
	}

	/**
	 * 保存所有下载任务的当前状态
	 */
	public void backupDownloadInfoList() throws DbException {
		for (DownloadInfo downloadInfo : downloadInfoList) {
			HttpHandler<File> handler = downloadInfo.getHandler();
			if (handler != null) {
				// The handler's state is newer than the stored one, which changes only when an
				// event arrives. Entries without a handler keep their stored state.
				downloadInfo.setState(handler.getState());
			}
			save(downloadInfo);
		}
		LogUtil.d(TAG, "backupDownloadInfoList  size:" + downloadInfoList.size());
	}

	/**
	 * 停止并删除该用户所有的下载（记录和文件）
	 */
	public void removeAllDownload() {
		LogUtil.d(TAG, "removeAllDownload  size:" + downloadInfoList.size());
		// Works on a copy and empties the list before clearing, so events raised by the stops find
		// nothing in the list and leave the reset rows alone.
		List<DownloadInfo> list = new ArrayList<DownloadInfo>(downloadInfoList);
		downloadInfoList.clear();
		for (DownloadInfo downloadInfo : list) {
			clear(downloadInfo);
		}
	}

	/**
	 * Stops the transfer, deletes the saved file if it exists, and resets the row to STATUS_INIT
	 * with zero progress and no path. A failed delete is only logged, so the row is reset even
	 * when the file stays on disk.
	 */
	private void clear(DownloadInfo downloadInfo) {
		HttpHandler<File> handler = downloadInfo.getHandler();
		if (handler != null && !handler.isStopped()) {
			handler.stop();
		}
		if (downloadInfo.getFileSavePath() != null) {
			File file = new File(downloadInfo.getFileSavePath());
			if (file.exists() && !file.delete()) {
				LogUtil.w(TAG, "删除文件失败: " + downloadInfo.getFileSavePath());
			}
		}
		dbManager.updateLectureDownload(downloadInfo.getUserId(), downloadInfo.getLectureId(),
				DownloadStatus.STATUS_INIT, 0, 0, null);
	}

	/**
	 * Maps the state to the stored code: SUCCESS to DONE, WAITING to WAITING, and STARTED or
	 * LOADING to DOWNLOADING. Anything else, including STOPPED, FAILURE and null, becomes PAUSE.
	 * Progress, length and path are written along with it.
	 */
	private void save(DownloadInfo downloadInfo) {
		int downStatus;
		HttpHandler.State state = downloadInfo.getState();
		if (state == HttpHandler.State.SUCCESS) {
			downStatus = DownloadStatus.STATUS_DONE;
		} else if (state == HttpHandler.State.WAITING) {
			downStatus = DownloadStatus.STATUS_WAITING;
		} else if (state == HttpHandler.State.STARTED || state == HttpHandler.State.LOADING) {
			downStatus = DownloadStatus.STATUS_DOWNLOADING;
		} else {
			downStatus = DownloadStatus.STATUS_PAUSE;
		}
		dbManager.updateLectureDownload(downloadInfo.getUserId(), downloadInfo.getLectureId(),
				downStatus, downloadInfo.getProgress(), downloadInfo.getFileLength(),
				downloadInfo.getFileSavePath());
	}

	/**
	 * Keeps the DownloadInfo up to date from every event, saves it, and hands the event on to the
	 * row's callback together with its userTag.
	 */
	public class ManagerCallBack extends RequestCallBack<File> {

		private DownloadInfo downloadInfo;
		private RequestCallBack<File> baseCallBack;

		private ManagerCallBack(DownloadInfo downloadInfo, RequestCallBack<File> baseCallBack) {
			this.downloadInfo = downloadInfo;
			this.baseCallBack = baseCallBack;
		}

		public RequestCallBack<File> getBaseCallBack() {
			return baseCallBack;
		}

		public void setBaseCallBack(RequestCallBack<File> baseCallBack) {
			this.baseCallBack = baseCallBack;
		}

		/** 已被删除的下载不再保存 */
		private void update(HttpHandler.State state) {
			// The in-memory state always changes. The contains check relies on equals, which
			// DownloadInfo does not override, so it matches only this exact object.
			downloadInfo.setState(state);
			if (downloadInfoList.contains(downloadInfo)) {
				save(downloadInfo);
			}
		}

		/**
		 * Returns false when there is no caller callback, so the event is only recorded. Otherwise
		 * it copies this wrapper's userTag onto the base callback before forwarding; a null tag
		 * leaves the base callback's own tag in place.
		 */
		private boolean passUserTag() {
			if (baseCallBack == null) {
				return false;
			}
			if (userTag != null) {
				baseCallBack.setUserTag(userTag);
			}
			return true;
		}

		@Override
		public void onStart() {
			// Each event handler updates and saves the DownloadInfo before forwarding, so the
			// caller's callback already sees the new state in memory and in the row.
			update(HttpHandler.State.STARTED);
			if (passUserTag()) {
				baseCallBack.onStart();
			}
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			// total and current are byte counts, and both are kept so that save writes them to the
			// row as end and start.
			downloadInfo.setFileLength(total);
			downloadInfo.setProgress(current);
			update(HttpHandler.State.LOADING);
			if (passUserTag()) {
				baseCallBack.onLoading(total, current, isUploading);
			}
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			File file = responseInfo.result;
			// The finished file's length becomes both progress and total; for example, a
			// 5,000,000-byte file stores 5,000,000 of 5,000,000 whatever onLoading last reported.
			// A null result keeps the last loading values.
			if (file != null) {
				downloadInfo.setFileLength(file.length());
				downloadInfo.setProgress(file.length());
			}
			LogUtil.i(TAG, "下载完成: " + downloadInfo.toPrint());
			update(HttpHandler.State.SUCCESS);
			if (passUserTag()) {
				baseCallBack.onSuccess(responseInfo);
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			LogUtil.w(TAG, "下载失败: " + msg + ", " + downloadInfo.toPrint());
			// save stores FAILURE as STATUS_PAUSE, and the constructor restores that as STOPPED,
			// so a failed download looks paused after a restart.
			update(HttpHandler.State.FAILURE);
			if (passUserTag()) {
				baseCallBack.onFailure(error, msg);
			}
		}

		@Override
		public void onStopped() {
			update(HttpHandler.State.STOPPED);
			if (passUserTag()) {
				baseCallBack.onStopped();
			}
		}
	}
}
