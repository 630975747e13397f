/*
 * Builds a floating movie player panel with three parts: a tappable title bar, a framed video
 * surface, and a bottom control row with a play/pause button, a seek bar and an elapsed/total time
 * label. The inner MoviePlayer surface creates the MediaPlayer only once its surface exists. It
 * then sets the seek bar range to the duration in milliseconds and starts two periodic jobs:
 * SeekRunner on a single-thread scheduled executor copies the playback position into the seek bar
 * and playTime, and runnableMeasureTime on the main-thread handler redraws the time label from
 * playTime. The fields status, playTime and durationTime are shared by the listeners and both
 * jobs. Callers construct the layout, attach it with setMovieLayout and detach it with
 * removeMovieLayout.
 */
package zaltaro.gui;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import belsato.client.R;

import zaltaro.MainActivity;
import zaltaro.StoreData;

public class MoviePlayerLayout {

	private MainActivity mainActivity;
	private ViewGroup parentView;
	
	private LinearLayout baseLayout;
	private FrameLayout titleBarFrame;
	private TextView title, author;
	private FrameLayout frame;
	private MoviePlayer moviePlayer;
	private ImageButton controllButton;
	private SeekBar seekBar;
	private TextView spentTime;
	
	private final static String TAG = "MovieLayout.java";
	private ScheduledExecutorService scheduledEx;
	private SurfaceHolder sHolder;
	private int durationTime;
	private long playTime;
	private static final int THREAD_RUNNING_INTERVAL = 100; // msec
	private Handler handler = new Handler();
	private String subject = "";
	/**
	 * Single play/pause flag; each toggle path changes it together with the button image so the
	 * icon always shows the opposite action.
	 */
	private int status = STATUS_PLAYER_PLAY;
	private static final int STATUS_PLAYER_PLAY = 0;
	private static final int STATUS_PLAYER_PAUSE = 1;
	
	public MoviePlayerLayout(MainActivity mAct, String moviTitle) {
		mainActivity = mAct;
		subject = moviTitle;
		int displayHeight = StoreData.getDisplayHeight();
		int displayWidth = StoreData.getDisplayWidth();
		// Fits a 4:3 box into 70% of the display height, falling back to 70% of the width when too
		// wide; e.g. 800x1280 gives height 896 and width 1194, which exceeds 800, so width becomes
		// 560 and height 420.
		int height = (int)(0.7 * StoreData.getDisplayHeight());
		int width = height * 640 / 480;
		if(width > StoreData.getDisplayWidth()) {
			width = (int)(0.7 * StoreData.getDisplayWidth());
			height = width * 480 / 640;
		}
		
		// ベースレイアウトの作成
		baseLayout = new LinearLayout(mainActivity);
		LinearLayout.LayoutParams baseLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,	LinearLayout.LayoutParams.MATCH_PARENT);
		baseLayout.setLayoutParams(baseLayoutParams);
		baseLayout.setGravity(Gravity.CENTER);
		baseLayout.setOrientation(LinearLayout.VERTICAL);
		
