/*
 * Holds one process-wide DownloadManager in static fields and starts this otherwise empty Service
 * whenever the manager is requested. getDownloadManager is synchronized on the class, so callers
 * running at the same time get the same instance.
 */
package com.solrifen.cnas.phone.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.solrifen.cnas.phone.logic.download.DownloadManager;
import com.solrifen.cnas.phone.util.LogUtil;

/**
 * Owns the DownloadManager of the signed-in user and keeps the process running while it
 * downloads.
 */
public class DownloadService extends Service {

	private static final String TAG = "DownloadService";

	private static DownloadManager DOWNLOAD_MANAGER;
	/**
	 * Compared by identity with the caller's application context, so a different application
	 * instance always gets a new manager.
	 */
	private static Context MANAGER_CONTEXT;

	/**
	 * 获取用户的下载管理器：第一次调用或用户变更时新建，并启动本服务
	 * @param appContext Context
	 * @param userId 用户ID
	 */
	public static synchronized DownloadManager getDownloadManager(Context appContext, long userId) {
		// A new application (a new process) also gets a new manager.
		if (DOWNLOAD_MANAGER == null || DOWNLOAD_MANAGER.getUserId() != userId
				|| MANAGER_CONTEXT != appContext.getApplicationContext()) {
			LogUtil.i(TAG, "新建 DownloadManager  userId:" + userId);
			DOWNLOAD_MANAGER = new DownloadManager(appContext, userId);
			MANAGER_CONTEXT = appContext.getApplicationContext();
		}
		// The service is started on every call, not only when a manager is created; repeated
		// startService calls reach the same running service.
		Intent intent = new Intent(appContext, DownloadService.class);
		appContext.startService(intent);
		return DOWNLOAD_MANAGER;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; the service is used only in the started mode.
		return null;
	}
}
