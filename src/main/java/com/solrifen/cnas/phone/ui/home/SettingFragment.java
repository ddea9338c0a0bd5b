/*
 * Runs the settings tab: it shows the user's avatar and handles four rows through one onClick
 * switch. Those rows are delete all downloads, feedback, about and log out. Deleting and logging
 * out each ask for confirmation in a dialog before acting, and most actions record a StatService
 * event. The fragment relies on the host HomeActivity for the application object, the user and
 * deleteAllDownloadLecture.
 */
package com.solrifen.cnas.phone.ui.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.LaucherActivity;
import com.solrifen.cnas.phone.MyPreference;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.ui.AboutActivity;
import com.solrifen.cnas.phone.ui.FeedbackActivity;
import com.solrifen.cnas.phone.ui.HomeActivity;
import com.solrifen.cnas.phone.util.FileUtil;

import java.io.File;

public class SettingFragment extends Fragment implements View.OnClickListener {

    private RelativeLayout adviceLay, aboutLay, exitLay;
    private Button deleteAllBtn;
    private View myParent;
    /**
     * Set in onCreate by casting getActivity(), so the host must be a HomeActivity.
     */
    private HomeActivity mActivity;
    private ImageView headImg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (HomeActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setting, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here because getView() returns the inflated layout only after
        // onCreateView.
        myParent = getView();
        deleteAllBtn = (Button) myParent.findViewById(R.id.delete_all);
        adviceLay = (RelativeLayout) myParent.findViewById(R.id.advices_layout);
        aboutLay = (RelativeLayout) myParent.findViewById(R.id.about_layout);
        exitLay = (RelativeLayout) myParent.findViewById(R.id.out_layout);
        headImg = (ImageView) myParent.findViewById(R.id.head_img);

        // The default avatar shows while loading, for an empty URI and on failure; images are
        // cached in memory and on disc.
        DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar).showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer()).build();
        // userHeadImg is appended to the server prefix, so it is treated as a path relative to
        // that prefix.
        String url = Constants.Http_ZhiTu_Prefix + mActivity.app.user.userHeadImg;
        ImageLoader.getInstance().displayImage(url, headImg, mOptions, null);

        // One listener serves all four views, and onClick dispatches on the view id.
        deleteAllBtn.setOnClickListener(this);
        adviceLay.setOnClickListener(this);
        aboutLay.setOnClickListener(this);
        exitLay.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_all:
                new AlertDialog.Builder(mActivity).setTitle("确定要全部删除吗?")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Download records are cleared through the host first; then the
                                // user's folder, Constants.ZhiTu_Folder_Name + "files/" + userId,
                                // is deleted recursively.
                                mActivity.deleteAllDownloadLecture();

                                String strFolderPath = Constants.ZhiTu_Folder_Name + "files/"
                                        + mActivity.app.user.userId;
                                File dir = new File(strFolderPath);
                                FileUtil.recursionDeleteFile(dir);

                                Toast.makeText(mActivity, "删除完成！", Toast.LENGTH_SHORT).show();
                                // The analytics event is sent only after both deletions have
                                // finished.
                                StatService.onEvent(mActivity.getApplicationContext(),
                                        "lecture_operate_event", "all_delete", 1);
                            }
                        }).setNegativeButton("取消", null).create().show();
                break;
            case R.id.advices_layout:
                Intent intent = new Intent(mActivity, FeedbackActivity.class);
                startActivity(intent);
                mActivity.overridePendingTransition(R.anim.my_course_activity_in,
                        R.anim.laucher_activity_left);
                StatService.onEvent(mActivity.getApplicationContext(), "feedback_event", "click", 1);
                break;
            case R.id.about_layout:
                Intent mIntent = new Intent(mActivity, AboutActivity.class);
                startActivity(mIntent);
                mActivity.overridePendingTransition(R.anim.my_course_activity_in,
                        R.anim.laucher_activity_left);
                StatService
                        .onEvent(mActivity.getApplicationContext(), "about_us_event", "click", 1);
                break;
            case R.id.out_layout:
                new AlertDialog.Builder(mActivity).setTitle("确定要退出吗?")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 清除保存的用户信息
                                MyPreference.setLogout(PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext()));
                                mActivity.app.categoryList.clear();

                                // The home screen is closed before the launcher activity is
                                // started, with the same transition animation as the other rows.
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, LaucherActivity.class);
                                startActivity(intent);
                                mActivity.overridePendingTransition(R.anim.my_course_activity_in,
                                        R.anim.laucher_activity_left);
                            }
                        }).setNegativeButton("取消", null).create().show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Only calls the superclass; the fragment keeps no view-bound state that needs releasing
        // here.
        super.onDestroyView();
    }

}
