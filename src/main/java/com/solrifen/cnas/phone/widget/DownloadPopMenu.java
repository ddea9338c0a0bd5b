/*
 * A focusable popup that shows a two-entry list whose entries depend on a download state. The
 * first entry is always clear; the second is pause when the state is LOADING and resume for any
 * other state. The caller attaches a lecture, a view and a tag so its click listener can find what
 * the menu was opened for. setState can be called again to relabel the list in place before the
 * popup is shown.
 */
package com.solrifen.cnas.phone.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lidroid.xutils.http.HttpHandler;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.entity.course.Lecture;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载操作弹出菜单。位置 0 是"清除"，位置 1 在 LOADING 菜单里是"暂停"，在 STOPPED 菜单里是"继续"。
 */
public class DownloadPopMenu extends PopupWindow {

	/**
	 * The click listener reads this back to learn whether position 1 meant pause or resume.
	 */
	private HttpHandler.State state;
	private Lecture lecture;
	private View tagView;
	private Object tag;

	private ListView listView;
	/**
	 * The adapter reads this list directly, so setState changes it in place and notifies the
	 * adapter instead of building a new one.
	 */
	private List<String> items = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	public DownloadPopMenu(Context context, HttpHandler.State state) {
		super(LayoutInflater.from(context).inflate(R.layout.download_pop_menu, null),
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		listView = (ListView) getContentView().findViewById(R.id.download_pop_menu_list);
		adapter = new ArrayAdapter<String>(context, R.layout.download_pop_menu_item,
				R.id.download_pop_menu_text, items);
		listView.setAdapter(adapter);

		// 点击外部关闭
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		setOutsideTouchable(true);

		setState(state);
	}

	public void setState(HttpHandler.State state) {
		this.state = state;
		// The list is cleared first so that repeated calls keep exactly two entries instead of
		// appending more.
		items.clear();
		items.add("清除");
		if (state == HttpHandler.State.LOADING) {
			items.add("暂停");
		} else {
			items.add("继续");
		}
		adapter.notifyDataSetChanged();
	}

	public HttpHandler.State getState() {
		return state;
	}

	public void setLecture(Lecture lecture) {
		this.lecture = lecture;
	}

	public Lecture getLecture() {
		return lecture;
	}

	public void setTagView(View tagView) {
		this.tagView = tagView;
	}

	public View getTagView() {
		return tagView;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}
}
