/*
 * Shows one course: its cover, name and teacher come from the launching intent, and the catalogue,
 * introduction and first comments come from a detail request sent before the views are built. On a
 * success reply, ParseHelper fills the shared courseInfo and fillViewData hands it to the adapters
 * and text views; this relies on the reply arriving after initView has found those views. Three
 * tab buttons switch which of three layouts is visible. A footer pull loads further comment pages
 * through doComment, commentAction and flushComment, with curPage tracking the page. Scrolling the
 * catalogue slides the cover away or back.
 */
package com.solrifen.cnas.phone.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.ZhituApplication;
import com.solrifen.cnas.phone.entity.course.CourseInfo;
import com.solrifen.cnas.phone.logic.ParseHelper;
import com.solrifen.cnas.phone.ui.adapter.CommentAdapter;
import com.solrifen.cnas.phone.ui.adapter.ContentAdapter;
import com.solrifen.cnas.phone.util.LogUtil;
import com.solrifen.cnas.phone.widget.HtmlTextView;
import com.solrifen.cnas.phone.widget.PullToRefreshView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课程详情界面（含课程目录、评论、简介）
 */
public class CourseDetailsActivity extends Activity implements View.OnClickListener{

	private String TAG = CourseDetailsActivity.class.getSimpleName();
	/**
	 * Holds the course data and the comment list that both comment adapters display; onDestroy
	 * sets it to null.
	 */
	private CourseInfo courseInfo;

	private Button contentBtn;
	private Button commentBtn;
	private Button introBtn;

	private RelativeLayout detailsLayout;
	private LinearLayout detaillistLayout;
	private LinearLayout detailintroduceLayout;
	private RelativeLayout commentLayout;

	/**
	 * The up animation's end listener hides the cover, and the scroll listener reads that
	 * visibility to choose which animation to play next.
	 */
	private Animation upanimation;
	private Animation downanimation;

	private ListView contentListView;
	private ListView commentListView;
	private ContentAdapter contentAdapter;
	private CommentAdapter commentAdapter;
	private LinearLayout sourceLayout;
	private RelativeLayout coverLayout; // 课程图片所在区域

	
	private String courseId;
	/**
	 * A relative path; initView prefixes it with Constants.Http_ZhiTu_Prefix to load the cover
	 * image.
	 */
	private String coverUrl;
	private ZhituApplication app;
	
	private PullToRefreshView mPullRefresh;
	
