/*
 * Shows the user's courses with a cover, names, a progress bar with a percentage, and an overlay
 * layout whose visibility depends on network state and downloads. Each getView call sets every
 * view's content and visibility again, so a recycled row does not keep the previous row's state.
 * The constructor's context is kept for the network check made on each bind.
 */
package com.solrifen.cnas.phone.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.entity.Course;
import com.solrifen.cnas.phone.util.CommonUtil;
import com.solrifen.cnas.phone.util.LogUtil;

import java.util.List;

public class MyCourseAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Course> courselist;
	private ImageLoader imageloader = ImageLoader.getInstance();
	private DisplayImageOptions coverOptions;
	private Context mcontext;
	public MyCourseAdapter(Context context, List<Course> list) {
		mcontext = context;
		inflater = LayoutInflater.from(context);
		this.courselist = list;

		coverOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.course_suf)
				.showImageForEmptyUri(R.drawable.course_suf)
				.showImageOnFail(R.drawable.course_suf).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();

	}

	@Override
	public int getCount() {
		return courselist.size();
	}

	@Override
	public Object getItem(int position) {
		return courselist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyCourseHolder mh;
		Course item = courselist.get(position);

		if (convertView == null) {
			mh = new MyCourseHolder();
			convertView = inflater.inflate(R.layout.course_item, null);
			mh.courseImg = (ImageView) convertView
					.findViewById(R.id.course_img);
			mh.courseName = (TextView) convertView
					.findViewById(R.id.course_name);
			mh.teacherName = (TextView) convertView
					.findViewById(R.id.teacher_name);

			mh.progressTV = (TextView) convertView
					.findViewById(R.id.progress_txt);
			mh.progressBar = (ProgressBar) convertView
					.findViewById(R.id.progress_bar);
			mh.coverLayout = (RelativeLayout) convertView
					.findViewById(R.id.coverlayout);
			convertView.setTag(mh);
		} else {
			mh = (MyCourseHolder) convertView.getTag();
		}

		// Covers load the same way as in the other course list, and the URL is also written to the
		// debug log on every bind.
		String coverUrl = Constants.Http_ZhiTu_Prefix + item.courseCoverUrl;
		imageloader.displayImage(coverUrl, mh.courseImg, coverOptions);
		LogUtil.d("MyCourseAdapter", coverUrl);
		mh.courseName.setText(item.courseName);
		mh.teacherName.setText(item.teacherName);

		// Progress at zero or below hides the text and bar but still sets them, so 0 becomes "0%".
		// A value of 40 shows "40%" and sets the bar to 40.
		if (item.progress <= 0) {
			mh.progressTV.setVisibility(View.INVISIBLE);
			mh.progressBar.setVisibility(View.INVISIBLE);
			mh.progressTV.setText(item.progress + "%");
			mh.progressBar.setProgress(item.progress);
		} else {

			mh.progressTV.setVisibility(View.VISIBLE);
			mh.progressBar.setVisibility(View.VISIBLE);
			mh.progressTV.setText(item.progress + "%");
			mh.progressBar.setProgress(item.progress);
		}

		// Network state is read when each row is bound. Rows bound before a connectivity change
		// keep their old overlay state until they are bound again.
		if (CommonUtil.isNetworkAvilable(mcontext)) {
			mh.coverLayout.setVisibility(View.GONE);
		} else {
			// 无网络时，已下载数量不为0则正常显示，否则显示遮罩
			if (item.downloadNum <= 0) {
				mh.coverLayout.setVisibility(View.VISIBLE);
			} else {
				mh.coverLayout.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * Built once per inflated view and stored in its tag.
	 */
	class MyCourseHolder {
		public LinearLayout clicklayout;
		public ImageView courseImg;
		public TextView courseName;
		public TextView teacherName;
		public ProgressBar progressBar;
		public TextView progressTV;
		public RelativeLayout coverLayout;
	}
}
