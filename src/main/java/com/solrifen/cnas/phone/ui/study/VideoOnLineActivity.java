/*
 * Plays a lecture video in a VideoView from either a campus-network URL (lecture.url) or a
 * public-network URL built from uid and vid, and lets the user switch between them from a small
 * panel or from the error dialog. onCreate builds the views and, unless lecture.status is 3,
 * initParams picks a source, binds the player listeners and starts loading. When the player is
 * prepared it resumes at lecture.myDuration. myHandler then polls the position every 200 ms to
 * drive the seek bar and time labels, grows lecture.maxDuration, and reports progress whenever the
 * position has moved more than 8 seconds since the last report. The fields isCC, isPrepared,
 * duration and currentPosition are shared by the click listeners, the player callbacks and the
 * handler.
 */
package com.solrifen.cnas.phone.ui.study;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.baidu.mobstat.StatService;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.util.LogUtil;
import com.solrifen.cnas.phone.util.StringUtil;

/**
 * [在线视频播放界面，支持校内网与公网视频源切换]
 */
@SuppressLint("HandlerLeak")
public class VideoOnLineActivity extends StudyBaseActivity {

    private final String TAG = "VideoActivity";
    /**
     * The two handler message codes select which branch of myHandler runs; only the online branch
     * also draws the buffered amount.
     */
    private static final int PROGRESS_CHANGED_OFFLINE=2;//离线状况下播放进度回调消息
    private static final int PROGRESS_CHANGED_ONLINE=1;//在线状况下播放进度回调消息
    private final int FLUSH_PROGRESS_GAP = 200;// 刷新播放进度的间隔(毫秒)
    /**
     * Stays 0 until onPrepared reads it, and myHandler returns early while it is 0, so its
     * position-to-progress division never divides by zero.
     */
    private int duration;// 视频文件总时长(毫秒)
    private TextView durationTv;// 视频文件总时长 text
    private TextView hasplayedTv;// 已播放时间 text
    /**
     * Target position in milliseconds for the next seek; set while the seek bar is dragged and
     * when play or pause is pressed.
     */
    private int currentPosition;// 当前播放时间

    private VideoView videoPlayer; //播放控件
    private ImageButton playBtn; //启动(暂停)键
    private Button pauseBtn; //播放暂停键
    private SeekBar seekBar; //进度条
    private RelativeLayout videoLayout; //播放控件父布局 
    private RelativeLayout controLayout; //控制栏布局
    private LinearLayout netLayout;  // 校内网和公网选择面板
    private Button  netSourceBtn ;   //  网络状态切换按钮
    private Button  xiaonei ;   //  校内网按钮
    private Button  gongwang ;   //  公网按钮
    private String uid;
    private String vid;
    /**
     * While true, myHandler skips the periodic progress report, so a drag in progress is not sent
     * as the watched position.
     */
    private boolean mDragging;// 是否正在拖动进度条


    /**
     * Set in onPrepared and cleared on error; while true, programmatic seek bar changes also
     * refresh the played-time label.
     */
    private boolean isPrepared = false;// 视频资源缓冲是否完成
    /**
     * True when the public-network source is loaded. Every source switch flips it, and the panel
     * buttons check it so that the source already playing is not reloaded.
     */
    private boolean isCC = false;// 视频是否是公网
    /**
     * Position of the last progress report; a new report is sent only once the position differs
     * from this by more than 8000 ms.
     */
    int last = 0;// 记录上一次提交进度时的播放位置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen from dimming while this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.video);
        initView();
        app.addActivity(this);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        initBaseView();
        // Previous and next stay unclickable until onPrepared finds and hides the loading spinner.
        findViewById(R.id.last_btn).setClickable(false);
        findViewById(R.id.next_btn).setClickable(false);
        pauseBtn = (Button) findViewById(R.id.video_pause_btn);
        videoPlayer = (VideoView) findViewById(R.id.onlie_videoview);

