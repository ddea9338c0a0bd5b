/*
 * Shows a course's comments page by page and lets the user post a rated comment. The course id
 * comes from the launching intent. doComments requests one page, and commentsAction and
 * flushComments merge it into courseInfo.comments, which the adapter displays. curPage is shared
 * state: page 1 replaces the list and uses a progress dialog, while later pages are appended
 * through the pull-to-refresh footer. A failure or empty reply on a later page steps curPage back
 * so the next pull retries that page. Posting runs through addComm and doAddComment, guarded by
 * isSubmit, and a successful post replaces the list with the comments in the reply and resets to
 * page 1.
 */
package com.solrifen.cnas.phone.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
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
import com.solrifen.cnas.phone.entity.course.CourseInfo;
import com.solrifen.cnas.phone.logic.ParseHelper;
import com.solrifen.cnas.phone.ui.adapter.CommentAdapter;
import com.solrifen.cnas.phone.util.CommonUtil;
import com.solrifen.cnas.phone.util.LogUtil;
import com.solrifen.cnas.phone.util.StringUtil;
import com.solrifen.cnas.phone.widget.PullToRefreshView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课程评价界面
 */
public class CommentActivity extends Activity{

	private String TAG = "CommentActivity";
	private CourseInfo courseInfo;
	private EditText commEdit;
	private Button submit;
	private ListView commListView;
	private CommentAdapter commAdapter;
	private int curPage = 1;
	private String courseId;
	private PullToRefreshView mPullRefresh;
	private RatingBar ratingBar;
	private ZhituApplication app;
	/**
	 * Star value sent when the user never touches the rating bar; only user-driven changes
	 * overwrite it.
	 */
	private int mRating = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);
		initData();
		app.addActivity(this);
	}
	
	private void initData() {
		courseInfo = new CourseInfo();
		// app must be assigned before doComments, which reads its session id for the Cookie
		// header.
		app = (ZhituApplication)this.getApplication();
		courseId = getIntent().getStringExtra("courseId");
		initView();
		// Without a network the first page is never requested, but a footer pull can still request
		// page 2 onward.
		if (CommonUtil.isNetworkAvilable(getApplicationContext())) {
			doComments(courseId, curPage, Constants.CommentPageCount);
		} else {
			Toast.makeText(this, "请检查网络连接!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Blocks a second post while one is in flight. It is cleared on request failure, on an error
	 * return code and after a successful reply; the session-timeout branch leaves it set.
	 */
	private boolean isSubmit = false;
	
	private void initView() {
		submit = (Button) findViewById(R.id.submit_btn);
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addComm();
			}
		});
		ratingBar = (RatingBar) findViewById(R.id.rating_bar);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				if (fromUser) {
					// The cast truncates, so a half-star value such as 3.5 would be sent as 3.
					mRating = (int)rating;
				}
			}
		});
		
		commEdit = (EditText) findViewById(R.id.edit);
		commListView = (ListView) findViewById(R.id.comment_list);
		commAdapter = new CommentAdapter(this, courseInfo.comments);
		commListView.setAdapter(commAdapter);
		mPullRefresh = (PullToRefreshView) findViewById(R.id.commetn_list_refreshview);
		mPullRefresh.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			
			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				mPullRefresh.postDelayed(new Runnable() {

					@Override
					public void run() {
						// The page counter is advanced before the request is made; each failure
						// path for pages above 1 decrements it again.
						curPage++;
						doComments(courseId, curPage, Constants.CommentPageCount);
					}
				}, 200);
			}
		});
	}

	private void doComments(String courseId, int cPage, int pageCount) {
		RequestParams params = new RequestParams();
		// The session id is sent as the raw Cookie header value.
		params.setHeader("Cookie", app.SessionId);
		params.addQueryStringParameter("courseId", courseId);
		// The cPage argument is what gets sent, while the log line below prints the field curPage;
		// every call in this class passes curPage, so the two match.
		params.addQueryStringParameter("curPage", cPage + "");
		params.addQueryStringParameter("pageCount", pageCount + "");

		LogUtil.d(TAG, "请求课程评价  参数 : courseId：" + courseId + ", curPage：" + curPage + ", pageCount: " + pageCount);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix + "pad.courseCommentList.do",
				params, new RequestCallBack<String>() {

					@Override
					public void onStart() {
						// Later pages show the footer instead, and only page 1 closes the dialog.
						if (curPage == 1) {
							app.showProgressDialog(CommentActivity.this);
						}
						LogUtil.i(TAG, "课程评价 请求  url: " + Constants.Http_ZhiTu_Prefix + "pad.courseCommentList.do");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d(TAG, "课程评价   返回： " + responseInfo.result);
						commentsAction(responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Undoes the footer increment so that pulling again retries the same page.
						if (curPage > 1) {
							mPullRefresh.onFooterRefreshComplete();
							curPage--;
						} else {
							app.dismissProgressDialog();
						}
						Toast.makeText(CommentActivity.this, R.string.on_failure_warn, Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void commentsAction(String result) {
		JSONObject root = null;
		// On malformed JSON, root stays null and returnCode and returnMsg keep these defaults;
		// flushComments does nothing for a null root.
		int returnCode = 0;
		String returnMsg = "服务器或网络出现错误，请稍后再试~";
		try {
			root = new JSONObject(result);
			returnCode = root.optInt("returnCode", 0);
			returnMsg = root.optString("msg", returnMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (Constants.Code_Return_Success == returnCode) {
			flushComments(root);
		} else if (Constants.Code_Session_Time_Out == returnCode) {
			// 会话超时
			Intent intent = new Intent("com.solrifen.cnas.phone.Session_Time_Out_Action");
			sendBroadcast(intent);
		} else {
			if (curPage > 1) {
				mPullRefresh.onFooterRefreshComplete();
				curPage--;
			} else {
				app.dismissProgressDialog();
			}
			Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
		}
	}

	private void flushComments(JSONObject root) {
		if (root != null) {
			JSONObject data = root.optJSONObject("data");
			JSONArray comments = data.optJSONArray("comment");
			if (comments != null && comments.length() > 0) {
				// Page 1 replaces the list, while later pages are appended by parseComments.
				if (curPage == 1) {
					courseInfo.comments.clear();
				}
				ParseHelper.parseComments(comments, courseInfo.comments);
				commAdapter.notifyDataSetChanged();
				if (curPage == 1) {
					app.dismissProgressDialog();
				} else {
					mPullRefresh.onFooterRefreshComplete();
				}
			} else {
				// An empty first page shows an empty list. An empty later page means there is no
				// more data, so curPage steps back and the next pull asks for that page again.
				if (curPage == 1) {
					courseInfo.comments.clear();
					commAdapter.notifyDataSetChanged();
					app.dismissProgressDialog();
				} else {
					Toast.makeText(this, "无更多数据~~", Toast.LENGTH_SHORT).show();
					curPage--;
					mPullRefresh.onFooterRefreshComplete();
				}
			}
		}
	}

	private void addComm() {
		LogUtil.d(TAG, "commSend ---------------------------------");
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		try {
			// getCurrentFocus can be null when no view has focus; the catch keeps that from
			// stopping the submit.
			imm.hideSoftInputFromWindow(CommentActivity.this.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!isSubmit) {
			String content = commEdit.getText().toString();
			// Trimmed so that input made only of whitespace counts as empty and is not sent.
			content = content.trim();
			if (StringUtil.isEmpty(content)) {
				Toast.makeText(this, "请输入您的评价！", Toast.LENGTH_SHORT).show();
			} else {
				isSubmit = true;
				doAddComment(courseId, mRating, content, Constants.CommentPageCount);
			}
		}
	}

	private void doAddComment(String courseId, int star, String content, int pageCount) {
		
		RequestParams params = new RequestParams();
		params.setHeader("Cookie", app.SessionId);
		params.addQueryStringParameter("courseId", courseId);
		params.addQueryStringParameter("star", star + "");
		params.addQueryStringParameter("content", content);
		// Sends the page size with the post; when the reply's data.comment array is not empty, it
		// replaces the list.
		params.addQueryStringParameter("pageCount", pageCount + "");

		LogUtil.d(TAG, "课程评分评价  参数 : courseId：" + courseId + ", star：" + star + ", content: " + content + ", pageCount: " + pageCount);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix + "pad.courseComment.do",
				params, new RequestCallBack<String>() {

					@Override
					public void onStart() {
						app.showProgressDialog(CommentActivity.this);
						LogUtil.i(TAG, "课程评分评价 请求  url: " + Constants.Http_ZhiTu_Prefix + "pad.courseComment.do");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d(TAG, "课程评分评价   返回： " + responseInfo.result);
						addCommentAction(responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						isSubmit = false;
						app.dismissProgressDialog();
						Toast.makeText(CommentActivity.this, R.string.on_failure_warn, Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void addCommentAction(String result) {
		JSONObject root = null;
		int returnCode = 0;
		// Same defaults as commentsAction: malformed JSON leaves root null, and flushAddComment
		// then does nothing.
		String returnMsg = "服务器或网络出现错误，请稍后再试~";
		try {
			root = new JSONObject(result);
			returnCode = root.optInt("returnCode", 0);
			returnMsg = root.optString("msg", returnMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (Constants.Code_Return_Success == returnCode) {
			flushAddComment(root);
		} else if (Constants.Code_Session_Time_Out == returnCode) {
			// 会话超时
			Intent intent = new Intent("com.solrifen.cnas.phone.Session_Time_Out_Action");
			sendBroadcast(intent);
		} else {
			isSubmit = false;
			app.dismissProgressDialog();
			Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
		}
	}

	private void flushAddComment(JSONObject root) {
		if (root != null) {
			JSONObject data = root.optJSONObject("data");
			JSONArray comments = data.optJSONArray("comment");
			if (comments != null && comments.length() > 0) {
				// Replaces the list rather than appending to it, then scrolls to the top.
				courseInfo.comments.clear();
				ParseHelper.parseComments(comments, courseInfo.comments);
				commAdapter.notifyDataSetChanged();
				commListView.smoothScrollToPosition(0);
			}
			isSubmit = false;
			// The input is cleared only here, so a failed post keeps the text for another try.
			commEdit.setText(null);
			// Resetting to page 1 means the next footer pull loads page 2.
			curPage = 1;
			app.dismissProgressDialog();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Statistics calls are paired, with onResume here and onPause below.
		StatService.onResume(this);
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	StatService.onPause(this);
    }
}
