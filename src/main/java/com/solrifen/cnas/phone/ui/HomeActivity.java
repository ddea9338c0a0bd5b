/*
 * Hosts the home screen: a sliding side menu on the left and a swappable content area under a
 * custom action bar. onCreate builds the menu, shows MyCourseFragment, puts MenuFragment in the
 * menu frame and registers HomeReceiver. Menu clicks go through MenuFragment.switchFragment to
 * switchContent, which also records the shown fragment in mContent. HomeReceiver runs on the main
 * thread and routes progress-sync replies to updateStudyProgressBack, session expiry to
 * sessionTimeOut, and connectivity changes to the current fragment. The receiver registered in
 * onCreate is removed in onDestroy.
 */
package com.solrifen.cnas.phone.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.LaucherActivity;
import com.solrifen.cnas.phone.MyPreference;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.ZhituApplication;
import com.solrifen.cnas.phone.db.DbManager;
import com.solrifen.cnas.phone.entity.Course;
import com.solrifen.cnas.phone.logic.download.DownloadManager;
import com.solrifen.cnas.phone.service.DownloadService;
import com.solrifen.cnas.phone.ui.home.MoreCourseFragment;
import com.solrifen.cnas.phone.ui.home.MyCourseFragment;
import com.solrifen.cnas.phone.ui.home.SettingFragment;
import com.solrifen.cnas.phone.util.LogUtil;
import com.solrifen.cnas.phone.util.ScreenUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends SlidingFragmentActivity implements View.OnClickListener
{
    private String TAG = "HomeActivity";
    /** 当前页码 */
    public int curPage;
    /** 用户登录的课程缓存  */
    public List<Course> courseList;
    /** 按两次键退出 */
    public int keyBackClickCount = 0;
    public SharedPreferences prefs;
    public DbManager dbManager;
    /** Fragment切换 */
    private Fragment mContent;
    /** 全局应用对象 */
    public ZhituApplication app;
    /** ACTION_BAR 控件*/
    private Button menuBtn;
    private Button searchBtn;
    private TextView title;
    /** 使用Receiver处理，进度更新 */
    private HomeReceiver homeReceiver;
    
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The application object supplies the user, the network check and finishAllActivity used
        // later in this class.
        app = (ZhituApplication) getApplication();
        dbManager = new DbManager(getApplicationContext());
        prefs = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
        
        curPage = 1;

        //menu的主布局
        setBehindContentView(R.layout.menu_frame);
        
        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        // The behind offset is how much of the content view stays visible while the menu is open.
        // The menu is therefore about 100 dp wide: if the display is 1080 px wide and dip2px
        // returns 300, the offset is 780 and the menu takes 300 px.
        sm.setBehindOffset(getWindowManager().getDefaultDisplay().getWidth() - ScreenUtil.dip2px(this,100));
        //设置当打开menu时，后面视图滑动的大小比例
        sm.setBehindScrollScale(0.0f);
        //Menu模糊程度
        sm.setFadeDegree(0.35f);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        
        //初始化Fragment容器 
        if (mContent == null)
            mContent = new MyCourseFragment(); 
        // The content layout must be set before the transaction below, because its target
        // container home_content_frame lives in this layout.
        setContentView(R.layout.home_content);
        getSupportFragmentManager().beginTransaction().replace(R.id.home_content_frame, mContent).commit();
        
        menuBtn = (Button)findViewById(R.id.menu);
        menuBtn.setOnClickListener(this);
        title = (TextView)findViewById(R.id.title);
        searchBtn = (Button)findViewById(R.id.search);
        searchBtn.setOnClickListener(this);
        // menu_frame comes from the behind view set by setBehindContentView above, so the menu
        // fragment has its container.
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new MenuFragment()).commit();

        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        
        //注册Receiver：只收持有本应用签名权限者（本应用及系统）发出的广播
        homeReceiver = new HomeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrifen.cnas.phone.Progress_Update_List_Action");
        filter.addAction("com.solrifen.cnas.phone.Session_Time_Out_Action");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The null scheduler means onReceive runs on the main thread, so the handlers may touch
        // views and fragments directly.
        registerReceiver(homeReceiver, filter, "com.solrifen.cnas.phone.permission.BROADCAST", null);
    }

    /** ActionBar 上方点击事件处理 */
    @Override
    public void onClick(View v)
    {
        // Only the menu and search buttons register this listener; any other id falls through to
        // default and does nothing.
        switch (v.getId())
        {
            case R.id.menu:
                // toggle opens the sliding menu when it is closed and closes it when it is open.
                toggle();
                break;
            case R.id.search:
                Intent search = new Intent(this, SearchActivity.class);
                startActivity(search);
                break;
            default:
                break;
            }
    }

    /** Fragment切换 之前的调用来自 MenuFragment.switchFragment(Fragment fragment)*/
    public void switchContent(Fragment fragment)
    {
        // Must be updated before the transaction so later connectivity broadcasts reach the
        // fragment that is now shown.
        mContent = fragment;
        
        getSupportFragmentManager().beginTransaction()
        .replace(R.id.home_content_frame, fragment).commit();
        // Closes the menu so the newly shown fragment is visible after a menu click.
        getSlidingMenu().showContent();
    }

    /** Session Time Out ，以及 重新登陆 退出登陆 */
    public void sessionTimeOut()
    {
        LogUtil.e(TAG, "Session_Time_Out_Action =====================");
        Toast.makeText(
                getApplicationContext(),
                "请重新登录！", Toast.LENGTH_SHORT).show();
        // The login state in preferences is cleared before any screen closes, so the launcher
        // started below sees a logged-out user.
        MyPreference.setLogout(prefs);
        app.finishAllActivity();
        // finishAllActivity and finish close the screens; this activity still serves as the
        // context for the launch that follows.
        this.finish();
        Intent intent = new Intent(HomeActivity.this, LaucherActivity.class);
        startActivity(intent);
    }
    
        
    /** 处理上线更新的返回结果:  backFromServer */
    private void updateStudyProgressBack(String backFromServer)
    {
        LogUtil.d(TAG,
                "处理上线更新反馈，  准备解析 。。。"
                        + "backFromServer: " + backFromServer);
        // Stays 0 when the reply fails to parse or has no returnCode, and the comparison below
        // then decides on 0.
        int returnCode = 0;
        try
        {
            returnCode = new JSONObject(backFromServer).optInt("returnCode", 0);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        if (returnCode == Constants.Code_Return_Success)
        {
            LogUtil.d(TAG, "进度已同步到服务器");
            // The database changes only on success, so a failed sync leaves local progress as it
            // was.
            dbManager.updateLecturesProgressUpdated(app.user.userId);
        }
        else
        {
            LogUtil.w(TAG,
                    "进度未同步到服务器,数据库 不做任何修改。。。");
        }
    }
    
    /** 再按一次退出 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Post-increment: the first press sees 0 and the count becomes 1; a second press
            // within 2222 ms sees 1 and exits. After 2222 ms the timer puts the count back to 0,
            // so the next press warns again.
            switch (keyBackClickCount++)
            {
                case 0:
                    Toast.makeText(this, "再按一次退出~~~",
                            Toast.LENGTH_SHORT).show();
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask()
                    {
                        public void run()
                        {
                            keyBackClickCount = 0;
                        }
                    } , 2222);
                    break;
                case 1:
                    finish();
                    // After finish the process is also killed, so nothing in this app keeps
                    // running after the second press.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
                default:
                    break;
            }
            // Returning true consumes every back press, so the default back handling never closes
            // the activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** 清空下载的课程，删除数据库记录 */
    public void deleteAllDownloadLecture()
    {
        // Order: downloads in the download manager are removed first, then the user's database
        // rows, then the cached course counts, so memory matches storage afterwards.
        DownloadManager downloadManager = DownloadService.getDownloadManager(
                getApplicationContext(), app.user.userId);
        downloadManager.removeAllDownload();
        dbManager.deleteAllDownloadLecture(app.user.userId);
        for (Course c : courseList)
        {
            c.downloadNum = 0;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LogUtil.d(TAG, "HomeActivity  onDestroy ----- ");
        unregisterReceiver(homeReceiver);
    }
    
    /** MenuFragment （左侧布局） */
    public static class MenuFragment extends Fragment implements View.OnClickListener
    {
        private View myParent;
        private RelativeLayout myCourseLay;
        private RelativeLayout moreCourseLay;
        private LinearLayout settingLay;
        private ImageView menuHeadImg ;
        private TextView menuheadName ;
        private HomeActivity menuActivity;
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Caches the host so the click handlers can reach its title, search button and
            // application object.
            menuActivity = (HomeActivity) this.getActivity();
            menuActivity.app = (ZhituApplication) menuActivity.getApplication();
        }
        

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState)
        {
            // Inflated with a null parent, so the menu view is not attached here; the fragment
            // manager places it in menu_frame.
            return inflater.inflate(R.layout.home_left_menu, null);
        }
        
        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);
            
             myParent = this.getView();
             settingLay = (LinearLayout) myParent.findViewById(R.id.menu_head_layout);
             myCourseLay = (RelativeLayout) myParent.findViewById(R.id.menu_mycourse);
             moreCourseLay = (RelativeLayout) myParent.findViewById(R.id.menu_morecourse);
             // The avatar and name views are looked up through the activity, not the fragment
             // view, so their ids must be in the window's view tree at this point.
             menuHeadImg = (ImageView) menuActivity.findViewById(R.id.menu_head_img);
             menuheadName = (TextView) menuActivity.findViewById(R.id.menu_head_name);
             
             menuheadName.setText(menuActivity.app.user.userName);
             settingLay.setOnClickListener(this);
             myCourseLay.setOnClickListener(this);
             moreCourseLay.setOnClickListener(this);
             
             // 加载图片和显示
             DisplayImageOptions headImgOptions = new DisplayImageOptions.Builder()
                     .showImageOnLoading(R.drawable.avatar)
                     .showImageForEmptyUri(R.drawable.avatar)
                     .showImageOnFail(R.drawable.avatar).cacheInMemory(true)
                     .cacheOnDisc(true).considerExifParams(true)
                     .displayer(new SimpleBitmapDisplayer()).build();
             // The full avatar URL is the constant prefix followed by the user's stored head image
             // path.
             String headUrl = Constants.Http_ZhiTu_Prefix + menuActivity.app.user.userHeadImg;
             ImageLoader.getInstance().displayImage(headUrl, menuHeadImg,headImgOptions);
        }
        
        public void onClick(View v)
        {
            // Stays null when no case sets it, so nothing is switched.
            Fragment newContent = null;
            // Every branch makes a new fragment instance, even when the same section is already
            // shown.
            switch (v.getId())
            {
                case R.id.menu_head_layout:
                    menuActivity.title.setText("设置");
                    menuActivity.searchBtn.setVisibility(View.GONE);
                    settingLay.setBackgroundResource(R.drawable.mycourses_left_selected);
                    myCourseLay.setBackgroundResource(0);
                    moreCourseLay.setBackgroundResource(0);
                    newContent = new SettingFragment();
                    break;
                case R.id.menu_mycourse:
                    menuActivity.title.setText("我的课程");
                    menuActivity.searchBtn.setVisibility(View.GONE);
                    settingLay.setBackgroundResource(0);
                    myCourseLay.setBackgroundResource(R.drawable.mycourses_left_selected);
                    moreCourseLay.setBackgroundResource(0);
                    newContent = new MyCourseFragment();
                    break;
                case R.id.menu_morecourse:
                    // Without a network a toast is shown and the break leaves newContent null, so
                    // title, highlight and content stay unchanged.
                    if(!menuActivity.app.isNetworkAvalible(menuActivity)){
                        Toast.makeText(menuActivity, "请检查网络连接!", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    menuActivity.title.setText("更多课程");
                    menuActivity.searchBtn.setVisibility(View.VISIBLE);
                    settingLay.setBackgroundResource(0);
                    myCourseLay.setBackgroundResource(0);
                    moreCourseLay.setBackgroundResource(R.drawable.mycourses_left_selected);
                    newContent = new MoreCourseFragment();
                    break;
            }
            if (newContent != null)
                switchFragment(newContent);
        }

        /** 对HomeActivity 切换内容Fragment的封装  */
        public void switchFragment(Fragment fragment) {
            // After detach getActivity is null, so a click arriving then is ignored instead of
            // failing.
            if (getActivity() == null) {
                return;
            }
            // Only a HomeActivity host can switch content; any other host ignores the request.
            if (getActivity() instanceof HomeActivity) {
                HomeActivity fca = (HomeActivity) getActivity();
                fca.switchContent(fragment);
            }
        }
        
    }
    
    /**
     * An inner class, so it can call the activity's private methods and read mContent directly.
     */
    class HomeReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            LogUtil.d(TAG, "接收到广播 action："
                    + action);
            if ("com.solrifen.cnas.phone.Progress_Update_List_Action".equals(action))
            {
                String backFromServer = intent
                        .getStringExtra("backFromServer");
                updateStudyProgressBack(backFromServer);
            }
            else if ("com.solrifen.cnas.phone.Session_Time_Out_Action".equals(action))
            {
               sessionTimeOut();
            }
            else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
                boolean net = app.isNetworkAvalible(getApplicationContext());
                LogUtil.e(TAG, TAG+" ----------- 检查到网络变化  ------------ "+net);
                // Only MyCourseFragment reacts to connectivity; for the other sections the change
                // is only logged.
                if(mContent instanceof MyCourseFragment){
                    ((MyCourseFragment)mContent).netWorkChange(net);
                }
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with StatService.onPause below, so the statistics service can mark when this
        // screen is visible.
        StatService.onResume(this); 
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
    
}
