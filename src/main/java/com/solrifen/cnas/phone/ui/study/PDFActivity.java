/*
 * Shows a lecture's PDF document. The file comes either from a finished download on disk or from a
 * cache file fetched over HTTP in the background, resumed from the last saved byte offset.
 * initParams picks the source: a completed download or a finished cache file opens at once, and
 * otherwise a progress bar is shown and startDownload runs. The download thread posts PDF_DOWN_OK
 * or PDF_DOWN_FAIL to the handler, which shows the document or an error dialog on the UI thread.
 * Page changes store the 1-based page in lecture.myDuration and report it, and onDestroy sets
 * downState to -1 so a running download stops.
 */
package com.solrifen.cnas.phone.ui.study;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.logic.download.DownloadStatus;
import com.solrifen.cnas.phone.util.FileUtil;
import com.solrifen.cnas.phone.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.vudroid.core.DecodeServiceBase;
import org.vudroid.core.DocumentView;
import org.vudroid.core.events.CurrentPageListener;
import org.vudroid.core.events.DecodingProgressListener;
import org.vudroid.core.models.CurrentPageModel;
import org.vudroid.core.models.DecodingProgressModel;
import org.vudroid.core.models.ZoomModel;
import org.vudroid.pdfdroid.codec.PdfContext;

/**
 * PDF页面
 */
