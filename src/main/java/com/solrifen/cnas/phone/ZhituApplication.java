/*
 * Application subclass that holds state shared across the whole process: categories, the image
 * download queues, weak references to open screens, one reused progress dialog, the screen size,
 * the logged-in user, study data, the session id and the lecture download queue. Other components
 * change its public fields directly. onCreate creates the lists and sets up Universal Image
 * Loader. downLectures stays null until the first addDownloadLecture call, and screenWidth must be
 * set before getCourseDrawable is used.
 */
package com.solrifen.cnas.phone;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dreamwin.videoplayer.utils.CCFileDownloader;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.solrifen.cnas.phone.entity.Category;
import com.solrifen.cnas.phone.entity.Image;
import com.solrifen.cnas.phone.entity.User;
import com.solrifen.cnas.phone.entity.course.Lecture;
import com.solrifen.cnas.phone.logic.download.DownloadStatus;
import com.solrifen.cnas.phone.logic.study.StudyData;
import com.solrifen.cnas.phone.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ZhituApplication extends Application {
	private final String TAG = "HuiZhiApplication";
	
	public List<Category> categoryList;
	
	public List<Image> imgList;
	/**
	 * Queue of images waiting for the image download service. startImgDownService refills it from
	 * imgList before starting that service.
	 */
	public ConcurrentLinkedQueue<Image> imgUrls;
	
	
	private List<WeakReference<Activity>> mActivityList = new LinkedList<WeakReference<Activity>>();	
	/**
	 * A single dialog shared by every caller. It is built with the context passed on the first
	 * show after a dismiss.
	 */
	private ProgressDialog mProgressDialog;
	/** 屏幕宽度  */
	public int screenWidth;
	/** 屏幕高度  */
	public int screenHeight;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		categoryList = new ArrayList<Category>();
		imgList = new ArrayList<Image>();
		imgUrls = new ConcurrentLinkedQueue<Image>();
		// filePath is declared further down in the class but created here, along with the other
		// lists.
		filePath = new ArrayList<String>();
		
		initImageLoader(getApplicationContext());
	}
	
	
	

	/**
	 * Reorders the queue so new images come before leftovers. Pending items are drained first,
	 * then imgList is added, then the leftovers go back on the end. For example, imgUrls [A] plus
	 * imgList [B, C] becomes [B, C, A].
	 */
	public void startImgDownService() {
		//将停留的图片重新push到imgUrl中
		List<Image> retryImgs = new ArrayList<Image>();
		while(!imgUrls.isEmpty()){
			retryImgs.add(imgUrls.poll());
		}
		
		if(imgList.size() > 0){
			for (Image img : imgList) {
				imgUrls.add(img);
			}
		}
		// Clearing imgList stops the same images from being queued again on the next call.
		imgList.clear();
		
		for (Image img : retryImgs) {
			imgUrls.add(img);
		}
		
		
		// The service is started only when there is work. With both lists empty, nothing is
		// launched.
		if(!imgUrls.isEmpty()){
			Intent intent = new Intent("com.solrifen.cnas.phone.imgdownservice");
			ZhituApplication.this.startService(intent);
		}
	}
	
	
	public void addActivity(Activity activity){
		// held weakly, so a finished screen can still be garbage collected
		mActivityList.add(new WeakReference<Activity>(activity));
	}
	
	/**
	 * Finishes every activity that has not yet been collected and skips references already
	 * cleared.
	 */
	public void finishAllActivity() {
        try {
            for (WeakReference<Activity> ref : mActivityList) {
                Activity activity = ref.get();
                if (activity != null) {
                    activity.finish();
                }
            }
            // Dropping the references means a later call will not finish the same screens again.
            mActivityList.clear();
   
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}
	
	
	/**
	 * If a dialog already exists, only its message changes, and it stays tied to the context it
	 * was built with. A failure in show() is ignored and the dialog is still returned.
	 */
	public ProgressDialog showProgressDialog(Context mContext) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
		}
		mProgressDialog.setMessage(getString(R.string.loading_data_please_wait));
		try {
			mProgressDialog.show();
		} catch (Exception e) {
		}
		return mProgressDialog;
	}

	public ProgressDialog showProgressDialog(Context mContext, String message) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
		}
		// The message is dereferenced before show(). A null message throws here, not inside the
		// try block.
		mProgressDialog.setMessage(message.toString());
		try {
			mProgressDialog.show();
		} catch (Exception e) {
			LogUtil.w(TAG, "show  ProgressDialog error:\n" + e);
		}
		return mProgressDialog;
	}

	/**
	 * Always resets the field, even when dismiss fails, so the next show builds a new dialog from
	 * that caller's context.
	 */
	public void dismissProgressDialog() {
		try {
			if (mProgressDialog!=null) {
				mProgressDialog.dismiss();
			}			
			mProgressDialog = null;
		} catch (Exception e) {
			mProgressDialog = null;
		}
	}
	
	/**
	 * Returns true as soon as any network reports CONNECTED. It returns false when the service or
	 * the network list is missing.
	 */
	public boolean isNetworkAvalible(Context context) {
		boolean isNetAvalible = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] net_info = cm.getAllNetworkInfo();
			if (net_info != null) {
				for (int i = 0; i < net_info.length; i++) {
					if (net_info[i].getState() == NetworkInfo.State.CONNECTED) {
						isNetAvalible = true;
						break;
					}
				}
			}
		}
		return isNetAvalible;
	}
	
	
	
	/**
	 * Stretches the bitmap to screenWidth by 0.75 × screenWidth, ignoring the source's aspect
	 * ratio. With screenWidth 720, a 400×300 image scales by 1.8 in both directions to 720×540.
	 */
	public Drawable  getCourseDrawable(Bitmap resource){
		//获得图片的宽高. 
	    int width = resource.getWidth(); 
	    int height = resource.getHeight(); 
	    // 计算缩放比例 . 
	    int newWidth = screenWidth;
	    // The cast truncates the height. With screenWidth 1080 the height is exactly 810.
	    int newHeight = (int) (screenWidth *0.75);
	    
	    float scaleWidth = ((float) newWidth) / width; 
	    float scaleHeight = ((float) newHeight) / height; 
	    Matrix matrix = new Matrix(); 
	    matrix.postScale(scaleWidth, scaleHeight); 
	    Bitmap resultmap = Bitmap.createBitmap(resource, 0, 0, width,height, matrix, true); 
	    return new BitmapDrawable(resultmap);
	}
	
	
	/**
	 * Returns null when either bound is 0. It decodes twice: first only to read the image size,
	 * then with a sample factor taken from the longer side. For example, 2000×1500 with sw 480
	 * gives 2000/480 ≈ 4.17.
	 */
	public Bitmap getImage(String srcPath, float sw, float sh) {
		//读取大图片时防止OOM
		LogUtil.d("mjh----->getImage", sw+"   "+sh);
		LogUtil.d("mjh----->getImage", srcPath);
		Bitmap bmp = null;
		if(0 == sw || 0 == sh){
			return bmp;
		}
		float inSampleSize = 1;
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true了
		newOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, newOpts);// 此时返回bm为空
		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		// 按比例计算缩放比例
		if (w >= h && w > sw) {// 如果宽度大的话根据宽度固定大小缩放
			inSampleSize = newOpts.outWidth / sw;
		} else if (w <= h && h > sh) {// 如果高度高的话根据高度固定大小缩放
			inSampleSize = newOpts.outHeight / sh;
		}
		// This guard only applies when a bound is negative, because a positive bound always gives
		// a positive ratio.
		if (inSampleSize <= 0)
			inSampleSize = 1;
		// The cast truncates the factor, for example 4.17 to 4. The decoder then reduces the image
		// by about that factor, so a 2000×1500 image comes back near 500×375.
		newOpts.inSampleSize = (int) inSampleSize;
		// 新的缩放比例重新读入图片
		bmp = BitmapFactory.decodeFile(srcPath, newOpts);
		return bmp;
	}
	
	
	//********************************************************************************************************************************
	public List<String> filePath;
	
	
	public User user;
	public StudyData sd;
	/**
	 * The lecture currently downloading. addDownloadLecture adopts a lecture as this one, instead
	 * of queueing it, when the slot is empty and the lecture's status is downloading.
	 */
	public Lecture downloadingLec;
	/**
	 * Null until the first addDownloadLecture call, which is why the poll and has-more methods
	 * check for null.
	 */
	public ConcurrentLinkedQueue<Lecture> downLectures;

	public String SessionId;
	
	public CCFileDownloader CCFile;
	
	
	
	/**
	 * Returns null both before the queue exists and after it is empty.
	 */
	public Lecture pollDownloadLecture(){
		if (downLectures != null) {
			return downLectures.poll();
		}
		return null;
	}
	
	public boolean hasMoreDownloadLecture(){
		return (downLectures != null) && !downLectures.isEmpty();
	}
	
	
	/**
	 * Ignores null and any lecture whose id matches the current download. If nothing is
	 * downloading and the lecture is already in downloading status, it becomes the current
	 * download. Otherwise the queue is scanned for the same id and the lecture is added at the end
	 * only if none is found. For example, adding L2 twice queues it once, and the second call
	 * returns from the scan.
	 */
	public void addDownloadLecture(Lecture lecture){
		if (lecture != null) {
			if (downLectures == null) {
				downLectures = new ConcurrentLinkedQueue<Lecture>();
			}
			
			if ((downloadingLec != null) && (downloadingLec.lectureId == lecture.lectureId)) {
				LogUtil.w(TAG, "downloadingLec == lecture  : " + lecture.lectureName);
				return;
			}
			
			if (downloadingLec == null) {
				if (lecture.downStatus == DownloadStatus.STATUS_DOWNLOADING) {
					downloadingLec = lecture;
					return;
				}
			}
			
			Iterator<Lecture> iter = downLectures.iterator();
			while (iter.hasNext()) {
				Lecture next = iter.next();
				
				if (next != null) {
					LogUtil.d(TAG, "next: " + next.lectureName + " - " + next.lectureId
							+ " | lecture: " + lecture.lectureName + " - " + lecture.lectureId);

					if (next.lectureId == lecture.lectureId) {
						LogUtil.w(TAG,
								"downLectures 里已经有了，不添加 : " + lecture.lectureName);
						return;
					}
				}
			}
			
			LogUtil.w(TAG, "往 downLectures 里添加了 : " + lecture.lectureName);
			downLectures.add(lecture);
		}
	}
	
	
	
	/**
	 * Called once from onCreate so the loader is configured before any screen uses it. LIFO order
	 * loads the most recently requested image first. Worker threads run two steps below normal
	 * priority, and disc cache files get MD5-based names.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs()
				.build();
		
		ImageLoader.getInstance().init(config);
	}
	

}
