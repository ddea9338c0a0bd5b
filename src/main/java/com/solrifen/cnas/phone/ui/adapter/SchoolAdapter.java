/*
 * Lists schools by name, using the same category_item layout and tag-held holder as the province
 * list. A fresh view gets its holder through the setTag call after binding, so the lookup runs
 * once per inflated view.
 */
package com.solrifen.cnas.phone.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.entity.school.School;

import java.util.List;

/**
 * 学校列表 适配器
 * 
 */
public class SchoolAdapter extends BaseAdapter {

	private Context mcontext;
	/** 学校的集合 */
	private List<School> sList;
	private LayoutInflater inflater;

	public SchoolAdapter(Context context, List<School> list) {
		this.mcontext = context;
		this.sList = list;
		inflater = LayoutInflater.from(mcontext);
	}

	@Override
	public int getCount() {
		return sList.size();
	}

	@Override
	public Object getItem(int position) {
		return sList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SchoolViewHolder svh;
		if (convertView == null) {
			svh = new SchoolViewHolder();
			convertView = inflater.inflate(R.layout.category_item, null);
			svh.Name = (TextView) convertView.findViewById(R.id.category_name);
		} else {
			svh = (SchoolViewHolder) convertView.getTag();
		}

		// Only schoolName is shown; getItem returns the whole School object at that position.
		svh.Name.setText(sList.get(position).schoolName);

		convertView.setTag(svh);

		return convertView;
	}

	class SchoolViewHolder {

		TextView Name;

	}

}
