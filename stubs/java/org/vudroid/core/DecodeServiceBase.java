// Plain stand-in, written for this project, for the VuDroid PDF renderer (org.vudroid), since no
// registry serves that library.
package org.vudroid.core;

import android.content.ContentResolver;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.vudroid.pdfdroid.codec.PdfContext;

/**
 * Opens a PDF file and counts its pages (its "/Type /Page" objects). A file without the "%PDF"
 * header or without pages throws a RuntimeException.
 */
public class DecodeServiceBase {

	/**
	 * Counts pages by matching the file's raw text, while VuDroid gets the count from its native
	 * PDF codec.
	 */
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

	private final PdfContext codecContext;
	private ContentResolver contentResolver;
	private View containerView;
	private int pageCount;

	public DecodeServiceBase(PdfContext codecContext) {
		this.codecContext = codecContext;
	}

	/** Kept only: files are read by path. */
	public void setContentResolver(ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
	}

	public void setContainerView(View containerView) {
		this.containerView = containerView;
	}

	public void open(String filePath) {
		String text;
		try {
			text = new String(Files.readAllBytes(new File(filePath).toPath()), StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			throw new RuntimeException("PDF 文件读取失败: " + filePath, e);
		}
		if (!text.startsWith("%PDF")) {
			throw new RuntimeException("不是 PDF 文件: " + filePath);
		}
		int count = 0;
		Matcher matcher = PAGE.matcher(text);
		while (matcher.find()) {
			count++;
		}
		if (count == 0) {
			throw new RuntimeException("PDF 文件没有页面: " + filePath);
		}
		pageCount = count;
	}

	public int getPageCount() {
		return pageCount;
	}

	/** The pages are drawn as wide as the container view. */
	public int getEffectivePagesWidth() {
		return containerView.getWidth();
	}

	/**
	 * Only clears the count, while VuDroid's recycle stops decoding and frees the codec.
	 */
	public void recycle() {
		pageCount = 0;
	}
}
