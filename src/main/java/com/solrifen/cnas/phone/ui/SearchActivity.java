/*
 * Searches courses by keyword and shows them as a paged list, with pull-up loading of later pages.
 * Pressing Enter in the edit box runs clickSearch, which resets to page 1 and calls doSearch. The
 * HTTP reply goes to searchCourseAction, which checks the return code and passes the JSON to
 * flushData(JSONObject) to fill searchCourseList and refresh the adapter. A footer pull raises
 * curPage and repeats doSearch with the stored keyword, so curPage and searchCourseList are shared
 * by every path and the page counter is stepped back when a later page fails or comes back empty.
 * SearchCourseReceiver offers a second path that shows a reply delivered by broadcast.
 */
package com.solrifen.cnas.phone.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.ZhituApplication;
import com.solrifen.cnas.phone.entity.Course;
import com.solrifen.cnas.phone.logic.ParseHelper;
import com.solrifen.cnas.phone.ui.adapter.MoreCourseAdapter;
import com.solrifen.cnas.phone.util.CommonUtil;
import com.solrifen.cnas.phone.util.LogUtil;
import com.solrifen.cnas.phone.util.StringUtil;
import com.solrifen.cnas.phone.widget.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class SearchActivity extends Activity {
	
	private String TAG = "SearchActivity";
	/**
	 * Application object used here for the session cookie, the progress dialog and addActivity.
	 */
	private ZhituApplication app;
	private RelativeLayout searchresultLayout;//根据关键字搜索的结果页面
	private ImageView searchnofind;
	private ImageView searchlaucher;
	private EditText searchEdit;//搜索关键字编辑框
	private ListView searchList;//用于显示搜索结果的listview
	private PullToRefreshView searchPullToRefreshView;
	/**
	 * Built over searchCourseList; the activity edits that list and then calls
	 * notifyDataSetChanged.
	 */
	private MoreCourseAdapter adapter;
	private List<Course> searchCourseList;//搜索到的课程列表
	private ImageView searchclearBtn;//清除关键字按钮
	private TextView searchTxt;//显示关键字的文本视图
	/**
	 * Page of the latest request, starting at 1. It is raised before a footer request and stepped
	 * back by one when that page fails or comes back empty, and every step back is guarded so it
	 * stays at 1 or above.
	 */
	private int curPage = 1;
	/**
	 * Trimmed text of the last search that passed the empty check; footer loads reuse it, so later
	 * pages follow that search even if the edit box has changed since.
	 */
	private String keyWord;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.course_search);
		app = (ZhituApplication) getApplication();
		// Created before initView because the adapter is built on this same list.
		searchCourseList = new ArrayList<Course>();
		initView();
		app.addActivity(SearchActivity.this);
	}
	
	private void initView() {
		searchresultLayout = (RelativeLayout) findViewById(R.id.search_result_layout);
		searchnofind = (ImageView) findViewById(R.id.search_nofind);
		searchlaucher = (ImageView) findViewById(R.id.search_first_img);
		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchTxt = (TextView) findViewById(R.id.search_name);
		searchList = (ListView) findViewById(R.id.search_result);
		adapter = new MoreCourseAdapter(this, searchCourseList);
		searchList.setAdapter(adapter);

		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,long arg3) {
				// The network is checked on each tap; the course is read from searchCourseList by
				// the tapped row's position.
				if(CommonUtil.isNetworkAvilable(getApplicationContext())){
					Intent intent = new Intent(SearchActivity.this,CourseDetailsActivity.class);
					intent.putExtra("courseId", searchCourseList.get(position).id);
					intent.putExtra("courseName", searchCourseList.get(position).courseName);
					intent.putExtra("teachername", searchCourseList.get(position).teacherName);
					intent.putExtra("coverUrl", searchCourseList.get(position).courseCoverUrl);
					intent.putExtra("curPage", 1);
					startActivity(intent);
					overridePendingTransition(R.anim.my_course_activity_in,R.anim.laucher_activity_left) ;
				}else{
					Toast.makeText(SearchActivity.this, "请检查网络连接!", Toast.LENGTH_SHORT).show();	
				}
			}
		});
		searchEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// searchclearBtn is looked up further down in initView, which finishes before any
				// click can arrive.
				searchclearBtn.setVisibility(View.VISIBLE);
			}
		});
		searchEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag = false;
				// Only the key release runs the search, so one Enter press searches once;
				// returning true only then lets other keys reach the edit box.
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					clickSearch();
					flag = true;
				} 
				return flag;
			}
		});
		searchclearBtn = (ImageView) findViewById(R.id.search_clear);
		searchclearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
				if(searchCourseList!=null){
					searchCourseList.clear();
				}
				searchresultLayout.setVisibility(View.GONE);
				searchlaucher.setVisibility(View.VISIBLE);
				// After a first-page search only one of the no-result image and the result list is
				// shown, so hiding whichever is up returns the screen to the start image.
				if(searchnofind.getVisibility()==View.VISIBLE){
					searchnofind.setVisibility(View.GONE);	
				}else{
					searchPullToRefreshView.setVisibility(View.GONE);
				}
			}
		});
		searchPullToRefreshView = (PullToRefreshView) findViewById(R.id.search_pull_refresh_view);
		searchPullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				// Waits 200 ms, then asks for the next page with the stored keyword.
				searchPullToRefreshView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(CommonUtil.isNetworkAvilable(getApplicationContext())){
							// The page is raised before the request; a failed or empty reply steps
							// it back.
							curPage = curPage + 1;
							doSearch(curPage, Constants.CoursePageCount, keyWord);
	
						}else{
							Toast.makeText(SearchActivity.this, "请检查网络连接!", Toast.LENGTH_SHORT).show();	
						}
						// Runs right after the request is sent, not when its reply arrives.
						searchPullToRefreshView.onFooterRefreshComplete();
					}
				}, 200);
			}
		});
	}

	private void clickSearch() {
		try {
			// Wrapped in a catch because getCurrentFocus returns null when no view has focus.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	
			if (CommonUtil.isNetworkAvilable(getApplicationContext())) {
				String str = searchEdit.getText().toString();
				// Trimmed before the empty check, so surrounding spaces never reach the server.
				keyWord = str.trim();
				if (StringUtil.isEmpty(keyWord)) {
					Toast.makeText(SearchActivity.this, "请输入关键字！",Toast.LENGTH_SHORT).show();
				} else {
					// 新的搜索从第一页开始
					curPage = 1;
					doSearch(curPage, Constants.CoursePageCount, keyWord);
				}
			} else {
				Toast.makeText(SearchActivity.this, "请检查网络连接!", Toast.LENGTH_SHORT).show();
			}
		}
	/**
	 * The curPage and keyWord parameters shadow the fields, which is why the failure callback
	 * writes through SearchActivity.this.
	 */
	private void doSearch(int curPage,int pageCount,String keyWord) {
		RequestParams params = new RequestParams();
		// The session id is sent as the Cookie header; a reply with the session time-out code is
		// turned into a broadcast in searchCourseAction.
		params.setHeader("Cookie", app.SessionId);
		params.addQueryStringParameter("curPage", curPage+"");
		params.addQueryStringParameter("pageCount",pageCount+"");
		params.addQueryStringParameter("keyWord", keyWord);
		LogUtil.d(TAG,"请求搜索课程 参数 : curPage："+curPage+", pageCount："+pageCount+", keyWord: "+keyWord);
		HttpUtils http = new HttpUtils();
		// Sent as POST, with the values in the query string rather than the body.
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix+"pad.moreCourse.do",
				params, new RequestCallBack<String>() {
					@Override
					public void onStart() {
						// Shows the progress dialog that searchCourseAction or onFailure later
						// dismiss.
						app.showProgressDialog(SearchActivity.this);
						LogUtil.i(TAG, "更多课程 请求  url: "+Constants.Http_ZhiTu_Prefix+"pad.moreCourse.do");
					}
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d(TAG, "更多课程" +"   返回： "+responseInfo.result);
						searchCourseAction(responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						app.dismissProgressDialog();
						Toast.makeText(SearchActivity.this, R.string.on_failure_warn,Toast.LENGTH_SHORT).show();
						// A failed later page is stepped back, so the next pull asks for it again.
						if(SearchActivity.this.curPage>1){
							SearchActivity.this.curPage = SearchActivity.this.curPage-1;
						}
					}
				});

	}
	 public void searchCourseAction(String result){
		 // If the body is not JSON, root stays null and returnCode and returnMsg keep these
		 // defaults, so the branches below compare the default 0 code.
		 int returnCode = 0;
		 String returnMsg = "服务器或网络出现错误，请稍后再试~";
		 JSONObject root = null;
		 try {
			root = new JSONObject(result);
			returnCode = root.optInt("returnCode", returnCode);
			returnMsg = root.optString("msg", returnMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Success fills the list, the session time-out code is sent as a broadcast, and any other
		// code shows the server message and steps back a later page.
		if(Constants.Code_Return_Success==returnCode){//请求成功
			searchresultLayout.setVisibility(View.VISIBLE);
			searchTxt.setText(keyWord);
			flushData(root);
		}else if(Constants.Code_Session_Time_Out==returnCode){
			Intent intent = new Intent("com.solrifen.cnas.phone.Session_Time_Out_Action"); 
			sendBroadcast(intent);
		}else{
			Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
			if(curPage>1){
				curPage = curPage-1;
			}
		}
		// Reached on all three branches, closing the dialog that onStart opened.
		app.dismissProgressDialog();
	 }
		/**
		 * A later page appends its courses to the list, while page 1 replaces it. For example,
		 * curPage 3 with an empty courses array leaves the list as it is, sets curPage back to 2
		 * and shows the no-more-data toast, so the next pull asks for page 3 again.
		 */
		private void flushData(JSONObject root){
			if (root!=null) {
				JSONArray courses = root.optJSONObject("data").optJSONArray("courses");
				int size = courses.length();
				if(curPage>1){
					if(size>0){
						ParseHelper.parseMoreCourses(courses, searchCourseList);
					}
				}else {
					// Cleared even when page 1 is empty, so an old result never stays under a new
					// keyword.
					searchCourseList.clear();	
					if(size>0){
						ParseHelper.parseMoreCourses(courses, searchCourseList);
					}
				} 
				if(curPage>1){
					if(size>0){
						adapter.notifyDataSetChanged();
					}else {
						curPage = curPage-1;
						Toast.makeText(this, "无更多数据~~~", Toast.LENGTH_SHORT).show();
					}
				}else {
					// On page 1 the start image is hidden either way; the list and the no-result
					// image swap depending on whether any course came back.
					if(size>0){
						findViewById(R.id.search_pull_refresh_view).setVisibility(View.VISIBLE);
						findViewById(R.id.search_nofind).setVisibility(View.GONE);
						findViewById(R.id.search_first_img).setVisibility(View.GONE);
					}else {
                        findViewById(R.id.search_pull_refresh_view).setVisibility(View.GONE);
                        findViewById(R.id.search_nofind).setVisibility(View.VISIBLE);
						findViewById(R.id.search_first_img).setVisibility(View.GONE);
					}
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		/**
		 * Clears the list only when the given reply holds at least one course, and adds none
		 * itself; an empty courses array leaves the old list unchanged.
		 */
		private  void flushData(String backfromserver){
			try {
				JSONObject object = new JSONObject(backfromserver);
				JSONObject dataObj = object.optJSONObject("data");
				JSONArray coursesarray = dataObj.optJSONArray("courses");
				int listSize = coursesarray.length();
				if(listSize!=0){
					if(searchCourseList.size()>0){
						searchCourseList.clear();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(searchCourseList!=null){
			searchCourseList.clear();
		}
		searchPullToRefreshView = null;
	}
	public void onFooterRefresh(PullToRefreshView view) {
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with StatService.onPause so the statistics library can count time spent on this
		// screen.
		StatService.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	 /**
     * 广播：接收搜索结果并显示
     */
	class SearchCourseReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			// Only the search action is handled; the keyword and the raw reply arrive as extras.
			if("com.solrifen.cnas.phone.Search_Action".equals(action)){
				String backfromserver = intent.getStringExtra("backFromServer");
				String backkeyword = bundle.getString("keyWord");
				searchresultLayout.setVisibility(View.VISIBLE);
				// A keyword over 7 characters gets a fixed width of 90 pixels, so a long keyword
				// cannot stretch the title, while shorter ones wrap their content; both stay
				// horizontally centered.
				if(backkeyword.length()>7){
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(90,RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					searchTxt.setLayoutParams(params);
					searchTxt.setText(backkeyword);
				}else{
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					searchTxt.setLayoutParams(params);
					searchTxt.setText(backkeyword);
				}
			 	flushData(backfromserver);	
			    // A new adapter is built over the same list and set on the ListView, in place of
			    // notifyDataSetChanged.
			    adapter = new MoreCourseAdapter(SearchActivity.this,searchCourseList);
				searchList.setAdapter(adapter);
				app.dismissProgressDialog();
			}
		}
	}
}
