/*
 * Binds each Comment to a recycled comment_item row through a CommentHolder and loads the poster's
 * head image through the shared Universal Image Loader instance. The image URL is
 * Constants.Http_ZhiTu_Prefix followed by the comment's headUrl. One DisplayImageOptions object,
 * built in the constructor, serves every row.
 */
package com.solrifen.cnas.phone.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.entity.course.Comment;

import java.util.List;

/**
 * 课程评价列表 适配器：头像、用户名、星级、时间和内容。传入的列表按引用保存，
 * 修改后调用 notifyDataSetChanged 即可刷新。
 */
public class CommentAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Comment> commentList;
	/**
	 * The shared singleton is used as it is; it must already be initialized before displayImage is
	 * called.
	 */
	private ImageLoader imageloader = ImageLoader.getInstance();
	private DisplayImageOptions headOptions;

	public CommentAdapter(Context context, List<Comment> list) {

		inflater = LayoutInflater.from(context);
		this.commentList = list;
		// The avatar drawable shows while loading, for an empty URI and on failure, so a recycled
		// row never keeps another user's picture. Images are cached in memory and on disc.
		headOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar)
				.showImageForEmptyUri(R.drawable.avatar)
				.showImageOnFail(R.drawable.avatar).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();
	}

	@Override
	public int getCount() {
		return commentList.size();
	}

	@Override
	public Object getItem(int position) {
		return commentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Always 0; rows have no stable ids.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentHolder ch;
		// Read before the view is set up, so a position outside commentList throws here.
		Comment item = commentList.get(position);

		if (convertView == null) {
			ch = new CommentHolder();
			convertView = inflater.inflate(R.layout.comment_item, null);
			ch.headImg = (ImageView) convertView.findViewById(R.id.head);
			ch.userName = (TextView) convertView.findViewById(R.id.name);
			ch.stars = (RatingBar) convertView.findViewById(R.id.stars);
			ch.time = (TextView) convertView.findViewById(R.id.time);
			ch.content = (TextView) convertView.findViewById(R.id.content);

			convertView.setTag(ch);
		} else {
			ch = (CommentHolder) convertView.getTag();
		}

		String headUrl = Constants.Http_ZhiTu_Prefix + item.headUrl;
		// Called on every bind, recycled views included, so the loader moves the ImageView to this
		// row's image.
		imageloader.displayImage(headUrl, ch.headImg, headOptions);

		ch.userName.setText(item.userName);
		// commStar is passed directly as the rating; the number of stars and the step size come
		// from the layout.
		ch.stars.setRating(item.commStar);
		ch.time.setText(item.timeStr);
		ch.content.setText(item.content);

		return convertView;
	}

	class CommentHolder {
		public ImageView headImg;
		public TextView userName;
		public RatingBar stars;
		public TextView time;
		public TextView content;
	}
}
