/*
 * Shows a list of Course items, each row with a cover image loaded asynchronously plus the course
 * and teacher names. The adapter keeps the list reference it was given, so changes to that list
 * appear once the list view is refreshed.
 */
package com.solrifen.cnas.phone.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.entity.Course;

import java.util.List;

public class MoreCourseAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Course> courselist;
	private ImageLoader imageloader = ImageLoader.getInstance();
	private DisplayImageOptions coverOptions;

	public MoreCourseAdapter(Context context, List<Course> list) {

		inflater = LayoutInflater.from(context);
		this.courselist = list;
		// One shared set of display options: the same placeholder drawable is shown while loading,
		// for an empty URI and on failure, and bitmaps are cached in memory and on disk.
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

		// Holder views are looked up once per inflated view and kept in its tag for reuse.
		if (convertView == null) {
			mh = new MyCourseHolder();
			convertView = inflater.inflate(R.layout.more_course_item, null);
			mh.courseImg = (ImageView) convertView
					.findViewById(R.id.course_img);
			mh.courseName = (TextView) convertView
					.findViewById(R.id.course_name);
			mh.teacherName = (TextView) convertView
					.findViewById(R.id.teacher_name);
			mh.courseInfoLayout = (LinearLayout) convertView
					.findViewById(R.id.course_info_layout);

			convertView.setTag(mh);
		} else {
			mh = (MyCourseHolder) convertView.getTag();
		}

		// The cover path is appended to a fixed prefix. displayImage runs on every bind, so a
		// reused ImageView is pointed at the current row's cover rather than keeping the previous
		// one.
		String coverUrl = Constants.Http_ZhiTu_Prefix + item.courseCoverUrl;
		imageloader.displayImage(coverUrl, mh.courseImg, coverOptions);

		mh.courseName.setText(item.courseName);
		mh.teacherName.setText(item.teacherName);

		return convertView;
	}

	class MyCourseHolder {
		public ImageView courseImg;
		public TextView courseName;
		public TextView teacherName;
		public LinearLayout courseInfoLayout;
	}
}
