/*
 * Turns one course into a flat list of rows for a ListView: each chapter gives a header row, then
 * one row per lecture, then a test row. getView inflates one of three layouts by row type and
 * keeps the widgets in a ViewHolder stored as the row's tag. Lecture rows show download state from
 * DownloadInfo records kept by the activity's downloadManager. Taps on the file area start a
 * download, ask to delete or cancel it, or open the activity's shared pop-up menu, whose items
 * call the holder's remove, stop or resume. Download callbacks reach the row through a
 * WeakReference to its holder and call refresh. Taps on a row open the study or test screen after
 * lock and network checks.
 */
package com.solrifen.cnas.phone.ui.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.entity.DownloadInfo;
import com.solrifen.cnas.phone.entity.course.Chapter;
import com.solrifen.cnas.phone.entity.course.CourseInfo;
import com.solrifen.cnas.phone.entity.course.IContnet;
import com.solrifen.cnas.phone.entity.course.Lecture;
import com.solrifen.cnas.phone.entity.course.ShowChapter;
import com.solrifen.cnas.phone.entity.course.ShowLecture;
import com.solrifen.cnas.phone.entity.course.ShowTest;
import com.solrifen.cnas.phone.logic.download.DownloadManager;
import com.solrifen.cnas.phone.logic.download.DownloadStatus;
import com.solrifen.cnas.phone.ui.CourseMainActivity;
import com.solrifen.cnas.phone.ui.test.TestActivity;
import com.solrifen.cnas.phone.util.CommonUtil;
import com.solrifen.cnas.phone.util.FileUtil;
import com.solrifen.cnas.phone.util.LogUtil;
import com.solrifen.cnas.phone.util.StringUtil;
import com.solrifen.cnas.phone.widget.DownloadPopMenu;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ContentSelectedAdapter extends BaseAdapter {

	private static String TAG = "ContentSelectedAdapter";

	/**
	 * Holds widgets for the one layout it was created with, so fields of the other layouts stay
	 * null. Rows are recycled, so getView rebinds type, lecture, chapter and showLecture on every
	 * bind, and the listeners and callbacks act on the item the row shows now.
	 */
	class ViewHolder {

		TextView chapterNo; // 章节编号
		TextView chapterName; // 章节名称
		TextView chapterTotal; // 本章讲座数目

		TextView bestScore; // 测试最佳成绩

		TextView lectureNo; // 讲座编号
		ImageView progress; // 进度
		TextView duration; // 讲座时长
		TextView lectureName; // 讲座标题
		ImageView typeImg; // 讲座类型
		RelativeLayout fileLayout;
		ImageView downImg;
		ImageView delImg;
		ImageView proImg;
		TextView proTxt;
		ImageView waitImg;
		View offlineCover;

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		/**
		 * Only lecture and test rows set this, so chapter holders keep the default; the click
		 * listeners compare it only with TYPE_LECTURE and TYPE_TEST.
		 */
		private int type;
		private Lecture lecture;
		private Chapter chapter;
		private ShowLecture showLecture;

		public void setLecture(Lecture lecture) {
			this.lecture = lecture;
		}

		public Lecture getLecture() {
			return lecture;
		}

		public void setChapter(Chapter chapter) {
			this.chapter = chapter;
		}

		public Chapter getChapter() {
			return chapter;
		}

		public void setShowLecture(ShowLecture showLecture) {
			this.showLecture = showLecture;
		}

		public ShowLecture getShowLecture() {
			return showLecture;
		}

		/**
		 * Maps the download state of the bound ShowLecture onto five overlapping icons. With no
		 * DownloadInfo only the download icon shows. Returns true only in SUCCESS, which getView
		 * uses to hide the offline cover. Needs showLecture to be set, so it is meant for lecture
		 * holders only.
		 */
		public boolean refresh() {

			boolean isSuccessed = false;

			// lecture
			DownloadInfo downloadInfo = showLecture.getDownloadInfo();

			if (downloadInfo != null) {
				LogUtil.d(TAG, " in refresh() downloadInfo："
						+ downloadInfo.toPrint());
			} else {
				LogUtil.d(TAG, " in refresh() downloadInfo："
						+ downloadInfo);
			}

			if (downloadInfo == null) {

				// 显示 下载 图标
				downImg.setVisibility(View.VISIBLE);
				// 不显示 删除图标
				delImg.setVisibility(View.INVISIBLE);
				// 不显示 进度图标
				proImg.setVisibility(View.INVISIBLE);
				// 不显示 进度文字图标
				proTxt.setVisibility(View.INVISIBLE);
				// 不显示 等待图标
				waitImg.setVisibility(View.INVISIBLE);
			} else {

				HttpHandler.State state = downloadInfo.getState();
				switch (state) {
				// Waiting shows the progress ring with the wait icon and no percentage text.
				case WAITING:
					// 不显示 下载图标
					downImg.setVisibility(View.INVISIBLE);
					// 不显示 删除图标
					delImg.setVisibility(View.INVISIBLE);
					// 显示 等待状态
					proImg.setVisibility(View.VISIBLE);
					// 不显示 进度文字图标
					proTxt.setVisibility(View.INVISIBLE);
					// 等待状态  显示图标
					waitImg.setVisibility(View.VISIBLE);
					waitImg.setBackgroundResource(R.drawable.mycourses_bt_wait_normal);
					break;
				case STARTED:
					// 不显示 下载图标
					downImg.setVisibility(View.INVISIBLE);
					// 不显示 删除图标
					delImg.setVisibility(View.INVISIBLE);
					// 显示 进度图标
					proImg.setVisibility(View.VISIBLE);
					// 显示 进度文字图标
					proTxt.setVisibility(View.VISIBLE);
					// 不显示 等待图标
					waitImg.setVisibility(View.INVISIBLE);
					break;
				case LOADING:
					// 不显示 下载图标
					downImg.setVisibility(View.INVISIBLE);
					// 不显示 删除图标
					delImg.setVisibility(View.INVISIBLE);
					// 显示 进度图标
					proImg.setVisibility(View.VISIBLE);
					// 显示 进度文字图标
					proTxt.setVisibility(View.VISIBLE);
					// 不显示 等待图标
					waitImg.setVisibility(View.INVISIBLE);
					break;
				// Failure looks like STOPPED, with the continue icon. OperateOnClickListener also
				// gives both states the same STOPPED pop-up, so a failed download offers clear and
				// continue.
				case FAILURE:
					// 不显示 下载图标
					downImg.setVisibility(View.INVISIBLE);
					// 不显示 删除图标
					delImg.setVisibility(View.INVISIBLE);
					// 显示 进度图标
					proImg.setVisibility(View.VISIBLE);
					// 不显示 进度文字图标
					proTxt.setVisibility(View.INVISIBLE);
					// 失败状态,当做 等待状态 显示图标
					waitImg.setVisibility(View.VISIBLE);
					waitImg.setBackgroundResource(R.drawable.mycourses_bt_downloadplay_normal);
					break;
				case STOPPED:
					// 不显示 下载图标
					downImg.setVisibility(View.INVISIBLE);
					// 不显示 删除图标
					delImg.setVisibility(View.INVISIBLE);
					// 显示 进度图标
					proImg.setVisibility(View.VISIBLE);
					// 不显示 进度文字图标
					proTxt.setVisibility(View.INVISIBLE);
					// 显示 等待图标
					waitImg.setVisibility(View.VISIBLE);
					waitImg.setBackgroundResource(R.drawable.mycourses_bt_downloadplay_normal);
					break;
				// Only the delete icon shows, so the next tap on the file area asks to delete the
				// file.
				case SUCCESS:
					// 不显示 下载图标
					downImg.setVisibility(View.INVISIBLE);
					// 显示 删除图标
					delImg.setVisibility(View.VISIBLE);
					// 不显示 进度图标
					proImg.setVisibility(View.INVISIBLE);
					// 不显示 进度文字图标
					proTxt.setVisibility(View.INVISIBLE);
					// 不显示 等待图标
					waitImg.setVisibility(View.INVISIBLE);
					isSuccessed = true;
					break;
				default:
					break;
				}

				// Integer percentage, multiplied before dividing so small fractions are not lost.
				// For example, 3,500,000 of 7,000,000 bytes gives 350,000,000 / 7,000,000 = 50. A
				// length of zero or less gives 0 instead of dividing by zero.
				int pro;
				if (downloadInfo.getFileLength() > 0) {
					pro = (int) (downloadInfo.getProgress() * 100 / downloadInfo
							.getFileLength());
				} else {
					pro = 0;
				}
				proTxt.setText(pro + "%");

				// Picks one of nine ring images by percentage band. 4 gives download_0, 50 falls
				// in the band below 65 and gives download_5, and 100 gives download_8. A value
				// above 100 matches no branch and leaves the image unchanged.
				if (pro < 5) {
					proImg.setBackgroundResource(R.drawable.courseintroduce_download_0);
				} else if (pro < 15) {
					proImg.setBackgroundResource(R.drawable.courseintroduce_download_1);
				} else if (pro < 25) {
					proImg.setBackgroundResource(R.drawable.courseintroduce_download_2);
				} else if (pro < 35) {
					proImg.setBackgroundResource(R.drawable.courseintroduce_download_3);
				} else if (pro < 50) {
					proImg.setBackgroundResource(R.drawable.courseintroduce_download_4);
				} else if (pro < 65) {
					proImg.setBackgroundResource(R.drawable.courseintroduce_download_5);
				} else if (pro < 80) {
					proImg.setBackgroundResource(R.drawable.courseintroduce_download_6);
				} else if (pro < 95) {
					proImg.setBackgroundResource(R.drawable.courseintroduce_download_7);
				} else if (pro <= 100) {
					proImg.setBackgroundResource(R.drawable.courseintroduce_download_8);
				}

			}

			return isSuccessed;
		}

		/**
		 * Removes the download through the manager, resets the lecture's downStatus and saves it
		 * with updateLecture, then drops the DownloadInfo so refresh shows the download icon
		 * again.
		 */
		public void remove() {
			DownloadInfo downloadInfo = showLecture.getDownloadInfo();

			if (downloadInfo == null) {
				LogUtil.e(TAG, " in remove() 异常  downloadInfo："
						+ downloadInfo);
			} else {
				LogUtil.d(TAG, " in remove() downloadInfo："
						+ downloadInfo.toPrint());
				try {
					mActivity.downloadManager.removeDownload(downloadInfo);
					// 处理 数据状态 lecture.downStatus
					lecture.downStatus = DownloadStatus.STATUS_INIT;
					mActivity.updateLecture(lecture);
				} catch (DbException e) {
					e.printStackTrace();
				}
				// Cleared even after a DbException, so the row always goes back to the
				// not-downloaded look.
				showLecture.setDownloadInfo(null);
			}
			this.refresh();
		}

		/**
		 * Asks the manager to stop. The icons shown by the refresh below depend on the state
		 * stopDownload leaves in the DownloadInfo, and the onStopped callback refreshes the row
		 * again.
		 */
		public void stop() {
			DownloadInfo downloadInfo = showLecture.getDownloadInfo();

			if (downloadInfo == null) {
				LogUtil.e(TAG, " in stop() 异常  downloadInfo："
						+ downloadInfo);
			} else {
				LogUtil.d(TAG, " in stop() downloadInfo："
						+ downloadInfo.toPrint());
				try {
					mActivity.downloadManager.stopDownload(downloadInfo);
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
			this.refresh();
		}

		/**
		 * Resumes with a new callback bound to this holder, because the earlier callback may point
		 * at a holder that now shows another lecture.
		 */
		public void resume() {
			DownloadInfo downloadInfo = showLecture.getDownloadInfo();

			if (downloadInfo == null) {
				LogUtil.e(TAG, " in resume() 异常  downloadInfo："
						+ downloadInfo);
			} else {
				LogUtil.d(TAG, " in resume() downloadInfo："
						+ downloadInfo.toPrint());
				try {
					
					// Set before the refresh below, so the row shows the wait icon at once instead
					// of the stopped or failed look.
					downloadInfo.setState(HttpHandler.State.WAITING);
					
					DownloadRequestCallBack callBack = new DownloadRequestCallBack();
					// A weak reference, so a running download does not keep a scrolled-away holder
					// alive; refreshListItem skips a holder that has been collected.
					callBack.setUserTag(new WeakReference<ViewHolder>(this));
					mActivity.downloadManager.resumeDownload(
							downloadInfo, callBack);
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
			this.refresh();
		}
	}

	private CourseMainActivity mActivity;
	private LayoutInflater inflater;
	/**
	 * Rows in display order; a ListView position is a direct index into this list.
	 */
	private List<IContnet> list;
	private CourseInfo courseInfo;

	private OperateOnClickListener operateOnClickListener;
	private LectureOnClickListener lectureOnClickListener;
	private OperateItemClickListener operateItemClickListener;

	/**
	 * Walks chapters in order and adds a ShowChapter, one ShowLecture per lecture and then a
	 * ShowTest. Two chapters with 3 and 2 lectures give 9 rows: position 0 is a header, 1 to 3 are
	 * lectures, 4 is a test, 5 is a header, 6 to 7 are lectures and 8 is a test. Needs app.user
	 * and downloadManager to be ready on the activity.
	 */
	public ContentSelectedAdapter(CourseMainActivity activity,
			CourseInfo courseInfo) {

		this.mActivity = activity;
		this.inflater = LayoutInflater.from(activity);

		this.courseInfo = courseInfo;

		this.list = new ArrayList<IContnet>();
		List<Chapter> chapters = courseInfo.chapters;
		for (int i = 0; i < chapters.size(); i++) {
			Chapter chapter = chapters.get(i);
			{
				ShowChapter sc = new ShowChapter();
				sc.chapterName = chapter.chapterName;
				sc.chapterNo = chapter.chapterNo;
				sc.size = chapter.size;
				list.add(sc);
			}
			List<Lecture> lectures = chapter.lectures;
			for (int j = 0; j < lectures.size(); j++) {
				Lecture lecture = lectures.get(j);
				// Writes the chapter number onto the shared Lecture object itself, not only onto
				// the display row.
				lecture.chapterNo = chapter.chapterNo;
				ShowLecture sl = new ShowLecture();
				sl.lectureName = lecture.lectureName;
				sl.lectureNo = lecture.lectureNo;
				// One-based position inside its own chapter; it starts again at 1 in each chapter.
				sl.sortId = j + 1;
				sl.contentType = lecture.contentType;
				sl.duration = lecture.duration;
				sl.setLecture(lecture);
				// Looks up any download record this user already has for this lecture, so
				// downloads started earlier show their state; null means the row starts with the
				// download icon.
				sl.setDownloadInfo(mActivity.downloadManager.getDownloadInfo(
						mActivity.app.user.userId, lecture.lectureId));
				list.add(sl);

				this.mActivity.app.sd.addLecture(lecture);
			}
			{
				ShowTest st = new ShowTest();
				st.setChapter(chapter);
				list.add(st);

				this.mActivity.app.sd.addChapter(chapter);
			}
		}
		// One listener of each kind serves all rows; each finds its row's holder through the tag
		// on a parent view.
		lectureOnClickListener = new LectureOnClickListener();
		operateOnClickListener = new OperateOnClickListener();
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// 由adapter提供，总共能显示多少种view
	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType returns (chapter, lecture,
		// test). Android recycles views per type, so a convertView always comes from the same
		// layout as the item.
		return 3;
	}

	// 由adapter提供，实际显示哪一个view， 该view的类型()
	@Override
	public int getItemViewType(int position) {
		return this.list.get(position).getType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final IContnet iContnet = this.list.get(position);
		final ViewHolder vh;
		// New holder: inflate the layout for this row type and cache its widgets; a recycled view
		// reuses the holder saved in its tag.
		if (convertView == null) {
			vh = new ViewHolder();
			if (iContnet.getType() == IContnet.TYPE_CHAPTER) { // 章
				convertView = inflater.inflate(R.layout.course_select_chapter,
						null);
				vh.chapterNo = (TextView) convertView
						.findViewById(R.id.course_chapter_list_txt); // 章节编号
				vh.chapterName = (TextView) convertView
						.findViewById(R.id.course_chaper_name_txt); // 章节名称
				vh.chapterTotal = (TextView) convertView
						.findViewById(R.id.course_chapter_txt); // 本章讲座数目
			} else if (iContnet.getType() == IContnet.TYPE_LECTURE) { // 讲
				convertView = inflater.inflate(R.layout.course_select_lecture,
						null);
				vh.lectureNo = (TextView) convertView
						.findViewById(R.id.course_speak_list_txt); // 讲座编号
				vh.progress = (ImageView) convertView
						.findViewById(R.id.lecture_progress); // 讲座进度
				vh.duration = (TextView) convertView
						.findViewById(R.id.lecture_duration_txt); // 讲座时长
				vh.lectureName = (TextView) convertView
						.findViewById(R.id.course_speak_name_txt); // 讲座标题
				vh.typeImg = (ImageView) convertView
						.findViewById(R.id.lecture_type_img); // 讲座类型
				vh.fileLayout = (RelativeLayout) convertView
						.findViewById(R.id.file_layout); // 文件操作layout
				vh.downImg = (ImageView) convertView
						.findViewById(R.id.lecture_down_img); // 下载图标
				vh.delImg = (ImageView) convertView
						.findViewById(R.id.lecture_del_img); // 删除图标
				vh.proImg = (ImageView) convertView
						.findViewById(R.id.down_pro_img); // 进度图标
				vh.proTxt = (TextView) convertView
						.findViewById(R.id.down_pro_txt); // 进度文字
				vh.waitImg = (ImageView) convertView
						.findViewById(R.id.pause_wait_img); // 等待和继续图标
				vh.offlineCover = convertView
						.findViewById(R.id.offline_cover); // 未联网时蒙板
				
				/*	   事件处理		begin	*/
				vh.fileLayout.setOnClickListener(operateOnClickListener);
				// LectureOnClickListener reads the tag of the clicked view's direct parent, so
				// lecture_layout must be a direct child of the row root.
				convertView.findViewById(R.id.lecture_layout).setOnClickListener(lectureOnClickListener);
				/*	   事件处理		end	*/
			} else if (iContnet.getType() == IContnet.TYPE_TEST) { // 测试
				convertView = inflater.inflate(
						R.layout.course_select_chapter_test, null);
				vh.bestScore = (TextView) convertView
						.findViewById(R.id.chapter_best_score_txt); // 测试最佳成绩
				vh.offlineCover = convertView
						.findViewById(R.id.offline_cover); // 未联网时蒙板
				
				/*	   事件处理		begin	*/
				convertView.findViewById(R.id.test_lecture_layout).setOnClickListener(lectureOnClickListener);
				/*	   事件处理		end	*/
			}
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		if (iContnet.getType() == IContnet.TYPE_CHAPTER) {
			ShowChapter sc = (ShowChapter) iContnet;

			vh.chapterNo.setText("第" + sc.chapterNo + "章"); // 章节编号
			vh.chapterName.setText(sc.chapterName); // 章节名称
			vh.chapterTotal.setText("共" + sc.size + "讲"); // 本章讲座数目

		} else if (iContnet.getType() == IContnet.TYPE_LECTURE) {
			ShowLecture sl = (ShowLecture) iContnet;

			// lectureNo
			vh.lectureNo.setText("第" + sl.lectureNo + "讲");
			vh.lectureName.setText(sl.lectureName); // 讲座标题

			// progress
			Lecture lecture = sl.getLecture();
			// Sets the learning progress icon, or a lock icon for a locked lecture.
			flushProgress(lecture, vh.progress);

			// Video and audio format the duration as time with StringUtil.Duration. The three
			// document types show the value as a page count, and type 6 shows the raw number.
			switch (sl.contentType) {
			case 1:
				vh.typeImg.setImageResource(R.drawable.video); // video
				vh.duration.setText(StringUtil.Duration(sl.duration));
				break;
			case 2:
				vh.typeImg.setImageResource(R.drawable.pdf); // pdf
				vh.duration.setText(sl.duration + " page");
				break;
			case 3:
				vh.typeImg.setImageResource(R.drawable.word); // word
				vh.duration.setText(sl.duration + " page");
				break;
			case 4:
				vh.typeImg.setImageResource(R.drawable.ppt); // ppt
				vh.duration.setText(sl.duration + " page");
				break;
			case 5:
				vh.typeImg.setImageResource(R.drawable.audio); // audio
				vh.duration.setText(StringUtil.Duration(sl.duration));
				break;
			case 6:
				vh.typeImg.setImageResource(R.drawable.exam); // exam
				vh.duration.setText(sl.duration + "");
				break;
			default:
				vh.typeImg.setImageResource(R.drawable.test); // test
				break;
			}

			/*  正在进行的下载回调 改为刷新当前的 ViewHolder   begin   */
			DownloadInfo downloadInfo = sl.getDownloadInfo();
			if (downloadInfo != null) {
				LogUtil.w(TAG, "downloadInfo: " + downloadInfo.toPrint());
				HttpHandler<File> handler = downloadInfo.getHandler();
				if (handler != null) {
					RequestCallBack<File> callBack = handler
							.getRequestCallBack();
					if (callBack instanceof DownloadManager.ManagerCallBack) {
						DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callBack;
						if (managerCallBack.getBaseCallBack() == null) {
							managerCallBack
									.setBaseCallBack(new DownloadRequestCallBack());
							LogUtil.e(TAG, "肯定不会执行到这里: ");
						}
					}
					callBack.setUserTag(new WeakReference<ViewHolder>(vh));
				}
			}
			/*  正在进行的下载回调 改为刷新当前的 ViewHolder   end   */

			vh.setShowLecture(sl);
			vh.setLecture(sl.getLecture());
			vh.setType(IContnet.TYPE_LECTURE);
			
			LogUtil.d(TAG, "getView  里面  [讲]  position:" + position + ",  vh:" + vh);

			// A finished download can be opened offline, so its cover is always hidden. Other rows
			// are covered when the activity's isNetworkAvilable flag is false. The flag is read
			// only at bind time, so a change shows after the list rebinds.
			if (vh.refresh()) {
				// 已下载完成
				vh.offlineCover.setVisibility(View.GONE);
			} else {
				if (mActivity.isNetworkAvilable) {
					vh.offlineCover.setVisibility(View.GONE);
				} else {
					vh.offlineCover.setVisibility(View.VISIBLE);
				}
			}

		} else if (iContnet.getType() == IContnet.TYPE_TEST) {
			ShowTest st = (ShowTest) iContnet;

			Chapter chapter = st.getChapter();
			// A negative bestScore means no attempt yet; 0 still shows as a score of 0.
			if (chapter.bestScore >= 0) {
				vh.bestScore.setText("最佳成绩   " + chapter.bestScore + "分");
			} else {// 暂无成绩
				vh.bestScore.setText("暂无成绩");
			}

			vh.setType(IContnet.TYPE_TEST);
			vh.setChapter(chapter);
			
			// Tests always need the network, so only the network flag decides the cover.
			if (mActivity.isNetworkAvilable) {
				vh.offlineCover.setVisibility(View.GONE);
			} else {
				vh.offlineCover.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

	/**
	 * Opens a lecture or a chapter test when its row is tapped, using the holder found on the
	 * direct parent's tag.
	 */
	class LectureOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			View parent = (View) v.getParent();
			Object tag = parent.getTag();
			if (tag != null && tag instanceof ViewHolder) {
				ViewHolder vh = (ViewHolder) tag;
				if (vh.getType() == IContnet.TYPE_LECTURE) {
					Lecture lecture = vh.getLecture();
					LogUtil.d(TAG, "lecture: " + lecture.toPrint());
					// Status 3 is the locked state noted in the code, and a locked lecture only
					// shows a toast.
					if (lecture.status == 3) { // 3.锁定
						// 锁定状态不能查看~~
						Toast.makeText(mActivity, "锁定状态无法查看~~",
								Toast.LENGTH_LONG).show();
					} else {
						DownloadInfo downloadInfo = vh.getShowLecture()
								.getDownloadInfo();
						// A finished download opens from its saved file without the network.
						// downStatus is written to storage only when it differs from STATUS_DONE,
						// so repeated taps do not write again.
						if (downloadInfo != null
								&& downloadInfo.getState() == HttpHandler.State.SUCCESS) {

							// 如果这时，downStatus 不是下载完成(3)
							// 更新lecture.downStatus = 3
							if (lecture.downStatus != DownloadStatus.STATUS_DONE) {
								// 1.业务逻辑
								lecture.downStatus = DownloadStatus.STATUS_DONE;
								// 2.更新lecture
								mActivity.updateLecture(lecture);
							}

							lecture.downStatus = DownloadStatus.STATUS_DONE;
							// The local save path goes onto the lecture before app.sd.make, so the
							// study screen receives the downloaded file.
							lecture.filePath = downloadInfo.getFileSavePath();

							mActivity.app.sd.make(lecture);

							mActivity.startStudyActivity(lecture);

						} else {
							// Without a finished download the lecture needs the network; this asks
							// CommonUtil at tap time instead of using the activity's flag.
							if (!CommonUtil.isNetworkAvilable(mActivity)) { // 网络未连接
								// 显示联系网络框
								mActivity.showNoNetWorkDialog(mActivity);
							} else {// 网络已连接
								mActivity.app.sd.make(lecture);
								mActivity.startStudyActivity(lecture);
							}
						}
					}

				} else if (vh.getType() == IContnet.TYPE_TEST) {
					Chapter chapter = vh.getChapter();
					LogUtil.d(TAG, "点击了测试      " + chapter.toPrint());

					// A chapter's test is locked when its first lecture is locked. A chapter with
					// no lectures has nothing that locks it.
					Lecture lecture = chapter.lectures.isEmpty() ? null : chapter.lectures.get(0);
					if (lecture != null && lecture.status == 3) { // 3.锁定
						// 锁定状态不能测试~~
						Toast.makeText(mActivity, "锁定状态无法测试~~",
								Toast.LENGTH_LONG).show();
					} else {
						// The chapter is registered with app.sd before TestActivity starts; the
						// intent carries no extras.
						if (CommonUtil.isNetworkAvilable(mActivity)) {
							mActivity.app.sd.make(chapter);
							Intent intent = new Intent(mActivity,
									TestActivity.class);
							mActivity.startActivity(intent);
						} else {
							// 显示联系网络框
							mActivity.showNoNetWorkDialog(mActivity);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles taps on a lecture's file area by download state. No record starts a download;
	 * SUCCESS asks to delete; WAITING asks to cancel; LOADING or STARTED opens the pop-up with
	 * pause and clear; STOPPED or FAILURE opens it with continue and clear.
	 */
	class OperateOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The row root is three levels above the tapped file_layout; its tag is the holder set
			// in getView.
			View parent = (View) v.getParent().getParent().getParent();
			Object tag = parent.getTag();

			LogUtil.d(TAG, "OperateOnClickListener  点击!!! view: "
					+ v + ", tag: " + tag);

			if (tag != null && tag instanceof ViewHolder) {
				final ViewHolder vh = (ViewHolder) tag;
				if (vh.getType() == IContnet.TYPE_LECTURE) {
					Lecture lecture = vh.getLecture();
					ShowLecture sl = vh.getShowLecture();
					LogUtil.d(TAG, "ShowLecture: " + sl.toPrint());
					LogUtil.d(TAG, "lecture: " + lecture.toPrint());

					DownloadInfo downloadInfo = sl.getDownloadInfo();
					if (downloadInfo == null) {// 初始化，下载动作

						DownloadInfo newDownloadInfo = new DownloadInfo();
						// The download resumes automatically and keeps the given file name rather
						// than renaming it.
						fillDownloadInfo(newDownloadInfo, lecture, true, false);
						// Attached before addNewDownload so the refresh below finds it. If
						// addNewDownload throws, the record stays attached to the row.
						sl.setDownloadInfo(newDownloadInfo);
						try {
							DownloadRequestCallBack baseCallBack = new DownloadRequestCallBack();
							baseCallBack
									.setUserTag(new WeakReference<ViewHolder>(
											vh));
							mActivity.downloadManager
									.addNewDownload(newDownloadInfo, baseCallBack);
							LogUtil.d(TAG, " 初始化  DownloadInfo  然后去下载");
							// '下载' 事件
							StatService.onEvent(mActivity.getApplicationContext(),
									"lecture_operate_event",
									"download",
									1);
							
							vh.refresh();
						} catch (DbException e) {
							LogUtils.e(e.getMessage(), e);
						}

					} else if (downloadInfo != null) {
						if (downloadInfo.getState() == HttpHandler.State.SUCCESS
								&& !mActivity.iShowingDialog) {

							// iShowingDialog stops repeated taps from stacking dialogs. The
							// dialogs cannot be cancelled, so only their two buttons reset the
							// flag.
							mActivity.iShowingDialog = true;
							new android.app.AlertDialog.Builder(mActivity)
									.setTitle("确定要删除吗?")
									.setPositiveButton("确定",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													vh.remove();

													// 关闭弹出框
													mActivity.iShowingDialog = false;
													
													// 删除 事件
													StatService.onEvent(mActivity.getApplicationContext(),
															"lecture_operate_event",
															"single_delete",
															1);
												}

											}).setCancelable(false)
									.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// 关闭弹出框
									mActivity.iShowingDialog = false;
								}
							}).create().show();

						} else if (downloadInfo.getState() == HttpHandler.State.WAITING
								&& !mActivity.iShowingDialog) {

							mActivity.iShowingDialog = true;
							new android.app.AlertDialog.Builder(mActivity)
									.setTitle("确定要取消下载吗?")
									.setPositiveButton("确定",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													vh.remove();

													// 关闭弹出框
													mActivity.iShowingDialog = false;
												}

											}).setCancelable(false)
									.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// 关闭弹出框
									mActivity.iShowingDialog = false;
								}
							}).create().show();

						} else if (downloadInfo.getState() == HttpHandler.State.LOADING
								|| downloadInfo.getState() == HttpHandler.State.STARTED) {

							// The pop-up belongs to the activity and is created once, with its
							// item listener attached then. Later taps only reset its state, which
							// decides what onItemClick does with each item.
							if (mActivity.mPopMenu == null) {
								mActivity.mPopMenu = new DownloadPopMenu(mActivity, HttpHandler.State.LOADING);
								operateItemClickListener = new OperateItemClickListener();
								mActivity.mPopMenu.setOnItemClickListener(operateItemClickListener);
							} else {
                                // 防止POP框的状态 没有更新
								mActivity.mPopMenu
										.setState(HttpHandler.State.LOADING);
							}
							// The holder stored with setTag tells OperateItemClickListener which
							// row to act on.
							mActivity.mPopMenu.setLecture(lecture);
							mActivity.mPopMenu.setTagView(v); // 用来标箭头
							mActivity.mPopMenu.setTag(vh); // 用来处理事件
															// 例如：点击item
															// 后dismiss

							mActivity.mPopMenu.showAsDropDown(v);

						} else if (downloadInfo.getState() == HttpHandler.State.STOPPED
								|| downloadInfo.getState() == HttpHandler.State.FAILURE) {
							
							if (mActivity.mPopMenu == null) {
								// The STOPPED state also serves failed downloads, so both get the
								// same items.
								mActivity.mPopMenu = new DownloadPopMenu(mActivity, HttpHandler.State.STOPPED);
								operateItemClickListener = new OperateItemClickListener();
								mActivity.mPopMenu.setOnItemClickListener(operateItemClickListener);
							} else {
                                // 防止POP框的状态 没有更新
								mActivity.mPopMenu
										.setState(HttpHandler.State.STOPPED);
							}
							mActivity.mPopMenu.setLecture(lecture);
							mActivity.mPopMenu.setTagView(v); // 用来标箭头
							mActivity.mPopMenu.setTag(vh); // 用来处理事件
															// 例如：点击item
															// 后dismiss

							mActivity.mPopMenu.showAsDropDown(v);
						}
					}
				}
			}
		}
	}

	/**
	 * In both menus item 0 clears the download. Item 1 pauses in the LOADING menu and continues in
	 * the STOPPED menu. Other positions or states only log.
	 */
	class OperateItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			LogUtil.d(TAG, "parent:" + parent + ", view:" + view
					+ ", position:" + position);

			// Uses the menu's state, not the download's, so the action matches the items the user
			// saw even if the download changed state meanwhile.
			HttpHandler.State state = mActivity.mPopMenu.getState();
			Object tag = mActivity.mPopMenu.getTag();
			if (tag != null && tag instanceof ViewHolder) {
				final ViewHolder vh = (ViewHolder) tag;

				if (state == HttpHandler.State.LOADING) {
					if (position == 0) {
						LogUtil.d(TAG, "下载中  ----> 清除 ---");
						
						// "清除" 事件
						StatService.onEvent(mActivity.getApplicationContext(),
								"lecture_operate_event",
								"downloading_clear",
								1);
						vh.remove();
					} else if (position == 1) {
						LogUtil.d(TAG, "下载中  ----> 暂停 ---");
						
						// "暂停" 事件
						StatService.onEvent(mActivity.getApplicationContext(),
								"lecture_operate_event",
								"pause",
								1);
						vh.stop();
					}
				} else if (state == HttpHandler.State.STOPPED) {
					if (position == 0) {
						LogUtil.d(TAG, "停止/失败  ----> 清除 ---");
						
						// "清除" 事件
						StatService.onEvent(mActivity.getApplicationContext(),
								"lecture_operate_event",
								"pause_clear",
								1);
						vh.remove();
					} else if (position == 1) {
						LogUtil.d(TAG, "停止/失败  ----> 继续 ---");
						
						// "继续" 事件
						StatService.onEvent(mActivity.getApplicationContext(),
								"lecture_operate_event",
								"continue",
								1);
						vh.resume();
					}
				} else {
					LogUtil.w(TAG, "在弹出mPopMenu 里  点击 获取到异常状态   state:"
							+ state.toString());
				}

			} else {
				LogUtil.w(TAG, "在弹出mPopMenu 里  点击 获取到异常");
			}

			// Closes the menu after every tap, whether or not an action ran.
			mActivity.mPopMenu.dismiss();

		}

	}

	/**
	 * Each download event only redraws the holder in userTag. refresh reads state and progress
	 * from the holder's DownloadInfo, so the event arguments are not used.
	 */
	private class DownloadRequestCallBack extends RequestCallBack<File> {

		private void refreshListItem() {
			if (userTag == null) {
				LogUtil.e(TAG, "这里不正常  userTag == null !!!");
				return;
			}
			// Callers in this class always set a WeakReference to a ViewHolder as the tag, which
			// this cast relies on.
			WeakReference<ViewHolder> tag = (WeakReference<ViewHolder>) userTag;
			ViewHolder vh = tag.get();
			if (vh != null) {
				vh.refresh();
			} else {
				LogUtil.e(TAG, "这里不正常  vh == null !!!");
			}
		}

		@Override
		public void onStart() {
			refreshListItem();
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			refreshListItem();
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			refreshListItem();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			refreshListItem();
		}

		@Override
		public void onStopped() {
			refreshListItem();
		}

	}

	/**
	 * Fills a new DownloadInfo and also sets lecture.filePath. The folder is
	 * Constants.ZhiTu_Folder_Name + "files/" + userId + "/" + contentType + "/". For example, user
	 * 42 with a PDF (type 2) saves under files/42/2/. Video URLs are built from the lecture's uid
	 * and vid and saved under the vid with no extension. Other types download lecture.url, and the
	 * file name comes from FileUtil.getFileNameByUrl.
	 */
	private void fillDownloadInfo(DownloadInfo downloadInfo, Lecture lecture,
			boolean autoResume, boolean autoRename) {
		String folderPath = Constants.ZhiTu_Folder_Name + "files/"
				+ mActivity.app.user.userId + "/" + lecture.contentType + "/";

		if (lecture.contentType == 1) {// video
			downloadInfo.setDownloadUrl("http://union.bokecc.com/file/"
					+ lecture.uid + "/" + lecture.vid + ".mp4");
			lecture.filePath = folderPath + lecture.vid;
		} else { // 其他类型直接下载
			downloadInfo.setDownloadUrl(lecture.url);
			lecture.filePath = folderPath
					+ FileUtil.getFileNameByUrl(lecture.url);
		}

		downloadInfo.setFileSavePath(lecture.filePath);
		downloadInfo.setFileName(lecture.lectureName);
		downloadInfo.setAutoResume(autoResume);
		downloadInfo.setAutoRename(autoRename);

		downloadInfo.setUserId(mActivity.app.user.userId);
		downloadInfo.setCourseId(courseInfo.id);
		downloadInfo.setLectureId(lecture.lectureId);

	}

	/**
	 * 刷新并且更新lecture 的 进度
	 * 
	 * @param lecture
	 */
	private void flushProgress(Lecture lecture, ImageView img) {
		// Locked lectures show a lock, and isOver equal to 2 shows the full icon. Otherwise the
		// icon comes from myDuration divided by duration as a float, since integer division would
		// give 0 for any partial progress. For example, 300 of 1000 gives 0.3, which falls at or
		// below 0.4 and shows progress_1.
		if (lecture.status == 3) {
			img.setBackgroundResource(R.drawable.lock);
		} else if (lecture.isOver == 2) {
			img.setBackgroundResource(R.drawable.mycourses_progress_4);
		} else {
			if (img != null) {
				float per = ((float) lecture.myDuration) / lecture.duration;
				if (per <= 0.1) {
					img.setBackgroundResource(R.drawable.mycourses_progress_0);
				} else if (per <= 0.4) {
					img.setBackgroundResource(R.drawable.mycourses_progress_1);
				} else if (per <= 0.65) {
					img.setBackgroundResource(R.drawable.mycourses_progress_2);
				} else if (per <= 0.9) {
					img.setBackgroundResource(R.drawable.mycourses_progress_3);
				} else if (per > 0.9) {
					img.setBackgroundResource(R.drawable.mycourses_progress_4);
				}
			}
		}
	}

	/**
	 * Removes every lecture's download, resets and saves its downStatus, and detaches the record;
	 * one notifyDataSetChanged then rebinds the visible rows instead of refreshing each holder. A
	 * DbException on one lecture still detaches it, and the loop goes on.
	 */
	public void removeAll() {
		for (int i = 0; i < list.size(); i++) {
			IContnet iContnet = list.get(i);
			if (iContnet.getType() == IContnet.TYPE_LECTURE) {
				ShowLecture sl = (ShowLecture) iContnet;
				DownloadInfo downloadInfo = sl.getDownloadInfo();

				if (downloadInfo != null) {
					LogUtil.d(TAG, " in removeAll() downloadInfo："
							+ downloadInfo.toPrint());
					try {
						mActivity.downloadManager.removeDownload(downloadInfo);
						// 处理 数据状态 lecture.downStatus
						Lecture lecture = sl.getLecture();
						lecture.downStatus = DownloadStatus.STATUS_INIT;
						mActivity.updateLecture(lecture);
					} catch (DbException e) {
						e.printStackTrace();
					}
					sl.setDownloadInfo(null);
				}
			}
		}
		this.notifyDataSetChanged();
	}

}
