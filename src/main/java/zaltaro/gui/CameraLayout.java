/*
 * Builds a camera panel for MainActivity. The constructor opens a camera, preferring back-facing,
 * and on success builds a framed preview under a black waiting overlay; on failure it posts a
 * warning dialog. The CameraPreview surface starts the preview off the UI thread once its surface
 * changes, then swaps the overlay for a close button and lets a tap take a picture. The capture is
 * downscaled, recompressed, shown in place of the preview and kept with a timestamp title for the
 * getters. The UI thread and the preview task share the camera field and guard starting and
 * releasing it with this object's lock.
 */
package zaltaro.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import belsato.client.R;

import zaltaro.MainActivity;
import zaltaro.StoreData;

public class CameraLayout {
	
	private MainActivity mainActivity;

	private LinearLayout baseLayout = null;
	protected Camera camera;
	private FrameLayout canvas;
	private CameraPreview cameraPreview;

	private LinearLayout waiting; 
	private Button button;
	
	private ViewGroup parentView;

	/**
	 * JPEG bytes of the last picture, recompressed at quality 80; null until a picture has been
	 * taken.
	 */
	private byte[] photo;
	/**
	 * Title for the photo, set to the capture time formatted as yyyyMMdd_HHmmss; empty until then.
	 */
	private String subject = "";
	
	public static final String TAG = "CameraLayout.java";

	private static int CAMERA_LAUNCH_FAILED = 0;
	private static int CAMERA_USED_ANOTHER_APP = 1;
	private static int CAMERA_CANNOT_FOUND = 2;
	/**
	 * Static, so the last failure reason is shared by every instance; getCameraInstance and the
	 * preview task set it, and the dialog runnable reads it.
	 */
	private static int cameraLaunchFailedReason = CAMERA_LAUNCH_FAILED;
	
	/* 撮影画像を縮小する際の最大サイズ */
	private static int MAX_WIDTH = 1024; 
	/**
	 * Bounds used to pick the decode sample size, e.g. a 3264x2448 capture gives max(3264/1024,
	 * 2448/768) = max(3, 3) = 3.
	 */
	private static int MAX_HEIGHT = 768;

	

	public CameraLayout(final MainActivity mAct) {
		mainActivity = mAct;

		// getCameraID returns -1 when the device has no camera, and getCameraInstance turns that
		// into a null camera with reason CAMERA_CANNOT_FOUND.
		camera = getCameraInstance(getCameraID());

		if( camera != null ){
			// Border width around the preview is 1% of display height, clamped to 2..8 pixels; a
			// 1280-pixel-high display gives 12, clamped to 8.
			int margin = (int) (0.01 * StoreData.getDisplayHeight());
	        if( margin<2 ) margin=2;
	        if( margin>8 ) margin=8;

	        baseLayout = new LinearLayout(mainActivity);
	        LinearLayout.LayoutParams baseLayoutParams = new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.FILL_PARENT,
	                LinearLayout.LayoutParams.FILL_PARENT);
	        baseLayout.setLayoutParams(baseLayoutParams);
	        baseLayout.setGravity(Gravity.TOP | Gravity.RIGHT);
	        baseLayout.setOrientation(LinearLayout.VERTICAL);

	        FrameLayout frame = new FrameLayout(mainActivity);
	        // The preview aims for half the display height at 4:3; if that is wider than half the
	        // display, it is recomputed from 40% of the width. On an 800-wide, 1280-high display,
	        // h=640 and w=853 > 400, so w=320 and h=240.
	        int h = (int) (0.5 * StoreData.getDisplayHeight());
	        int w = 4*h/3;
			if( w > (int) (0.5*StoreData.getDisplayWidth()) )
			{
		        w = (int) (0.4 * StoreData.getDisplayWidth());
		        h = 3*w/4;
			}
	        FrameLayout.LayoutParams frameLayout
	        	= new FrameLayout.LayoutParams(w+2*margin, h+2*margin);
	        frame.setLayoutParams(frameLayout);
	        frame.setBackgroundColor(Color.argb(255, 82, 111, 181));
	        baseLayout.addView(frame);
	        	/* 明るい青 */

	        LinearLayout layout = new LinearLayout(mainActivity);
	        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.FILL_PARENT,
	                LinearLayout.LayoutParams.FILL_PARENT);
	        layout.setLayoutParams(layoutParams);
	        layout.setPadding(margin, margin, margin, margin);
	        frame.addView(layout);

