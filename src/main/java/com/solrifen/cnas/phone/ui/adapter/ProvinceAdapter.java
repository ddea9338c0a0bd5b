/*
 * Lists provinces by name in the shared category_item layout, one text view per row. getView
 * reuses the holder stored in a recycled view's tag. It sets the tag again after each bind, so a
 * newly inflated view carries its holder before the list can recycle it.
 */
package com.solrifen.cnas.phone.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.entity.school.Province;

import java.util.List;

/**
 * 省份列表 适配器
 * 
 */
public class ProvinceAdapter extends BaseAdapter {

	private Context mcontext;
	/** 省份的集合 */
	private List<Province> pList;
	private LayoutInflater inflater;

	public ProvinceAdapter(Context context, List<Province> list) {
		this.mcontext = context;
		this.pList = list;
		inflater = LayoutInflater.from(mcontext);
	}

	@Override
	public int getCount() {
		return pList.size();
	}

	@Override
	public Object getItem(int position) {
		return pList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ProvinceViewHolder svh;
		if (convertView == null) {
			svh = new ProvinceViewHolder();
			convertView = inflater.inflate(R.layout.category_item, null);
			svh.Name = (TextView) convertView.findViewById(R.id.category_name);
		} else {
			svh = (ProvinceViewHolder) convertView.getTag();
		}

		// Each row shows only provinceName; getItem returns the whole Province at that position.
		svh.Name.setText(pList.get(position).provinceName);

		convertView.setTag(svh);

		return convertView;
	}

	class ProvinceViewHolder {

		TextView Name;

	}

}
