/*
 * Opens the device camera and builds a panel with a bordered 4:3 preview, a recording indicator,
 * an elapsed-time label and a close button. Touching the preview toggles recording. The first
 * touch sets up a MediaRecorder that writes an MP4 file to external storage and starts a timer
 * that refreshes the label every 100 ms. The second touch stops the recorder, loads the file into
 * a byte array, removes the panel and passes the file path to the activity's movie edit dialog.
 * The camera field is shared with the inner preview class: it is released when the surface is
 * destroyed and opened again when a surface appears. If the camera cannot be opened, no views are
 * built and a warning dialog is shown.
 */
package zaltaro.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import belsato.client.R;

import zaltaro.MainActivity;
import zaltaro.StoreData;

public class MovieCameraLayout {

  public static final String TAG = "MovieCameraLayout.java";
  
  private MainActivity mainActivity;

  private LinearLayout baseLayout;
  private FrameLayout canvas;
  private Button button;
  private ImageView rec;
  private TextView spentTime;
  
  /**
   * Shared with MoviePreview; it is null after a failed open and between surfaceDestroyed and the
   * next surfaceChanged.
   */
  protected Camera camera;
  private MoviePreview moviePreview;

  /**
   * Recording size and frame rate passed to MediaRecorder in initializeMovieSettings.
   */
  private static int MAX_WIDTH = 640;
  private static int MAX_HEIGHT = 480;
  private static int FRAME_RATE = 30;
  
  /**
   * subject is the file name chosen by createPath and movie holds the recorded bytes read back in
   * endProcess; both stay null until a recording starts or ends.
   */
  private String subject;
  private byte[] movie;

  private ViewGroup parentView;
  
  /**
   * Bound to the thread that constructs this object; the elapsed-time runnable reposts itself
   * here.
   */
  private Handler handler = new Handler();
  
  public long startTime;

  public MovieCameraLayout(MainActivity mAct) {
    
    this.mainActivity = mAct;

    // getCameraInstance also writes the field, so this line only stores the same value again.
    camera = getCameraInstance();

    if(camera != null){
    
      int displayWidth = StoreData.getDisplayWidth();

      baseLayout = new LinearLayout(mainActivity);
      LinearLayout.LayoutParams baseLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
          LinearLayout.LayoutParams.FILL_PARENT);
      baseLayout.setLayoutParams(baseLayoutParams);
      
      baseLayout.setGravity(Gravity.RIGHT | Gravity.TOP);
      baseLayout.setOrientation(LinearLayout.VERTICAL);
      
      FrameLayout frame = new FrameLayout(mainActivity);
      // The preview is half the display height with a 4:3 width; for a display height of 720 this
      // gives 360 x 480, and the frame is 372 x 492 so that the 6-pixel padding below shows a blue
      // border.
      int height = (int)(StoreData.getDisplayHeight() * 0.5);
      int width = ((height * 4) / 3);
      FrameLayout.LayoutParams frameLayout = new FrameLayout.LayoutParams(width + 12, height + 12);
      frame.setLayoutParams(frameLayout);
      frame.setBackgroundColor(Color.argb(255, 82, 111, 181));
      baseLayout.addView(frame);
      
      LinearLayout layout = new LinearLayout(mainActivity);
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
      LinearLayout.LayoutParams.FILL_PARENT);
      layout.setLayoutParams(layoutParams);
      layout.setPadding(6, 6, 6, 6);

      frame.addView(layout);
      
