/*
 * Shows two panes in one layout: a category list built from the application's shared category
 * list, and a paged course list for the chosen category. Tapping a category resets paging and
 * calls doMoreCourse, which POSTs with the session cookie; the reply goes to moreCourseAction and
 * then flushData, which appends parsed courses into mList, the list MoreCourseAdapter draws. A
 * footer pull loads the next page, and curPage is stepped back whenever a page fails or comes back
 * empty. The back layout swaps the panes back to the category list.
 */
package com.solrifen.cnas.phone.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.ZhituApplication;
import com.solrifen.cnas.phone.entity.Category;
import com.solrifen.cnas.phone.entity.Course;
import com.solrifen.cnas.phone.logic.ParseHelper;
import com.solrifen.cnas.phone.ui.CourseDetailsActivity;
import com.solrifen.cnas.phone.ui.HomeActivity;
import com.solrifen.cnas.phone.ui.adapter.CategoryAdapter;
import com.solrifen.cnas.phone.ui.adapter.MoreCourseAdapter;
import com.solrifen.cnas.phone.util.CommonUtil;
import com.solrifen.cnas.phone.util.LogUtil;
import com.solrifen.cnas.phone.widget.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreCourseFragment extends Fragment implements View.OnClickListener{
	
	private String TAG = "MoreCourseFragment";
	/**
	 * Set in onCreate by casting the host activity, so this fragment only runs inside
	 * HomeActivity.
	 */
	private HomeActivity mActivity;
	/*class 类别listview*/
	private ListView pListView;
	private CategoryAdapter pAdapter;
	/* 更多课程 */
	private PullToRefreshView mPullToRefreshView;
	private ListView mListView;
	private MoreCourseAdapter mAdapter;
	private RelativeLayout moreCourseLayout;

	/**
	 * One-based number of the last requested page: reset to 1 on each category pick, raised by
	 * each footer pull.
	 */
	private int curPage = 1;
	/* 列表数据 */
	private List<Course> mList;
	
	private View myParent;
	
	private TextView cotegoryTxt;
	private RelativeLayout cotegoryLayout;//cotegory布局
	
	private ImageView cotegorybackImg;
	private RelativeLayout cotegorybackLayout;

	
	private ZhituApplication app;
	/**
	 * Set when a category row is tapped; its id scopes every course request, first page and footer
	 * pulls alike.
	 */
	private Category category;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (HomeActivity) getActivity();
		app = (ZhituApplication) mActivity.getApplication();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.more_course_fragment, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView returns the layout inflated in onCreateView, which has already run by this
		// callback.
		myParent = getView();
		
		cotegoryTxt = (TextView)myParent.findViewById(R.id.cotegory_text);
		pListView = (ListView)myParent.findViewById(R.id.parentcotegory);		
		cotegoryLayout = (RelativeLayout)myParent.findViewById(R.id.cotegory_layout);
		
		moreCourseLayout = (RelativeLayout)myParent.findViewById(R.id.morecosrse_layout);
		
		
		//刷新事件处理
		mPullToRefreshView = (PullToRefreshView) myParent.findViewById(R.id.more_pull_refresh_view);
		mPullToRefreshView.setOnFooterRefreshListener(
				new PullToRefreshView.OnFooterRefreshListener() {
					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						// The load runs 200 ms after the pull instead of inside the listener
						// callback.
						mPullToRefreshView.postDelayed(new Runnable() {
							@Override
							public void run() {
								// The page is advanced before the request and rolled back when
								// offline or when the request fails, so the next pull asks for the
								// same page again.
								curPage ++;
								if(CommonUtil.isNetworkAvilable(mActivity.getApplicationContext())){//网络可用
									doMoreCourse(curPage, Constants.CoursePageCount, category.id);
								}else{
									Toast.makeText(mActivity, "请检查网络连接!", Toast.LENGTH_SHORT).show();
									curPage --;
								}
								// The footer is released at once; the request started above keeps
								// running and fills the list later.
								mPullToRefreshView.onFooterRefreshComplete();
							}
						}, 200);
					}
		});

		mListView = (ListView) myParent.findViewById(R.id.morecourselist);
		//更多课程的点击事件处理
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				LogUtil.d(TAG, "更多课程点击事件");
				if(CommonUtil.isNetworkAvilable(mActivity.getApplicationContext())){//网络可用
					Intent i = new Intent(mActivity,CourseDetailsActivity.class);
					// A row position indexes mList directly, because the adapter draws that same
					// list.
					i.putExtra("courseId", mList.get(position).id);
					i.putExtra("courseName", mList.get(position).courseName);
					i.putExtra("teachername", mList.get(position).teacherName);
					i.putExtra("coverUrl", mList.get(position).courseCoverUrl);
					startActivity(i); 
					mActivity.overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);
				}else{
					Toast.makeText(mActivity, "请检查网络连接!", Toast.LENGTH_SHORT).show();
				}
			}
		});
		cotegorybackImg = (ImageView)myParent.findViewById(R.id.cotegory_back);
		cotegorybackLayout = (RelativeLayout)myParent.findViewById(R.id.cotegory_back_layout);
		cotegorybackLayout.setOnClickListener(this);
		// Runs last because it reads the views looked up above and sets the adapter on mListView.
		initData();
		
	}
	
	private void initData(){
		mList = new ArrayList<Course>();
		//表明当前界面为类别选择界面
		cotegorybackLayout.setClickable(false);
		if(pListView.getVisibility() == View.VISIBLE){
			cotegorybackImg.setVisibility(View.GONE);
			cotegorybackLayout.setClickable(false);
		}
	    cotegoryLayout.setVisibility(View.VISIBLE);
		moreCourseLayout.setVisibility(View.GONE);
		// With no categories, only a toast is shown and no row listener is set, but the course
		// adapter below is still created.
		if(app.categoryList.size() == 0){
			Toast.makeText(mActivity, "无更多课程，请等待开课!", Toast.LENGTH_SHORT).show();
		}else{
			pAdapter = new CategoryAdapter(mActivity, app.categoryList);
			pListView.setAdapter(pAdapter);
			//listview的item的点击事件，根据点击的位置选择所属类别
			pListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					if(CommonUtil.isNetworkAvilable(mActivity.getApplicationContext())){//网络可用
						// Tapping row 2 picks app.categoryList.get(2), the same list the
						// CategoryAdapter shows.
						category = app.categoryList.get(position);
						cotegoryTxt.setText(category.name);
						// The old category's courses are cleared first; otherwise the new
						// category's first page would be appended after them.
						mList.clear();
						mAdapter.notifyDataSetChanged();
						cotegorybackImg.setVisibility(View.VISIBLE);
						cotegorybackLayout.setClickable(true);
						curPage = 1;
						doMoreCourse(curPage, Constants.CoursePageCount, category.id);
						cotegoryLayout.setVisibility(View.GONE);
						moreCourseLayout.setVisibility(View.VISIBLE);
						
					}else{
						Toast.makeText(mActivity, "请检查网络连接!", Toast.LENGTH_SHORT).show();
					}
				}
			});
			
		}
		// Created after the row listener is registered, but before any tap can run it, so the
		// listener's notifyDataSetChanged finds it.
		mAdapter = new MoreCourseAdapter(mActivity, mList);
		mListView.setAdapter(mAdapter);
	}
	
	/*更多课程请求*/
	private void doMoreCourse(int curPage, int pageCount, long categoryId){
		RequestParams params = new RequestParams();
		// The session id kept on the application object is sent as the Cookie header.
		params.setHeader("Cookie", app.SessionId);
		params.addQueryStringParameter("curPage", curPage + "");
		params.addQueryStringParameter("pageCount", pageCount + ""); 
		// A categoryId of -1 leaves the parameter out, so the request carries no category filter.
		if (categoryId != -1) {
			params.addQueryStringParameter("categoryId", categoryId + ""); 
		}
		
		LogUtil.d(TAG, "请求更多课程 参数 : curPage：" +  curPage +", pageCount：" + pageCount +", categoryId: " + categoryId);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix + "pad.moreCourse.do", 
				params, new RequestCallBack<String>(){
			@Override
			public void onStart() {
				// The dialog opened here is closed in onFailure or at the end of moreCourseAction.
				app.showProgressDialog(mActivity);
				LogUtil.i(TAG, "更多课程 请求  url: " + Constants.Http_ZhiTu_Prefix + "pad.moreCourse.do");
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtil.d(TAG, "更多课程   返回： "  + responseInfo.result);
				// HTTP success only; the returnCode in the body decides whether the page is used.
				moreCourseAction(responseInfo.result);
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				app.dismissProgressDialog();
				Toast.makeText(mActivity, R.string.on_failure_warn, Toast.LENGTH_SHORT).show();
				// A failed page is stepped back, so the next pull asks for it again.
				if (MoreCourseFragment.this.curPage > 1)
					MoreCourseFragment.this.curPage --;
			}
		});
		
	}
	
	private void moreCourseAction(String result) {
		// If the body is not valid JSON, root stays null and the default message is kept, so even
		// the success branch adds nothing.
		int returnCode = 0;
		String returnMsg  = "服务器或网络出现错误，请稍后再试~";
		JSONObject root = null;
		try {
			root = new JSONObject(result);
			returnCode = root.optInt("returnCode", 0);
			returnMsg = root.optString("msg", returnMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(Constants.Code_Return_Success == returnCode){
			flushData(root);
		}else if(Constants.Code_Session_Time_Out == returnCode){
			// An expired session is handed to the activity instead of being shown as an error.
			mActivity.sessionTimeOut();
		}else{
			Toast.makeText(mActivity, returnMsg, Toast.LENGTH_SHORT).show();
			// A failed page is stepped back, so the next pull asks for it again.
			if (curPage > 1)
				curPage --;
		}
		// Closed after every outcome, including a timed-out session.
		app.dismissProgressDialog();
	}
	
	// 刷新数据
	private void flushData(JSONObject root) {
		if (root != null) {
			// The reply is read as data.courses; each page's courses are added to what is already
			// listed.
			JSONObject data = root.optJSONObject("data");
			JSONArray courses = data.optJSONArray("courses");
			int size = courses.length();
			if(size > 0){
				// The parser adds the new courses at the end of mList, after the rows already
				// listed.
				ParseHelper.parseMoreCourses(courses, mList);
				mAdapter.notifyDataSetChanged();
			}else{
				// An empty first page refreshes the now-cleared list. An empty later page steps
				// back: if a pull to page 4 returns nothing, curPage returns to 3, so the next
				// pull asks for page 4 again.
				if(curPage==1){
					mAdapter.notifyDataSetChanged();
				}else{
					curPage --;
				}
				Toast.makeText(mActivity, "无更多数据~~~", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		 // Only the back layout is registered with this listener.
		 switch(v.getId()){
		 case R.id.cotegory_back_layout:
			 //表明当前界面为课程信息更多界面，需要进入到类别选择界面时
			 if (moreCourseLayout.getVisibility() == View.VISIBLE) {
					if(CommonUtil.isNetworkAvilable(mActivity.getApplicationContext())){//网络可用
					    cotegorybackImg.setVisibility(View.GONE);
					    cotegoryLayout.setVisibility(View.VISIBLE);
						moreCourseLayout.setVisibility(View.GONE);
						// The heading returns from the category name to the generic title.
						cotegoryTxt.setText("课程类别");
					    cotegorybackLayout.setClickable(false);
					}else{
						Toast.makeText(mActivity, "请检查网络连接!", Toast.LENGTH_SHORT).show();
					}
			 }
			break;
	    }
		
	}
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// References to the view and its list are released when the view is torn down. app stays:
		// a request still in flight answers through it.
		mList.clear();
		category = null;
		myParent = null;
	}
	
}