	/**
	 * Last comment page requested. Footer refresh increments it before sending, so the first
	 * load-more asks for page 2. A failed detail reply (which brings page 1) sets it to 0, and a
	 * failed or empty page rolls it back, so the next pull asks for the missing page again.
	 */
	private int curPage = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_details);
		initData();
		app.addActivity(this);
	}
	
	private void initData(){
		app = (ZhituApplication)getApplication();
		courseId = getIntent().getStringExtra("courseId");
		coverUrl = getIntent().getStringExtra("coverUrl");
		String courseName = getIntent().getStringExtra("courseName");
		courseInfo = new CourseInfo(courseId, courseName);
		courseInfo.teacherName = getIntent().getStringExtra("teachername");
		// The detail request also carries paging arguments and asks for comment page 1, which
		// matches the initial curPage of 1.
		doCourseDetail(courseId, 1, Constants.CommentPageCount);
		initView();
	}
	
	/**
	 * The curPage parameter shadows the field, so the failure callback reaches the field through
	 * CourseDetailsActivity.this.
	 */
	private void doCourseDetail(String courseId, int curPage, int pageCount){
		RequestParams params = new RequestParams();
		params.setHeader("Cookie", app.SessionId);
		params.addQueryStringParameter("courseId", courseId);
		params.addQueryStringParameter("curPage", curPage+"");
		params.addQueryStringParameter("pageCount", pageCount+"");
		LogUtil.d(TAG, "请求更多课程详情   参数 : courseId：" + courseId + ", curPage：" + curPage + ", pageCount: " + pageCount);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				Constants.Http_ZhiTu_Prefix + "pad.courseDetail.do",
				params, new RequestCallBack<String>() {

					@Override
					public void onStart() {
						// The dialog opened here is closed in onFailure or at the end of
						// courseDetailAction, which runs on every reply path.
						app.showProgressDialog(CourseDetailsActivity.this);
						LogUtil.i(TAG, "更多课程详情  请求  url: "+Constants.Http_ZhiTu_Prefix + "pad.courseDetail.do");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d(TAG, "更多课程详情   返回： " + responseInfo.result);
						courseDetailAction(responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// The next footer pull then increments 0 to 1, and flushComment clears the
						// list before loading page 1.
						CourseDetailsActivity.this.curPage = 0;
						app.dismissProgressDialog();
						Toast.makeText(CourseDetailsActivity.this, R.string.on_failure_warn, Toast.LENGTH_SHORT).show();
					}
				});
	}
	
	/**
	 * If the text is not JSON, root stays null and returnCode and returnMsg keep the defaults set
	 * here, which then decide the branch.
	 */
	public void courseDetailAction(String result){
		int returnCode = 0;
		String returnMsg = "服务器或网络出现错误，请稍后再试~";
		JSONObject root = null;
		try {
			root = new  JSONObject(result);
			returnCode = root.optInt("returnCode", 0);
			returnMsg = root.optString("msg", returnMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(Constants.Code_Return_Success == returnCode){
			// onDestroy drops courseInfo, so a reply that comes after the screen closed fills nothing.
			if(null != courseInfo){
				ParseHelper.parseCourseDetail(root, courseInfo);
				fillViewData();
			}
		}else if(Constants.Code_Session_Time_Out == returnCode){
			Intent intent = new Intent("com.solrifen.cnas.phone.Session_Time_Out_Action");
			sendBroadcast(intent);
		}else{
			curPage = 0;
			Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
		}
		// Runs after all three branches, so the dialog from onStart is closed whatever the return
		// code.
		app.dismissProgressDialog();
	}
	
	private void initView() {
		upanimation = AnimationUtils.loadAnimation(this, R.anim.up);
		downanimation = AnimationUtils.loadAnimation(this, R.anim.dowm);
		upanimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				coverLayout.setVisibility(View.GONE);
			}
		});
		
		detailsLayout = (RelativeLayout) this
				.findViewById(R.id.details);
		coverLayout = (RelativeLayout) this
				.findViewById(R.id.details_coverlayout);
		// The cover is sized to a 4:3 box across the screen: a width of 720 gives a height of 540.
		coverLayout.setLayoutParams(new RelativeLayout.LayoutParams(app.screenWidth, (int)(app.screenWidth * 0.75)));
		
		ImageView coverImg = (ImageView) this
				.findViewById(R.id.coursedetail_coverimg);
		DisplayImageOptions coverOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.course_suf)
				.showImageForEmptyUri(R.drawable.course_suf)
				.showImageOnFail(R.drawable.course_suf).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();
		String url = Constants.Http_ZhiTu_Prefix+coverUrl;
		ImageLoader.getInstance().displayImage( url, coverImg, coverOptions);
		
		TextView courseNameTxt = (TextView) this
				.findViewById(R.id.details_course_name);
		TextView techerNameTxt = (TextView) this
				.findViewById(R.id.details_teacher_name);
		courseNameTxt.setText(courseInfo.courseName);
		techerNameTxt.setText(courseInfo.teacherName);
		
		Button pauseBtn = (Button) this.findViewById(R.id.video_pause_btn);
		pauseBtn.setVisibility(View.GONE);
		pauseBtn.setOnClickListener(this);
		
		sourceLayout = (LinearLayout)findViewById(R.id.details_layout);
		contentBtn = (Button) this.findViewById(R.id.details_content_btn);
		commentBtn = (Button) this.findViewById(R.id.details_comment_btn);
		introBtn = (Button) this.findViewById(R.id.details_introduction_btn);
		contentBtn.setOnClickListener(this);
		commentBtn.setOnClickListener(this);
		introBtn.setOnClickListener(this);

		// The catalogue tab starts selected; onClick then keeps exactly one of the three buttons
		// selected.
		contentBtn.setSelected(true);
		detaillistLayout = (LinearLayout) this
				.findViewById(R.id.detail_layout_list);
		contentListView = (ListView) this.findViewById(R.id.details_content_list);
		contentListView.setOnScrollListener(new ContentOnScrollListener());

		detailintroduceLayout = (LinearLayout) this
				.findViewById(R.id.detail_layout_introduce);
		
		commentLayout = (RelativeLayout) findViewById(R.id.details_comment_layout);
		commentListView = (ListView) findViewById(R.id.details_commtent_list);
		// Set here as well as in fillViewData, so a comment page has its adapter even when the
		// detail reply failed.
		commentAdapter = new CommentAdapter(this, courseInfo.comments);
		commentListView.setAdapter(commentAdapter);
		
		mPullRefresh = (PullToRefreshView) findViewById(R.id.pull_refresh_view);
		mPullRefresh
				.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						// The increment happens inside the delayed task, so curPage changes only
						// when the request is actually sent, 200 ms after the pull.
						mPullRefresh.postDelayed(new Runnable() {
							@Override
							public void run() {
								curPage++;
								doComment(courseId, curPage, Constants.CommentPageCount);
							}
						}, 200); 
					}
				});
	}
	
	/**
	 * Replaces the comment adapter made in initView, so the commentAdapter field always points at
	 * the adapter the list shows, which commentAction notifies.
	 */
	private void fillViewData(){
		contentAdapter = new ContentAdapter(this, courseInfo);
		contentListView.setAdapter(contentAdapter);
		
		commentAdapter = new CommentAdapter(this, courseInfo.comments);
		commentListView.setAdapter(commentAdapter);
		

		HtmlTextView introduceTxt = (HtmlTextView) this
				.findViewById(R.id.introduction_txt);
		// The description is rendered as HTML; targets, suitable audience and requirements are set
		// as plain text.
		introduceTxt.setHtmlText(courseInfo.description);
		TextView targetTxt = (TextView) this.findViewById(R.id.target_txt);
		targetTxt.setText(courseInfo.targets);
		TextView objectTxt = (TextView) this.findViewById(R.id.object_txt);
		objectTxt.setText(courseInfo.suitables);
		TextView requirementTxt = (TextView) this
				.findViewById(R.id.requirement_txt);
		requirementTxt.setText(courseInfo.requirements);
	}
	
	/**
	 * Unlike the detail request, no progress dialog is shown; the footer spinner is completed in
	 * every reply and failure path instead.
	 */
	private void doComment(String courseId, int curPage, int pageCount){
		RequestParams params = new RequestParams();
		params.setHeader("Cookie", app.SessionId);
		params.addQueryStringParameter("courseId", courseId);
		params.addQueryStringParameter("curPage", curPage+"");
		params.addQueryStringParameter("pageCount", pageCount+"");
		LogUtil.d(TAG, "查看课程评价   参数 : courseId：" + courseId + ", curPage：" + curPage + ", pageCount: " + pageCount);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				Constants.Http_ZhiTu_Prefix + "pad.courseCommentList.do",
				params, new RequestCallBack<String>() {

					@Override
					public void onStart() {
						LogUtil.i(TAG, "查看课程评价  请求  url: "+Constants.Http_ZhiTu_Prefix + "pad.courseCommentList.do");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d(TAG, "查看课程评价  返回： " + responseInfo.result);
						commentAction(responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Rolls the page back so the next pull asks for the same page again, e.g.
						// a failed page 3 leaves curPage at 2 and the next pull requests 3.
						CourseDetailsActivity.this.curPage--;
						mPullRefresh.onFooterRefreshComplete();
						Toast.makeText(CourseDetailsActivity.this, R.string.on_failure_warn, Toast.LENGTH_SHORT).show();
					}
				});
	}
	
	/**
	 * On success the shared list is updated first, then the footer completes and the adapter is
	 * notified so the new rows appear.
	 */
	public void commentAction(String result){
		int returnCode = 0;
		String returnMsg = "服务器或网络出现错误，请稍后再试~";
		JSONObject root = null;
		try {
			root = new  JSONObject(result);
			returnCode = root.optInt("returnCode", 0);
			returnMsg = root.optString("msg", returnMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(Constants.Code_Return_Success == returnCode){
			flushComment(root);
			mPullRefresh.onFooterRefreshComplete();
			commentAdapter.notifyDataSetChanged();
		}else if(Constants.Code_Session_Time_Out == returnCode){
			mPullRefresh.onFooterRefreshComplete();
			Intent intent = new Intent("com.solrifen.cnas.phone.Session_Time_Out_Action");
			sendBroadcast(intent);
		}else{
			// An error reply rolls back the page like a network failure, but a session time-out
			// above does not.
			curPage--;
			mPullRefresh.onFooterRefreshComplete();
			Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The null checks cover a reply that could not be parsed and one that arrives after onDestroy
	 * dropped courseInfo.
	 */
	public void flushComment(JSONObject root){
		if(null == root || null == courseInfo)
			return;
		
		JSONArray comments = root.optJSONObject("data").optJSONArray("comment");
		// curPage is 1 here only after a failed detail reply reset it to 0, so page 1 replaces
		// whatever comments are shown.
		if(curPage == 1){
			courseInfo.comments.clear();
		}
		// The clear above runs before this check, so an empty page 1 leaves the list empty; an
		// empty later page, e.g. page 4, rolls curPage back to 3 and keeps the rows already shown.
		if(null == comments || 0 == comments.length()){
			Toast.makeText(this, "无更多数据~~", Toast.LENGTH_SHORT).show();
			curPage--;
			return;
		}
		
		// Passes the array together with the list that both comment adapters display, so the later
		// notifyDataSetChanged shows the result.
		ParseHelper.parseComments(comments, courseInfo.comments);
	}

	/**
	 * The catalogue tab uses the drawable background; the introduction and comment tabs use the
	 * flat colour rgb(244, 243, 207).
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.details_content_btn:
			detailsLayout.setBackgroundResource(R.drawable.bg);
			contentBtn.setSelected(true);
			commentBtn.setSelected(false);
			introBtn.setSelected(false);
			detaillistLayout.setVisibility(View.VISIBLE);
			detailintroduceLayout.setVisibility(View.GONE);
			commentLayout.setVisibility(View.GONE);
			break;
		case R.id.details_introduction_btn:
			detailsLayout.setBackgroundColor(Color.rgb(244, 243, 207));
			introBtn.setSelected(true);
			contentBtn.setSelected(false);
			commentBtn.setSelected(false);
			detaillistLayout.setVisibility(View.GONE);
			detailintroduceLayout.setVisibility(View.VISIBLE);
			commentLayout.setVisibility(View.GONE);
			break;
		case R.id.details_comment_btn:
			detailsLayout.setBackgroundColor(Color.rgb(244, 243, 207));
			contentBtn.setSelected(false);
			commentBtn.setSelected(true);
			introBtn.setSelected(false);
			detaillistLayout.setVisibility(View.GONE);
			detailintroduceLayout.setVisibility(View.GONE);
			commentLayout.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Reacts only when scrolling stops: away from the top it slides the cover and tab bar up, and
	 * back at position 0 it shows the cover and slides them down.
	 */
	class ContentOnScrollListener implements AbsListView.OnScrollListener{

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			int firstVisibalePosition = contentListView.getFirstVisiblePosition();
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){// 停止滚动
				// The visibility checks stop the same animation from replaying each time scrolling
				// stops while the cover is already in the wanted state.
				if(firstVisibalePosition != 0 && coverLayout.getVisibility() == View.VISIBLE){// 往上滚动
					coverLayout.startAnimation(upanimation);
					sourceLayout.startAnimation(upanimation);
				}else if(firstVisibalePosition == 0 && coverLayout.getVisibility() == View.GONE){// 下滚
					coverLayout.startAnimation(downanimation);
					// The cover is made visible here, since the up animation's end listener had
					// set it to GONE.
					coverLayout.setVisibility(View.VISIBLE);
					sourceLayout.startAnimation(downanimation);
				}
			}
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The list is cleared before courseInfo is dropped, so adapters still holding the list see
		// it empty.
		courseInfo.comments.clear();
		courseInfo = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The statistics service needs this call paired with the onPause call below for each visit
		// to the screen.
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	


}
