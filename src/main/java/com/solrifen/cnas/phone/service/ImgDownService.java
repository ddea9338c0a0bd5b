/*
 * Downloads queued images on a background worker and then announces completion by broadcast.
 * onHandleIntent drains the application's shared imgUrls queue. For each Image it builds a local
 * path under the app folder and a remote URL, both from the same relative path, and files that
 * already exist are skipped. Each download is written to a ".temp" sibling and renamed to the
 * final path only after the stream has been fully written and flushed. The completion broadcast is
 * sent once after the queue is empty, since per-file errors are caught and logged.
 */
package com.solrifen.cnas.phone.service;

import android.app.IntentService;
import android.content.Intent;

import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.ZhituApplication;
import com.solrifen.cnas.phone.entity.Image;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImgDownService extends IntentService {

	public static final String TAG = "ImgDownService";
	
	private ZhituApplication app;
	
	public ImgDownService() {
		super("ImgDownService");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		app = (ZhituApplication) getApplication();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Loops until the shared queue is empty, removing each Image as it is handled.
		while (!app.imgUrls.isEmpty()) {
			Image img = app.imgUrls.poll();
			downImgByUrl(img.imgUrls, "com.solrifen.cnas.phone.Img_Down_Ok_Action", img.imgType);
		}
		Intent _intent = new Intent("com.solrifen.cnas.phone.Img_Down_Ok_Action");
		app.sendBroadcast(_intent);
	}
	
    /**
     * 根据路径下载图片
     * @param url	路径地址
     */
    private void downImgByUrl(String url, String action, int imgType){
		// The relative url doubles as a local path: for "img/a.png" the file is the folder name
		// plus "img/a.png", and the URL below is the HTTP prefix plus the same string.
		String filePath = Constants.ZhiTu_Folder_Name + url;
		File file = new File(filePath);
		// Rejects paths whose canonical form falls outside the image folder, for example a url
		// containing "../".
		if (!isInsideImgFolder(file)) {
			return;
		}
		// An existing directory at the target path is never downloaded over.
		if (file.isDirectory()) {
			file.mkdirs();
			return;
		}
		
		URL imgUrl = null;
		HttpURLConnection conn = null;
		
		InputStream is = null;
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		
		if (!file.exists()) {
			File _parentFile = file.getParentFile();
			if (!_parentFile.exists()) {
				_parentFile.mkdirs();
			}
			// A temp file left by an interrupted run is removed so the new download starts from an
			// empty file.
			File _tempFile = new File(filePath + ".temp");
			if (_tempFile.exists()) {
				_tempFile.delete();
			}
			
			try {
				imgUrl = new URL(Constants.Http_ZhiTu_Prefix + url);
				conn = (HttpURLConnection) imgUrl.openConnection();
				// Connect and read timeouts of 5000 ms.
				conn.setConnectTimeout(5 * 1000);
				conn.setReadTimeout(5 * 1000);
				conn.setRequestMethod("GET");
				fos = new FileOutputStream(_tempFile);
				bos = new BufferedOutputStream(fos);
				is = conn.getInputStream();
				bis = new BufferedInputStream(is);
				byte[] bytes = new byte[512];
				int len = bis.read(bytes, 0, bytes.length);
				while (len != -1) {
					bos.write(bytes, 0, len);
					len = bis.read(bytes, 0, bytes.length);
				}
				bos.flush();
				// Only reached after the whole body has been written and flushed; after an
				// IOException the temp file stays behind and is deleted on the next attempt.
				_tempFile.renameTo(file);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (bos != null) {
						bos.close();
					}
					if (fos != null) {
						fos.close();
					}
					if (bis != null) {
						bis.close();
					}
					if (is != null) {
						is.close();
					}
					if (conn != null) {
						conn.disconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
		 
    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links. The trailing
     * separator in prefix stops a sibling such as "/base2" from matching "/base". Any IOException
     * counts as outside.
     */
    private static boolean isInsideImgFolder(File file) {
		try {
			String base = new File(Constants.ZhiTu_Folder_Name).getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
}
