/*
 * Shows a launch screen that works out how the app was started, loads a remote content list plus
 * local favorite and history lists, checks each new entry's image URL, measures download speed,
 * then opens MainActivity and finishes. onCreate stores the launch mode in StoreData, and run()
 * does the loading on a background thread started from onStart. That thread posts numbered
 * messages to ProgressDialogHandler, which updates the bar and labels on the main thread.
 * Lifecycle callbacks and the back key set flags that run() checks at the end to decide whether to
 * open MainActivity.
 */
package zaltaro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import belsato.client.R;

/**
 * Implements Runnable so that run() below serves as the body of the loader thread created in
 * onStart.
 */
public class SplashActivity extends Activity implements Runnable {

	private final static String TAG = "SplashActivity";
	/**
	 * Both ctx and sAct point to this activity; they are handed to FileManager and A3SList from
	 * the loader thread.
	 */
	private Context ctx = this;
	private SplashActivity sAct = this;

	private ProgressBar progress;
	private TextView progressing;
	private TextView text;
	private Handler progressDialogHandler;
	/**
	 * num and max are read and written only by the handler: message 0 sets max, message 1 advances
	 * num, and messages 2 to 4 reset num.
	 */
	private int  num = 0;
	private int  max = 0;

	private Thread thread;
	private Uri uri;

	// デフォルトのコンテンツリスト取得先
	static final String DEFAULT_URL = "http://belsato.example/product/ucwin/VC/BelsaToContentsList.xml";

	private A3SList serverList;
	private A3SList favoriteList;
	private A3SList historyList;

	/**
	 * Each flag is set by onStop, threadEnd, the back key or onUserLeaveHint and cleared in
	 * onRestart; if any is true when run() finishes, MainActivity is not started.
	 */
	private boolean onStopCalled = false;
	private boolean threadDestroy = false;
	private boolean backKeyTapped = false;
	private boolean onUserLeaveHintCalled = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		// Must come before setContentView, which is only reached further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// intentを取得して、起動方法（ランチャーから or URLリンクから（a3slist://からの起動とa3s://からの起動を含む））を取得してstoreDataに格納
		Intent i = getIntent();
		uri = null;
		if(i.getAction() != null){
			if(Intent.ACTION_VIEW.equals(i.getAction())){
				uri = i.getData();
				if(uri.toString().startsWith("a3slist://")){
					StoreData.setUri(uri);
					StoreData.setIntent("a3slist://");
				}else if(uri.toString().startsWith("a3s://")){
					StoreData.setUri(uri.toString()); // a3s://の場合は文字列として保存
					StoreData.setIntent("a3s://");
				}else{
					Log.d(TAG, "SYSTEM EXIT!!");
					System.exit(0);//予期せぬインテントを受けた場合はシステム終了する
				}
			}else if(i.getAction().equals("RESTART")){
				if(StoreData.getIntent().equals("a3slist://"))
					uri = StoreData.getUri();
				else if(StoreData.getIntent().equals("a3s://")){// a3s://の場合は起動方法をそのまま維持する
				}
				else
					StoreData.setIntent("icon");
			}else{
				StoreData.setIntent("icon");
			}
		}else{
			StoreData.setIntent("icon");
		}
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		disp.getMetrics(metrics);
		// The height is saved and also sizes the logo, so on a 1920-pixel-tall screen the logo
		// gets 960 pixels.
		int disp_height = metrics.heightPixels;
		int disp_width = metrics.widthPixels;

		// display_heightとdisplay_widthを取得し、それぞれ縦横の長さを保存
		StoreData.setDisplayHeight(disp_height);
		StoreData.setDiaplayWidth(disp_width);