@SuppressLint({ "HandlerLeak", "ShowToast" })
public class PDFActivity extends StudyBaseActivity implements CurrentPageListener,
		DecodingProgressListener {

	/**
	 * 当前视图模型(用于当前显示视图的更新用刷新)
	 */
	private CurrentPageModel currentPageModel;
	/**
	 * 文档解码view,主要用来解析pdf格式
	 */
	private DocumentView documentView;
	/**
	 * 解码服务，提供pdf格式解析
	 */
	private DecodeServiceBase decodeService;
	/**
	 * pdf页面容器
	 */
	private RelativeLayout pdfLayout;
	/**
	 * 下载状态
	 */
	int downState;
	/**
	 * 下载处理任务
	 */
	Thread loadTask;
	
	/**
	 * 显示页数文本
	 */
	private TextView pageNumberTxt;
	
	// Tag used for the LogUtil calls of this activity.
	private final String TAG = PDFActivity.class.getSimpleName();
	/**
	 * 下载完成
	 */
	private final int PDF_DOWN_OK = 1;
	/**
	 * 指示层隐藏
	 */
	private final int PDF_INDICATE_HIDDEN = 3;
	/**
	 * 下载失败
	 */
	private final int PDF_DOWN_FAIL = 4;
	// Kept between page changes so the existing toast gets new text instead of a new toast being
	// built on every page turn.
	private Toast pageNumberToast;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pdf);
		initView();
		app.addActivity(this);
	}
	
	// Previous and next buttons start unclickable and are only enabled once a document is opened;
	// when lecture.status is 3 no document source is set up at all.
	private void initView() {
		initBaseView();
		findViewById(R.id.last_btn).setClickable(false);
		findViewById(R.id.next_btn).setClickable(false);
		pdfLayout = (RelativeLayout) findViewById(R.id.pdf_layout);
		if (lecture.status != 3) {
			initParams();
		}
	}
	
	private void initParams() {
		// A completed download whose file is still on disk is opened directly, with no progress
		// bar and no cache handling.
		if (lecture.downStatus == DownloadStatus.STATUS_DONE) {
			File f = new File(lecture.filePath);
			if (f.exists()) {
				findViewById(R.id.last_btn).setClickable(true);
				findViewById(R.id.next_btn).setClickable(true);
				initPdf(lecture.filePath);
				return;
			}
		}
		//显示等待
		ProgressBar pBar = new ProgressBar(this);
		// The centered progress bar stays until the handler clears the layout on PDF_DOWN_OK.
		RelativeLayout.LayoutParams params_progress = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params_progress.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		pdfLayout.addView(pBar, params_progress);
		//缓存
		if (lecture.cacheDownStatus == 3) {
			File f = new File(lecture.cacheFilePath);
			if (f.exists()) {
				initPdf(lecture.cacheFilePath);
				return;
			}
		}
		// 缓存文件已被删除，则从头重新下载
		if (lecture.cacheDownStatus != 0 && !new File(lecture.cacheFilePath).exists()) {
			lecture.cacheDownStatus = 0;
			lecture.cacheStart = 0;
			dbManager.updateLectureCacheDownloadProgress(app.user.userId, lecture.lectureId, 0);
		}
		//没有下载则开启下载
		startDownload();
	}
	
	
	/**
	 * 初始化PDF显示
	 * 
	 * @param filePath
	 */
	private void initPdf(String filePath) {
		// The decode service is created once and reused, because initPdf runs again when the
		// handler receives PDF_DOWN_OK.
		if (null == this.decodeService) {
			this.decodeService = new DecodeServiceBase(new PdfContext());
		}
		findViewById(R.id.last_btn).setClickable(true);
		findViewById(R.id.next_btn).setClickable(true);
		// Progress changes call decodingProgressChanged, page changes call currentPageChanged, and
		// zoom changes reach the document view as a listener.
		final ZoomModel zoomModel = new ZoomModel();
		final DecodingProgressModel progressModel = new DecodingProgressModel();
		progressModel.addEventListener(this);
		this.currentPageModel = new CurrentPageModel();
		this.currentPageModel.addEventListener(this);
		documentView = new DocumentView(this, zoomModel, progressModel,
				this.currentPageModel);
		zoomModel.addEventListener(documentView);
		documentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		pdfLayout.addView(documentView);
		documentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the document toggles the indicator and up/down bars; showing them also
				// queues PDF_INDICATE_HIDDEN so they hide again after 2000 ms.
				if (indicateLayout.getVisibility() == View.VISIBLE) {
					indicateLayout.setVisibility(View.INVISIBLE);
					upDownLayout.setVisibility(View.INVISIBLE);
				} else {
					indicateLayout.setVisibility(View.VISIBLE);
					upDownLayout.setVisibility(View.VISIBLE);
					handler.sendEmptyMessageDelayed(PDF_INDICATE_HIDDEN, 2000);
				}
				
			}
		});
		//显示页数
		pageNumberTxt = new TextView(this);
		pageNumberTxt.setBackgroundColor(0x446B656B);
		pageNumberTxt.setTextSize(18f);
		pageNumberTxt.setTextColor(0xFF999999);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE); //使下面部分对齐
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE); //使右边对齐
		params.setMargins(0, 0, 5, 5);
		pdfLayout.addView(pageNumberTxt,params);
		
		try {
			// Any exception while opening or positioning the document lands in the catch and shows
			// the damaged-document dialog, which finishes the activity when confirmed.
			this.decodeService.setContentResolver(this.getContentResolver());
			this.decodeService.setContainerView(documentView);
			this.documentView.setDecodeService(this.decodeService);
			this.decodeService.open(filePath);
			//设置当前页码和总页数
			int pageCount = this.decodeService.getPageCount();
			// myDuration holds a 1-based page, so it is shifted to a 0-based index and used only
			// if it falls inside the document; for example myDuration 5 with 10 pages opens index
			// 4, while 0 or 12 opens index 0.
			int myPage = 0;
			if (lecture.myDuration - 1 >= 0 && lecture.myDuration - 1 < pageCount) {
				myPage = lecture.myDuration - 1; 
			}
			LogUtil.d(TAG, "pdf 最大页码   ：" + pageCount + ", 当前页码  ：" + myPage);
			this.decodeService.getEffectivePagesWidth();
			this.documentView.goToPage(myPage);
			this.documentView.showDocument();
			//初始隐藏标题栏和指示条
			handler.sendEmptyMessageDelayed(PDF_INDICATE_HIDDEN, 3000L);
			// A document of at most one page counts as finished on opening: progress becomes 1 and
			// isOver 2, and the isOver check keeps later openings from reporting it again.
			if (pageCount <= 1 && lecture.isOver != 2) {//总页数不大于1则，进度置1，表示学习完成
				lecture.myDuration = 1;
				lecture.isOver = 2;
				if (app.isNetworkAvalible(getApplicationContext())) {//传递进度
					realTimeProgressUpdate(lecture.courseId,lecture.lectureId,lecture.myDuration,lecture.myDuration,lecture.isOver);
				} else {//缓存进度
					offlineProgressUpdate(lecture.lectureId,lecture.myDuration,lecture.myDuration,lecture.isOver);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			pdfError();
		}
	}

	private void pdfError() {
		new AlertDialog.Builder(this).setTitle("对不起")
			.setMessage("文档数据损坏,打开失败!").setPositiveButton("知道了",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setCancelable(true).show();
	}
	
	/**
	 * 当前视图模型变化回调函数
	 */
	@Override
	public void currentPageChanged(int pageIndex) {
		// pageIndex is 0-based, so index 0 of a 10-page document shows as "1/10", and myDuration
		// gets the same 1-based number.
		String pageText = (pageIndex + 1) + "/" + this.decodeService.getPageCount();
		//如果原来toast存在，则直接更换text
		if (pageNumberToast != null) {
			pageNumberToast.setText(pageText);
		} else {
			pageNumberToast = Toast.makeText(this, pageText, 300);
		}
		pageNumberToast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
		pageNumberTxt.setText(pageText);
		lecture.myDuration = pageIndex + 1;
		// Every page change is reported, over the network when available and otherwise stored
		// offline.
		if (app.isNetworkAvalible(getApplicationContext())) {//传递进度
			realTimeProgressUpdate(lecture.courseId,lecture.lectureId,lecture.myDuration,lecture.myDuration,lecture.isOver);
		} else {//缓存进度
			offlineProgressUpdate(lecture.lectureId,lecture.myDuration,lecture.myDuration,lecture.isOver);
		}
	}
	
	@Override
	public void decodingProgressChanged(final int currentlyDecoding) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A count of zero is passed to the window as 10000, any other count unchanged.
				PDFActivity.this.getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, currentlyDecoding == 0 ? 10000 : currentlyDecoding);
			}
		});
	}
	
	/**
	 * 下载任务
	 */
	private void startDownload() {
		loadTask = new Thread(new Runnable() {

			public void run() {
				// 未开始则初始化缓存文件
				if (lecture.cacheDownStatus == 0) {
					lecture.cacheDownStatus = 1;
					String folderPath = Constants.ZhiTu_Folder_Name + "files/";
					lecture.cacheFilePath = folderPath + lecture.contentType + "/"
							+ FileUtil.getFileNameByUrl(lecture.url) + ".cache";
					// 处理路径(文件夹和文件都新建)
					File file = new File(lecture.cacheFilePath);
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					if (!file.exists()) {
						try {
							file.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					dbManager.updateLectureCacheDownloadStatus(app.user.userId, lecture.lectureId,
							lecture.cacheDownStatus, lecture.cacheFilePath);
				}
				// 开始下载
				if (lecture.cacheDownStatus == 1) {
					HttpURLConnection conn = null;
					InputStream is = null;
					BufferedInputStream bis = null;
					RandomAccessFile raf = null;
					try {
						URL url = new URL(lecture.url);
						conn = (HttpURLConnection) url.openConnection();
						conn.setConnectTimeout(5 * 1000);
						conn.setRequestMethod("GET");
						// cacheStart is the number of bytes already written, so a resume at 8192
						// sends "bytes=8192-" and seeks the file to 8192 before writing.
						int startPos = lecture.cacheStart;
						// 从已下载位置继续请求
						conn.setRequestProperty("Range", "bytes=" + startPos + "-");
						// 随机访问文件的方式，可以设置的开始位置
						raf = new RandomAccessFile(lecture.cacheFilePath, "rwd");
						// 设置开始位置
						raf.seek(startPos);
						// 获取服务器返回的文件流
						is = conn.getInputStream();
						// 缓冲流
						int len = 0;
						byte[] buffer = new byte[1024 * 4];
						bis = new BufferedInputStream(is, 1024 * 4);
						/***** 循环将流写入文件 *********/
						while (len != -1 && (len = bis.read(buffer, 0, 1024 * 4)) != -1) {
							raf.write(buffer, 0, len);
							startPos += len;
							lecture.cacheStart = startPos;
							dbManager.updateLectureCacheDownloadProgress(app.user.userId,
									lecture.lectureId, startPos);
							// onDestroy sets downState to -1; the check after each chunk then
							// returns without marking the cache finished or posting a message.
							if (downState == -1) // 如果是退出就直接返回
								return;
						}
						

						// Reached only when the stream ends; status 3 marks the cache complete so
						// initParams opens it directly next time.
						lecture.cacheDownStatus = 3;
						dbManager.updateLectureCacheDownloadStatus(app.user.userId, lecture.lectureId,
								lecture.cacheDownStatus, lecture.cacheFilePath);// 更新下载状态
						// 通知显示PDF
						handler.sendEmptyMessage(PDF_DOWN_OK);
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure, including the 5-second connect timeout, posts PDF_DOWN_FAIL
						// and leaves the saved offset so the next attempt resumes from it.
						handler.sendEmptyMessage(PDF_DOWN_FAIL);
					}finally{
						// Streams, file and connection are closed in turn, each only if it was
						// opened before any failure.
						try {
							if (is != null) {
								is.close();
							}
							if (bis != null) {
								bis.close();
							}
							if (raf != null) {
								raf.close();
							}
							if (conn != null) {
								conn.disconnect();
							}
						} catch (Exception e) {
							e.printStackTrace();
						} 
					}
				}
			}
		});

		loadTask.start();
	}
	
	// Bound to the looper of the thread that constructs the activity, so the download thread posts
	// here instead of touching views itself.
	Handler handler = new Handler(){

		public void handleMessage(Message msg) {
			if(msg.what == PDF_DOWN_OK){
				// Removing all views drops the progress bar before initPdf adds the document view
				// and page label.
				pdfLayout.removeAllViews();
				initPdf(lecture.cacheFilePath);
			}else if (msg.what == PDF_INDICATE_HIDDEN) {
				if(indicateLayout.getVisibility() == View.VISIBLE){
					indicateLayout.setVisibility(View.INVISIBLE);
					upDownLayout.setVisibility(View.INVISIBLE);
				}
			}else if (msg.what == PDF_DOWN_FAIL && !isFinishing()) {
				new AlertDialog.Builder(PDFActivity.this).setTitle("对不起")
					.setMessage("文档下载失败,请稍候重试!").setPositiveButton("知道了",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setCancelable(true).show();
			}
		};
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The decoder is recycled and the field cleared; downState -1 then stops the download loop
		// after its current chunk.
		if (decodeService != null) {
			decodeService.recycle();
			decodeService = null;
		}
		downState = -1;
	}
	
	protected void onResume() {
		super.onResume();
		// Baidu StatService is told of each resume and pause in matching pairs.
		StatService.onResume(this);
	};
	
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	};
	
}