		// タイトルバー(フレーム)の作成
		titleBarFrame = new FrameLayout(mainActivity);
		// The extra 12 pixels match the 6-pixel padding on each side of the player frame, so the
		// title bar lines up with the frame below it.
		FrameLayout.LayoutParams titleBarFrameLayout = new FrameLayout.LayoutParams(
				width + 12, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleBarFrame.setLayoutParams(titleBarFrameLayout);
		// タッチリスナーの設定
		titleBarFrame.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
		        if(event.getAction() == MotionEvent.ACTION_UP) {
		    		if(status == STATUS_PLAYER_PLAY) {
		    			moviePlayer.mediaPlayer.pause();
		    			controllButton.setImageResource(R.drawable.play);
		    			status = STATUS_PLAYER_PAUSE;
		    		}
		        	mainActivity.getMovieHandler().movieHandleDialog();
		        }
				return true;
			}
		});
		titleBarFrame.setBackgroundColor(Color.argb(200, 82, 111, 181));
		baseLayout.addView(titleBarFrame);
		
		// タイトルバーの作成
		LinearLayout titleBar = new LinearLayout(mainActivity);
		LinearLayout.LayoutParams titleBarLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleBar.setLayoutParams(titleBarLayoutParams);
		titleBar.setPadding(6, 6, 6, 0);
		titleBarFrame.addView(titleBar);
		
		// タイトルの作成
		title = new TextView(mainActivity);
		LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleLayoutParams.weight = 1;
		title.setLayoutParams(titleLayoutParams);
		title.setTextAppearance(mainActivity, android.R.style.TextAppearance_Medium);
		title.setText(subject);
		title.setMaxLines(1);
		title.setHorizontallyScrolling(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
		titleBar.addView(title);
		
		// 作者(?)の作成
		author = new TextView(mainActivity);
		LinearLayout.LayoutParams authorLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		author.setLayoutParams(authorLayoutParams);
		author.setMaxWidth(width / 2);
		author.setTextAppearance(mainActivity, android.R.style.TextAppearance_Medium);
		author.setText(" / author(仮)");
		author.setMaxLines(1);
		author.setHorizontallyScrolling(true);
		author.setEllipsize(TextUtils.TruncateAt.END);
		titleBar.addView(author);

		// フレームの作成
		frame = new FrameLayout(mainActivity);
		FrameLayout.LayoutParams frameLayout = new FrameLayout.LayoutParams(
				width + 12, height + 12);
		frame.setLayoutParams(frameLayout);
		// タッチリスナーの設定
		frame.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
		        if(event.getAction() == MotionEvent.ACTION_UP) {
		    		if(status == STATUS_PLAYER_PLAY) {
		    			moviePlayer.mediaPlayer.pause();
		    			controllButton.setImageResource(R.drawable.play);
		    			status = STATUS_PLAYER_PAUSE;
		    		}
		        	mainActivity.getMovieHandler().movieHandleDialog();
		        }
				return true;
			}
		});
		frame.setBackgroundColor(Color.argb(200, 82, 111, 181));
		baseLayout.addView(frame);
		
		// プレイヤーの作成
		FrameLayout player = new FrameLayout(mainActivity);
		FrameLayout.LayoutParams playerLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		player.setLayoutParams(playerLayout);
		player.setPadding(6, 6, 6, 6);
		frame.addView(player);
		
		// プレイヤー描画部の作成
		moviePlayer = new MoviePlayer(mainActivity, moviTitle);
		LinearLayout.LayoutParams movieLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		moviePlayer.setLayoutParams(movieLayoutParams);
		moviePlayer.setZOrderMediaOverlay(true);
		player.addView(moviePlayer);
		
		// コントローラーの作成
		LinearLayout controller = new LinearLayout(mainActivity);
		FrameLayout.LayoutParams controllerLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Overlays the controls on the bottom of the video, with margins proportional to the
		// display; a 1280-pixel-wide display gives about 10-pixel side margins.
		controllerLayout.gravity = Gravity.BOTTOM;
		controllerLayout.setMargins(
				(int)(0.008 * displayWidth), (int)(0.013 * displayHeight), 
				(int)(0.008 * displayWidth), (int)(0.013 * displayHeight));
		controller.setLayoutParams(controllerLayout);
		controller.setOrientation(LinearLayout.HORIZONTAL);
		player.addView(controller);
		
		// 再生/一時停止ボタンの作成
		controllButton = new ImageButton(mainActivity);
		LinearLayout.LayoutParams controllButtonLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		controllButtonLayout.gravity = Gravity.CENTER_VERTICAL;
		controllButton.setLayoutParams(controllButtonLayout);
		controllButton.setImageResource(R.drawable.pause);
		controllButton.setBackgroundColor(Color.argb(200, 255, 255, 255));
		// Toggles between pausing and starting the player according to status, keeping the icon
		// and flag in step.
		controllButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(status == STATUS_PLAYER_PLAY) {
					moviePlayer.mediaPlayer.pause();
					controllButton.setImageResource(R.drawable.play);
					status = STATUS_PLAYER_PAUSE;
				} else {
					moviePlayer.mediaPlayer.start();
					controllButton.setImageResource(R.drawable.pause);
					status = STATUS_PLAYER_PLAY;
				}
			}
		});
		controller.addView(controllButton);
		
		// シークバーの作成
		seekBar = new SeekBar(mainActivity);
		LinearLayout.LayoutParams seekBarLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		seekBarLayout.weight = 1;
		seekBarLayout.gravity = Gravity.CENTER_VERTICAL;
		seekBar.setLayoutParams(seekBarLayout);
		seekBar.setProgress(0);
		seekBar.setPadding(
				(int)(0.013 * displayWidth), 0, 
				(int)(0.013 * displayWidth), 0);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
    		public void onStartTrackingTouch(SeekBar seekBar) {
    		}
    		// Progress is a position in milliseconds because the max is set to the duration. Only
    		// user drags seek, so the setProgress calls from SeekRunner (fromUser false) do not
    		// loop back into seekTo. While paused the label is refreshed here, because
    		// runnableMeasureTime skips updates unless playing.
    		public synchronized void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    			if(fromUser){
        			moviePlayer.mediaPlayer.seekTo(progress);
        			playTime = progress;
        			if(status == STATUS_PLAYER_PAUSE) {
            			spentTime.setText(getPlayTimeText(playTime) + " / " + getPlayTimeText(durationTime));
        			}
    			}
    		}
    		public void onStopTrackingTouch(SeekBar seekBar) {
    		}
    	});
		controller.addView(seekBar);
		
		// 再生時間の作成
		spentTime = new TextView(mainActivity);
		LinearLayout.LayoutParams spentTimeParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		spentTimeParams.gravity = Gravity.CENTER_VERTICAL;
		spentTime.setLayoutParams(spentTimeParams);
		spentTime.setPadding(
				(int)(0.004 * displayWidth), (int)(0.004 * displayWidth), 
				(int)(0.004 * displayWidth), (int)(0.004 * displayWidth));
		spentTime.setTextAppearance(mainActivity, android.R.style.TextAppearance_Medium);
		spentTime.setText("00:00 / 00:00");
		spentTime.setBackgroundColor(Color.argb(160, 0x00, 0x00, 0x00));
		controller.addView(spentTime);
		
	}
	
	// 配置関数
	public void setMovieLayout(ViewGroup parent) {
		// Stores the parent so removeMovieLayout can later detach baseLayout from it.
		this.parentView = parent;
		parentView.addView(baseLayout);
	}
	
	// 配置の解除
	public void removeMovieLayout() {
		// The baseLayout null check makes repeated calls only clear the viewing flag. The first
		// call stops the SeekRunner schedule and then detaches the views, which takes down the
		// surface so its surfaceDestroyed callback releases the player.
		mainActivity.setViewingMovie(0);
		if(baseLayout != null) {
			scheduledEx.shutdownNow();
			baseLayout.removeAllViews();
			parentView.removeView(baseLayout);
			baseLayout = null;
			MainActivity.updateGUI();
			MainActivity.updateHELP();
		}
	}
	
	/**
     * 経過時間をテキストに変換するための関数.
     */
	public String getPlayTimeText(long milisec) {
		String result = "";
		float spent = ((float)milisec) / 1000;
		if(spent != 0) {
			if(spent >= 3600) {
				float hour = spent / 3600;
				float minute = (int)spent / 60 % 60;
				float second = (int)spent % 60;
				result = String.format("%d:", (int)hour)
						+ String.format("%02d:", (int)minute)
						+ String.format("%02d", (int)second);
			} else if(spent >= 60) {
				float minute = spent / 60;
				float second = (int)spent % 60;
				result = String.format("%02d:", (int)minute)
						+ String.format("%02d", (int)second);
			} else {
				result = "00:" + String.format("%02d", (int)spent);
			}
		} else {
			result = "00:00";
		}
		return result;
	}
	
	// ムービーの縦横の取得関数
	public int getVideoWidth() {
		return moviePlayer.mediaPlayer.getVideoWidth();
	}
	public int getVideoHeight() {
		return moviePlayer.mediaPlayer.getVideoHeight();
	}
	
	// ムービーの修正関数
	public void setEditedData(int color, String movieTitle, String movieAuthor) {
		// タイトルのみを変更する
		title.setText(movieTitle);
	}
	
	// ムービープレイヤー
	private class MoviePlayer extends SurfaceView implements SurfaceHolder.Callback{
		private MediaPlayer mediaPlayer = null;
		private MainActivity mainActivity;
		private String path;
		
		/**
		 * Registers this view as its own surface callback so playback starts only when a drawable
		 * surface exists; the constructor also creates the executor that surfaceCreated schedules
		 * on.
		 */
		private MoviePlayer(MainActivity mAct, String filePath) {
			super(mAct);
			mainActivity = mAct;
			path = filePath;
			sHolder = getHolder();
			sHolder.addCallback(this);
			// Push-buffer type is what old Android versions required for video surfaces; newer
			// versions set it automatically and ignore this call.
			sHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			scheduledEx = Executors.newSingleThreadScheduledExecutor();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// ムービーの再生
			try{
				// MediaPlayer.create prepares the player synchronously and returns null on
				// failure, in which case nothing is scheduled and the controls stay at 00:00.
				mediaPlayer = MediaPlayer.create(mainActivity, Uri.parse(path), sHolder);
				if(mediaPlayer == null) {
					Log.e(TAG, String.format("Cannot play %s", path));
					return;
				}
				// Restarts from the beginning on completion, so the movie loops, and resets the
				// elapsed time shown in the label.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						playTime = 0;
						handler.post(runnableMeasureTime);
						mediaPlayer.start();
					}
				});
				durationTime = mediaPlayer.getDuration();
				seekBar.setMax(durationTime);
				spentTime.setText("00:00 / " + getPlayTimeText(durationTime));
				// Starts polling the position immediately and then every 100 ms on the executor's
				// background thread.
				scheduledEx.scheduleAtFixedRate(new SeekRunner(), 0, THREAD_RUNNING_INTERVAL, TimeUnit.MILLISECONDS);
				playTime = 0;
				// Starts the self-reposting label refresh loop on the main thread before playback
				// begins.
				handler.post(runnableMeasureTime);
				mediaPlayer.start();
				status = STATUS_PLAYER_PLAY;
				controllButton.setImageResource(R.drawable.pause);
				
			}catch(IllegalStateException e) {
				Log.e(TAG, String.format("IllegalStateException @ %s", path));
			}
			
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Removing the pending refresh stops the label loop before the player is stopped,
			// reset and released; setting it to null marks that no player is live.
			if(mediaPlayer != null) {
				handler.removeCallbacks(runnableMeasureTime);
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}
	
	/**
	 * Reposts itself every 100 ms until surfaceDestroyed removes it, redrawing the label only
	 * while playing.
	 */
	private Runnable runnableMeasureTime = new Runnable() {
		public void run() {
			if(status == STATUS_PLAYER_PLAY) {
				spentTime.setText(getPlayTimeText(playTime) + " / " + getPlayTimeText(durationTime));
			}
			handler.postDelayed(runnableMeasureTime, THREAD_RUNNING_INTERVAL);
	    	return;
		}
	};
	
	/**
	 * Runs on the executor thread, turning the current position in milliseconds into seek bar
	 * progress and into the playTime read by runnableMeasureTime.
	 */
	class SeekRunner implements Runnable{
		public SeekRunner(){}
		public void run() {
			int cPosition = moviePlayer.mediaPlayer.getCurrentPosition();
			seekBar.setProgress(cPosition);
			playTime = cPosition;
			return;
		}
	};
	
}