      canvas = new FrameLayout(mainActivity);
      FrameLayout.LayoutParams canvasLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
      LinearLayout.LayoutParams.FILL_PARENT);
      canvas.setLayoutParams(canvasLayoutParams);

      layout.addView(canvas);

      moviePreview = new MoviePreview(mainActivity);
      LinearLayout.LayoutParams cameraLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
          LinearLayout.LayoutParams.FILL_PARENT);
      moviePreview.setLayoutParams(cameraLayoutParams);
      // Places the preview surface in the media-overlay layer so it is drawn above an ordinary
      // media surface in the same window.
      moviePreview.setZOrderMediaOverlay(true);

      canvas.addView(moviePreview);
      
      rec = new ImageView(mainActivity);
      FrameLayout.LayoutParams recImageParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      recImageParams.gravity = Gravity.LEFT | Gravity.TOP;
      rec.setLayoutParams(recImageParams);
      // The padding is 0.4% of the display width, for example 5 pixels on a display 1280 pixels
      // wide, truncated by the int cast.
      rec.setPadding((int)(displayWidth * 0.004), (int)(displayWidth * 0.004), (int)(displayWidth * 0.004), (int)(displayWidth * 0.004));
      rec.setImageResource(R.drawable.rec);
      rec.setVisibility(View.INVISIBLE);

      canvas.addView(rec);
      
      spentTime = new TextView(mainActivity);
      FrameLayout.LayoutParams spentTimeParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      spentTimeParams.setMargins((int)(displayWidth * 0.004), (int)(displayWidth * 0.004), (int)(displayWidth * 0.004), (int)(displayWidth * 0.004));
      spentTimeParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
      spentTime.setLayoutParams(spentTimeParams);
      spentTime.setPadding((int)(displayWidth * 0.004), (int)(displayWidth * 0.004), (int)(displayWidth * 0.004), (int)(displayWidth * 0.004));
      spentTime.setTextAppearance(mainActivity, android.R.style.TextAppearance_Medium);
      spentTime.setText("00:00");
      spentTime.setBackgroundColor(Color.argb(200, 0, 0, 0));        

      canvas.addView(spentTime);
      
      button = new Button(mainActivity);
      LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      button.setLayoutParams(buttonLayout);
      button.setText(R.string.L_CLOSE);
      button.setOnClickListener(new View.OnClickListener(){
  
        @Override
        public void onClick(View v) {
          // Stops any recording first; endProcess already removes the panel, so the following
          // removeCameraLayout finds baseLayout null and does nothing.
          moviePreview.endProcess();
          removeCameraLayout();
        }
      });
  
      baseLayout.addView(button);
      
    }
    else {
      
      // No views are created in this branch, so baseLayout stays null.
      failedCameraLaunchDialog();
    }

  }

  /**
   * Camera.open opens the default back-facing camera; any exception is logged and null is
   * returned.
   */
  private Camera getCameraInstance() {
    camera = null;
    try {
      camera = Camera.open();
    }
    catch(Exception e) {
      // カメラがオープンに失敗した場合
      Log.e(TAG, "Exception @ getCameraInstance");
    }

    return camera;
  }

  private synchronized void failedCameraLaunchDialog()
  {
    // The dialog is built and shown inside a runnable posted to MainActivity.handler; closing it
    // refreshes the GUI and the help display.
    MainActivity.handler.post( new Runnable()
    {
      @Override
      public void run()
      {
        
        TextView alertCaptionText = new TextView(mainActivity);
        LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
  
        alertTextLayout.gravity = Gravity.TOP;
  
        alertCaptionText.setLayoutParams(alertTextLayout);
        alertCaptionText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        alertCaptionText.setTextAppearance(mainActivity, android.R.style.TextAppearance_Large);
  
        AlertDialog alert = new AlertDialog.Builder(mainActivity).setView(alertCaptionText).create();
  
        alert.setTitle(R.string.L_WARNING);
        alertCaptionText.setText(mainActivity.getString(R.string.L_CAMERA_NOTIFY_LAUNCH_FAILED));
  
        alert.setButton(mainActivity.getString(R.string.L_CLOSE), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
            
            MainActivity.updateGUI();
            MainActivity.updateHELP();
          }
        });
  
        alert.show();
      }
    });
  }

  /**
   * Keeps the parent so that removeCameraLayout can detach the panel from it later.
   */
  public void setCameraLayout(ViewGroup parent) {
    parentView = parent;
    parentView.addView(baseLayout);
  }

  public void removeCameraLayout() {
    // Setting baseLayout to null makes later calls no-ops, so the close button and endProcess can
    // both call this.
    if (baseLayout != null) {
      baseLayout.removeAllViews();
      parentView.removeView(baseLayout);
      baseLayout = null;
    }
  }

  public byte[] getMovieByteArray() {
    return movie;
  }

  public String getPhotoTitle() {
    return subject;
  }
  
  private Runnable runnableMeasureTime = new Runnable() {
    
    @Override
    public void run() {
      
      // Elapsed seconds as a float; 90 s gives minute 1.5 and second 0.5 * 60 = 30, shown as
      // "01:30", and 5400 s gives hour 1.5, minute 30 and second 0, shown as "1:30:00".
      float spentSec = (float)(System.currentTimeMillis() - startTime) / 1000;
      
      String timeStr;
      
      // Zero only when no whole millisecond has passed since startTime.
      if(spentSec != 0)
      {
        if(spentSec >= 3600)
        {
          float hour = spentSec / 3600;
          float minute = (hour - (int)hour) * 60;
          float second = (minute - (int)minute) * 60;
          timeStr = String.format("%d:", (int)hour) + String.format("%02d:", (int)minute) + String.format("%02d", (int)second);
        }
        else if(spentSec >= 60)
        {
          float minute = spentSec / 60;
          float second = (minute - (int)minute) * 60;
          timeStr = String.format("%02d:", (int)minute) + String.format("%02d", (int)second);
        }
        else
        {
          timeStr = "00:" + String.format("%02d", (int)spentSec);
        }
      }
      else
      {
        timeStr = "00:00";
      }
      
      spentTime.setText(timeStr);
        
      // Reschedules itself every 100 ms until endProcess or recordingFailed removes it from the
      // handler.
      handler.postDelayed(runnableMeasureTime, 100);
    }
  };

  private class MoviePreview extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder holder;
    protected MediaRecorder mediaRecorder;
    private String filePath = "";
    private boolean isRecording = false;
    
    public MoviePreview(MainActivity mAct) {
      
      super(mAct);
      holder = this.getHolder();
      holder.addCallback(this);
      // Push-buffer surfaces are what older Android versions require for a camera preview.
      holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
      
    }

    /**
     * The preview is stopped before the new surface is attached and restarted after. An
     * IOException here closes the panel and reports the failure.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      
      // A surface made again after surfaceDestroyed gets the camera back.
      if (camera == null)
        camera = getCameraInstance();
      // The preview is stopped before the new holder is attached and started again afterwards.
      try {
        camera.stopPreview();
        camera.setPreviewDisplay(holder);
        camera.startPreview();
      } catch (IOException e) {
        Log.e(TAG, "IOException @ surfaceChanged");
        MainActivity.handler.post(new Runnable() {
          @Override
          public void run() {
            mainActivity.deleteMovieSender();
          }
        });
        failedCameraLaunchDialog();
      }
    }

    /**
     * The camera is released here; surfaceChanged opens it again if the surface comes back.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
      // Leaves camera null, and surfaceChanged opens it again when a new surface arrives.
      camera.stopPreview();
      camera.release();
      camera = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // Only ACTION_DOWN toggles recording; returning true claims every event, so the rest of the
      // gesture comes to this view as well.
      if (event.getAction() == MotionEvent.ACTION_DOWN){

        if (!isRecording){
          isRecording = true;
          rec.setVisibility(View.VISIBLE);
          initializeMovieSettings();
        }
        else{
          endProcess();
          // Called after endProcess, when filePath refers to the file that has just been written
          // back.
          mainActivity.createMovieEditDialog(filePath);
        }
      }

      return true;
    }
    
    private void endProcess(){
      
      // The recorder exists only while recording, so without it the method goes straight to the
      // camera and UI reset below.
      if(mediaRecorder != null){
       
        try {
          mediaRecorder.stop();
        } catch (RuntimeException e) {
          // Stopped before any frame was recorded.
          Log.e(TAG, String.format("RuntimeException @ endProcess (%s)", filePath));
        }
        // reset and then release free the recorder, and setting it to null lets a later call skip
        // this block.
        mediaRecorder.reset();
        mediaRecorder.release();
        mediaRecorder = null;
        
        try{
          File file = new File(filePath);
          FileInputStream fis = new FileInputStream(file);
          BufferedInputStream bis = new BufferedInputStream(fis);
          DataInputStream dis = new DataInputStream(bis);
  
          // The buffer is sized to the whole file through an int cast, and readFully either fills
          // it or throws an IOException.
          movie = new byte[(int) file.length()];

          dis.readFully(movie);
          fis.close();
          // The file is deleted and written again from movie, so filePath ends up holding exactly
          // the bytes kept in memory.
          file.delete();
          
          FileOutputStream foStream = new FileOutputStream(filePath);
          
          foStream.write(movie);
          foStream.close();
        }
        catch (FileNotFoundException e) {
          // ファイルが開けなかった時
          Log.e(TAG, String.format("FileNotFoundException @ runnableTakeMovie (%s)", filePath));
        }
        catch (IOException e) {
            // ファイル読み書き失敗時
            Log.e(TAG, String.format("IOException @ runnableTakeMovie (%s)", filePath));
          }
      }

      // Returns the camera to this process after the unlock done for the recorder, stops the
      // timer, hides the indicator and removes the panel.
      camera.lock();
      handler.removeCallbacks(runnableMeasureTime);
      isRecording = false;
      rec.setVisibility(View.INVISIBLE);
      removeCameraLayout();
    }
    
    private void initializeMovieSettings(){
      
      try {
        
        // The MediaRecorder calls follow the order its state machine requires: camera and source,
        // output format, encoder, output file, rate and size, preview surface, then prepare and
        // start.
        mediaRecorder = new MediaRecorder();
        
        // The camera must be unlocked before MediaRecorder can take it over.
        camera.unlock();
        
        mediaRecorder.setCamera(camera);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
        
        filePath = createPath();
        
        mediaRecorder.setOutputFile(filePath);
     
        mediaRecorder.setVideoFrameRate(FRAME_RATE);
        mediaRecorder.setVideoSize(MAX_WIDTH, MAX_HEIGHT) ;
        mediaRecorder.setPreviewDisplay(holder.getSurface());
        mediaRecorder.prepare();
        
        // The timer is only queued here and not run inline; startTime is set on the next line.
        handler.post(runnableMeasureTime);
        startTime = System.currentTimeMillis();
        
        mediaRecorder.start();

      } catch (IllegalStateException e) {
        Log.e(TAG, String.format("IllegalStateException @ initializeMovieSettings (%s)", filePath));
        recordingFailed();
      } catch (IOException e) {
        Log.e(TAG, String.format("IOException @ initializeMovieSettings (%s)", filePath));
        recordingFailed();
      }

    }

    /** Undoes initializeMovieSettings, so that the next touch starts recording again. */
    private void recordingFailed(){
      // Undoes setup so that isRecording is false and the next touch tries to record again.
      mediaRecorder.release();
      mediaRecorder = null;
      camera.lock();
      handler.removeCallbacks(runnableMeasureTime);
      isRecording = false;
      rec.setVisibility(View.INVISIBLE);
    }
    
    // ムービーを保存する
    // ファイルのパスを文字列にして返す
    private String createPath() {

      // Recordings go into a folder under the external storage root, which is created when it is
      // absent.
      File dir = Environment.getExternalStorageDirectory();

      File folder = new File(dir, "MovieTest");
      if (!folder.exists()) {
        folder.mkdir();
      }

      // File names come from the current time to the second in yyyyMMdd_HHmmss form plus ".mp4",
      // so two recordings started in the same second share one path.
      final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
      subject = dateFormat.format(new Date()) + ".mp4";
      return new File(folder, subject).getAbsolutePath();
    }
  }
  
}