        controLayout = (RelativeLayout) findViewById(R.id.video_control_lt);
        playBtn = (ImageButton) findViewById(R.id.video_play_btn);
        seekBar = (SeekBar) findViewById(R.id.video_pb_seekbar);
        durationTv = (TextView) findViewById(R.id.video_duration);
        hasplayedTv = (TextView) findViewById(R.id.video_hasplayed_time);
        // Progress is kept in thousandths of the duration: with duration 600000 ms, progress 250
        // means 150000 ms.
        seekBar.setMax(1000);

        videoLayout = (RelativeLayout) findViewById(R.id.video_layout);
        // Tapping the video toggles the control overlays; hiding them also closes the source
        // panel, but showing them does not reopen it.
        videoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controLayout.getVisibility() == View.VISIBLE) {
                    controLayout.setVisibility(View.INVISIBLE);
                    indicateLayout.setVisibility(View.INVISIBLE);
                    upDownLayout.setVisibility(View.INVISIBLE);
                    netLayout.setVisibility(View.INVISIBLE);

                } else {
                    controLayout.setVisibility(View.VISIBLE);
                    indicateLayout.setVisibility(View.VISIBLE);
                    upDownLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        
        netSourceBtn = (Button) findViewById(R.id.net_source_btn);
        netLayout = (LinearLayout) findViewById(R.id.net_layout);
        xiaonei = (Button) findViewById(R.id.xiaonei);
        gongwang = (Button) findViewById(R.id.gongwang);
        
        // 点击切换网络源
        netSourceBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                netLayout.setVisibility(View.VISIBLE);
            }
        });
        
        
        // 切换到内网
        xiaonei.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A campus source is only possible when lecture.url is set; otherwise the user is
                // told and the panel closes.
                if (StringUtil.isEmpty(lecture.url)) {
                    Toast.makeText(VideoOnLineActivity.this, "对不起，该视频没有部署在校内网络", Toast.LENGTH_SHORT).show();
                    netLayout.setVisibility(View.INVISIBLE);
                    return ;
                }
                // Only reloads when the public source is playing. After setVideoURI the player
                // prepares again, and onPrepared seeks to lecture.myDuration, which the handler
                // keeps current, so playback resumes near where it stopped.
                if(isCC == true) {
                    videoPlayer.pause();
                    netSourceBtn.setText("校内");
                    netLayout.setVisibility(View.INVISIBLE);
                    Uri uri = Uri.parse(lecture.url);
                    LogUtil.d(TAG, "切换到校内    Uri: " + uri);
                    videoPlayer.setVideoURI(uri);
                    isCC = false;
                }
            }
        });
        
        // 切换到公网
        gongwang.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Mirror of the campus switch; the public URL uses uid and vid, which are only
                // assigned in initParams.
                if (isCC == false) {
                    videoPlayer.pause();
                    netSourceBtn.setText("公网");
                    netLayout.setVisibility(View.INVISIBLE);
                    Uri uri = Uri.parse("http://union.bokecc.com/file/" + uid + "/" + vid + ".mp4");
                    LogUtil.d(TAG, "公网    Uri: " + uri);
                    videoPlayer.setVideoURI(uri);
                    isCC = true;
                }
            }
        });

        // When status is 3, initParams is skipped, so no source is set and no player listeners are
        // bound here.
        if(lecture.status != 3) initParams();
    }

    /**
     * [初始化参数]
     */
    private void initParams() {
        // Fresh start: no seek target until the user drags or toggles play.
        currentPosition = 0;
        uid=lecture.uid;
        vid=lecture.vid;
        LogUtil.d(TAG, "视频 走 在线 ~~~~~~~~~~~~~~~~~~~~~~~");
        LogUtil.d(TAG, "公网 uid: " + uid);
        LogUtil.d(TAG, "公网 vid: " + vid);
        LogUtil.d(TAG, "内网 url: " + lecture.url);

        
        // The campus URL is preferred whenever it is present; the public URL built from uid and
        // vid is the fallback.
        if (!StringUtil.isEmpty(lecture.url)) {
            Uri uri = Uri.parse(lecture.url);
            LogUtil.d(TAG, "校内    Uri: " + uri);
            videoPlayer.setVideoURI(uri);
            netSourceBtn.setText("校内");
            isCC = false;
        } else {
            Uri uri = Uri.parse("http://union.bokecc.com/file/" + uid + "/" + vid + ".mp4");
            LogUtil.d(TAG, "公网    Uri: " + uri);
            videoPlayer.setVideoURI(uri);
            netSourceBtn.setText("公网");
            isCC = true;
        }
        videoPlayer.requestFocus();
        // Listeners are bound before start so that the prepared and error callbacks are in place
        // for this load.
        bindVideoListener(true, PROGRESS_CHANGED_ONLINE);
        // 开始播放
        videoPlayer.start();
    }
    /**
     * [监听视频播放事件]
     * @param isOnline 是否在线播放
     * @param msgWhat 进度刷新消息
     */
    private void bindVideoListener(final boolean isOnline, final int msgWhat) {
        // 设置播放控制
        playBtn.setOnClickListener(new PlayControlListener(msgWhat));
        // Both buttons get their own instance of the same toggle, so either one pauses or resumes
        // playback.
        pauseBtn.setOnClickListener(new PlayControlListener(msgWhat));
        // 当播放错误时，关闭资源
        videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                // Releases the player and marks it unprepared. The dialog then offers either to
                // exit or to load the other source. Returning true below means the player shows no
                // dialog of its own and skips completion.
                videoPlayer.stopPlayback();// 释放视频播放资源
                isPrepared = false;
                LogUtil.d(TAG, "videoPlayer   onError   what:" + what + ", extra:" + extra);
                String msg;
                String txt;
                if (isCC == true) {
                    msg = "公网视频播放失败,请稍后重试!";
                    txt = "切换至校内网观看";
                } else {
                    msg = "校内网视频播放失败,请稍后重试!";
                    txt = "切换至公网观看";
                }
                new AlertDialog.Builder(VideoOnLineActivity.this).setTitle("对不起").setMessage(msg)
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        videoPlayer.stopPlayback();// 释放视频播放资源
                        finish();
                    }
                }).setNeutralButton(txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Flips to the other source the same way the panel buttons do, and sets
                        // netSourceBtn's label and isCC to match.
                        if (isCC == true) {
                            netSourceBtn.setText("校内");
                            netLayout.setVisibility(View.INVISIBLE);
                            Uri uri = Uri.parse(lecture.url);
                            LogUtil.d(TAG, "切换到校内    Uri: " + uri);
                            videoPlayer.setVideoURI(uri);
                            isCC = false;
                        } else {
                            netSourceBtn.setText("公网");
                            netLayout.setVisibility(View.INVISIBLE);
                            Uri uri = Uri.parse("http://union.bokecc.com/file/" + uid + "/" + vid
                                    + ".mp4");
                            LogUtil.d(TAG, "切换到公网    Uri: " + uri);
                            videoPlayer.setVideoURI(uri);
                            isCC = true;
                        }
                    }
                }).setCancelable(true).show();
                // true: handled here, so the player neither shows its own dialog nor runs completion.
                return true;
            }
        });
        /**
         * 在线状态下，显示视频加载中的进度控件
         */
        if (isOnline) {
            // Loading spinner centred over the video. onPrepared finds it as child index 6, so
            // videoLayout must hold six children before it is added; changing that layout's
            // children shifts the index.
            ProgressBar pBar = new ProgressBar(VideoOnLineActivity.this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            videoLayout.addView(pBar, params);
        }

        videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer arg0) {
                if (isOnline) {
                    // 隐藏缓冲中的视频播放提示
                    View view = videoLayout.getChildAt(6);
                    // The spinner is hidden and the previous and next buttons are enabled only
                    // when a seventh child exists.
                    if (view != null) {
                        view.setVisibility(View.INVISIBLE);
                        findViewById(R.id.last_btn).setClickable(true);
                        findViewById(R.id.next_btn).setClickable(true);
                    }
                }
                pauseBtn.setVisibility(View.GONE);
                duration = videoPlayer.getDuration();
                durationTv.setText(getFormatTime(duration));// 视频文件总时间
                // A saved position within 1.5 s of the end restarts from zero: duration 600000 and
                // myDuration 599000 differ by 1000 < 1500, so myDuration becomes 0.
                if(duration - lecture.myDuration < 1500) lecture.myDuration = 0;
                videoPlayer.start();
                isPrepared = true;
                // Resumes at the saved position. Setting isPrepared just before lets the seek bar
                // callbacks update the played-time label.
                videoPlayer.seekTo(lecture.myDuration);
                playBtn.setImageResource(R.drawable.srudy_video_suspend);
                // Starts the polling loop with the online code; each message reschedules the next.
                myHandler.sendEmptyMessage(PROGRESS_CHANGED_ONLINE);

                if (isOnline) {
                    LogUtil.d(TAG, "在线准备好了~~~~~ ");
                } else {
                    LogUtil.d(TAG, "离线准备好了~~~~~ ");
                }
                LogUtil.d(TAG, "duration:" + duration + ", myDuration:" + lecture.myDuration + ", maxDuration:"
                        + lecture.maxDuration);
                LogUtil.d(TAG, "isOver:" + lecture.isOver);
            }

        });

        // 播放完成了
        videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer arg0) {
                if (isOnline) {
                    LogUtil.d(TAG, "在线   播放完成 ~~~");
                } else {
                    LogUtil.d(TAG, "离线   播放完成 ~~~");
                }
                // On completion the position is rewound to 0 and isOver is set to 2 (watched to
                // the end), which lifts the no-skip-ahead clamp. The final state is then reported.
                currentPosition = duration;
                playBtn.setImageResource(R.drawable.srudy_video_play);
                videoPlayer.seekTo(0);
                lecture.myDuration = 0;
                pauseBtn.setVisibility(View.VISIBLE);
                lecture.isOver = 2;
                // Sends progress over the network when it is available, otherwise stores it for
                // offline upload.
                if (app.isNetworkAvalible(VideoOnLineActivity.this)) {
                    realTimeProgressUpdate(lecture.courseId, lecture.lectureId, lecture.myDuration, lecture.maxDuration,
                            lecture.isOver);
                } else {
                    offlineProgressUpdate(lecture.lectureId, lecture.myDuration, lecture.maxDuration, lecture.isOver);
                }
                if (!seekBar.isEnabled())
                    seekBar.setEnabled(true);
            }
        });

        // 进度条监听
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // 进度变化时回调
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                // The long cast keeps the product from overflowing: a one-hour video gives 3600000
                // × 1000, which is past the int range.
                if (fromUser || isPrepared) {
                    currentPosition = (int) ((long) duration * progress / 1000);
                    // 在不是看完的情况下，不允许超前
                    if(lecture.isOver == 1 && currentPosition > lecture.maxDuration ){
                        currentPosition = lecture.maxDuration;
                    }
                    hasplayedTv.setText(getFormatTime(currentPosition));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                // 准备拖动视频时回调
                mDragging = true;
                // Stops polling during the drag so the handler does not pull the thumb back to the
                // playing position.
                myHandler.removeMessages(msgWhat);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 视频拖动完毕时，首先将视频定Seek到拖动进度
                mDragging = false;
                // Seeks to the clamped target, then restarts polling with the same code that was
                // removed.
                videoPlayer.seekTo(currentPosition);
                myHandler.sendEmptyMessage(msgWhat);
            }
        });
    }


    /** 视频播放的控制事件[播放/暂停] **/
    class PlayControlListener implements View.OnClickListener {
        /**
         * Handler code this listener cancels on pause and posts on resume.
         */
        private int msgWhat;

        public PlayControlListener(int msgWhat) {
            this.msgWhat = msgWhat;
        }

        @Override
        public void onClick(View view) {
            // Captures the position before toggling, so a later seek bar release starts from a
            // current value.
            currentPosition = videoPlayer.getCurrentPosition();
            if (videoPlayer.isPlaying()) {
                // 暂停视频
                videoPlayer.pause();
                pauseBtn.setBackgroundResource(R.xml.video_pause_btn_selector);
                pauseBtn.setVisibility(View.VISIBLE);
                // Removing the pending poll stops the refresh loop while paused.
                if (myHandler.hasMessages(msgWhat)) {
                    myHandler.removeMessages(msgWhat);
                }
                playBtn.setImageResource(R.drawable.srudy_video_play);
            } else {
                // 开始播放视频
                pauseBtn.setVisibility(View.GONE);
                videoPlayer.start();
                // Checked so that resuming never starts a second polling loop alongside one
                // already queued.
                if (!myHandler.hasMessages(msgWhat)) {
                    myHandler.sendEmptyMessage(msgWhat);
                }
                playBtn.setImageResource(R.drawable.srudy_video_suspend);
                if (!videoPlayer.hasFocus())
                    videoPlayer.requestFocus();
            }
        }
    }

    /**
     * Each message reads the player position, updates the seek bar and labels, and reschedules
     * itself 200 ms later. Along the way it records the furthest point watched and posts periodic
     * progress reports.
     */
    Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int cur = 0;
            if (duration == 0)
                return;
            switch (msg.what) {
            /* 在线处理 */
            case PROGRESS_CHANGED_ONLINE:
                cur = videoPlayer.getCurrentPosition();
                // Position as thousandths of the duration: cur 150000 with duration 600000 gives
                // 250.
                int pos = (int) ((long) cur * 1000 / duration);
                seekBar.setProgress(pos);

                int bufferPercent = videoPlayer.getBufferPercentage();
                // Buffer percentage 0 to 100 is scaled by 10 to match the seek bar's 0 to 1000
                // range.
                seekBar.setSecondaryProgress(bufferPercent * 10);
                hasplayedTv.setText(getFormatTime(cur));
                // The loop continues only while the position lies within the duration; a position
                // outside that range ends polling until play is pressed again. Zero positions are
                // not saved as myDuration.
                if (duration > 0 && cur <= duration && cur >= 0) {
                    sendEmptyMessageDelayed(PROGRESS_CHANGED_ONLINE, FLUSH_PROGRESS_GAP);
                    if (cur > 0)
                        lecture.myDuration = cur;
                }
                break;
            /* 离线处理 */
            case PROGRESS_CHANGED_OFFLINE:
                // Same as the online branch, without the buffer bar.
                cur = videoPlayer.getCurrentPosition();
                int pos1 = (int) ((long) cur * 1000 / duration);
                seekBar.setProgress(pos1);
                hasplayedTv.setText(getFormatTime(cur));
                if (duration > 0 && cur <= duration && cur >= 0) {
                    sendEmptyMessageDelayed(PROGRESS_CHANGED_OFFLINE, FLUSH_PROGRESS_GAP);
                    if (cur > 0)
                        lecture.myDuration = cur;
                }
                break;
            default:
                break;
            }
            
            // 记录观看过的最大值
            if (cur > lecture.maxDuration) {
                lecture.maxDuration = cur;
            }
            // 定时提交播放进度
            if (!mDragging && Math.abs(last - cur) > 8000 && cur > 0) {
                lecture.myDuration = cur;
                last = cur;
                if (app.isNetworkAvalible(VideoOnLineActivity.this))
                    realTimeProgressUpdate(lecture.courseId, lecture.lectureId, lecture.myDuration,
                            lecture.maxDuration, lecture.isOver);
                else
                    offlineProgressUpdate(lecture.lectureId, lecture.myDuration,
                            lecture.maxDuration, lecture.isOver);
                // Each report also hides the control overlays, so they auto-hide during steady
                // playback.
                controLayout.setVisibility(View.INVISIBLE);
                indicateLayout.setVisibility(View.INVISIBLE);
                upDownLayout.setVisibility(View.INVISIBLE);
            }
        }
    };

    
    /* 按下回退键事件，退出视频播放界面 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always exits: playback is released before finishing, and the event is
        // consumed either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogUtil.d(TAG, "用户点击了返回键");
            if (videoPlayer != null) {
                videoPlayer.pause();
                videoPlayer.stopPlayback();//释放视频播放资源
                LogUtil.d(TAG, "videoPlayer.stopPlayback();");
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued polls so the handler does not touch views after the activity is gone.
        myHandler.removeCallbacksAndMessages(null);
    }

    
    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the statistics service's page tracking for this activity.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here keeps playback from continuing while the activity is in the background.
        videoPlayer.pause();
        StatService.onPause(this);
    }

}
