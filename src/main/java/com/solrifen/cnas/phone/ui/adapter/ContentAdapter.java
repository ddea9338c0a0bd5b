/*
 * Turns a course's chapters and lectures into one flat list of rows, with each chapter row
 * followed by its lectures. The constructor copies fields from the Chapter and Lecture entities
 * into ShowChapter and ShowLecture objects once. getView then picks one of two layouts by each
 * row's type and fills it from those copies. getItemViewType and getViewTypeCount tell the list
 * that rows come in two kinds, so a recycled view handed to getView always has the layout and
 * holder fields for that row's kind.
 */
package com.solrifen.cnas.phone.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.entity.course.Chapter;
import com.solrifen.cnas.phone.entity.course.CourseInfo;
import com.solrifen.cnas.phone.entity.course.IContnet;
import com.solrifen.cnas.phone.entity.course.Lecture;
import com.solrifen.cnas.phone.entity.course.ShowChapter;
import com.solrifen.cnas.phone.entity.course.ShowLecture;
import com.solrifen.cnas.phone.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 课程目录adapter
 * 
 */
public class ContentAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflater;
	/** 显示数据的集合 */
	private List<IContnet> list;

	/**
	 * Builds the flat list in order: chapter A with two lectures and chapter B with one give A,
	 * A1, A2, B, B1, so getCount returns 5. courseInfo.chapters and each chapter's lectures are
	 * read with no null checks.
	 */
	public ContentAdapter(Context context, CourseInfo courseInfo) {
		this.mContext = context;
		inflater = LayoutInflater.from(mContext);
		list = new ArrayList<IContnet>();
		List<Chapter> chapters = courseInfo.chapters;
		for (int i = 0; i < chapters.size(); i++) {
			Chapter ck = chapters.get(i);
			ShowChapter sc = new ShowChapter();
			sc.chapterName = ck.chapterName;
			sc.chapterNo = ck.chapterNo;
			sc.size = ck.size;
			list.add(sc);

			List<Lecture> lectures = ck.lectures;
			for (int j = 0; j < lectures.size(); j++) {
				Lecture lt = lectures.get(j);
				ShowLecture sl = new ShowLecture();
				sl.lectureName = lt.lectureName;
				sl.lectureNo = lt.lectureNo;
				// 讲在所在章内的序号，从1开始
				sl.sortId = j + 1;
				sl.contentType = lt.contentType;
				sl.duration = lt.duration;
				list.add(sl);
			}
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Whatever getType returns must fall in the range 0 to getViewTypeCount() - 1, because the
		// list keeps its recycled views per type index.
		return list.get(position).getType();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;

		IContnet iContnet = list.get(position);

		// A view is inflated only when the list has none to reuse. The holder is stored as the
		// view's tag so later binds skip the findViewById lookups.
		if (convertView == null) {
			vh = new ViewHolder();
			if (iContnet.getType() == IContnet.TYPE_CHAPTER) {
				convertView = inflater.inflate(R.layout.course_details_chapter,
						null);
				vh.chapterNo = (TextView) convertView
						.findViewById(R.id.course_chapter_list_txt);
				vh.chapterName = (TextView) convertView
						.findViewById(R.id.course_chaper_name_txt);
				vh.chapterTotal = (TextView) convertView
						.findViewById(R.id.course_chapter_txt);

			} else if (iContnet.getType() == IContnet.TYPE_LECTURE) {
				convertView = inflater.inflate(R.layout.course_details_lecture,
						null);
				vh.lectureNo = (TextView) convertView
						.findViewById(R.id.course_speak_list_txt);
				vh.duration = (TextView) convertView
						.findViewById(R.id.lecture_duration_txt);
				vh.lectureName = (TextView) convertView
						.findViewById(R.id.course_speak_name_txt);
				vh.typeImg = (ImageView) convertView
						.findViewById(R.id.lecture_type_img);

			}
			convertView.setTag(vh);
		} else {
			// The recycled view came from a row of the same type, so the holder fields this row
			// needs were already set.
			vh = (ViewHolder) convertView.getTag();
		}

		if (iContnet.getType() == IContnet.TYPE_CHAPTER) {
			ShowChapter sc = (ShowChapter) iContnet;
			// Chapter number 3 with size 5, for example, shows "第3章" and "共5讲".
			vh.chapterNo.setText("第" + sc.chapterNo + "章");
			vh.chapterName.setText(sc.chapterName );
			vh.chapterTotal.setText("共" + sc.size + "讲");
		} else if (iContnet.getType() == IContnet.TYPE_LECTURE) {
			ShowLecture sl = (ShowLecture) iContnet;
			// The label uses lectureNo, not the sortId set in the constructor.
			vh.lectureNo.setText("第" + sl.lectureNo + "讲");
			vh.lectureName.setText(sl.lectureName);
			// Cases 1 and 5 format duration through StringUtil.Duration, and cases 2 to 4 append "
			// page". Case 6 prints the number as it is. Any other value sets only the icon and
			// leaves the duration text as it was.
			switch (sl.contentType) {
			case 1:
				vh.typeImg.setImageResource(R.drawable.video);
				vh.duration.setText(StringUtil.Duration(sl.duration));
				break;
			case 2:
				vh.typeImg.setImageResource(R.drawable.pdf);
				vh.duration.setText(sl.duration + " page");
				break;
			case 3:
				vh.typeImg.setImageResource(R.drawable.word);
				vh.duration.setText(sl.duration + " page");
				break;
			case 4:
				vh.typeImg.setImageResource(R.drawable.ppt);
				vh.duration.setText(sl.duration + " page");
				break;
			case 5:
				vh.typeImg.setImageResource(R.drawable.audio);
				vh.duration.setText(StringUtil.Duration(sl.duration));
				break;
			case 6:
				vh.typeImg.setImageResource(R.drawable.exam);
				vh.duration.setText(sl.duration + "");
				break;

			default:
				vh.typeImg.setImageResource(R.drawable.test);
				break;
			}

		}

		return convertView;
	}

	/**
	 * Holds the views of either layout: a chapter row fills only the first three fields and a
	 * lecture row only the other four.
	 */
	class ViewHolder {
		public TextView chapterNo;
		public TextView chapterName;
		public TextView chapterTotal;
		public TextView lectureNo;
		public ImageView typeImg;
		public TextView duration;
		public TextView lectureName;
	}

}
