/*
 * Plays a lecture video, using a finished local download when its file exists and otherwise
 * streaming it by the lecture's uid and vid, and keeps a seek bar, time labels and saved progress
 * in step with playback. onCreate builds the views, then initParams picks the source and calls
 * bindVideoListener, which wires play/pause, error, prepared, completion and seek listeners before
 * starting playback. Once prepared, the handler polls the player every 200 ms and updates the
 * resume position and furthest point reached on the shared lecture object. It sends that progress
 * to the server when the network is available or stores it offline otherwise. Completion marks the
 * lecture as over, rewinds to zero and reports once more.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.baidu.mobstat.StatService;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.logic.download.DownloadStatus;
import com.solrifen.cnas.phone.util.LogUtil;

import java.io.File;

/**
 * The handler is an anonymous inner instance, which lint flags; its messages are cleared in
 * onDestroy.
 */
@SuppressLint("HandlerLeak")
public class VideoOffLineActivity extends StudyBaseActivity {
	
	private final String TAG = "VideoActivity";
	
	private VideoView videoPlayer;		// 视频播放
	private RelativeLayout videoLayout; // 视频View容器
	private RelativeLayout controLayout;	// 播放控制器

	private ImageButton playBtn; 		// 播放按钮
	private Button pauseBtn;	// 暂停显示按钮
	private SeekBar seekBar;			// 进度条
	private TextView durationTv; 		// 视频总时间
	private TextView hasplayedTv;		// 已播放的时间

	/**
	 * Total length in milliseconds, read once the player is prepared; it stays 0 until then, and
	 * the handler returns early while it is 0, which also keeps the progress division from
	 * dividing by zero.
	 */
	private int duration;				// 视频时长
	/**
	 * Position in milliseconds that the seek bar points to; onStopTrackingTouch seeks to it, and
	 * completion sets it to the duration.
	 */
	private int currentPosition;		// 当前播放时长
	/**
	 * True while the user holds the seek bar thumb; it stops the handler from reporting progress
	 * mid-drag.
	 */
	private boolean mDragging; 		// 是否正在拖动进度条
	
	/**
	 * Set in onPrepared and cleared on error; once true, seek bar changes made by the handler also
	 * refresh the played-time label.
	 */
	private boolean isPrepared = false;	// 是否加载好
	/**
	 * Delay in milliseconds between handler polls of the playback position.
	 */
	private final int FLUSH_PROGRESS_GAP = 200;	// 刷新进度间隔
	
