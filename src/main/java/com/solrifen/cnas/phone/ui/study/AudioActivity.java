/*
 * Plays a lecture's audio through a VideoView, from the downloaded file when the download is done
 * and the file exists, otherwise by streaming lecture.url. initview wires the views and calls
 * initParams, which picks the source and calls bindAudioListener to install the play, error,
 * prepared, completion and seek listeners. Once prepared, myHandler polls the position every
 * FLUSH_PROGRESS_GAP ms, updating the seek bar and lecture.myDuration and lecture.maxDuration. It
 * reports progress online or offline whenever the position has moved more than 8 seconds since the
 * last report. The listeners and the handler share currentPosition, duration, isPrepared,
 * mDragging and last.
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

/*
 * 音频播放器（使用原生VideoView播放）
 */
@SuppressLint("HandlerLeak")
public class AudioActivity extends StudyBaseActivity{
	
	private final String TAG = "AudioActivity";
	
	/**
	 * Position in ms set by seek bar drags, play/pause clicks and completion; onStopTrackingTouch
	 * seeks to it.
	 */
	private int currentPosition;
	private boolean isPrepared = false;
	private VideoView videoView;
	private TextView durationTv;
	private TextView hasplayedTv;
	private SeekBar seekBar;
	private RelativeLayout videoLayout;
	private RelativeLayout controLayout;
	private ImageButton  playBtn;
	private Button pauseBtn;
	/**
	 * Position of the last progress report; the handler reports again only when the position
	 * differs from it by more than 8000 ms.
	 */
	private int last;
	/**
	 * Set in onPrepared; while it is 0 the handler returns early, which avoids dividing by zero.
	 */
	private int duration;
	/**
	 * True between the start and stop of a seek bar drag; while true the handler makes no progress
	 * report.
	 */
	private boolean mDragging;
	private final int FLUSH_PROGRESS_GAP = 200;
	
