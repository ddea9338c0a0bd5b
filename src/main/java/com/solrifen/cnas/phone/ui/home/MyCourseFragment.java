/*
 * Shows the signed-in user's courses in a pull-to-refresh list, one page at a time. Pages come
 * from the server over HTTP when the network is up, or from the local database when it is not. The
 * course list and the page counter live on the host HomeActivity as courseList and curPage, and
 * this fragment reads and changes both. A server reply goes through myCourseAction and then
 * flushData, which saves each page to the database and appends it to the shared list. Returning
 * from a course screen, or a network change, makes the fragment recount downloads from the
 * database and redraw the list.
 */
package com.solrifen.cnas.phone.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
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
import com.solrifen.cnas.phone.entity.Course;
import com.solrifen.cnas.phone.entity.course.Lecture;
import com.solrifen.cnas.phone.logic.ParseHelper;
import com.solrifen.cnas.phone.ui.CourseMainActivity;
import com.solrifen.cnas.phone.ui.HomeActivity;
import com.solrifen.cnas.phone.ui.adapter.MyCourseAdapter;
import com.solrifen.cnas.phone.util.CommonUtil;
import com.solrifen.cnas.phone.util.LogUtil;
import com.solrifen.cnas.phone.widget.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCourseFragment extends Fragment {
    private String TAG = "MyCourseFragment";
    private ListView mListView;
    /**
     * Set in onCreate by casting getActivity(), so the host must be a HomeActivity; later code
     * uses its courseList, curPage, dbManager and sessionTimeOut.
     */
    private HomeActivity mActivity;
    private MyCourseAdapter adapter;
    private View myParent;
    private PullToRefreshView mPullToRefreshView;
    private ZhituApplication app;

    public MyCourseFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (HomeActivity) getActivity();
        app = (ZhituApplication) mActivity.getApplication();

        LogUtil.d(TAG, "MyCourseFragment onCreate ------ 屏幕宽：" + app.screenWidth + ", 屏幕高：" + app.screenHeight);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated without a parent; the layout must contain the list view, the
        // pull-to-refresh view and the no-course layout that later lookups expect.
        return inflater.inflate(R.layout.my_course_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData runs here rather than in onCreate because initView and noCourseShow need
        // getView(), which exists only after onCreateView has returned.
        initData();
    }

    private void initData() {
        // With no logged-in user the host is closed and the view is never wired, so later code can
        // assume app.user is non-null.
        if (app.user == null) {
            mActivity.finish();
            return;
        }
        // Loading happens only while the shared list is null, so a recreated fragment reuses the
        // courses the host already holds.
        if (mActivity.courseList == null) {
            if (CommonUtil.isNetworkAvilable(mActivity.getApplicationContext())) {
                // The empty list is created before the asynchronous request so that initView can
                // bind the adapter to it at once and flushData can append to it later.
                mActivity.courseList = new ArrayList<Course>();
                doMyCourse(mActivity.curPage, Constants.CoursePageCount);
            } else {
                // Offline, the first page always comes from the database, read as page 1 whatever
                // curPage holds.
                mActivity.courseList = mActivity.dbManager.getMyCourses(app.user.userId, 1);
                if (mActivity.courseList.size() > 0) {
                    modifyDownloadNum(mActivity.courseList);
                } else {
                    // No cached courses: noCourseShow looks the refresh view up itself, because
                    // initView has not run yet.
                    noCourseShow();
                }
            }
        }
        initView();
    }

    private void initView() {
        myParent = getView();
        mListView = (ListView) myParent.findViewById(R.id.my_course_listview);
        mListView.setFocusable(true);
        // 设置监听
        mListView.setOnItemClickListener(new MyCourseItemListener());

        mPullToRefreshView = (PullToRefreshView) myParent
                .findViewById(R.id.mycourse_pull_refresh_view);
        mPullToRefreshView
                .setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
                    @Override
                    public void onFooterRefresh(PullToRefreshView view) {
                        // Loading runs on the UI thread 200 ms after the footer pull.
                        mPullToRefreshView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The page is advanced before loading. If the page comes back
                                // empty or its request fails, it is stepped back so the next pull
                                // asks for the same page again.
                                mActivity.curPage++;
                                if (CommonUtil.isNetworkAvilable(mActivity
                                        .getApplicationContext())) {
                                    // Online, rows arrive later through the callback, while the
                                    // footer spinner is closed below straight away.
                                    doMyCourse(mActivity.curPage, Constants.CoursePageCount);
                                } else {
                                    // Offline paging reads the page numbered curPage from the
                                    // database for this user.
                                    List<Course> list = mActivity.dbManager.getMyCourses(
                                            app.user.userId, mActivity.curPage);
                                    if (list.size() > 0) {
                                        modifyDownloadNum(list);
                                        mActivity.courseList.addAll(list);
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        Toast.makeText(mActivity, "无更多数据~", Toast.LENGTH_SHORT)
                                                .show();
                                        mActivity.curPage--;
                                    }
                                }
                                mPullToRefreshView
                                        .onFooterRefreshComplete();
                            }
                        }, 200);
                    }
                });
        // The adapter gets the shared list; flushData and the offline pull append to that same
        // list and then call notifyDataSetChanged.
        adapter = new MyCourseAdapter(mActivity.getApplicationContext(), mActivity.courseList);
        mListView.setAdapter(adapter);
    }

    /**
     * Sends a POST carrying the session cookie, with curPage and pageCount in the query string.
     * The progress dialog shown in onStart is closed either in onFailure or in myCourseAction.
     */
    private void doMyCourse(int curPage, int pageCount) {
        RequestParams params = new RequestParams();
        params.setHeader("Cookie", app.SessionId);
        params.addQueryStringParameter("curPage", curPage + "");
        params.addQueryStringParameter("pageCount", pageCount + "");
        LogUtil.i(TAG, "我的课程请求参数 : curPage：" + curPage + ", pageCount：" + pageCount);
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix + "pad.myCourse.do",
                params, new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        app.showProgressDialog(mActivity);
                        LogUtil.i(TAG, "我的课程 请求  url: " + Constants.Http_ZhiTu_Prefix
                                + "pad.myCourse.do");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        LogUtil.d(TAG, "我的课程  返回： " + responseInfo.result);
                        myCourseAction(responseInfo.result);
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        app.dismissProgressDialog();
                        Toast.makeText(mActivity, R.string.on_failure_warn, Toast.LENGTH_SHORT)
                                .show();
                        // The page is stepped back but never below 1. For example, a failed pull
                        // from page 1 to page 2 sets curPage back to 1.
                        if (mActivity.curPage > 1)
                            mActivity.curPage--;
                    }
                });
    }

    /**
     * If the reply is not parseable JSON, root stays null and returnCode stays 0 with the default
     * message. flushData also checks root for null.
     */
    public void myCourseAction(String result) {
        int returnCode = 0;
        String returnMsg = "服务器或网络出现错误，请稍后再试~";
        JSONObject root = null;
        try {
            root = new JSONObject(result);
            returnCode = root.optInt("returnCode", 0);
            returnMsg = root.optString("msg", returnMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 200 means success and 800 means the session has expired. Any other code shows the server
        // message and steps a later page back.
        if (Constants.Code_Return_Success == returnCode) {
            flushData(root);
        } else if (Constants.Code_Session_Time_Out == returnCode) {
            mActivity.sessionTimeOut();
        } else {
            Toast.makeText(mActivity, returnMsg, Toast.LENGTH_SHORT).show();
            if (mActivity.curPage > 1)
                mActivity.curPage--;
        }
        // The dialog is dismissed whatever the return code was.
        app.dismissProgressDialog();

        // After every reply, an empty category list makes the background service fetch categories
        // for this user; the ServiceFlag extra selects that task.
        if (app.categoryList.size() == 0) {
            Intent serviceIntent = new Intent("com.solrifen.cnas.phone.zhituservice");
            serviceIntent.putExtra("ServiceFlag", "More_Course_category_Service_Flag");
            serviceIntent.putExtra("userId", app.user.userId);
            mActivity.startService(serviceIntent);
        }
    }

    /**
     * An empty first page shows the no-course layout. A non-empty page is parsed, saved to the
     * database under user, page and page size, and appended. An empty later page shows a toast and
     * steps back; for example, page 3 with 0 courses sets curPage to 2, so the next pull asks for
     * page 3 again.
     */
    private void flushData(JSONObject root) {
        if (root != null) {
            JSONObject data = root.optJSONObject("data");
            JSONArray array = data.optJSONArray("courses");
            int size = array.length();
            if (mActivity.curPage == 1 && size == 0) {
                noCourseShow();
            } else {
                if (size > 0) {
                    List<Course> mCourseList = new ArrayList<Course>();
                    ParseHelper.parseCourses(array, mCourseList);
                    mActivity.dbManager.addOrUpdateMyCourse(app.user.userId, mCourseList,
                            mActivity.curPage, Constants.CoursePageCount);
                    mActivity.courseList.addAll(mCourseList);
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(mActivity, "无更多数据~", Toast.LENGTH_SHORT).show();
                    if (mActivity.curPage > 1)
                        mActivity.curPage--;
                }
            }
        }
    }

    private void noCourseShow() {
        // The field can still be null when this runs from initData before initView.
        if (null == mPullToRefreshView) {
            mPullToRefreshView = (PullToRefreshView) getView()
                    .findViewById(R.id.mycourse_pull_refresh_view);
        }
        mPullToRefreshView.setVisibility(View.GONE);
        getView().findViewById(R.id.no_course_layout).setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d(TAG, "requestCode: " + requestCode + ", resultCode: " + resultCode);
        // 520 is the request code used when the item listener opens CourseMainActivity. On
        // RESULT_OK, download counts are recomputed and the rows redrawn.
        if (requestCode == 520) {
            if (resultCode == Activity.RESULT_OK) {
                modifyDownloadNum(mActivity.courseList);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Refreshes the download state of every listed course and redraws. Only when the network is up
     * does it also push stored study progress.
     */
    public void netWorkChange(boolean hasNet) {
        // 处理可下载状态
        modifyDownloadNum(mActivity.courseList);
        adapter.notifyDataSetChanged();
        if (hasNet) {
            updateStudyProgress();
        }
    }

    /**
     * Builds one array string from every lecture the database marks for a progress update. Keys
     * are unquoted; courseId and videoOver are quoted. For two lectures this gives
     * [{courseId:"a",lectureId:1,progress:30,videoOver:"x"},{...}], with a comma only between
     * items. The string goes to the background service with the user id.
     */
    private void updateStudyProgress() {
        List<Lecture> list = mActivity.dbManager.getNeedUpdaeStudyProgressLectures(app.user.userId);
        if (list.size() != 0 && list != null) {
            // 拼接进度JSON字符串，提交服务器更新进度
            StringBuffer sb = new StringBuffer();
            sb.append("[");
            for (int i = 0; i < list.size(); i++) {
                Lecture item = list.get(i);
                sb.append("{courseId:\"" + item.courseId + "\"");
                sb.append(",lectureId:" + item.lectureId);
                sb.append(",progress:" + item.myDuration);
                sb.append(",videoOver:\"" + item.isOver + "\"}");
                if (i < list.size() - 1)
                    sb.append(",");
            }
            sb.append("]");
            String progresses = sb.toString();
            Intent intent = new Intent("com.solrifen.cnas.phone.zhituservice");
            intent.putExtra("ServiceFlag", "Progress_Update_List_Service_Flag");
            intent.putExtra("userId", app.user.userId);
            intent.putExtra("progresses", progresses);
            mActivity.startService(intent);
        }
    }

    /**
     * Passes each course in the given list, with the user id, to the database manager to update
     * its download count.
     */
    private void modifyDownloadNum(List<Course> list) {
        for (Course item : list) {
            mActivity.dbManager.getAndUpdateCourseDownloadNum(app.user.userId, item);
        }
    }

    /**
     * A visible cover layout on a row blocks opening and shows a toast. Otherwise, an offline
     * course with no downloads asks for a network, and a course with status -1 reports that it has
     * not started. Any other course opens CourseMainActivity with its name, id, teacher and cover
     * URL.
     */
    class MyCourseItemListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            if (view.findViewById(R.id.coverlayout).getVisibility() == View.GONE) {
                // Offline, a course opens only if downloadNum is at least 1.
                if (!app.isNetworkAvalible(mActivity) && mActivity.courseList.get(position).downloadNum < 1) {
                    Toast.makeText(mActivity, "请检查网络连接!", Toast.LENGTH_SHORT).show();
                    return;
                }
                Course course = mActivity.courseList.get(position);
                if (course.status == -1) {
                    Toast.makeText(mActivity, "未到开课时间，无法进入课程", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(mActivity, CourseMainActivity.class);
                    intent.putExtra("courseName", course.courseName);
                    intent.putExtra("courseId", course.id);
                    intent.putExtra("teachername", course.teacherName);
                    intent.putExtra("coverUrl", course.courseCoverUrl);
                    startActivityForResult(intent, 520);
                    mActivity.overridePendingTransition(R.anim.my_course_activity_in,
                            R.anim.laucher_activity_left);
                }
            } else {
                Toast.makeText(mActivity, "您还没有下载任何资源~~~", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