		if(!StoreData.getIntent().equals("a3s://")){ // a3s以外の場合

			//プログレスダイアログの設定
			progressDialogHandler =  new ProgressDialogHandler();
			LinearLayout base = new LinearLayout(this);
			LayoutParams basePrams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			base.setLayoutParams(basePrams);
			base.setOrientation(LinearLayout.VERTICAL);
			base.setGravity(Gravity.CENTER);
			ImageView image = new ImageView(this);
			LayoutParams imagePrams = new LayoutParams(LayoutParams.WRAP_CONTENT,  (int)(disp_height*0.5));
			imagePrams.weight = 1;
			image.setLayoutParams(imagePrams);
			image.setImageResource(R.drawable.logo);
			base.addView(image);
			text = new TextView(this);
			LayoutParams textPrams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			text.setLayoutParams(textPrams);
			text.setTextAppearance(this,android.R.style.TextAppearance_Large);
			text.setText(" ");
			base.addView(text);
			// Starts as a determinate 0 to 100 bar; message 7 later switches it to indeterminate.
			progress = new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
			LayoutParams progressPrams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			progress.setLayoutParams(progressPrams);
			progress.setIndeterminate(false);
			progress.setMax(100);
			progress.setProgress(0);
			base.addView(progress);
			progressing = new TextView(this);
			LayoutParams progressingPrams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			progressing.setLayoutParams(progressingPrams);
			progressing.setTextAppearance(this,android.R.style.TextAppearance_Large);
			progressing.setText("0/100");
			base.addView(progressing);
			setContentView(base);
		}
	}

	/**
	 * Clearing the flags lets a loader that is still running, or a new one, move on to
	 * MainActivity after the user comes back.
	 */
	@Override
	protected void onRestart(){
		super.onRestart();
		Log.i(TAG, "onRestart");
		onStopCalled = false;
		threadDestroy = false;
		backKeyTapped = false;
		onUserLeaveHintCalled = false;
	}

	@Override
	protected void onStart(){
		super.onStart();
		Log.i(TAG, "onStart");
		// プログレスダイアログ表示中に非同期でデータの読みこみを行う
		// A loader still running from before onRestart carries on, with its flags reset.
		if(thread == null || !thread.isAlive()){
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Runs the stages in a fixed order (server list, favorites, history, image URL checks, speed
	 * test), then opens MainActivity unless a flag blocks it, and finishes in every case.
	 */
	public void run(){
		Log.i(TAG, String.format("Splash activity thread start with intent %s", StoreData.getIntent()));
	    // コンテンツリスト取得し、お気に入り（favoriteList）と履歴（histroyList）を読み込む
		if(StoreData.getIntent().equals("a3slist://") || StoreData.getIntent().equals("icon")){
			Message m;
			m = new Message();
			m.what = 2;
			progressDialogHandler.sendMessage(m);
			String url = "";
			if(StoreData.getIntent().equals("a3slist://")){
				url = uri.toString();
				if(url.startsWith("a3slist://") && !url.equals("a3slist://")) {
					url = url.replaceFirst("a3slist://", "http://");
				}else if(url.equals("a3slist://")){
					url = DEFAULT_URL; // a3slist://のあとに何も指定していない場合はデフォルトのURLの値がセットされるようにする
				}
			}else if(StoreData.getIntent().equals("icon")){
				url = DEFAULT_URL;
			}
			Log.i(TAG, String.format("Downloading list from %s", url));
			// The handler is passed so FileManager can report progress while the downloaded text
			// is turned into the server list.
			serverList = new A3SList(sAct, url, FileManager.OpenAsString(ctx, url, sAct.getProgressDialogHandler(), 16));
			StoreData.setA3SListServer(serverList);
			m = new Message();
			m.what = 5;
			progressDialogHandler.sendMessage(m);
			try{
				// Each stage ends with message 5 and a 300 ms pause; an interrupt from threadEnd
				// lands here and ends the whole process.
				Thread.sleep(300);
			} catch(InterruptedException e){
				Log.e(TAG, "Thread is interrupted");
				System.exit(0);
			}
			Log.i(TAG, "Loading favorites");
			m = new Message();
			m.what = 3;
			progressDialogHandler.sendMessage(m);
			favoriteList = new A3SList(sAct, "favorite.xml", FileManager.OpenAsString(ctx, "favorite.xml", sAct.getProgressDialogHandler(), 1));
			StoreData.setA3SListFavorite(favoriteList);
			m = new Message();
			m.what = 5;
			progressDialogHandler.sendMessage(m);
			try{
				Thread.sleep(300);
			} catch(InterruptedException e){
				Log.e(TAG, "Thread is interrupted");
				System.exit(0);
			}
			Log.i(TAG, "Loading history");
			m = new Message();
			m.what = 4;
			progressDialogHandler.sendMessage(m);
			historyList = new A3SList(sAct, "history.xml", FileManager.OpenAsString(ctx, "history.xml", sAct.getProgressDialogHandler(), 1));
			StoreData.setA3SListHistory(historyList);
			m = new Message();
			m.what = 5;
			progressDialogHandler.sendMessage(m);
			try{
				Thread.sleep(300);
			} catch(InterruptedException e){
				Log.e(TAG, "Thread is interrupted");
				System.exit(0);
			}
			Log.i(TAG, "Loading images");
			// New entries are counted first so each message 6 can report done out of total.
			int total_new = 0;
			for(int i=0; i<serverList.size(); i++)
				if(serverList.get(i).getIsNew())
					total_new++;
			m = new Message();
			m.what = 6;
			m.arg1 = 0;
			m.arg2 = total_new;
			int done = 0;
			progressDialogHandler.sendMessage(m);
			long responseTimeSum = 0;
			int  responseTimeNum = 0;
			Bitmap bitmap = null;
			for(int ii=0; ii<serverList.size(); ii++){
				if(serverList.get(ii).getIsNew()){

					// test server
					try{
						long start = System.currentTimeMillis();
						HttpURLConnection con = (HttpURLConnection)(new URL(serverList.get(ii).getImage())).openConnection();
						con.setRequestMethod( "HEAD" );
						if(con.getResponseCode() == HttpURLConnection.HTTP_OK){
							long stop = System.currentTimeMillis();
							responseTimeSum += stop - start;
							responseTimeNum++;
						}else{
							// URL not available, change the image url to ""
							serverList.get(ii).setImage("");
						}
					} catch (Exception e){
						serverList.get(ii).setImage("");
					}

					// dummy operation to load image
					
					bitmap = serverList.get(ii).getBitmap();
					done++;
					m = new Message();
					m.what = 6;
					m.arg1 = done;
					m.arg2 = total_new;
					progressDialogHandler.sendMessage(m);
				}
			}

                       // The guard avoids dividing by zero when no check succeeded; the stored
                       // response time is then left as it was. With 120 ms and 80 ms it stores
                       // 100.
                       if (responseTimeNum > 0)
			       StoreData.setResponseTime(responseTimeSum / responseTimeNum);
			
			Log.i(TAG, "Speed test");
			m = new Message();
			m.what = 7;
			m.arg1 = 0;
			progressDialogHandler.sendMessage(m);
			// The measured rate reaches StoreData inside TestConnectionSpeed; failures are only
			// logged there.
			TestConnectionSpeed(ctx, StoreData.getSpeedTestURL(), progressDialogHandler); 
		}else if(StoreData.getIntent().equals("a3s://")){
			favoriteList = new A3SList(sAct, "favorite.xml", FileManager.OpenAsString(ctx, "favorite.xml", null, 1));
			StoreData.setA3SListFavorite(favoriteList);
			historyList = new A3SList(sAct, "history.xml", FileManager.OpenAsString(ctx, "history.xml", null, 1));
			StoreData.setA3SListHistory(historyList);
		}
		Intent i = new Intent(ctx, MainActivity.class);
		try{
			// A Main screen opens only if the user has not left, pressed back, or had the activity
			// stopped or destroyed during loading.
			if(!threadDestroy && !onStopCalled && !backKeyTapped && !onUserLeaveHintCalled){
				Log.d(TAG, "Screen transition (Splash --> Main)");
				startActivity(i);
			}
		}catch (Exception e){
			Log.e(TAG, "Screen transition is failed (Splash --> Main).");
		}
		// Only the first matching reason is logged, checked in the order home, back, destroy,
		// stop.
		if(threadDestroy || onStopCalled || backKeyTapped || onUserLeaveHintCalled){
			if(onUserLeaveHintCalled){
				Log.d(TAG, "Don't transition to MainActivity because Home key was tapped");
			}else if(backKeyTapped){
				Log.d(TAG, "Don't transition to MainActivity because bask key was tapped");
			}else if(threadDestroy){
				Log.d(TAG, "Don't transition to MainActivity because onDestroy() was called");
			}else if(onStopCalled){
				Log.d(TAG, "Don't transition to MainActivity because onStop() was called");
			}
		}else{
			Log.d(TAG, "Thread is properly ended");
		}
		finish();
	}

	/**
	 * Opens the URL with 5-second connect and read timeouts and no cache, and reads it to the end
	 * in 8192-byte chunks. It adds up bits, posts the running rate as message 7 after each chunk,
	 * and returns false if opening or reading fails.
	 */
	private boolean TestConnectionSpeed(Context ctx, String targetUrl, Handler progressDialogHandler){
		InputStream openStream=null;
		try{
			//Set up URL
			URL myUrl = new URL(targetUrl);
			//Open connection and set timeout
			HttpURLConnection urlconnect = (HttpURLConnection) myUrl.openConnection();
			urlconnect.setConnectTimeout(5000);
			urlconnect.setReadTimeout(5000);
			//Disable cache
			urlconnect.setUseCaches(false);
			//Open InpuStream
			openStream = urlconnect.getInputStream();
		} catch (Exception e){
			try{
				openStream = null;
				Log.i("Exception", String.format("[SplashActivity.java, TestConnectionSpeed] File %s can not be downloaded from HTTP", targetUrl));
			} catch (Exception painT1) {
				Log.e("Exception", "[SplashActivity.java, TestConnectionSpeed] Exception occured");
				return false;
			}
	    }
		try{
			// The stream is null here when the connection could not be opened above.
			if(openStream == null){
				Log.e("Exception", String.format("[SplashActivity.java, TestConnectionSpeed] File %s can not be opened", targetUrl));
				return false;
			}
			int bufferSize = 8192;
			byte buf[] = new byte[bufferSize];
			int totallen = 0;
			long start = System.currentTimeMillis();
			while(true){
				int len = openStream.read(buf);
				if(len == -1){
					break;
				}
				totallen = totallen + len*8;
				long now = System.currentTimeMillis();
				Message msg = new Message();
				msg.what = 7;
				// Bits per second so far: 8192 bytes after 100 ms gives 65536 bits and 655360,
				// shown as "655.4 Kbps".
				msg.arg1 = (int)(totallen*1000.0/(now-start));
				progressDialogHandler.sendMessage(msg);
			}
			long now = System.currentTimeMillis();
			// 1048576 bytes in 2000 ms gives 8388608 bits, 4194304 bits per second, and 4.0
			// stored.
			StoreData.setMbps((int)(totallen*1000.0/(now-start))/1048576.0f);
		} catch (Exception e){
			Log.e("Exception","[SplashActivity.java, TestConnectionSpeed] Exception occured");
			return false;
		}
		return true;
	}

	public ProgressDialogHandler getProgressDialogHandler(){
		return (ProgressDialogHandler)progressDialogHandler;
	}

	/**
	 * Created in onCreate, so its messages run on the main thread, where the views may be touched.
	 */
	class ProgressDialogHandler extends Handler{
		private ProgressDialogHandler(){}

		public void handleMessage(Message msg){
			if(msg.what == 0){
				// 全アセット数
				max = ((msg.arg1 - 6)/9) * 25 + 6 + 5;
			}else if(msg.what == 1){
				// 現在のアセット数
				num++;
				// With num 43 and max 86 this gives 50; the clamps keep the bar within 0 to 100.
				int p = (int)((float)num / (float)max * 100);
				if(p < 0) p = 0;
				if(p > 100) p = 100;
				progress.setProgress(p);
				progressing.setText(p + "/100");
			}else if(msg.what == 2){
				num = 0;
				progress.setProgress(0);
				text.setText(R.string.L_MENU_LOADING_CONTENT_LIST);
			}else if(msg.what == 3){
				num = 0;
				progress.setProgress(0);
				text.setText(R.string.L_MENU_LOADING_FAVORITE);
			}else if(msg.what == 4){
				num = 0;
				progress.setProgress(0);
				text.setText(R.string.L_MENU_LOADING_HISTORY);
			}else if(msg.what == 5){
				progress.setProgress(100);
				progressing.setText(R.string.L_MENU_COMPLETED);
			}else if(msg.what == 6){
				// With no new entries the first message is 0/0; the float result is NaN, which the
				// int cast turns into 0.
				progress.setProgress((int)(msg.arg1*100.0f / msg.arg2));
				text.setText(R.string.L_MENU_PREPARING_CONTENTS);
				progressing.setText(String.format("%d/%d",msg.arg1,msg.arg2));
			}else if(msg.what == 7){
				// Stays indeterminate from here on, while the label follows each new rate.
				progress.setIndeterminate(true);
				text.setText(R.string.L_MENU_EVALUATING_SPEED);
				// msg.arg1 has data rate in bits per second
				progressing.setText(String.format("%.1f Kbps", msg.arg1 / 1000.0));
			}
		}
	}

	/**
	 * Interrupting makes the loader's next sleep throw, which ends the process; the flag blocks
	 * the move to MainActivity if run() gets there first.
	 */
	private void threadEnd(){
		if(thread.isAlive()){
			Log.d(TAG, "thread is interrupted for calling onDestroy()");
			thread.interrupt();
		}
		threadDestroy = true;
	}


	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
		// Once stopped, run() will finish the splash without opening MainActivity.
		onStopCalled = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		threadEnd();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e){
		int nKey = e.getKeyCode();
		// Only the first back press is logged and flagged; the event still goes to the default
		// handling.
		if(!backKeyTapped && nKey == KeyEvent.KEYCODE_BACK){
			Log.d(TAG, "back key is tapped");
			backKeyTapped = true;
		}
		return super.dispatchKeyEvent(e);
	}

	@Override
	public void onUserLeaveHint(){
		super.onUserLeaveHint();
		Log.i(TAG, "onUserLeaveHint");
		// Called when the user leaves, for example with the Home key; run() then skips opening
		// MainActivity.
		onUserLeaveHintCalled = true;
	}
}
