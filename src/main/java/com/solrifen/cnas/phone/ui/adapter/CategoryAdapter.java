/*
 * Adapts a list of Category objects to rows of category_item that show each name. The list is held
 * by reference, so changes to it appear after notifyDataSetChanged, and getItem returns the
 * Category itself.
 */
package com.solrifen.cnas.phone.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.entity.Category;

import java.util.List;

/**
 * 课程类别列表 适配器
 * 
 */
public class CategoryAdapter extends BaseAdapter {

	private Context mcontext;
	/** 类别的集合 */
	private List<Category> cList;
	private LayoutInflater inflater;

	public CategoryAdapter(Context context, List<Category> list) {
		this.mcontext = context;
		this.cList = list;
		inflater = LayoutInflater.from(mcontext);
	}

	@Override
	public int getCount() {
		return cList.size();
	}

	@Override
	public Object getItem(int position) {
		return cList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Always 0, so rows can't be told apart by id; use the position instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CategoryViewHolder cvh;
		// Only new rows are inflated and get a holder for the name TextView; recycled rows reuse
		// theirs, so only the text is set below.
		if (convertView == null) {
			cvh = new CategoryViewHolder();
			// Inflated with a null root, so the layout's root layout parameters are not resolved
			// against parent.
			convertView = inflater.inflate(R.layout.category_item, null);
			cvh.Name = (TextView) convertView.findViewById(R.id.category_name);
			convertView.setTag(cvh);
		} else {
			cvh = (CategoryViewHolder) convertView.getTag();
		}

		cvh.Name.setText(cList.get(position).name);

		return convertView;
	}

	class CategoryViewHolder {

		TextView Name;

	}

}