	/**
	 * The online message also refreshes the seek bar's secondary (buffer) progress; the offline
	 * one does not.
	 */
	private static final int PROGRESS_CHANGED_ONLINE  = 1;
	private static final int PROGRESS_CHANGED_OFFLINE = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.audio);
		initview();
		app.addActivity(this);
	}

	/**
	 * 初始化界面
	 */
	private void initview() {
		initBaseView();
		
		// Last/next stay unclickable until the offline file is chosen or the online stream is
		// prepared.
		findViewById(R.id.last_btn).setClickable(false);
		findViewById(R.id.next_btn).setClickable(false);
		
		pauseBtn = (Button) findViewById(R.id.audio_pause_btn);
		
		videoView = (VideoView) findViewById(R.id.video_view);
		controLayout = (RelativeLayout) findViewById(R.id.video_control_lt);
		
		seekBar = (SeekBar) findViewById(R.id.video_pb_seekbar);
		durationTv = (TextView)findViewById(R.id.video_duration);
		hasplayedTv = (TextView)findViewById(R.id.video_hasplayed_time);
		playBtn = (ImageButton)findViewById(R.id.video_play_btn);
		// Progress runs 0 to 1000, so it is a per-mille of the duration.
		seekBar.setMax(1000);
		
		videoLayout = (RelativeLayout) findViewById(R.id.video_layout);
		// A tap on the video area shows or hides the control, indicate and up/down layouts
		// together.
		videoLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(controLayout.getVisibility() == View.VISIBLE) {
					controLayout.setVisibility(View.INVISIBLE);
					indicateLayout.setVisibility(View.INVISIBLE);
					upDownLayout.setVisibility(View.INVISIBLE);
				} else {
					controLayout.setVisibility(View.VISIBLE);
					indicateLayout.setVisibility(View.VISIBLE);
					upDownLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// When lecture.status is 3, no source is set and no listeners are bound.
		if(lecture.status != 3){
			initParams();
		}
	}
	
	/**
	 * 初始化参数
	 */
	private void initParams() {
		currentPosition = 0;
		// The local file is used only if the download is done and the file exists; otherwise
		// control falls through to streaming.
		if(lecture.downStatus == DownloadStatus.STATUS_DONE){
			File file = new File(lecture.filePath);
			if(file.exists()){
				LogUtil.d(TAG, "音频 走 离线 -----------------");
				findViewById(R.id.last_btn).setClickable(true);
				findViewById(R.id.next_btn).setClickable(true);
				videoView.setVideoPath(lecture.filePath);
				videoView.requestFocus();
				
				bindAudioListener(false,PROGRESS_CHANGED_OFFLINE);
				videoView.start();
				
				return;
			}
		} 
		
		LogUtil.d("url----->",lecture.url);
		//在线播放
		videoView.setVideoURI(Uri.parse(lecture.url));
		videoView.requestFocus();
	    // The online path does not call start here; onPrepared starts playback.
	    bindAudioListener(true,PROGRESS_CHANGED_ONLINE);

	}
	
	/**
	 * 绑定监听器，在线or离线
	 * @param isOnline
	 */
	private void bindAudioListener(final boolean isOnline,final int msgWhat) {
		
		/* 给按钮绑定监听器 */
		playBtn.setOnClickListener(new PlayControlListener(msgWhat));
		// Both buttons toggle play and pause through the same logic.
		pauseBtn.setOnClickListener(new PlayControlListener(msgWhat));
		
		/* 视频播放异常捕获 */
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				videoView.stopPlayback();
				isPrepared = false;
				new AlertDialog.Builder(AudioActivity.this).setTitle("对不起").setMessage("音频播放失败，请稍候重试").setPositiveButton("知道了", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						videoView.stopPlayback();
						finish();
					}
				}).setCancelable(true)
				.show();
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
		
		/* 缓冲进度条 */
		if(isOnline) {
			// A spinner is appended to videoLayout while the stream loads.
			ProgressBar pBar = new ProgressBar(AudioActivity.this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
			videoLayout.addView(pBar,params);
		}
		
		/* 视频加载完毕后的事件 */
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				if(isOnline) {
					// Hides whatever child sits at index 6, which is the spinner when the layout
					// already held six children; with no such child, last/next stay unclickable.
					View view = videoLayout.getChildAt(6);
					if(view != null) {
						view.setVisibility(View.INVISIBLE);
						findViewById(R.id.last_btn).setClickable(true);
						findViewById(R.id.next_btn).setClickable(true);
					} 
				}
				duration = videoView.getDuration();
				durationTv.setText(getFormatTime(duration));
				// A saved position within 1.5 s of the end restarts from 0; e.g. duration 60000
				// and myDuration 59000 give 1000, so playback starts over.
				if(duration - lecture.myDuration < 1500) lecture.myDuration = 0;
				videoView.start();
				isPrepared = true;
				// isPrepared is set before seeking, so later programmatic seek bar updates are no
				// longer ignored by onProgressChanged.
				videoView.seekTo(lecture.myDuration);
				playBtn.setImageResource(R.drawable.srudy_video_suspend);
				// Starts the polling loop in myHandler.
				myHandler.sendEmptyMessage(msgWhat);
			}
		});
		
		/* 视频播放完的事件 */
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// On completion the audio is rewound, isOver becomes 2 and the reset position is
				// reported online or stored offline.
				currentPosition = duration;
				playBtn.setImageResource(R.drawable.srudy_video_play);
				videoView.seekTo(0);
				lecture.myDuration = 0;
				pauseBtn.setVisibility(View.VISIBLE);
				lecture.isOver = 2;
				if(app.isNetworkAvalible(AudioActivity.this)) 
					realTimeProgressUpdate(lecture.courseId,lecture.lectureId,lecture.myDuration,lecture.maxDuration,lecture.isOver);
				else 
					offlineProgressUpdate(lecture.lectureId, lecture.myDuration, lecture.maxDuration,lecture.isOver);
				if(!seekBar.isEnabled()) seekBar.setEnabled(true);
			}
		});
		
		/* 进度条监听器 */
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mDragging = false;
				// Seeks to the position computed during the drag and restarts polling.
				videoView.seekTo(currentPosition);
				myHandler.sendEmptyMessage(msgWhat);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				mDragging = true;
				// Polling stops during a drag so the handler does not move the thumb under the
				// finger.
				myHandler.removeMessages(msgWhat);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
				// Before preparation, only user drags update the time label.
				if(!fromUser&&!isPrepared) return;
				// The long cast avoids int overflow; e.g. duration 300000 and progress 250 give
				// 75000 ms.
				currentPosition = (int) ((long) duration * progress / 1000);
				// While isOver is 1, a drag cannot go past the furthest point played; e.g.
				// maxDuration 60000 clamps 75000 to 60000.
				if(lecture.isOver == 1 && currentPosition > lecture.maxDuration) currentPosition = lecture.maxDuration;
				hasplayedTv.setText(getFormatTime(currentPosition));
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending polls so the handler does not touch the views after destruction.
		myHandler.removeCallbacksAndMessages(null);
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		playBtn.setImageResource(R.drawable.srudy_video_play);
		videoView.pause();
		StatService.onPause(this);
	}
	
	class PlayControlListener implements View.OnClickListener {
		
		private int msgWhat;
		
		public PlayControlListener(int msgWhat) {
			this.msgWhat = msgWhat;
		}

		@Override
		public void onClick(View view) {
			// The position is read before toggling, so a pause records where playback stopped.
			currentPosition = videoView.getCurrentPosition();
			if(videoView.isPlaying()) {
				videoView.pause();
				pauseBtn.setBackgroundResource(R.xml.video_pause_btn_selector);
				pauseBtn.setVisibility(View.VISIBLE);
				if(myHandler.hasMessages(msgWhat)) myHandler.removeMessages(msgWhat);
				playBtn.setImageResource(R.drawable.srudy_video_play);
			} else {
				pauseBtn.setVisibility(View.GONE);
				videoView.start();
				// The hasMessages check keeps a second polling loop from starting.
				if(!myHandler.hasMessages(msgWhat)) myHandler.sendEmptyMessage(msgWhat);
				playBtn.setImageResource(R.drawable.srudy_video_suspend);
				if(!videoView.hasFocus()) videoView.requestFocus();
			}
		}
	}
	
	Handler myHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			int cur = 0;
			// Before onPrepared duration is 0; skipping avoids dividing by zero.
			if(duration == 0) return;
			switch(msg.what) {
			case PROGRESS_CHANGED_ONLINE: {
				cur  = videoView.getCurrentPosition();
				// Per-mille of the duration; e.g. cur 45000 of 180000 gives 250.
				int pos = (int) (1000L * cur / duration);
				seekBar.setProgress(pos);
				int bufferPercent =  videoView.getBufferPercentage();
				// The buffer percentage (0 to 100) is scaled by 10 to match the 0 to 1000 range.
				seekBar.setSecondaryProgress(bufferPercent * 10);
				hasplayedTv.setText(getFormatTime(cur));
				// The poll reschedules itself only while cur lies within 0 to duration; otherwise
				// the loop ends.
				if(duration > 0 && cur <= duration && cur >= 0) {
					sendEmptyMessageDelayed(PROGRESS_CHANGED_ONLINE,FLUSH_PROGRESS_GAP);
					if(cur > 0) lecture.myDuration = cur;
				} 
				break;
			}
			case PROGRESS_CHANGED_OFFLINE: {
				cur  = videoView.getCurrentPosition();
				int pos = (int) (1000L * cur / duration);
				seekBar.setProgress(pos);
				hasplayedTv.setText(getFormatTime(cur));
				if(duration > 0 && cur <= duration && cur >= 0) {
					sendEmptyMessageDelayed(PROGRESS_CHANGED_OFFLINE,FLUSH_PROGRESS_GAP);
					if(cur > 0) lecture.myDuration = cur;
				} 
				break;
			}
			default:break;
			}
			// maxDuration keeps the furthest position reached.
			if(cur > lecture.maxDuration) lecture.maxDuration = cur;
			if(mDragging) return;
			// A report is sent when the position is more than 8 s from the last one; e.g. last 0
			// and cur 8200 report and set last to 8200. The overlay layouts are then hidden.
			if(Math.abs(last - cur) > 8000 && cur > 0) {
				lecture.myDuration = cur;
				last = cur;
				if(app.isNetworkAvalible(AudioActivity.this)) 
					realTimeProgressUpdate(lecture.courseId,lecture.lectureId,lecture.myDuration,lecture.maxDuration,lecture.isOver);
				else 
					offlineProgressUpdate(lecture.lectureId, lecture.myDuration, lecture.maxDuration,lecture.isOver);
				controLayout.setVisibility(View.INVISIBLE);
				indicateLayout.setVisibility(View.INVISIBLE);
				upDownLayout.setVisibility(View.INVISIBLE);
			} 
		}
	};
}