	        canvas = new FrameLayout(mainActivity);
	        FrameLayout.LayoutParams canvasLayoutParams = new FrameLayout.LayoutParams(
	        										LayoutParams.FILL_PARENT,
	        										LayoutParams.FILL_PARENT);
	        canvas.setLayoutParams(canvasLayoutParams);
	        layout.addView(canvas);

	        cameraPreview = new CameraPreview(mainActivity);
	        LinearLayout.LayoutParams cameraLayoutParams = new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.FILL_PARENT,
	                LinearLayout.LayoutParams.FILL_PARENT);
	        cameraPreview.setLayoutParams(cameraLayoutParams);
	        // Layers this surface above any other SurfaceView's surface in the window, though
	        // still behind the window itself.
	        cameraPreview.setZOrderMediaOverlay(true);
	        canvas.addView(cameraPreview);

	        // This black overlay with spinner and launch message sits over the preview in the same
	        // FrameLayout until StartPreview's onPostExecute removes it.
	        waiting = new LinearLayout(mainActivity);
	        LinearLayout.LayoutParams waitingLayoutParams = new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.FILL_PARENT,
	                LinearLayout.LayoutParams.FILL_PARENT);
	        waiting.setLayoutParams(waitingLayoutParams);
	        waiting.setOrientation(LinearLayout.HORIZONTAL);
	        waiting.setGravity(Gravity.CENTER);
	        waiting.setBackgroundColor(Color.BLACK);
	        canvas.addView(waiting);

	        ProgressBar progressSpinner = new ProgressBar(
	        		mainActivity, null, android.R.attr.progressBarStyle);
	        FrameLayout.LayoutParams progressSpinnerLayoutParams =
	        		new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
	        									LayoutParams.WRAP_CONTENT);
	        progressSpinner.setLayoutParams(progressSpinnerLayoutParams);
	        waiting.addView(progressSpinner);

	        TextView text = new TextView(mainActivity);
	        FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT);
	        text.setLayoutParams(textLayoutParams);
	        text.setText(R.string.L_CAMERA_LAUCH_DIALOG);
	        text.setTextAppearance(mainActivity,
	        									android.R.style.TextAppearance_Medium);
	        // Smaller text is used on displays shorter than the StoreData threshold.
	        if (StoreData.getDisplayHeight() < StoreData.getDiaplayHeightIsSmall()) {
	        	text.setTextAppearance(mainActivity,android.R.style.TextAppearance_Small);
	        }
	        waiting.addView(text);

	        // The button is built here but only added to baseLayout once the preview has started;
	        // tapping it asks the activity to delete the photo sender.
	        button = new Button(mainActivity);
	        LinearLayout.LayoutParams bLayout = new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.WRAP_CONTENT,
	                LinearLayout.LayoutParams.WRAP_CONTENT);
	        button.setLayoutParams(bLayout);
	        button.setText(R.string.L_CLOSE);

	        button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		    		mainActivity.deletePhotoSender();
				}
	        });
		}
		else{
			// No panel is built on failure, so baseLayout stays null and setCameraLayout and
			// removeCameraLayout leave the views alone.
			failedCameraLaunchDialog();
		}
	}
	
    private int getCameraID()
    {
        // Three passes pick the camera: the first back-facing one, else the first front-facing
        // one, else index 0 when any camera exists; -1 only when the device reports no cameras.
        final int CAMERA_TYPE_UNKNOWN = -1;
        int defaultCameraId = CAMERA_TYPE_UNKNOWN;
        int numberOfCameras = Camera.getNumberOfCameras();

        Camera.CameraInfo info = new Camera.CameraInfo();

        // Find the ID of the default camera
        for (int i = 0; i < numberOfCameras; i++)
        {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
            {
                defaultCameraId = i;
                break;
            }
        }
        if (defaultCameraId == CAMERA_TYPE_UNKNOWN)
        {
            for (int i = 0; i < numberOfCameras; i++)
            {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                {
                    defaultCameraId = i;
                    break;
                }
            }
        }
            // Reached only when cameras exist but none reports back or front facing; unknown
            // facing codes are logged and camera 0 is used.
            if( numberOfCameras>0 && defaultCameraId==CAMERA_TYPE_UNKNOWN ){
                defaultCameraId = 0;

                for (int i = 0; i < numberOfCameras; i++) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing != Camera.CameraInfo.CAMERA_FACING_BACK &&
                            info.facing != Camera.CameraInfo.CAMERA_FACING_FRONT) {

                        Log.e(TAG, String.format("Found unknown type of camera (type code: %d)", info.facing));
                    }
                }
            }

        return defaultCameraId;
    }

	/** カメラインスタンスの取得 */
	private Camera getCameraInstance(final int cameraID){
		// Writes the camera field as well as returning it, so callers see the same value either
		// way; on failure both are null.
		camera = null;

        if (cameraID != -1)
        {

		try{
			camera = Camera.open(cameraID);
		}
		catch( RuntimeException e){
				// Camera.open reports a failure to connect, such as a camera held by another
				// process, with RuntimeException; that case is recorded as in use by another app.
				cameraLaunchFailedReason = CAMERA_USED_ANOTHER_APP;
				Log.e(TAG, "RuntimeException @ getCameraInstance");
		}
		catch( Exception e){
				cameraLaunchFailedReason = CAMERA_LAUNCH_FAILED;
				Log.e(TAG, "Exception @ getCameraInstance");
		}
        }
        else
        {
            cameraLaunchFailedReason = CAMERA_CANNOT_FOUND;
            Log.e(TAG, "No camera has found @ getCameraInstance");
        }

		return camera;
	}
	
	private synchronized void failedCameraLaunchDialog(){
		// Posted to MainActivity.handler so the dialog is built on that handler's thread, since
		// this can also be called from StartPreview's background thread.
		MainActivity.handler.post(new Runnable() {
			public void run() {
				TextView alertCaptionText = new TextView(mainActivity);
				LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams
										(			
												LinearLayout.LayoutParams.FILL_PARENT, 
												LinearLayout.LayoutParams.WRAP_CONTENT );
				alertTextLayout.gravity=Gravity.TOP;
				alertCaptionText.setLayoutParams(alertTextLayout);
				alertCaptionText.setGravity(Gravity.CENTER|Gravity.TOP);
				alertCaptionText.setTextAppearance(mainActivity,
											android.R.style.TextAppearance_Large);

				AlertDialog alert =  new AlertDialog.Builder(mainActivity)
									.setView(alertCaptionText)
									.create();
				alert.setTitle(R.string.L_WARNING);
	            // The message is chosen from the static reason as it stands when the runnable
	            // runs, not when it was posted.
	            if(cameraLaunchFailedReason == CAMERA_USED_ANOTHER_APP){
	            	alertCaptionText.setText
	            			(
	            				mainActivity.getString(R.string.L_CAMERA_NOTIFY_LAUNCH_FAILED_USED_ANOTHER_APP)
	            			);
	            }
	            else if(cameraLaunchFailedReason == CAMERA_CANNOT_FOUND){
	            	alertCaptionText.setText
	            			(
	            				mainActivity.getString(R.string.L_CAMERA_NOTIFY_LAUNCH_FAILED_NOT_FOUND_AVAILABLE_CAMERA)
	            			);
	            }
	            else{
	            	alertCaptionText.setText
	            			(
	            				mainActivity.getString(R.string.L_CAMERA_NOTIFY_LAUNCH_FAILED)
	            			);
	            }
				alert.setButton
					(
						mainActivity.getString(R.string.L_CLOSE),
						new DialogInterface.OnClickListener() {

							// Closing returns the photo handler to PHOTO_STATUS_FREE and refreshes
							// the GUI and help, but only when a photo handler exists.
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
                                if( mainActivity.getPhotoHandler()!=null ) {
                                    mainActivity.getPhotoHandler().setPhotoMode(PhotoHandler.PHOTO_STATUS_FREE);
                                    MainActivity.updateGUI();
                                    MainActivity.updateHELP();
                                }
							}

						}
				);
				// Neither back nor an outside tap dismisses it, so only the close button runs the
				// reset above.
				alert.setCancelable(false);
				alert.setCanceledOnTouchOutside(false);
				alert.show();
			}
		});
	}

	/** カメラレイアウトを親ビューに追加する */
	public void setCameraLayout(final ViewGroup parent) {
		// Must be called before removeCameraLayout when the panel was built, since removal uses
		// parentView.
		parentView = parent;
		if(baseLayout!=null)
			parentView.addView(baseLayout);
	}
	
	/** レイアウトを削除する */
	public synchronized void removeCameraLayout(){
		if(baseLayout!=null){
			// Releasing under the same lock as StartPreview means a preview that is still starting
			// finishes before the camera is released.
			if(camera!=null){
				camera.release();
				camera = null;
			}
			baseLayout.removeAllViews();
			parentView.removeView(baseLayout);
			// Nulling baseLayout makes repeated calls do nothing and tells a late onPostExecute
			// not to add the button.
			baseLayout=null;
		}
	}
	
	/** カメラプレビュークラス */
	private class CameraPreview extends SurfaceView 
								implements SurfaceHolder.Callback {
		private SurfaceHolder sHolder;

		/**
		 * True while a tap may take a picture: set once the preview has started and cleared when a
		 * capture arrives.
		 */
		private boolean takenPicture = false;

		/* An AsyncTask runs once, so each surfaceChanged starts a new one. */
		class StartPreview extends AsyncTask<Void, Void, Void>
        {
			@Override
			protected Void doInBackground(Void... params) {
				// The UI thread releases the camera under the same lock, so it is either gone
				// before this starts or stays open until the preview has started.
				synchronized (CameraLayout.this) {
					// A null camera means it was released or could not be reopened in
					// surfaceChanged, so nothing is started.
					if (camera == null)
						return null;
					try {
						// Stopping first lets a repeated surfaceChanged rebind the preview to the
						// current holder.
						camera.stopPreview();
						camera.setPreviewDisplay(sHolder);
						camera.startPreview();
					} catch ( final IOException e) {
						Log.e(TAG,"IOException @ surfaceCreated");
						// The preview cannot show: the panel closes and the failure is reported.
						cameraLaunchFailedReason = CAMERA_LAUNCH_FAILED;
						// deletePhotoSender goes through the handler rather than running on this
						// background thread.
						MainActivity.handler.post(new Runnable() {
							public void run() {
								mainActivity.deletePhotoSender();
							}
						});
						failedCameraLaunchDialog();
					}
				}
				return null;
			}

			// Runs on the UI thread. baseLayout may already be null if the layout was removed
			// before the preview finished starting, and a restarted preview has its button.
			protected void onPostExecute(Void result) {
			    if(baseLayout!=null && button.getParent()==null){
					canvas.removeView(waiting);
					baseLayout.addView(button);
			    }
			    takenPicture = true;
            }
		};

		/* 撮影時のコールバック */
		private Camera.PictureCallback takePictureListener 
								= new Camera.PictureCallback() {

			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				// Uses the callback's camera parameter; stops the preview and blocks further taps
				// while the capture is processed.
				camera.stopPreview();
				takenPicture = false;

				// With a null buffer nothing further happens, and the preview and taps stay off.
				if( data != null ){
					SimpleDateFormat dateFormat
						= new SimpleDateFormat("yyyyMMdd_HHmmss");
					String fileName = dateFormat.format(new Date());

					ByteArrayOutputStream out;
					try{
                        BitmapFactory.Options opts = new
                                                   BitmapFactory.Options();
                        // inJustDecodeBounds に true を設定して解析
                        opts.inJustDecodeBounds = true;
                        //　画像の読み込み
                        BitmapFactory.decodeByteArray(
                                    data, 0, data.length, opts);
                        // Integer ratios to the bounds, and the larger one wins so both sides fit.
                        // An 800x600 capture gives 0, which BitmapFactory treats like 1, meaning
                        // no scaling.
                        opts.inSampleSize =
                                Math.max(opts.outWidth/MAX_WIDTH,
                                opts.outHeight/MAX_HEIGHT);
                        // inJustDecodeBounds に false を設定します
                        opts.inJustDecodeBounds = false;
                        // 縮小画像をビットマップに変換します
                        Bitmap bitmap =
                             BitmapFactory.decodeByteArray(
                                                   data, 0,
                                                   data.length, opts);

						out = new ByteArrayOutputStream();
						// These recompressed bytes, not the camera's own data, become the stored
						// photo.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80 ,out);
						photo = out.toByteArray();
						subject = fileName;
						out.close();

						// Reached only after photo and subject are set, so the edit dialog opened
						// there can read them.
						showTakenPhoto(bitmap);
					}catch(final IOException e){
						Log.e(TAG,"IOException @ takePictureListener");
						// On an IOException the preview restarts and taps are re-enabled so
						// another capture can be tried.
						takenPicture = true;
						camera.startPreview();
					}
				}
            }
		};

		/* コンストラクタ */
		public CameraPreview(final MainActivity mAct) {
		    super(mAct);
			// Assigns the outer field, the same activity the outer constructor already stored.
			mainActivity = mAct;

			/* サーフェイスホルダーの生成 */
			setFocusable(true);
		    sHolder = getHolder();  
		    sHolder.addCallback(this);
		    // Push-buffer type is what camera previews need; newer platforms set it automatically
		    // and ignore this call.
		    sHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		/**
		 * サーフェイス生成時に呼ばれるメソッド(プレビューの開始は
		 * surfaceChangedで行う)
		 * @param holder . サーフェイスホルダー
		 */
		public void surfaceCreated(SurfaceHolder holder) {
		}

		/**
		 * サーフェイスの表示が変化したときに呼ばれるメソッド
		 * @param holder . サーフェイスホルダー
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, 
									int width, int height){
			// With no surface there is nothing to bind, so no preview task starts.
			if (sHolder.getSurface() == null){
				// surface does not exist
				Log.e(TAG,
					"preview surface does not exist @ surfaceChanged");
				return;
			}
			else{
				// プレビューの開始はUIスレッド外で行う
				if(camera == null)
					camera = getCameraInstance(getCameraID());
				// The camera is reopened here if surfaceDestroyed released it; StartPreview then
				// binds it off the UI thread, and does nothing if reopening failed.
				new StartPreview().execute();
			}

		}
		/** カメラを壊す際に呼ばれるメソッド */
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Releasing here and nulling the field keeps removeCameraLayout from releasing the
			// same camera twice, and the lock keeps it from a preview that is still starting.
			synchronized (CameraLayout.this) {
				if(camera!=null){
					camera.stopPreview();
					camera.release();
					camera = null;
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				// Taps are ignored until the preview has started and after a capture begins; the
				// close button is hidden while capturing.
				if( takenPicture == true ){
					button.setVisibility(View.GONE);
					camera.takePicture(null, null, takePictureListener);
				}
			}
			return true;
		}

	}
	

	/**
	 * Swaps the live preview for an ImageView of the downscaled bitmap in the same canvas, then
	 * opens the activity's edit dialog with the timestamp title and an empty second argument.
	 */
	public void showTakenPhoto(final Bitmap bitmap){

		/* 撮影した写真を表示する */
		canvas.removeView(cameraPreview);
		ImageView image = new ImageView(mainActivity);
		LinearLayout.LayoutParams imageLayoutParams =
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT);
		image.setLayoutParams(imageLayoutParams);
		image.setImageBitmap(bitmap);
		canvas.addView(image);

		mainActivity.createPhotoEditDialog(subject,"");
	}

	/**
	 * Null until a picture has been taken; returns the field's own array.
	 */
	public byte[] getPhotoByteArrayJPG(){
		return photo;
	}
	
	public String getPhotoTitle(){
		return subject;
	}
}