	/**
	 * Message codes for the polling handler; the online one also draws buffered progress.
	 */
	private static final int PROGRESS_CHANGED_ONLINE = 1;
	private static final int PROGRESS_CHANGED_OFFLINE = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 设置屏幕保持点亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.offvideo);
		
		// 页面逻辑初始化
		initView();
		
		app.addActivity(this);
	}

	private void initView()
	{
		initBaseView();	// 初始化课程信息栏目等
		
		// Both buttons stay unclickable until a playable source is found: at once for a local
		// file, or after preparation for a stream.
		findViewById(R.id.last_btn).setClickable(false);		// 设置上课按钮
		findViewById(R.id.next_btn).setClickable(false);		// 设置下课按钮
		
		pauseBtn = (Button)findViewById(R.id.video_pause_btn);	// 暂停显示按钮
		
		videoPlayer = (VideoView)findViewById(R.id.offlie_videoview); 	// 视频播放
		
		controLayout = (RelativeLayout)findViewById(R.id.video_control_lt);	// 控制按钮view
		playBtn = (ImageButton)findViewById(R.id.video_play_btn);	// 播放按钮
		seekBar = (SeekBar)findViewById(R.id.video_pb_seekbar);
		durationTv = (TextView)findViewById(R.id.video_duration);	// 视频总时长
		hasplayedTv = (TextView)findViewById(R.id.video_hasplayed_time);	// 已播放的时长
		// Progress runs 0..1000, so positions map to per-mille of the duration.
		seekBar.setMax(1000);
		
		videoLayout = (RelativeLayout)findViewById(R.id.video_layout); // 视频View容器,监听 控制器的隐藏和显示
		// Tapping the video toggles the controller together with the indicator and up/down
		// layouts.
		videoLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(controLayout.getVisibility() == View.VISIBLE)
				{
					controLayout.setVisibility(View.INVISIBLE);
					indicateLayout.setVisibility(View.INVISIBLE);
					upDownLayout.setVisibility(View.INVISIBLE);
				}
				else
				{
					controLayout.setVisibility(View.VISIBLE);
					indicateLayout.setVisibility(View.VISIBLE);
					upDownLayout.setVisibility(View.VISIBLE);
				}
				
			}
		});
		
		// When lecture status is 3, no source is set and no listeners are bound, so nothing plays
		// and the buttons stay unclickable.
		if(this.lecture.status != 3)
		{
			initParams();	// 初始化参数
		}
	}
	
	//------- 初始化参数
	private void initParams()
	{
		LogUtil.d(TAG, "VideoOffLineActivity 初始化参数 " + this.lecture.toPrint());
		
		LogUtil.d(TAG, "VideoOffLineActivity 初始化参数  isOver:" + this.lecture.isOver);
		
		// 初始播放时间从0开始
		this.currentPosition = 0;

		// A local file is used only when the download is marked done and the file still exists;
		// otherwise control falls through to streaming.
		if (this.lecture.downStatus == DownloadStatus.STATUS_DONE) { 	// 视频已经下载到本地了
			File file = new File(this.lecture.filePath);
			if(file.exists())
			{
				LogUtil.d(TAG, "视频 走 离线 -----------------");
				findViewById(R.id.last_btn).setClickable(true);
				findViewById(R.id.next_btn).setClickable(true);
				this.videoPlayer.setVideoPath(this.lecture.filePath);
				this.videoPlayer.requestFocus();
				bindVideoListener(false, PROGRESS_CHANGED_OFFLINE);
				this.videoPlayer.start();
				return;
			}  
		}
		
		// 如果本地文件不存在，走在线
		String uid = lecture.uid; 
		String vid = lecture.vid;
		LogUtil.d(TAG, "视频 走 在线(因为找不到本地文件) ~~~~~~~~~~~~~~~~~~~~~~~");
		LogUtil.d(TAG, "uid: " + uid);
		LogUtil.d(TAG,"vid: " + vid);
		
		// The stream address is built from the lecture's uid and vid.
		Uri uri = Uri.parse("http://union.bokecc.com/file/" + uid + "/" + vid + ".mp4");
		LogUtil.d(TAG, "公网    Uri: " + uri);
		this.videoPlayer.setVideoURI(uri);
		this.videoPlayer.requestFocus();
		bindVideoListener(true, PROGRESS_CHANGED_ONLINE);
		this.videoPlayer.start();
	}
	
	// 绑定视频监听
	private void bindVideoListener(final boolean isOnline, final int msgWhat)
	{
		// 设置播放、暂停按钮的监听
		playBtn.setOnClickListener(new PlayControlListener(msgWhat));
		// Each button gets its own listener carrying the same message code, so both toggle play
		// and pause in the same way.
		pauseBtn.setOnClickListener(new PlayControlListener(msgWhat));
		// 视频错误监听
		videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Clearing isPrepared means that afterwards only user drags update
				// currentPosition.
				videoPlayer.stopPlayback();
				isPrepared = false;
				LogUtil.d("dbg----->视频播放失败", what + "     ");
				new AlertDialog.Builder(VideoOffLineActivity.this)
				.setTitle("对不起")
				.setMessage("视频播放失败，请稍候重试!")
				.setPositiveButton("知道了",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						videoPlayer.stopPlayback();
						finish();
					}
				}).setCancelable(true).show();
				// true: handled here, so the player neither shows its own dialog nor runs completion.
				return true;		
			}
		});
		
		// Streaming shows a centred spinner until preparation finishes.
		if(isOnline)
		{
			// 显示小菊花
			ProgressBar pBar = new ProgressBar(VideoOffLineActivity.this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			videoLayout.addView(pBar, params);
		}
		//准备好后开始播放
		videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {

				// 隐藏小菊花
				if(isOnline){
					// The spinner is fetched by child index 5; addView appended it after the
					// layout's existing children, so this index depends on how many children the
					// layout declares.
					View view = videoLayout.getChildAt(5);
					if(view != null)
					{
						
						view.setVisibility(View.INVISIBLE);
						findViewById(R.id.last_btn).setClickable(true);
						findViewById(R.id.next_btn).setClickable(true);
					}
				}
				
				duration = videoPlayer.getDuration();
				durationTv.setText(getFormatTime(duration));
				
				// 如果，myDuration，跟视频总时长相差小于1.5秒钟的话，从头开始
				if(duration - lecture.myDuration < 1500)
				{
					lecture.myDuration = 0;
				}

				// Playback starts first and then jumps to the saved position; the message sent
				// below starts the polling loop.
				videoPlayer.start();
				isPrepared = true;
				
				// 用myDuration播放
				videoPlayer.seekTo(lecture.myDuration);
				playBtn.setImageResource((R.drawable.srudy_video_suspend));
				myHandler.sendEmptyMessage(msgWhat);
				
				if(isOnline)
				{
					LogUtil.d(TAG, "在线准备好了~~~~~ ");
				}
				else
				{
					LogUtil.d(TAG, "离线准备好了~~~~~ ");
				}
				
				LogUtil.d(TAG, "duration:" + duration 
						+ ", myDuration:" + lecture.myDuration
						+ ", maxDuration:" + lecture.maxDuration);
				LogUtil.d(TAG, "isOver:" + lecture.isOver);
			}
		});
		//播放完成监听器
		videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				
				if(isOnline)
				{
					LogUtil.d(TAG, "在线   播放完成 ~~~");
				}
				else
				{
					LogUtil.d(TAG, "离线   播放完成 ~~~");
				}
				
				// 当前播放时长为视频总时长
				currentPosition = duration;
				playBtn.setImageResource((R.drawable.srudy_video_play));
				videoPlayer.seekTo(0);
				
				// 重新从0开始播放
				lecture.myDuration = 0;
				
				pauseBtn.setVisibility(View.VISIBLE);
				
				lecture.isOver = 2;
				
				// 播放完成，有网络时上报服务器，否则保存离线进度
				if (app.isNetworkAvalible(VideoOffLineActivity.this)) 
				{
					realTimeProgressUpdate(lecture.courseId, lecture.lectureId, lecture.myDuration, 
							lecture.maxDuration, lecture.isOver);
				}
				else 
				{
					offlineProgressUpdate(lecture.lectureId, lecture.myDuration, lecture.maxDuration, lecture.isOver);
				}
				
				if (!seekBar.isEnabled()) 
					seekBar.setEnabled(true);
			}
		});
		//设置seekBar监听器
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekbar, int progress,
					boolean fromUser) 
			{
				// Handler-driven setProgress calls arrive with fromUser false, so they are ignored
				// before preparation.
				if(fromUser || isPrepared)
				{
					// The long cast avoids int overflow: duration 600000 at progress 250 gives
					// 600000*250 = 150000000, divided by 1000 = 150000 ms.
					currentPosition = (int)((long) duration * progress / 1000);

					// isOver==1 时，seek值不能超过最大观看时长
					if(lecture.isOver == 1 && currentPosition > lecture.maxDuration) {
						currentPosition = lecture.maxDuration;
					}
					
					hasplayedTv.setText(getFormatTime(currentPosition));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {
				// Polling pauses during a drag so it cannot overwrite the thumb position.
				mDragging = true;				
				myHandler.removeMessages(msgWhat);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {	
				mDragging = false;	
				// The seek happens only on release, using the possibly capped currentPosition, and
				// then polling resumes.
				videoPlayer.seekTo(currentPosition);
				myHandler.sendEmptyMessage(msgWhat);
			}
		});
	}

	/**
	 * 视频播放事件监听
	 *
	 */
	class PlayControlListener implements View.OnClickListener {
		
		/**
		 * Which polling message to start or stop, matching the source bound in bindVideoListener.
		 */
		private int msgWhat;
		
		public PlayControlListener(int msgWhat)
		{
			this.msgWhat = msgWhat;
		}
		
		public void onClick(View view) {
			currentPosition = videoPlayer.getCurrentPosition();
			
			// 如果正在播放
			if (videoPlayer.isPlaying()) {  
				// Pausing removes any pending poll so the loop stops; resuming sends one only if
				// none is queued, so two loops never run at once.
				videoPlayer.pause();
				pauseBtn.setBackgroundResource(R.xml.video_pause_btn_selector);
				pauseBtn.setVisibility(View.VISIBLE);
				if (myHandler.hasMessages(msgWhat))  
				{ 
					myHandler.removeMessages(msgWhat);  
				}
				playBtn.setImageResource((R.drawable.srudy_video_play));
			}else {
			
				pauseBtn.setVisibility(View.GONE);
				videoPlayer.start();  
				if (!myHandler.hasMessages(msgWhat))  
				{  
					myHandler.sendEmptyMessage(msgWhat);  
				}  
				playBtn.setImageResource((R.drawable.srudy_video_suspend));
				if(!videoPlayer.hasFocus()){
					videoPlayer.requestFocus();
				}
			}  
		}
	}
	
	/**
	 * Position at the last progress report; it starts at 0, so the first report happens once
	 * playback passes 8 seconds.
	 */
	int last = 0;	// 上次上报进度时的播放位置
	
	@SuppressLint("HandlerLeak")
	Handler myHandler = new Handler()  
	{  
		@Override  
		public void handleMessage(Message msg)  {  
			int cur = 0;

			// Until onPrepared sets duration, every message is dropped and the loop does not
			// reschedule.
			if(duration == 0)
			{
				
				return;
			}
			
			switch (msg.what)
			{  
				case PROGRESS_CHANGED_ONLINE:  					
					cur = videoPlayer.getCurrentPosition();
					// Example: 150000 ms into a 600000 ms video gives 150000*1000/600000 = 250.
					int pos = (int) ((long) cur * 1000/duration);
					seekBar.setProgress(pos);
					
					int bufferPercent = videoPlayer.getBufferPercentage();
					// The buffer percentage (0..100) is multiplied by 10 to match the seek bar's
					// 0..1000 range, so 40% becomes 400.
					seekBar.setSecondaryProgress(bufferPercent * 10);
					
					hasplayedTv.setText(getFormatTime(cur));
					
					// The loop reschedules itself only while the position is within 0..duration;
					// outside that range polling stops until another message is sent.
					if(duration > 0 && cur <= duration && cur >= 0) { 
						
						sendEmptyMessageDelayed(PROGRESS_CHANGED_ONLINE, FLUSH_PROGRESS_GAP);
						
						// 记录当前播放位置
						if(cur > 0)
						{
							lecture.myDuration = cur;
						}
					}
					
					break;
				case PROGRESS_CHANGED_OFFLINE:
					cur = videoPlayer.getCurrentPosition();
					int p = (int) ((long) cur * 1000 / duration);
					seekBar.setProgress(p);
					hasplayedTv.setText(getFormatTime(cur));
					if(duration > 0 && cur <= duration && cur >= 0){ 
						sendEmptyMessageDelayed(PROGRESS_CHANGED_OFFLINE, FLUSH_PROGRESS_GAP);
						if(cur > 0){
							lecture.myDuration = cur;
						}
					}  
					break;  
			}  
			// maxDuration only grows, recording the furthest point played; the seek cap uses it.
			if(cur > lecture.maxDuration)
			{
				lecture.maxDuration = cur;
			}
			
			// A report goes out whenever the position is more than 8000 ms from the last reported
			// one in either direction, so a backward seek also triggers one; each report also
			// hides the controller.
			if(!mDragging && Math.abs(last - cur) > 8000 && cur > 0){
				lecture.myDuration = cur;
				last = cur;
				if (app.isNetworkAvalible(VideoOffLineActivity.this)) 
				{
					realTimeProgressUpdate(lecture.courseId, lecture.lectureId, 
							lecture.myDuration, 
							lecture.maxDuration, 
							lecture.isOver);
				} 
				else 
				{
					offlineProgressUpdate(lecture.lectureId, 
							lecture.myDuration, 
							lecture.maxDuration, 
							lecture.isOver);
				}
				controLayout.setVisibility(View.INVISIBLE);
				indicateLayout.setVisibility(View.INVISIBLE);
				upDownLayout.setVisibility(View.INVISIBLE);
			}
		}  
	};  
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending poll messages are removed so the handler stops touching the player after
		// destruction.
		myHandler.removeCallbacksAndMessages(null);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page statistics are recorded in pairs, on resume here and on pause below.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() { 
		super.onPause();
		// Playback pauses when the screen leaves the foreground, but queued poll messages are not
		// removed here.
		videoPlayer.pause();
		StatService.onPause(this);
	}
}
