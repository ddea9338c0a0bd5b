/*
 * Wraps the first AdapterView child found at inflation and adds a hidden footer label below it.
 * Both touch callbacks run checkPullUp. An upward drag past the touch slop, while the last row is
 * fully shown, reveals the footer and calls the listener once. mFooterRefreshing blocks repeats
 * until onFooterRefreshComplete is called. The list must come from XML, because it is only looked
 * up in onFinishInflate.
 */
package com.solrifen.cnas.phone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrifen.cnas.phone.util.ScreenUtil;

/**
 * 包住一个列表的布局：列表已到底部时继续上拉，显示底部的"加载中..."并通知监听者加载下一页，
 * 加载完后调用 onFooterRefreshComplete 隐藏底部。
 */
public class PullToRefreshView extends LinearLayout {

	private AdapterView<?> mAdapterView;
	private TextView mFooterView;
	private int mTouchSlop;
	/**
	 * Set on ACTION_DOWN only, so the drag distance is measured from where the finger landed.
	 */
	private float mLastMotionY;
	private boolean mFooterRefreshing;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	public PullToRefreshView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mFooterView = new TextView(context);
		mFooterView.setText("加载中...");
		mFooterView.setGravity(Gravity.CENTER);
		int padding = ScreenUtil.dip2px(context, 10);
		mFooterView.setPadding(padding, padding, padding, padding);
		mFooterView.setVisibility(View.GONE);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof AdapterView<?>) {
				mAdapterView = (AdapterView<?>) child;
				// 列表占满剩下的高度，底部出现时列表让出位置
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				if (lp.height == LayoutParams.MATCH_PARENT) {
					lp.height = 0;
					lp.weight = 1;
				}
				break;
			}
		}
		// Added after the loop so the footer is always the last child, even when no AdapterView
		// was found.
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	/**
	 * 加载完成，隐藏底部
	 */
	public void onFooterRefreshComplete() {
		mFooterView.setVisibility(View.GONE);
		mFooterRefreshing = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// Returning true once loading starts takes the rest of the gesture away from the list.
		return checkPullUp(e);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// 拦截下来的这次上拉由本布局消费
		checkPullUp(e);
		return true;
	}

	/**
	 * 列表到底后向上拖过 touchSlop 时开始加载，返回是否开始了加载
	 */
	private boolean checkPullUp(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = e.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = e.getY() - mLastMotionY;
			// Example: with a touch slop of 16 px, a drag that began at y=500 only triggers below
			// y=484.
			if (!mFooterRefreshing && deltaY < -mTouchSlop && isListAtBottom()) {
				startFooterRefresh();
				return true;
			}
			break;
		}
		return false;
	}

	private void startFooterRefresh() {
		mFooterRefreshing = true;
		mFooterView.setVisibility(View.VISIBLE);
		if (mOnFooterRefreshListener != null) {
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
	}

	/**
	 * 列表是否已显示到最后一项的底部（或者无法再滚动）
	 */
	private boolean isListAtBottom() {
		if (mAdapterView == null) {
			return false;
		}
		int count = mAdapterView.getCount();
		int childCount = mAdapterView.getChildCount();
		// An empty list, or one with no rows laid out yet, counts as being at the bottom.
		if (count == 0 || childCount == 0) {
			return true;
		}
		View lastChild = mAdapterView.getChildAt(childCount - 1);
		// The last position must be visible and its row's bottom must lie inside the padded
		// height, so a partly hidden last row does not count.
		return mAdapterView.getLastVisiblePosition() == count - 1
				&& lastChild.getBottom() <= mAdapterView.getHeight() - mAdapterView.getPaddingBottom();
	}
}
