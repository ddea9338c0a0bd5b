/*
 * File helpers for stored images and for cleanup; none of the methods here reports a failed
 * delete.
 */
package com.solrifen.cnas.phone.util;

import com.solrifen.cnas.phone.Constants;

import java.io.File;

public class FileUtil {

	/**
	 * 图片是否已下载到本地（与 ImgDownService 存放的位置相同）
	 * @param url 图片的相对路径
	 */
	public static boolean isImgExist(String url) {
		return new File(Constants.ZhiTu_Folder_Name + url).exists();
	}

	/**
	 * 递归删除文件或文件夹
	 */
	public static void recursionDeleteFile(File file) {
		// Children are deleted first because a directory must be empty before it can be deleted.
		// listFiles returns null on an I/O error, and then the children are skipped.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					recursionDeleteFile(child);
				}
			}
		}
		file.delete();
	}

	/**
	 * 删除文件，路径为空时什么也不做
	 */
	public static void delFile(String path) {
		if (StringUtil.isEmpty(path)) {
			return;
		}
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 取url最后一个"/"后面的部分作为文件名
	 */
	public static String getFileNameByUrl(String url) {
		// For example, "a/b/c.mp4" gives "c.mp4". Without a "/" the whole string comes back, and
		// with a trailing "/" an empty string.
		return url.substring(url.lastIndexOf("/") + 1);
	}
}
