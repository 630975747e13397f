/*
 * Runs the client screen of a remote 3D session. It builds an overlay of top menu, main frame,
 * status bar and GPS panel over a video view, then connects to a server URL through the native
 * client and authenticates. It requests and parses a versioned project description, then opens the
 * video, data and audio streams. Most state lives in static fields, so the static entry points
 * dataCallback and disconnectCallback can reach it, with the instance reached through staticMain.
 * Notifications update the control, navigation, slide, discussion and photo flags and call
 * updateGUI, which posts updategui to the UI thread to recompute the status text, the control pad
 * and the menu buttons. Touches on the video become mouse, jump or move-mode commands in server
 * coordinates, or place and select discussions and photos.
 */
package zaltaro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

import belsato.client.R;

import zaltaro.gui.CameraLayout;
import zaltaro.gui.ControlsLayer;
import zaltaro.gui.DetectableKeyboardLinearLayout;
import zaltaro.gui.HomeMenu;
import zaltaro.gui.ImageViewButton;
import zaltaro.gui.InputDialog;
import zaltaro.gui.ListDialog;
import zaltaro.gui.MenuLayer;
import zaltaro.gui.MovieCameraLayout;
import zaltaro.gui.MovieEditDialog;
import zaltaro.gui.MovieHandler;
import zaltaro.gui.PhotoEditDialog;
import zaltaro.gui.PhotoHandler;
import zaltaro.gui.TopMenu;

/**
 * onCreate records each new instance in staticMain. Static methods cast it back to MainActivity to
 * reach instance fields such as display, currentDialog and videoSizeDialog.
 */
public class MainActivity extends Activity {
    /**
     * Native session object, created in onStart after the native library is loaded. Every command,
     * stream request and coordinate conversion in this class goes through it.
     */
    public static NativeA3sClient client;
    public static Utils utils;
    /**
     * Created in onStart. Static callbacks post their view changes through it, so those changes
     * run on the thread that created the views.
     */
    public static Handler handler;
    /**
     * Full-screen video view used as the content view. It stays hidden until the streams are
     * opened, and setStatusText only shows the status bar while it is visible.
     */
    public VideoDisplay display;
    /**
     * Created only when the project allows control. While it is null, the touch listener does
     * nothing but close the menu.
     */
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private static Permission permissions;
    private static ProjectInfo project;
    private static Discussion discussion;
    private static HelpLayer helpLayer;
    private static PhotoHandler photoHandler;
    private static PhotoEditDialog photoEditDialog;
    private static MovieHandler movieHandler;
    private static MovieEditDialog movieEditDialog;
    /**
     * Set by the password alert and the GPS notice. AlertAndFinishApplication and destroyMainGUI
     * dismiss it before showing a new alert or tearing the session down.
     */
    AlertDialog currentDialog;

    private ListDialog videoSizeDialog;
    private InputDialog dialogPassword;
    private static MenuLayer menuLayer;
    private HomeMenu homeMenu;


    private static ControlsLayer controlsLayer;
    private static TopMenu guiTopMenu;
    private static FrameLayout guiMainFrame;
    private static LinearLayout gui;
    private static LinearLayout guiUnderLinear;
    private static TextView guiStatusText;
    private static LinearLayout guiGPSLinear;
    private static TextView latitudeText;
    private static TextView longitudeText;
    private static TextView altitudeText;
    private static TextView tiltText;
    private static GPSClient gpsClient;
    private static TiltMagneticSensor tiltClient;

    private static String host;
    private static int port;
    private static String streamID;
    private static String splashIntent = "";

    /**
     * URL of the current session, with trailing slashes stripped by ConnectTo. Reconnect reuses
     * it, and the error messages embed it.
     */
    private static String connectedURL = "";
    /**
     * Message that disconnectCallback shows when the connection drops. ConnectTo sets a generic
     * one, and retrieve_project replaces it when a stream cannot be opened.
     */
    private static String connectionErrorString = "";
    /**
     * True from resetHomeMenu until returnHomeMenu runs, so disconnectCallback returns to the home
     * menu instead of reporting an error.
     */
    private static boolean resetingApplication = false;
    /**
     * Set once the project is parsed and the streams are open. It lets the status bar show, and it
     * makes a later disconnect count as a lost session.
     */
    private static boolean isDataRetrieved = false;
    /**
     * When false, onStop ends the process. returnHomeMenu sets it before handing over to
     * SplashActivity.
     */
    private static boolean doNotExitApp = false;
    /**
     * Set in onStop and cleared in onRestart. While it is set, AlertAndFinishApplication shows
     * nothing.
     */
    private static boolean onStoppedMainActivity = false;
    /**
     * Set from the project's conference section or from a conference notification.
     * retrieve_project then disconnects, and disconnectCallback only tears down the GUI.
     */
    private static boolean isConferenceStarted = false;
    /**
     * Number of failed passwords for the current connection. It is reset on every disconnect and
     * on every return home, and the third failure gives up.
     */
    private static int passwordAttempts = 0;

    /**
     * Double-tap toggle used outside free navigation. At 0 the next double tap sends spin and sets
     * 1; at 1 it sends look and sets 0.
     */
    private int movemode;
    /**
     * Last touch position, already converted to server coordinates. The mouse, jump and 3D
     * coordinate commands send it cast to short.
     */
    private int touchX = 0;
    private int touchY = 0;
    /**
     * Set when a press on the video was sent, so that moves are forwarded only while that press
     * lasts.
     */
    private boolean mouseDown;
    /**
     * Last control notification code. While it is CONTROL_NONE, updategui keeps the view-only
     * layout.
     */
    private static int userControl = Utils.UCW_NOTIFY_CONTROL_NONE;

    /**
     * Current navigation notification code, taken from the project status section and from
     * navigation notifications. updategui, help and the touch handlers compare it with the
     * UCW_NOTIFY_NAVIGATION values.
     */
    private static int navigationMode = 0;
    /**
     * Slide and discussion mode flags. Each change method sets one and calls updateGUI, and
     * nonzero editing, viewing or creating values block the other participate actions and touch
     * selection.
     */
    private static int editingSlide = 0;
    private static int viewingSlide = 0;
    private static int listingSlide = 0;
    /**
     * Raised instead of refetching when a list-change notification arrives while the matching list
     * is open. The same holds for updateDiscussionInfo and updatePhotoInfo, which are read through
     * their getUpdate methods.
     */
    private static int updateSlideInfo = 0;
    private static int creatingDiscussion = 0;
    private static int viewingDiscussion = 0;
    private static int listingDiscussion = 0;
    private static int updateDiscussionInfo = 0;


    /**
     * Photo counterparts of the slide flags. viewingPhoto at 1 keeps touches from reaching the
     * video and from selecting items.
     */
    private static int viewingPhoto = 0;
    private static int listingPhoto = 0;
    private static int updatePhotoInfo = 0;

    /**
     * Server version, packed with the major number in the high 16 bits and the minor in the low
     * bits. A value of 0 means the version section was not read.
     */
    private static int serverVersion = 0;

    /**
     * Start time in milliseconds and length in seconds of the current wait or control period.
     * updategui derives the seconds remaining from them.
     */
    private static long controlFrom = 0;
    private static int controlLength = 0;
    /**
     * Current activity instance. It is set in onCreate and read by every static method that needs
     * a context or instance fields.
     */
    static Activity staticMain;

    /**
     * Static fields outlive an activity instance within the process. onCreate therefore clears
     * them here, before the new instance builds its views, so that views and session objects from
     * an earlier instance are not picked up again.
     */
    public void mainActivityStaticValueInit() {
        Log.i("MainActivity", "mainActivityStaticValueInit");

        staticMain = null;
        client = null;
        gui = null;
        guiTopMenu = null;
        guiMainFrame = null;
        guiStatusText = null;
        menuLayer = null;
        utils = null;
        handler = null;
        project = null;
        permissions = null;
        controlsLayer = null;
        discussion = null;
        helpLayer = null;
        photoEditDialog = null;
        photoHandler = null;
        gpsClient = null;
        guiGPSLinear = null;
        guiUnderLinear = null;
        tiltClient = null;
        tiltText = null;

        splashIntent = "";
        connectedURL = "";

        resetingApplication = false;
        isDataRetrieved = false;

        passwordAttempts = 0;
        userControl = Utils.UCW_NOTIFY_CONTROL_NONE;
        navigationMode = 0;
        editingSlide = 0;
        viewingSlide = 0;
        creatingDiscussion = 0;
        viewingDiscussion = 0;
        listingDiscussion = 0;
        controlFrom = 0;
        controlLength = 0;
        serverVersion = 0;
        onStoppedMainActivity = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("MainActivity", "onCreate");
        mainActivityStaticValueInit();

        super.onCreate(savedInstanceState);
        // Set only after the reset, which had set it to null. From here on, static methods reach
        // this instance through it.
        staticMain = this;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i("MainActivity", "onRestart");
        // Clearing the stop flag lets AlertAndFinishApplication show dialogs again.
        onStoppedMainActivity = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("MainActivity", "onStart");

        // The native library has to be loaded before the first NativeA3sClient is built, because
        // its native methods are bound from that library.
        System.loadLibrary("a3snative");
        client = new NativeA3sClient();
        client.Init("XXXXX-XXXXX-XXXXX-XXXXX");

        permissions = new Permission();
        utils = new Utils();
        handler = new Handler();

        // The video view becomes the content view. The overlay built below is laid on top of it
        // with addContentView.
        display = new VideoDisplay(this, videoDisplayTouchListener(), this);
        setContentView(display);

        // Overlay column, from top to bottom: the top menu, the main frame, which takes all
        // remaining height through weight 1, and the status bar, which starts hidden.
        gui = new LinearLayout(this);
        gui.setOrientation(LinearLayout.VERTICAL);
        guiTopMenu = new TopMenu(this, this, menuButtonClickCallback(), helpButtonClickCallback());
        LinearLayout.LayoutParams guiMainMenuLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        guiTopMenu.setLayoutParams(guiMainMenuLayout);
        gui.addView(guiTopMenu);

        guiMainFrame = new FrameLayout(this);
        LinearLayout.LayoutParams guiMainFrameLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        guiMainFrameLayout.weight = 1;
        guiMainFrameLayout.setMargins(10,10,10,10);
        guiMainFrame.setLayoutParams(guiMainFrameLayout);
        gui.addView(guiMainFrame);

        guiUnderLinear = new LinearLayout(this);
        LinearLayout.LayoutParams guiUnderLinearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        guiUnderLinear.setLayoutParams(guiUnderLinearLayout);
        // An alpha of 127 out of 255 gives a half-transparent black band behind the status text.
        // The GPS panel uses the same colour.
        guiUnderLinear.setBackgroundColor(Color.argb(127, 0, 0, 0));
        guiUnderLinear.setOrientation(LinearLayout.HORIZONTAL);
        gui.addView(guiUnderLinear);
        guiUnderLinear.setVisibility(View.GONE);
        guiStatusText = new TextView(this);
        LinearLayout.LayoutParams guiStatusTextLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        guiStatusTextLayout.weight = 1;
        guiStatusText.setLayoutParams(guiStatusTextLayout);
        guiStatusText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        guiStatusText.setPadding(4, 4, 4, 4);
        guiUnderLinear.addView(guiStatusText);
        // The coordinate toggle is added but left invisible. When checked, it shows the GPS panel
        // filled with the current latitude, longitude and altitude as plain doubles.
        final ToggleButton coordinate = new ToggleButton(this);
        LinearLayout.LayoutParams guiCoordinateButtonLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        coordinate.setLayoutParams(guiCoordinateButtonLayout);
        // On API level 10 and lower, the inverse medium text style is used for the toggle.
        if(Build.VERSION.SDK_INT > 10)
            coordinate.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        else
            coordinate.setTextAppearance(this, android.R.style.TextAppearance_Medium_Inverse);

        coordinate.setPadding(4, 4, 4, 4);
        guiUnderLinear.addView(coordinate);
        coordinate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    guiGPSLinear.setVisibility(LinearLayout.VISIBLE);
                    latitudeText.setText(Double.toString(gpsClient.getCurrentLatitude()));
                    longitudeText.setText(Double.toString(gpsClient.getCurrentLongitude()));
                    altitudeText.setText(Double.toString(gpsClient.getCurrentAltitude()));
                }
                else
                    guiGPSLinear.setVisibility(LinearLayout.GONE);
            }
        });
        coordinate.setVisibility(TextView.INVISIBLE);

        // The GPS panel sits in the bottom-right corner of the main frame and starts hidden.
        // updateGPSposition later writes its texts in degree format.
        guiGPSLinear = new LinearLayout(this);
        FrameLayout.LayoutParams guiGPSLinearLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        guiGPSLinearLayout.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        guiGPSLinear.setLayoutParams(guiGPSLinearLayout);
        guiGPSLinear.setBackgroundColor(Color.argb(127, 0, 0, 0));
        guiGPSLinear.setOrientation(LinearLayout.VERTICAL);
        guiGPSLinear.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        guiMainFrame.addView(guiGPSLinear);
        guiGPSLinear.setVisibility(FrameLayout.GONE);
        latitudeText = new TextView(this);
        // The GPS texts reuse the status text's LinearLayout parameters, weight 1 included, inside
        // this vertical column.
        latitudeText.setLayoutParams(guiStatusTextLayout);
        latitudeText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        latitudeText.setPadding(4, 4, 4, 4);
        guiGPSLinear.addView(latitudeText);
        longitudeText = new TextView(this);
        longitudeText.setLayoutParams(guiStatusTextLayout);
        longitudeText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        longitudeText.setPadding(4, 4, 4, 4);
        guiGPSLinear.addView(longitudeText);
        altitudeText = new TextView(this);
        altitudeText.setLayoutParams(guiStatusTextLayout);
        altitudeText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        altitudeText.setPadding(4, 4, 4, 4);
        guiGPSLinear.addView(altitudeText);
        tiltText = new TextView(this);
        tiltText.setLayoutParams(guiStatusTextLayout);
        tiltText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        tiltText.setPadding(4,4,4,4);
        guiGPSLinear.addView(tiltText);

        this.addContentView(gui, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        // The menu layer attaches to the main frame, so the frame must already be part of the
        // overlay.
        menuLayer = new MenuLayer(this, this, guiMainFrame);

        // Panning keeps the window from being resized when the soft keyboard opens. Keyboard
        // detection is done by the DetectableKeyboardLinearLayout that retrieve_project adds.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // The video stays hidden until retrieve_project opens the streams.
        display.setVisibility(View.GONE);

        if(StoreData.getIntent() != null)
            splashIntent = StoreData.getIntent();

        if (splashIntent.equals("a3s://")) {
            Log.i("MainActivity", "Connecting to a3s:// intent");
            ConnectTo(StoreData.getStringUri());
        } else if (splashIntent.equals("a3slist://")) {
            Log.i("MainActivity", "Connecting to a3slist:// intent");
            StoreData.getUri();
            homeMenu = new HomeMenu(this);
            homeMenu.showHomeMenu(guiMainFrame);
        } else {
            Log.i("MainActivity", "Showing menu");
            homeMenu = new HomeMenu(this);
            homeMenu.showHomeMenu(guiMainFrame);
        }
        // The sensors are created last, after the views that show their values. tiltText receives
        // the tilt readings.
        gpsClient = new GPSClient(this);
        tiltClient = new TiltMagneticSensor(this);
        tiltClient.receiveTestTextView(tiltText);
    }


    /**
     * Closes the menu when it is open. Opening it also hides the control pad and the help layer.
     * Nothing happens before the menu layer exists.
     */
    private void ToggleMenu() {

        if (menuLayer != null) {

            if (menuLayer.isMenuShowing()) {
                menuLayer.closeMenu();
            } else {
                try {
                    menuLayer.showMenu();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(controlsLayer != null)
                    controlsLayer.setVisibility(false);
                if(helpLayer != null)
                    helpLayer.setVisibility(false);
            }
        }
    }

    /**
     * Listener for the top menu button. A new one is created on each call.
     */
    public View.OnClickListener menuButtonClickCallback() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ToggleMenu();
            }
        };
    }


    /**
     * Help toggle listener: checked shows the help layer, unchecked hides it.
     */
    public android.widget.CompoundButton.OnCheckedChangeListener helpButtonClickCallback() {
        return new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(
                    CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showHelp();
                } else {
                    hideHelp();
                }
            }
        };
    }

    /**
     * The text is always set, but the bar shows only for a nonempty message while the home menu is
     * closed, the project is loaded and the video is visible. An empty string therefore hides the
     * bar, which is what updategui passes when it has no message.
     */
    public static void setStatusText(String newMessage) {
        guiStatusText.setText(newMessage);
        if(newMessage.length() > 0 && !HomeMenu.isHomeMenuShowing() && isDataRetrieved && ((MainActivity)staticMain).display.getVisibility() == View.VISIBLE)
            guiUnderLinear.setVisibility(View.VISIBLE);
        else
            guiUnderLinear.setVisibility(View.GONE);
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.i("MainActivity", "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("MainActivity", "onPause");
    }

    /**
     * Stopping the activity ends the session. It turns the sensors off, releases any held
     * navigation buttons with a stop command, and disconnects the client. Unless returnHomeMenu
     * set doNotExitApp for its hand-over to SplashActivity, the process is then ended.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.i("MainActivity", "onStop");
        onStoppedMainActivity = true;
        gpsClient.disableGPS();
        tiltClient.disableTiltSensor();
        StopNavigationButtons();
        client.Disconnect();


        if(doNotExitApp == false){
            Log.i("MainActivity", "SYSTEM EXIT!!");
            System.exit(0);
            doNotExitApp = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("MainActivity", "onDestroy");
        // Pairs with the Init call made in onStart.
        client.UnInit();
    }

    /**
     * The options menu callbacks all return true without adding items. The menu key is handled in
     * onKeyDown instead.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        return true;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The menu key toggles the menu only while the top menu is showing. Back on the home menu ends
     * the process. Back anywhere else in a session returns to the home menu through resetHomeMenu
     * and consumes the key. Without a home menu object, the key falls through to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {

        switch (keycode) {
            case KeyEvent.KEYCODE_MENU:
                if(guiTopMenu.isShowing())
                    ToggleMenu();
                break;
            case KeyEvent.KEYCODE_BACK:
                Log.i("MainActivity", "Back key tapped!");

                if(homeMenu != null)
                {
                    if(homeMenu.isShowing()){
                        System.exit(0);
                    }else{
                        resetHomeMenu();
                        return true;
                    }

                }
                break;
        }

        return super.onKeyDown(keycode, e);
    }

    public ProjectInfo getProject(){
        return project;
    }
    public Permission getPermission(){
        return permissions;
    }
    public Discussion getDiscussion(){
        return discussion;
    }
    public void getSlide(){}
    public FrameLayout getMainFrame(){
        return guiMainFrame;
    }
    public ControlsLayer getControls(){
        return controlsLayer;
    }
    public TopMenu getTopMenu(){
        return guiTopMenu;
    }
    public MenuLayer getMenuLayer(){
        return menuLayer;
    }
    public HelpLayer getHelp(){
        return helpLayer;
    }
    public GPSClient getGPSClient() {return gpsClient; }
    public TiltMagneticSensor getTiltClient() { return tiltClient; }
    /**
     * Only the video size dialog counts here. The result is false when that dialog has never been
     * created.
     */
    public boolean isDialogShowing(){
        if(videoSizeDialog != null){
            return videoSizeDialog.isShowing();
        }
        else{
            return false;
        }
    }


    /**
     * Inclusive bounding box taken from the project's coordinate section. With origin 35.0, 139.0
     * and end 36.0, 140.0, a position of 35.5, 139.7 is inside, while a latitude of 36.2 is
     * outside.
     */
    public boolean isGPSWithinProjectCoordinate(){

        return ((gpsClient.getCurrentLatitude() >= project.getLatitudeOrigin()&&
                gpsClient.getCurrentLatitude() <= project.getLatitudeEnd()))&&
                (gpsClient.getCurrentLongitude() >= project.getLongitudeOrigin()&&
                gpsClient.getCurrentLongitude() <= project.getLongitudeEnd());
    }




    /**
     * up is true when the new height is smaller than the current one, meaning the layout shrank.
     * For example, 1200 to 700 gives up, and 700 back to 1200 gives down. The new height goes to
     * whichever discussion and photo handlers exist.
     */
    public synchronized void onKeyboardShown(int currentHeight, int newHeight){

        boolean up = false;
        if(newHeight < currentHeight){

            up = true;
        }

        if (discussion != null){
            discussion.keyboardShownListener(up, newHeight);
        }

        if (photoHandler != null){
            photoHandler.keyboardShownListener(up, newHeight);
        }

    }

    /**
     * Tears the session views down in a fixed order. Open dialogs and menus go first, then the
     * discussion frames, the photo sender and help; then the video and controls are hidden and the
     * info messages dismissed. Only after each part has removed its own views is the main frame
     * emptied and the menu button hidden, leaving a clear frame for the home menu.
     */
    private static synchronized void destroyMainGUI()
    {
        // The dialog is dismissed only when it is showing, but the reference is always dropped.
        if(((MainActivity)staticMain).currentDialog != null)
        {
            if(((MainActivity)staticMain).currentDialog.isShowing())
                ((MainActivity)staticMain).currentDialog.dismiss();
            ((MainActivity)staticMain).currentDialog = null;
        }

        // CloseDialogs and dismissList share one try block, so an IOException from the first skips
        // dismissList.
        try {
            menuLayer.CloseDialogs();
            menuLayer.dismissList();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(menuLayer.isMenuShowing())
            menuLayer.closeMenu();

        if(((MainActivity)staticMain).videoSizeDialog != null){
            ((MainActivity)staticMain).videoSizeDialog.dismissDialog();
        }

        if(discussion != null){
            discussion.dismissAllDialog();

            discussion.forumEditorClosed();

            discussion.destroyDiscussionViewerFrame();

            discussion.destroyDiscAreaViewerFrame();

            discussion.destroyForumWaitFrame();
        }

        ((MainActivity)staticMain).deletePhotoSender();

        ((MainActivity)staticMain).hideHelp();

        ((MainActivity)staticMain).display.setVisibility(View.GONE);

        if(controlsLayer != null)
            controlsLayer.setVisibility(false);

        InfoMsgManager.dismiss();

        guiMainFrame.removeAllViews();
        guiTopMenu.hideMenuButton();
    }

    private synchronized void returnHomeMenu()
    {
        if(StoreData.getIntent() != null)
            splashIntent = StoreData.getIntent();

        if(splashIntent.equals("a3s://")){
            StoreData.setIntent("icon");
            doNotExitApp = true;
            Intent i = new Intent(MainActivity.this, SplashActivity.class);
            try{
                startActivity(i);
            }catch(Exception e){
                Log.e("Exception", "Screen transition is failed (Main->Splash).");
            }
            finish();

        }else if(splashIntent.equals("a3slist://")){

            StoreData.getUri();
            homeMenu = new HomeMenu(this);
            homeMenu.showHomeMenu(guiMainFrame);

        }else{
            homeMenu = new HomeMenu(this);
            homeMenu.showHomeMenu(guiMainFrame);
        }

        resetingApplication = false;
        isConferenceStarted = false;
        passwordAttempts = 0;
    }

    /**
     * Marks the reset before disconnecting, so that disconnectCallback takes its return-home
     * branch rather than reporting an error. The GUI is destroyed first so that nothing from the
     * session stays on screen.
     */
    public static synchronized void resetHomeMenu()
    {
        resetingApplication = true;
        passwordAttempts = 0;
        destroyMainGUI();
        client.Disconnect();


    }

    /**
     * Decides what a disconnect means. During a conference, the GUI is only torn down, since the
     * conference dialog is shown by the path that set the flag. After a loaded session that was
     * not reset on purpose, the GUI is torn down and connectionErrorString is shown. A requested
     * reset returns home. A drop before the project was loaded only shows the error.
     */
    public static synchronized void disconnectCallback()
    {
        passwordAttempts = 0;
        if(isConferenceStarted == true)
        {
            // The soft keyboard is hidden first, using the overlay's window token.
            InputMethodManager inputMethodManager = (InputMethodManager)staticMain.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(gui.getWindowToken(), 0);

            // destroyMainGUI runs through the handler, so its view changes happen on the thread
            // that created the views.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    destroyMainGUI();
                }
            });
        }
        else if(isDataRetrieved == true && resetingApplication == false)
        {

            InputMethodManager inputMethodManager = (InputMethodManager)staticMain.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(gui.getWindowToken(), 0);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    destroyMainGUI();
                }
            });
            ((MainActivity)staticMain).AlertAndFinishApplication(connectionErrorString);
        }
        else if(resetingApplication == true)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity)staticMain).returnHomeMenu();
                }
            });
        }
        else
        {

            ((MainActivity)staticMain).AlertAndFinishApplication(connectionErrorString);
        }
    }


    /**
     * Shows the error alert through the handler unless the activity is stopped, dismissing a
     * showing currentDialog first. Return to home is always offered. Reconnect, which calls
     * ConnectTo with connectedURL, is added for every caption except the two old-server messages.
     * Touching outside does not close the alert, and cancelling it finishes the activity, which in
     * onStop ends the process unless doNotExitApp is set.
     */
    private synchronized void AlertAndFinishApplication(final String caption)
    {
        if(onStoppedMainActivity == false){

            handler.post(new Runnable() {
                public void run() {

                    if (currentDialog != null) {
                        if (currentDialog.isShowing()) {
                            currentDialog.dismiss();
                            currentDialog = null;
                        }
                    }

                    TextView alertCaptionText = new TextView(staticMain);
                    alertCaptionText.setText("");
                    LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // 48 is the Android value of Gravity.TOP, and 49 below is Gravity.TOP combined
                    // with CENTER_HORIZONTAL. These are the same values showGPSNoticeDialog writes
                    // by name.
                    alertTextLayout.gravity = 48;

                    alertCaptionText.setLayoutParams(alertTextLayout);
                    alertCaptionText.setTextAppearance(staticMain, android.R.style.TextAppearance_Large);
                    alertCaptionText.setGravity(49);
                    alertCaptionText.setText(caption);

                    AlertDialog alert =
                            new AlertDialog.Builder(staticMain).setView(alertCaptionText).create();
                    alert.setTitle(getString(R.string.L_ERROR_MESSAGE));
                    alert.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getString(R.string.L_RETURN_TO_HOME), alertReturnToMenuClick());

                    if (!caption.equals(getString(R.string.L_CONNECT_ERROR_OLDSERVER4)) &&
                            !caption.equals(getString(R.string.L_CONNECT_ERROR_OLDSERVER23)))
                        alert.setButton(DialogInterface.BUTTON_POSITIVE,
                                getString(R.string.L_RECONNECT), alertReconnectClick());
                    alert.setCanceledOnTouchOutside(false);
                    alert.setOnCancelListener(alertCancel());
                    alert.show();
                }
            });

        }
    }

    /**
     * Starts a new connection with the last URL, then closes the dialog.
     */
    private DialogInterface.OnClickListener alertReconnectClick() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {


                ConnectTo(connectedURL);
                dialog.dismiss();
            }
        };
    }

    /**
     * Rebuilds the home menu, or hands back to the splash screen when the session came from a link
     * launch.
     */
    private DialogInterface.OnClickListener alertReturnToMenuClick() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                returnHomeMenu();
                dialog.dismiss();

            }
        };
    }

    /**
     * Cancelling, for example with the back key, finishes the activity.
     */
    private DialogInterface.OnCancelListener alertCancel() {
        return new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                finish();
            }
        };
    }

    /**
     * Normalises the URL and records it for Reconnect and for the error texts. It then parses the
     * URL and connects with its host, its port and its path as the stream id. Result 0 goes
     * straight to retrieve_project, 1 opens the password dialog, and 2 is a scheme this client
     * does not handle. Anything else, including -2 for a port outside 1 to 65535, shows the
     * cannot-connect alert.
     */
    public void ConnectTo(final String url) {

        String connectURL = url;

        while (connectURL.endsWith("/"))
            connectURL = connectURL.substring(0, connectURL.length() - 1);

        connectedURL = connectURL;
        // Preset so that a later drop reports this URL, unless retrieve_project replaces the
        // message with a stream error.
        connectionErrorString = String.format(staticMain.getString(R.string.L_DISCONNECTED), connectedURL);

        URI uri;

        // An unparsable URL stops here with an alert and no connection attempt.
        try {
            uri = new URI(connectURL);


        } catch (URISyntaxException e) {
            Log.e("MainActivity", String.format("Invalid URL (%s).", connectURL));
            AlertAndFinishApplication(getString(R.string.L_INVALID_URL) + "\n" + connectedURL);
            return;
        }

        host = uri.getHost();
        port = 0;
        streamID = uri.getPath();

        int ConnectResult;

        // getPort returns -1 when the URL has no port. That fails this range check and gives -2
        // without calling Connect.
        if (uri.getPort() > 0 && uri.getPort() < 65536) {
            port = uri.getPort();
            ConnectResult = client.Connect(host, port, streamID);
        } else {
            ConnectResult = -2;
        }

        if (ConnectResult == 0) {
            Log.e("MainActivity", "Connected to server (no authentication required)");
            retrieve_project();
        } else if (ConnectResult == 1) {
            showPasswordDialog();
            Log.e("MainActivity", "Connected to server (password authentication required)");
        } else if (ConnectResult == 2) {
            Log.e("MainActivity", "Connected to server (username/password authentication required but not supported)");
            AlertAndFinishApplication(String.format(staticMain.getString(R.string.L_UNKNOWN_AUTHENTICATION_SCHEME), connectedURL));
        } else {
            if (ConnectResult == -2){
                Log.e("MainActivity", "Connection to server failed. The port number is invalid!");
            }
            Log.e("MainActivity",
                    String.format("Connection to server failed. Error code: %d.", ConnectResult));
            AlertAndFinishApplication(String.format(staticMain.getString(R.string.L_CANNOT_CONNECT_TO_SERVER), connectedURL));
        }
    }

    /**
     * The dialog is built once and reused. Its text is cleared each time it is shown.
     */
    public void showPasswordDialog() {
        if (dialogPassword == null)
            dialogPassword = new InputDialog(this, getString(R.string.L_PASSWORD),
                    true, dialogPasswordOKClick());

        dialogPassword.setInputText("");
        dialogPassword.showDialog(guiMainFrame);
    }

    /**
     * Sends the entered password and counts each failure. The first and second failures show an
     * invalid-password alert. Its OK button cancels it, and the cancel listener reopens the
     * password dialog, so both OK and back lead to another try. The third failure disconnects and
     * shows the authentication-failed alert. Success goes on to retrieve_project.
     */
    private View.OnClickListener dialogPasswordOKClick() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                String pass = dialogPassword.getInputText();
                dialogPassword.dismissDialog();

                int ConnectResult = client.AuthenticatePass(pass);

                if (ConnectResult != 0) {
                    Log.e("MainActivity", "Impossible to connect to server. Error "+Integer.toString(ConnectResult));

                    passwordAttempts++;

                    if (passwordAttempts < 3) {

                        TextView passAlertCaptionText = new TextView(staticMain);
                        passAlertCaptionText.setText(getString(R.string.L_INVALID_PASSWORD));
                        LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        alertTextLayout.gravity = 48;

                        passAlertCaptionText.setLayoutParams(alertTextLayout);
                        passAlertCaptionText.setTextAppearance(staticMain,
                                android.R.style.TextAppearance_Large);
                        passAlertCaptionText.setGravity(49);

                        AlertDialog passAlert =
                                new AlertDialog.Builder(staticMain).setView(passAlertCaptionText).create();
                        passAlert.setTitle(getString(R.string.L_ERROR_MESSAGE));
                        passAlert.setButton(getString(R.string.L_OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        passAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showPasswordDialog();
                                dialog.dismiss();
                            }
                        });
                        passAlert.setCanceledOnTouchOutside(false);
                        passAlert.show();
                        // Recorded so that destroyMainGUI and the next error alert can dismiss it.
                        currentDialog = passAlert;
                    } else {
                        client.Disconnect();
                        AlertAndFinishApplication(String.format(staticMain.getString(R.string.L_AUTHENTICATION_FAILED), connectedURL));
                    }
                } else {
                    Log.e("MainActivity", "Authentication succeeded.");
                    retrieve_project();
                }
            }
        };
    }

    /**
     * Item positions 0, 1 and 2 (fit, zoom, stretch) are passed unchanged to VideoDisplayMode. A
     * new dialog is built on every call.
     */
    public void showVideoSizeDialog() {
        String[] itemList = { getString(R.string.L_FIT),
                getString(R.string.L_ZOOM), getString(R.string.L_STRETCH) };
        videoSizeDialog = new ListDialog(this, this,
                getString(R.string.L_VIDEOSIZE), 0, itemList,
                videoSizeItemClickCallback());
        videoSizeDialog.showDialog();
    }

    public AdapterView.OnItemClickListener videoSizeItemClickCallback() {

        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                client.VideoDisplayMode(position);
                videoSizeDialog.dismissDialog();
            }
        };
    }

    /**
     * Posted through the handler, so it can be called from any thread. The new dialog becomes
     * currentDialog.
     */
    public void showGPSNoticeDialog(String message){

        final String caption = message;
        handler.post(new Runnable() {
            @Override
            public void run() {
                TextView GPSNoticeCaptionText = new TextView(staticMain);
                GPSNoticeCaptionText.setText(caption);
                LinearLayout.LayoutParams gpsNoticeTextLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                gpsNoticeTextLayout.gravity = Gravity.TOP;

                GPSNoticeCaptionText.setLayoutParams(gpsNoticeTextLayout);
                GPSNoticeCaptionText.setTextAppearance(staticMain, android.R.style.TextAppearance_Large);
                GPSNoticeCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

                AlertDialog alert =
                        new AlertDialog.Builder(staticMain).setView(GPSNoticeCaptionText).create();
                alert.setTitle(getString(R.string.L_GPS_NOTICE));
                alert.setButton(getString(R.string.L_CLOSE), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                alert.setCanceledOnTouchOutside(false);
                alert.show();
                currentDialog = alert;
            }
        });
    }

    /**
     * Writes the whole degrees, then the fraction of a degree times 0.6. For 35.75 the cast gives
     * 35, and 0.75 times 0.6 gives about 0.45, printed at full double precision after the degree
     * sign. The cast truncates toward zero, so -35.75 gives -35 and a negative fraction.
     * menuLayer.autoJump then runs with the new position.
     */
    public void updateGPSposition(){

        int la = (int) gpsClient.getCurrentLatitude();
        int lo = (int) gpsClient.getCurrentLongitude();
        double lad = (gpsClient.getCurrentLatitude() - la) * 0.6;
        double lod = (gpsClient.getCurrentLongitude() - lo) * 0.6;


        latitudeText.setText(Integer.toString(la) + "゜" + Double.toString(lad));
        longitudeText.setText(Integer.toString(lo) + "゜" + Double.toString(lod));
        altitudeText.setText(Double.toString(gpsClient.getCurrentAltitude()));
        menuLayer.autoJump();
    }

    /**
     * Requests the project description, checks the reply header and parses it. It then opens the
     * streams in this order: video, data if the project has a data stream, audio if it has one,
     * and finally checks the server version. Each failure sets connectionErrorString and
     * disconnects. Only when all of these succeed does it show the video, add the menu, controls,
     * discussion layout and keyboard detector, mark the data as retrieved and start the control
     * timer.
     */
    public void retrieve_project() {

        A3sBlob blob;
        Log.e("MainActivity", "Enter retrieve project");

        byte[] result;
        try {

            // Section count, then one (section id, format version) pair per project info section
            A3sBlob command_blob = new A3sBlob();
            // Scripts are the only section requested at version 2, which matches the version 2
            // branch in parseProjectInfo. parseProjectInfo reads the sections in this same order.
            command_blob.WriteShort(Utils.UCW_PROJECTINFO_COUNT);

            command_blob.WriteByte(Utils.UCW_PROJECTINFO_VERSION);
            command_blob.WriteByte((byte) 0x01);
            command_blob.WriteByte(Utils.UCW_PROJECTINFO_STREAMS);
            command_blob.WriteByte((byte) 0x01);
            command_blob.WriteByte(Utils.UCW_PROJECTINFO_CONTROLSCHEME);
            command_blob.WriteByte((byte) 0x01);
            command_blob.WriteByte(Utils.UCW_PROJECTINFO_DETAILS);
            command_blob.WriteByte((byte) 0x01);
            command_blob.WriteByte(Utils.UCW_PROJECTINFO_SIMULATIONSTATUS);
            command_blob.WriteByte((byte) 0x01);
            command_blob.WriteByte(Utils.UCW_PROJECTINFO_PERMISSIONS);
            command_blob.WriteByte((byte) 0x01);
            command_blob.WriteByte(Utils.UCW_PROJECTINFO_CAMERAS);
            command_blob.WriteByte((byte) 0x01);
            command_blob.WriteByte(Utils.UCW_PROJECTINFO_ROADS);
            command_blob.WriteByte((byte) 0x01);
            command_blob.WriteByte(Utils.UCW_PROJECTINFO_VEHICLES);
            command_blob.WriteByte((byte) 0x01);
            command_blob.WriteByte(Utils.UCW_PROJECTINFO_FLYPATHS);
            command_blob.WriteByte((byte) 0x01);
            command_blob.WriteByte(Utils.UCW_PROJECTINFO_SCRIPTS);
            command_blob.WriteByte((byte) 0x02);
            command_blob.WriteByte(Utils.UCW_PROJECTINFO_SCENARII);
            command_blob.WriteByte((byte) 0x01);
            command_blob.WriteByte(Utils.UCW_PROJECTINFO_CONTEXTS);
            command_blob.WriteByte((byte) 0x01);
            command_blob.WriteByte(Utils.UCW_PROJECTINFO_MODELVISIBILITY);
            command_blob.WriteByte((byte) 0x01);
            command_blob.WriteByte(Utils.UCW_PROJECTINFO_SLIDES);
            command_blob.WriteByte((byte) 0x01);
            command_blob.WriteByte(Utils.UCW_PROJECTINFO_FORUM);
            command_blob.WriteByte((byte) 0x01);
            command_blob.WriteByte(Utils.UCW_PROJECTINFO_PHOTO);
            command_blob.WriteByte((byte) 0x01);
            command_blob.WriteByte(Utils.UCW_PROJECTINFO_COORDINATES);
            command_blob.WriteByte((byte) 0x01);
            command_blob.WriteByte(Utils.UCW_PROJECTINFO_CONFERENCE);
            command_blob.WriteByte((byte) 0x01);

            // Any exception while building or sending the request counts as no reply and leads to
            // the cannot-retrieve alert.
            result = utils.executeBytes(client, Utils.UCW_COMMAND_MAIN, Utils.UCW_COMMAND_GET_PROJECT_INFO, command_blob.buffer);
        } catch (Exception e1) {
            result = null;
        }

        if (result == null) {
            Log.e("MainActivity", "Retrieve error");
            AlertAndFinishApplication(String.format(staticMain.getString(R.string.L_CANNOT_RETRIEVE_PROJECT_INFO), connectedURL));
        } else {
            blob = new A3sBlob(result);
            int getProjectResult = -1;

            try {
                // The first byte is the command result and must be 0.
                getProjectResult = blob.ReadByte();
            } catch (IOException e1) {
                Log.e("MainActivity", "Impossible to parse the project information");
                AlertAndFinishApplication(getString(R.string.L_CANNOT_READ_PROJECT_INFO));
                e1.printStackTrace();
            }

            if (getProjectResult != 0) {
                Log.e("MainActivity", "Impossible to parse the project information");
                AlertAndFinishApplication(getString(R.string.L_CANNOT_READ_PROJECT_INFO));
            } else {
                byte firstByte = -1;

                try {
                    // The next byte tells reply layouts apart. -1, which also results from a
                    // stored 0xFF byte or a failed read, is taken as a version 4.0 server. Any
                    // other nonzero value is taken as 2.x or 3.x, and 0 is the layout that
                    // parseProjectInfo reads.
                    firstByte = blob.ReadByte();
                } catch (IOException e1) {
                    Log.e("MainActivity", String.format("Impossible to read the project information."));
                    AlertAndFinishApplication(staticMain.getString(R.string.L_CONNECT_ERROR_CANNOTREADPROJECTINFO));
                    e1.printStackTrace();
                }
                if (firstByte == -1) {
                    Log.e("MainActivity", String.format("Old server (version 4.0)."));
                    AlertAndFinishApplication(staticMain.getString(R.string.L_CONNECT_ERROR_OLDSERVER4));
                } else if (firstByte != 0) {
                    Log.e("MainActivity", String.format("Old server (version 2.x or 3.x)."));
                    AlertAndFinishApplication(staticMain.getString(R.string.L_CONNECT_ERROR_OLDSERVER23));
                } else {
                    // Section errors are only logged here. The checks inside parseProjectInfo
                    // raise their own alerts.
                    int connect_errors = parseProjectInfo(blob);

                    if (connect_errors > 0) {
                        Log.e("MainActivity", String.format("parseProjectInfo encountered %d errors", connect_errors));
                    }


                    // A running conference ends the attempt right after parsing and shows the
                    // already-started dialog.
                    if (isConferenceStarted == true) {
                        client.Disconnect();

                        conferenceIsStartedDialog(staticMain.getString(R.string.L_CONFERENCE_STARTED_ALREADY));
                    } else if (client.ReceiveVideo() != 0) {
                        Log.e("MainActivity", "Impossible to connect to the video stream.");
                        connectionErrorString = String.format(staticMain.getString(R.string.L_CANNOT_CONNECT_TO_VIDEO_STREAM), connectedURL);
                        client.Disconnect();
                    } else if (project.getData() == 1 && client.ReceiveData() != 0) {
                        Log.e("MainActivity", "Impossible to connect to the data stream.");
                        connectionErrorString = String.format(staticMain.getString(R.string.L_CANNOT_CONNECT_TO_DATA_STREAM), connectedURL);
                        client.Disconnect();
                    } else if (project.getAudio() == 1 && client.ReceiveAudio() != 0) {
                        Log.e("MainActivity", "Impossible to connect to the audio stream.");
                        connectionErrorString = String.format(staticMain.getString(R.string.L_CANNOT_CONNECT_TO_AUDIO_STREAM), connectedURL);
                        client.Disconnect();
                    } else if (((client.MajorVersion() << 16) + client.MinorVersion()) < serverVersion) {
                        Log.e("MainActivity", "This server is using a newer version of VR-Cloud.");
                        connectionErrorString = staticMain.getString(R.string.L_SERVER_IS_NEWER);
                        client.Disconnect();
                    } else {

                        if(display.getVisibility() == View.GONE)
                            display.setVisibility(View.VISIBLE);

                        menuLayer.addMenuTo(guiMainFrame);

                        // The control pad, gesture detector and help are set up only for projects
                        // with control. A null gestureDetector makes later touches only close the
                        // menu. helpLayer is dropped so that createHelpLayer builds a new one for
                        // this frame.
                        if (project.getControl() != 0) {

                            if (controlsLayer == null) {
                                controlsLayer = new ControlsLayer(this, this);
                                controlsLayer.setVisibility(false);
                            }
                            guiMainFrame.addView(controlsLayer.getControlsLayout());

                            if (gestureDetector == null) {
                                gestureDetector = new GestureDetector(this, controlsLayer);
                                gestureDetector.setOnDoubleTapListener(gestureDetectorDoubleTapListener());
                            }

                            if(helpLayer != null)
                                helpLayer = null;

                        }

                        guiTopMenu.showMenuButton();
                        guiTopMenu.setHelpButtonEnabled(project.getControl() != 0);

                        // The discussion layout is built only when the forums permission is held,
                        // and it is placed using the top menu height.
                        if (discussion != null && permissions.permissionsCheck(Permission.PERMISSION_FORUMS) == 1) {
                            discussion.createLayout(this, guiMainFrame, guiTopMenu.getHeight() );
                        }

                        // An invisible full-frame layout is added to detect the keyboard. It is
                        // given the top menu height.
                        final DetectableKeyboardLinearLayout detectKeyboardLinear = new DetectableKeyboardLinearLayout(this, guiTopMenu.getHeight());
                        detectKeyboardLinear.setVisibility(View.INVISIBLE);
                        guiMainFrame.addView(detectKeyboardLinear, new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                        isDataRetrieved = true;
                        Log.i("MainActivity", "Project retrieved");

                        // The project's control value becomes the first control state before the
                        // first updateGUI. After that, control notifications in dataCallback
                        // change it.
                        userControl = project.getControl();
                        updateGUI();


                        new UpdateControlTimer();



                    }
                }
            }
        }
    }

    /**
     * Builds a new ProjectInfo from the sections, in the order retrieve_project asked for them.
     * Each section starts with a version byte. An unknown version is logged and counted in the
     * return value, and reading goes on with the next byte. Any exception stops parsing and raises
     * the cannot-read alert. Afterwards it alerts when no server version or no video stream was
     * read, forces control off when there is no data stream, and records the project in the
     * history list.
     */
    private int parseProjectInfo(A3sBlob blob) {
        Log.i("MainActivity", "ParseProjectInfo");
        int errors = 0;

        byte version;

        int nb, i;


        if (project != null)
            project = null;

        project = new ProjectInfo();


        if (streamID != null && streamID.length() > 0)
            project.setURL(String.format("a3s://%s:%d%s", host, port, streamID));
        else
            project.setURL(String.format("a3s://%s:%d", host, port));

        try {
            version = blob.ReadByte();
            if (version == 1) {
                short server_major = blob.ReadShort();
                short server_minor = blob.ReadShort();
                // Major 5 and minor 2 give (5 << 16) | 2 = 0x50002, which is 327682.
                serverVersion = (server_major << 16) | server_minor;
            } else {
                Log.e("MainActivity",
                        String.format("Impossible to parse the project version (server returned version %d)", version));
                errors++;
            }

            version = blob.ReadByte();
            if (version == 1) {
                project.setVideo(blob.ReadByte());

                project.setAudio(blob.ReadByte());

                project.setData(blob.ReadByte());
            } else {
                Log.e("MainActivity",
                        String.format("Impossible to parse the project streams (server returned version %d)", version));
                errors++;
            }

            version = blob.ReadByte();
            if (version == 1)
                project.setControl(blob.ReadByte());
            else {
                Log.e("MainActivity",
                        String.format("Impossible to parse the project control (server returned version %d)", version));
                errors++;
            }

            version = blob.ReadByte();
            if (version == 1) {
                project.setTitle(blob.StringUnpack());
                project.setDescription(blob.StringUnpack());
                project.setCopyright(blob.StringUnpack());

                project.setImage(blob.ReadBinary());
            } else {
                Log.e("MainActivity",
                        String.format("Impossible to parse the project info (server returned version %d)", version));
                // When the details section cannot be read, the URL is used as the title.
                project.setTitle(project.getURL());
                errors++;
            }

            version = blob.ReadByte();
            if (version == 1) {
                // Status section: the navigation mode, then the traffic and environment flags,
                // which are applied to the menu toggles straight away.
                navigationMode = blob.ReadChar();
                menuLayer.ToggleTraffic(blob.ReadChar() != 0);
                menuLayer.ToggleEnvironment(blob.ReadChar() != 0);

            } else {
                Log.e("MainActivity",
                        String.format("Impossible to parse the project status (server returned version %d)", version));
                errors++;
            }

            version = blob.ReadByte();
            if (version == 1) {
                // Permission flags and admin password, then forum read-only, one byte that is read
                // and not used, and photo read-only.
                permissions.setPermissionFlags(blob.ReadShort());
                permissions.setAdminPassword(blob.StringUnpack());

                project.setForumReadOnly(blob.ReadByte());
                blob.ReadByte();
                project.setPhotoReadOnly(blob.ReadByte());
            } else {
                Log.e("MainActivity",
                        String.format("Impossible to parse the project permissions (server returned version %d)", version));
                errors++;
            }

            version = blob.ReadByte();
            if (version == 1) {
                nb = blob.ReadInt();
                for (i = 0; i < nb; i++) {
                    project.addCamera(blob.StringUnpack());
                }
            } else {
                Log.e("MainActivity",
                        String.format("Impossible to parse the project cameras (server returned version %d)", version));
                errors++;
            }

            version = blob.ReadByte();
            if (version == 1) {
                nb = blob.ReadInt();
                // roadCount counts only entries whose off-road byte is 0, although every entry,
                // off-road or not, is still added.
                project.setRoadCount(0);
                for (i = 0; i < nb; i++) {
                    project.addRoad();

                    project.getRoad(project.getDrivePointCount() - 1).setName(blob.StringUnpack());

                    project.getRoad(project.getDrivePointCount() - 1).setIndex(blob.ReadInt());

                    project.getRoad(project.getDrivePointCount() - 1).setLength(blob.ReadFloat());

                    project.getRoad(project.getDrivePointCount() - 1).setSpeed(blob.ReadFloat());

                    project.getRoad(project.getDrivePointCount() - 1).setAltitude(blob.ReadFloat());

                    project.getRoad(project.getDrivePointCount() - 1).setIsOffRoad(blob.ReadByte());
                    if (project.getRoad(project.getDrivePointCount() - 1).getIsOffRoad() == 0)
                        project.setRoadCount(project.getRoadCount() + 1);
                }
            } else {
                Log.e("MainActivity",
                        String.format("Impossible to parse the project roads (server returned version %d)", version));
                errors++;
            }

            version = blob.ReadByte();
            if (version == 1) {
                nb = blob.ReadInt();
                for (i = 0; i < nb; i++) {
                    project.addVehicle();
                    project.getVehicle(project.getVehicleCount() - 1).setName(blob.StringUnpack());

                    project.getVehicle(project.getVehicleCount() - 1).setIndex(blob.ReadInt());
                }
            } else {
                Log.e("MainActivity",
                        String.format("Impossible to parse the project vehicles (server returned version %d)", version));
                errors++;
            }

            version = blob.ReadByte();
            if (version == 1) {
                nb = blob.ReadInt();
                for (i = 0; i < nb; i++) {
                    project.addFlyPath();
                    project.getFlyPath(project.getFlyPathCount() - 1).setName(blob.StringUnpack());

                    project.getFlyPath(project.getFlyPathCount() - 1).setIndex(blob.ReadInt());

                    project.getFlyPath(project.getFlyPathCount() - 1).setSpeed(blob.ReadFloat());

                    project.getFlyPath(project.getFlyPathCount() - 1).setAltitude(blob.ReadFloat());
                }
            } else {
                Log.e("MainActivity",
                        String.format("Impossible to parse the project flypaths (server returned version %d)", version));
                errors++;
            }

            version = blob.ReadByte();
            // Version 2 holds two lists: plain scripts numbered by their position, then animations
            // that carry their own index. Version 1 holds only the plain list. For example, 2
            // scripts and 1 animation give three entries, with indexes 0, 1 and the index sent for
            // the animation.
            if (version == 2) {
                nb = blob.ReadInt();
                for (i = 0; i < nb; i++) {
                    project.addScript();

                    project.getScript(project.getScriptCount() - 1).setName(blob.StringUnpack());
                    project.getScript(project.getScriptCount() - 1).setIndex(i);
                    project.getScript(project.getScriptCount() - 1).setIsAnimation(false);
                }

                nb = blob.ReadInt();
                for (i = 0; i < nb; i++) {
                    project.addScript();

                    project.getScript(project.getScriptCount() - 1).setName(blob.StringUnpack());
                    project.getScript(project.getScriptCount() - 1).setIndex(blob.ReadInt());
                    project.getScript(project.getScriptCount() - 1).setIsAnimation(true);
                }
            } else if (version == 1) {
                nb = blob.ReadInt();
                for (i = 0; i < nb; i++) {
                    project.addScript();

                    project.getScript(project.getScriptCount() - 1).setName(blob.StringUnpack());
                    project.getScript(project.getScriptCount() - 1).setIndex(i);
                    project.getScript(project.getScriptCount() - 1).setIsAnimation(false);
                }
            } else {
                Log.e("MainActivity",
                        String.format("Impossible to parse the project scripts (server returned version %d)", version));
                errors++;
            }

            version = blob.ReadByte();
            if (version == 1) {
                nb = blob.ReadInt();
                for (i = 0; i < nb; i++)
                    project.addScenario(blob.StringUnpack());
            } else {
                Log.e("MainActivity",
                        String.format("Impossible to parse the project scenarii (server returned version %d)", version));
                errors++;
            }

            version = blob.ReadByte();
            if (version == 1) {
                nb = blob.ReadInt();
                for (i = 0; i < nb; i++)
                    project.addContext(blob.StringUnpack());
            } else {
                Log.e("MainActivity",
                        String.format("Impossible to parse the project contexts (server returned version %d)", version));
                errors++;
            }


            version = blob.ReadByte();
            if (version == 1) {
                nb = blob.ReadInt();
                for (i = 0; i < nb; i++)
                    project.addVisibility(blob.StringUnpack());

                project.setCurrentVisibilityList(blob.ReadInt());
            } else {
                Log.e("MainActivity",
                        String.format("Impossible to parse the project model visibilities (server returned version %d)", version));
                errors++;
            }

            version = blob.ReadByte();
            if (version == 1) {
                // The slide icon colours are read only to skip past them. The slide list follows.
                slideParseIconColors(blob);
                parseSlideList(blob);
            } else {
                Log.e("MainActivity",
                        String.format("Impossible to parse the project slides (server returned version %d)", version));
                errors++;
            }

            version = blob.ReadByte();
            if (version == 1) {
                // The discussion handler is created with the forum read-only flag from the
                // permissions section, so that section has to be parsed first.
                discussion = new Discussion(this, project.getForumReadOnly());
                discussion.parseProjectInfo(blob);

                parseDiscussionList(blob);
            } else {
                Log.e("MainActivity",
                        String.format("Impossible to parse the project forums (server returned version %d)", version));
                errors++;
            }

            version = blob.ReadByte();
            if (version == 1) {
                // The photo and movie handlers share the photo read-only flag.
                photoHandler = new PhotoHandler((MainActivity) staticMain, project.getPhotoReadOnly());
                movieHandler = new MovieHandler((MainActivity) staticMain, project.getPhotoReadOnly());
                photoHandler.parseIconColors(blob);
                parsePhotoList(blob);
            } else {
                Log.e("MainActivity",
                        String.format("Impossible to parse the project photos (server returned version %d)", version));
                errors++;
            }

            version = blob.ReadByte();
            if (version == 1) {
                // The latitude and longitude origin and end form the box that
                // isGPSWithinProjectCoordinate tests.
                project.setLatitudeOrigin(blob.ReadFloat());
                project.setLongitudeOrigin(blob.ReadFloat());
                project.setLatitudeEnd(blob.ReadFloat());
                project.setLongitudeEnd(blob.ReadFloat());
            } else {
                Log.e("MainActivity",
                        String.format("Impossible to parse the project coordinates (server returned version %d)", version));
                errors++;
            }



            version = blob.ReadByte();
            if (version == 1) {
                // Only a value of 1 sets the flag. It is never cleared here.
                if (blob.ReadByte() == 1)
                    isConferenceStarted = true;
            } else {
                Log.e("MainActivity",
                        String.format("Impossible to parse the project conference (server returned version %d)", version));
                errors++;
            }


        } catch (Exception e) {
            Log.e("MainActivity", "Exception while parsing the project info.");
            AlertAndFinishApplication(getString(R.string.L_CANNOT_READ_PROJECT_INFO));
        }

        // These checks also run after an exception, on whatever had been parsed by then.
        if (serverVersion == 0) {
            Log.e("MainActivity", "Impossible to know the version of the server.");
            AlertAndFinishApplication(getString(R.string.L_IMPOSSIBLE_TO_KNOW_SERVER_VERSION));
        }

        if (project.getVideo() < 1) {
            Log.e("MainActivity", "This server does not provide any video stream.");
            AlertAndFinishApplication(getString(R.string.L_NO_VIDEO_STREAM));
        }


        // Control is forced to 0. retrieve_project then skips the control pad and uses 0 as the
        // first control state.
        if (project.getData() < 1) {
            Log.e("MainActivity", "This server does not provide any data stream. Switching to read only mode.");
            project.setControl(0);
        }

        // Flag 4 selects the history list in AddBookmarkOrHistory.
        AddBookmarkOrHistory(4);

        return errors;
    }


    /**
     * Reads the count and three bytes per colour without keeping them, which leaves the blob at
     * the start of the slide list.
     */
    public static void slideParseIconColors(A3sBlob blob)
            throws IOException {
        int nbIconColors = blob.ReadInt();
        for (int i = 0; i < nbIconColors; i++) {
            blob.ReadByte();
            blob.ReadByte();
            blob.ReadByte();
        }
    }

    /**
     * Replaces the slide list. The layout is an int count, then an id, name, author and date for
     * each slide.
     */
    public static void parseSlideList(A3sBlob blob)
            throws IOException {
        project.clearSlides();
        int count = blob.ReadInt();
        for (int i = 0; i < count; i++) {
            project.addSlide();
            int slidecount = project.getSlideCount() - 1;
            project.getSlides(slidecount).setId(blob.ReadInt());
            project.getSlides(slidecount).setName(blob.StringUnpack());
            project.getSlides(slidecount).setAuthor(blob.StringUnpack());
            project.getSlides(slidecount).setDate(blob.ReadDateTime());
        }
    }

    /**
     * Fetches the list and skips the leading result byte before parsing. When no reply comes, the
     * list is cleared instead.
     */
    public static void retrieveSlideList()
            throws IOException {
        A3sBlob responseBlob = new A3sBlob(new byte[0]);
        responseBlob.buffer = utils.execute(client, Utils.UCW_COMMAND_SLIDE, Utils.UCW_COMMAND_GET_SLIDE_LIST);
        if (responseBlob.buffer == null) {
            Log.e("MainActivity", "[retrieveSlideSelection] Impossible to retrieve the slide list.");
            project.clearSlides();
        } else {
            responseBlob.ReadByte();
            parseSlideList(responseBlob);
            responseBlob.destroy();
        }
    }

    /**
     * Reads the slide info fields and discards them, which advances the blob. The trailing string
     * is present only when its flag byte is 1.
     */
    public static void parseSlideInfo(A3sBlob blob)
            throws IOException {
        blob.ReadByte();
        blob.ReadByte();
        blob.ReadByte();
        blob.ReadFloat();
        blob.ReadByte();
        blob.ReadByte();
        blob.ReadByte();
        blob.ReadFloat();
        blob.ReadFloat();
        blob.ReadInt();

        if (blob.ReadByte() == 1) {
            blob.StringUnpack();
        }
    }

    /**
     * The reply is parsed only while editingSlide is negative.
     */
    public static void retrieveSlideInfo()
            throws IOException {
        A3sBlob responseBlob = new A3sBlob(new byte[0]);
        responseBlob.buffer = utils.execute(client, Utils.UCW_COMMAND_SLIDE, Utils.UCW_COMMAND_GET_SLIDE_INFO);
        if (responseBlob.buffer == null) {
            Log.e("MainActivity", "Impossible to retrieve the slide selection.");
        } else {
            if (editingSlide < 0) {
                parseSlideInfo(responseBlob);
            }
        }
    }

    /**
     * Reads the selected index and skips the other selection fields. An index of 0 or more means a
     * slide is being viewed; a negative index means none.
     */
    public static void parseSlideSelection(A3sBlob blob)
            throws IOException {
        int selected = blob.ReadInt();
        blob.StringUnpack();
        blob.StringUnpack();
        blob.ReadByte();
        blob.ReadByte();
        blob.ReadByte();
        blob.StringUnpack();
        blob.ReadByte();
        if (selected >= 0) {
            viewingSlide = 1;
        } else {
            viewingSlide = 0;
        }
        updateGUI();
    }

    public static void retrieveSlideSelection()
            throws IOException {
        A3sBlob responseBlob = new A3sBlob(new byte[0]);
        responseBlob.buffer = utils.execute(client, Utils.UCW_COMMAND_SLIDE, Utils.UCW_COMMAND_GET_SLIDE_SELECTION);
        if (responseBlob.buffer == null) {
            Log.e("MainActivity", "[retrieveSlideSelection]Impossible to retrieve the slide selection.");
        } else {
            responseBlob.ReadByte();
            parseSlideSelection(responseBlob);
            responseBlob.destroy();
        }
    }

    /**
     * Clears slide editing and viewing locally, tells the server, then refreshes the GUI.
     */
    public static void slideUnselect()
            throws IOException {
        editingSlide = 0;
        viewingSlide = 0;
        utils.inform(client, Utils.UCW_COMMAND_SLIDE, Utils.UCW_COMMAND_UNSELECT);
        updateGUI();
    }

    /**
     * Sorts the entries by rate. Rate 0 is a discussion, stored with its area flag; any other rate
     * is a local opinion, stored with that rate. All fields are read before the split, so the blob
     * advances the same way in both cases.
     */
    public static void parseDiscussionList(A3sBlob blob)
            throws IOException {
        project.clearDiscussions();
        project.clearLocalOpinions();
        int nbvalues = blob.ReadInt();
        for (int i = 0; i < nbvalues; i++) {
            int id = blob.ReadInt();
            int pointid = blob.ReadInt();
            String author = blob.StringUnpack();
            String subject = blob.StringUnpack();
            Date date = blob.ReadDateTime();
            byte rate = blob.ReadByte();
            byte isarea = blob.ReadByte();
            if (rate == 0) {
                project.addDiscussion();
                project.getDiscussion(project.getDiscussionCount() - 1).setId(id);
                project.getDiscussion(project.getDiscussionCount() - 1).setPointId(pointid);
                project.getDiscussion(project.getDiscussionCount() - 1).setAuthor(author);
                project.getDiscussion(project.getDiscussionCount() - 1).setName(subject);
                project.getDiscussion(project.getDiscussionCount() - 1).setDate(date);
                project.getDiscussion(project.getDiscussionCount() - 1).setArea(isarea);
                continue;
            }
            project.addLocalOpinion();
            project.getLocalOpinion(project.getLocalOpinionCount() - 1).setId(id);
            project.getLocalOpinion(project.getLocalOpinionCount() - 1).setPointId(pointid);
            project.getLocalOpinion(project.getLocalOpinionCount() - 1).setAuthor(author);
            project.getLocalOpinion(project.getLocalOpinionCount() - 1).setName(subject);
            project.getLocalOpinion(project.getLocalOpinionCount() - 1).setDate(date);
            project.getLocalOpinion(project.getLocalOpinionCount() - 1).setRate(rate);
        }
    }

    /**
     * When no reply comes, the discussion list is cleared and an error runnable is posted to the
     * handler.
     */
    public static void retrieveDiscussionList()
            throws IOException {
        A3sBlob responseBlob = new A3sBlob(new byte[0]);
        responseBlob.buffer = utils.execute(client, Utils.UCW_COMMAND_FORUM, Utils.UCW_COMMAND_GET_DISCUSSION_LIST);
        if (responseBlob.buffer == null) {
            Log.e("MainActivity", "[retrieveSlideSelection]Impossible to retrieve the discussion list.");
            project.clearDiscussions();
            handler.post(new DiscussionRetrieveErrorRunnable());
        } else {
            responseBlob.ReadByte();
            parseDiscussionList(responseBlob);
            responseBlob.destroy();
        }
    }

    /**
     * Sets the photo count from the reply, then adds and fills that many photos. Each photo has an
     * id, name, author, date, pass and three colour bytes.
     */
    public static void parsePhotoList(A3sBlob blob)
            throws IOException {

        project.setPhotoCount(blob.ReadInt());
        for (int i = 0; i < project.getPhotoCount(); i++) {
            project.addPhoto();
            project.getPhoto(i).setId(blob.ReadInt());
            project.getPhoto(i).setName(blob.StringUnpack());
            project.getPhoto(i).setAuthor(blob.StringUnpack());
            project.getPhoto(i).setDate(blob.ReadDateTime());
            project.getPhoto(i).setPass(blob.StringUnpack());

            // Three color bytes, lowest first; alpha is always opaque
            int blue = blob.ReadByte() & 0xff;
            int green = (blob.ReadByte() << 8) & 0xff00;
            int red = (blob.ReadByte() << 16) & 0xff0000;

            // Each shifted byte is masked, so a negative byte cannot spill into higher bits. Bytes
            // 0x10, 0x20 and 0x30 give 0x10, 0x2000 and 0x300000, so color is 0xFF302010. A byte
            // read as -128 masks to 0x80.
            int color = blue | green | red | 0xff000000;


            project.getPhoto(i).setColor(color);
        }
    }

    /**
     * When no reply comes, the photo count is set to 0.
     */
    public static void retrievePhotoList()
            throws IOException {
        A3sBlob responseBlob = new A3sBlob(new byte[0]);
        responseBlob.buffer = utils.execute(client, Utils.UCW_COMMAND_PHOTO, Utils.UCW_COMMAND_GET_PHOTO_LIST);
        if (responseBlob.buffer == null) {
            Log.e("MainActivity", "[retrieveSlideSelection]Impossible to retrieve the Photo list.");
            project.setPhotoCount(0);
        } else {
            responseBlob.ReadByte();
            parsePhotoList(responseBlob);
            responseBlob.destroy();
        }
    }

    /**
     * Walks a notification blob made of records, each holding a code byte, a payload size int and
     * the payload. Each case updates the matching state and usually calls updateGUI, with view
     * changes posted to the handler. Codes not listed fall to the default case. An exception ends
     * the walk, and the remaining records are skipped.
     */
    public static void dataCallback(A3sBlob blob) {
        Log.i("MainActivity", "[dataCallback]");
        byte code;
        boolean help_update = false;

        try {
            while (blob.GetRemaining() > 0) {
                code = blob.ReadByte();
                int size = blob.ReadInt();
                // Offset just past this record's payload. It is used after the switch to reach the
                // next record, however much the case read. A 12-byte payload starting at offset 5
                // gives 17.
                int next_position = blob.GetPosition() + size;
                // Reset for each record, so only the last record processed decides whether
                // updateHELP runs after the loop.
                help_update = false;

                switch (code) {
                    case Utils.UCW_NOTIFY_CONTROL_NONE:
                    case Utils.UCW_NOTIFY_CONTROL_SINGLE_NOCONTROL:
                    case Utils.UCW_NOTIFY_CONTROL_SINGLE_WAITCONTROL:
                    case Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL:
                    case Utils.UCW_NOTIFY_CONTROL_ALL:
                        // Control codes are stored as the control state. Waiting and having
                        // control carry an extra int, the control length in seconds, and restart
                        // the countdown clock that updategui reads.
                        userControl = code;
                        if (userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_WAITCONTROL)
                        {
                            controlLength = blob.ReadInt();
                            controlFrom = System.currentTimeMillis();
                        } else if (userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL)
                        {
                            controlLength = blob.ReadInt();
                            controlFrom = System.currentTimeMillis();
                        } else if (userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_NOCONTROL) {
                            // Losing control also ends slide viewing, any pending discussion
                            // placement and the open lists. The menu dialogs are closed through
                            // the handler.
                            if (viewingSlide > 0)
                                slideUnselect();

                            if (creatingDiscussion == Utils.FORUM_CREATION_DISCUSSION_START
                                    || creatingDiscussion == Utils.FORUM_CREATION_AREA_START) {
                                creatingDiscussion = 0;
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        menuLayer.CloseDialogs();
                                        menuLayer.dismissList();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            listingDiscussion = 0;
                            listingSlide = 0;
                            listingPhoto = 0;
                        }

                        help_update = true;

                        updateGUI();

                        Log.i("NativeA3sClient", "Received data for Control Notification");
                        break;
                    case Utils.UCW_NOTIFY_NAVIGATION_FREE:
                    case Utils.UCW_NOTIFY_NAVIGATION_TRAVEL:
                    case Utils.UCW_NOTIFY_NAVIGATION_FLY:
                    case Utils.UCW_NOTIFY_NAVIGATION_DRIVE:
                    case Utils.UCW_NOTIFY_NAVIGATION_WALK:
                    case Utils.UCW_NOTIFY_NAVIGATION_SCRIPT:
                        // Navigation codes serve both as the record code and as the navigation mode
                        // value that updategui and the touch handlers compare against.
                        navigationMode = code;
                        help_update = true;
                        updateGUI();
                        Log.i("NativeA3sClient", "Received data for Navigation Changes");
                        break;
                    case Utils.UCW_NOTIFY_FORUM_READ_ONLY:
                        byte readonly = blob.ReadByte();
                        project.setForumReadOnly(readonly);
                        if (discussion != null) {
                            discussion.changeReadOnly(readonly);
                        }
                        break;
                    // While a slide list is open, the refresh is deferred by raising
                    // updateSlideInfo. Discussion and photo list changes follow the same
                    // pattern.
                    case Utils.UCW_NOTIFY_SLIDE_LIST_CHANGED:
                        if (listingSlide == 0)
                            retrieveSlideList();
                        else
                            updateSlideInfo = 1;
                        break;
                    case Utils.UCW_NOTIFY_SLIDE_SELECTION_CHANGED:
                        // Selection changes are fetched only when the annotate permission is held.
                        if (permissions.permissionsCheck(Permission.PERMISSION_ANNOTATE) == 1) {
                            retrieveSlideSelection();
                            help_update = true;
                            updateGUI();
                        }
                        break;
                    // No payload is read for traffic and environment notices. The menu toggles are
                    // changed through the handler.
                    case Utils.UCW_NOTIFY_ENVIRONMENT_STARTED:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                menuLayer.ToggleEnvironment(true);
                            }
                        });
                        break;
                    case Utils.UCW_NOTIFY_ENVIRONMENT_STOPPED:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                menuLayer.ToggleEnvironment(false);
                            }
                        });
                        break;
                    case Utils.UCW_NOTIFY_TRAFFIC_STARTED:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                menuLayer.ToggleTraffic(true);
                            }
                        });
                        break;
                    case Utils.UCW_NOTIFY_TRAFFIC_STOPPED:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                menuLayer.ToggleTraffic(false);
                            }
                        });
                        break;

                    // Carries the index of the visibility list now in use.
                    case Utils.UCW_NOTIFY_VISIBILITY_CHANGED:
                        project.setCurrentVisibilityList(blob.ReadInt());
                        break;

                    case Utils.UCW_NOTIFY_SELECT_DISCUSSION:

                        // When busy with slides or discussions, or without the forums permission,
                        // the discussion is still passed with false. Otherwise it is shown, and
                        // viewing mode starts only when selectDiscussion returns more than 0.
                        if (editingSlide != 0 || viewingSlide != 0
                                || permissions.permissionsCheck(Permission.PERMISSION_FORUMS) != 1
                                || creatingDiscussion != 0 || viewingDiscussion != 0)
                        {
                            if (discussion != null)
                                discussion.selectDiscussion(blob, false);
                        } else if (discussion != null && discussion.selectDiscussion(blob, true) > 0)
                        {
                            viewingDiscussion = 1;
                            help_update = true;
                            updateGUI();
                        }
                        break;
                    case Utils.UCW_NOTIFY_GET_DISCUSSION:
                    case Utils.UCW_NOTIFY_GET_DISCUSSION_AREA:
                    case Utils.UCW_NOTIFY_ADD_SUBDISCUSSION:
                        // Shown in full only while viewingDiscussion is exactly 1. An area uses
                        // the area display and the others use the plain one.
                        if(editingSlide != 0 || viewingSlide != 0
                                || permissions.permissionsCheck(Permission.PERMISSION_FORUMS) != 1
                                || creatingDiscussion != 0 || viewingDiscussion != 1) {
                            if (discussion != null) {
                                if (code == Utils.UCW_NOTIFY_GET_DISCUSSION_AREA) {
                                    discussion.discussionDisplayArea(blob, false);
                                } else {
                                    discussion.discussionDisplay(blob, false);
                                }
                            }
                        }else if(discussion != null){
                            if (code == Utils.UCW_NOTIFY_GET_DISCUSSION_AREA)
                                discussion.discussionDisplayArea(blob, true);
                            else
                                discussion.discussionDisplay(blob, true);
                        }
                        break;
                    case Utils.UCW_NOTIFY_DISCUSSION_LIST_CHANGED:
                        if (listingDiscussion == 0)
                            retrieveDiscussionList();
                        else
                            updateDiscussionInfo = 1;
                        break;
                    case Utils.UCW_NOTIFY_NO_SELECT_DISCUSSION:

                        if(editingSlide != 0 || viewingSlide != 0
                                || creatingDiscussion != 0
                                || viewingDiscussion != 0
                                || permissions.permissionsCheck(Permission.PERMISSION_FORUMS) != 1)
                            break;else if(menuLayer.isDialogShowing()){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                }
                            });
                        }
                        break;
                    // InfoMsgManager reads the message from the blob itself.
                    case Utils.UCW_NOTIFY_ADD_INFO_MSG:
                        InfoMsgManager.addNewMessage(((MainActivity)staticMain), blob);
                        break;
                    case Utils.UCW_NOTIFY_CLEAR_INFO_MSG:
                        // The clear notice's single byte is read and ignored.
                        blob.ReadByte();
                        break;
                    // The viewer frame is created only on the first selection. Later selections
                    // reuse it while viewingPhoto stays 1.
                    case Utils.UCW_NOTIFY_SELECT_PHOTO:
                        if (photoHandler != null) {
                            photoHandler.selectPhoto(blob, true);
                            if (viewingPhoto == 0) {
                                photoHandler.createPhotoFrame();
                                photoHandler.setPhotoFrame(guiMainFrame);
                                viewingPhoto = 1;
                                isPhotoViewerShowing = true;
                            }
                            help_update = true;
                            updateGUI();
                        }
                        break;
                    case Utils.UCW_NOTIFY_GET_PHOTO:
                        if (photoHandler != null) {
                            // A fetched photo rebuilds the frame when viewing is on but the viewer
                            // was closed. changeViewingPhoto and setViewingPhoto record a closed
                            // viewer by clearing isPhotoViewerShowing.
                            if (photoHandler.getPhotoFromList(blob, true) == true) {
                                if (viewingPhoto == 1
                                        && isPhotoViewerShowing == false) {
                                    photoHandler.createPhotoFrame();
                                    photoHandler.setPhotoFrame(guiMainFrame);
                                    viewingPhoto = 1;
                                    isPhotoViewerShowing = true;
                                }
                            }
                            help_update = true;
                            updateGUI();
                        }
                        break;
                    case Utils.UCW_NOTIFY_PHOTO_LIST_CHANGED:
                        if (listingPhoto == 0)
                            retrievePhotoList();
                        else
                            updatePhotoInfo = 1;
                        break;
                    case Utils.UCW_NOTIFY_PHOTO_READ_ONLY:
                        byte photoReadonly = blob.ReadByte();
                        project.setPhotoReadOnly(photoReadonly);
                        if (photoHandler != null) {
                            photoHandler.changeReadOnly(photoReadonly);
                        }
                        break;
                    case Utils.UCW_NOTIFY_GET_VIEWPOINT:
                        if (photoHandler != null) {
                            photoHandler.setViewPoint(blob, true);
                        }
                        break;
                    // The session cannot continue. The flag makes disconnectCallback only tear
                    // down the GUI, and the dialog offers a return to the home menu.
                    case Utils.UCW_NOTIFY_CONFERENCE_STARTED:
                        isConferenceStarted = true;
                        client.Disconnect();
                        ((MainActivity) staticMain).conferenceIsStartedDialog(staticMain.getString(R.string.L_CONFERENCE_STARTED_NOW));
                        break;
                    default:
                        break;
                }

                // Moves to the end offset computed from the record header before the next record
                // is read.
                blob.Seek(next_position, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (help_update) {
            updateHELP();
        }
    }

    /**
     * Posts a help refresh with the current mode flags. Nothing happens until a help layer exists.
     */
    public static void updateHELP() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (helpLayer != null) {
                    helpLayer.updateHelp(userControl, navigationMode, viewingDiscussion, creatingDiscussion, viewingSlide, menuLayer.isItemListShowing() );
                }
            }
        });
    }

    public static void updateHelpBalloon() {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(helpLayer != null)
                    helpLayer.updateBalloons();
            }
        });
    }

    public void showHelp()
    {
        // A session opened from a link has had no updateGUI since the first layout, so the
        // layer may not exist yet.
        createHelpLayer();
        // The layer is visible only while neither the menu nor an item list is open, but its
        // content is refreshed either way.
        if(helpLayer != null && menuLayer != null)
        {
            if(
                !menuLayer.isMenuShowing() && !menuLayer.isItemListShowing()
                )
            {
                helpLayer.setVisibility(true);
            }
            else
            {
                helpLayer.setVisibility(false);
            }

            helpLayer.updateHelp(userControl, navigationMode, viewingDiscussion, creatingDiscussion, viewingSlide, menuLayer.isItemListShowing());
        }
    }

    /**
     * Also unchecks the top menu toggle, so the button matches the hidden layer.
     */
    public void hideHelp()
    {
        if (guiTopMenu != null
                && helpLayer != null) {
            guiTopMenu.setMenuButtonsCheck(false);
            helpLayer.setVisibility(false);
        }
    }

    public static int getUserControl()
    {
        return userControl;
    }

    public int getNavigationMode()
    {
        return navigationMode;
    }

    public int getCreatingDiscussion()
    {
        return creatingDiscussion;
    }

    public int getViewingDiscussion()
    {
        return viewingDiscussion;
    }

    public int getListingDiscussion()
    {
        return listingDiscussion;
    }

    public int getUpdateDiscussionInfo()
    {
        return updateDiscussionInfo;
    }

    public int getUpdateSlideInfo(){
        return updateSlideInfo;
    }
    public int getUpdatePhotoInfo(){
        return updatePhotoInfo;
    }

    /**
     * The new mode is stored locally before the mode byte is sent, so the GUI refresh below
     * already uses it.
     */
    public void ChangeNavigationMode(byte newMode)
    {
        navigationMode = newMode;
        try {
            utils.inform(client, Utils.UCW_COMMAND_MAIN, newMode);
        } catch (IOException e) {
            e.printStackTrace();
        }
        updateGUI();
    }

    public void changeCreatingDiscussion(int newValue)
    {
        creatingDiscussion = newValue;
        updateGUI();
    }

    public void changeViewingDiscussion(int newValue)
    {
        viewingDiscussion = newValue;
        updateGUI();
    }

    public void changeListingDiscussion(int newValue){
        listingDiscussion = newValue;
        updateGUI();
    }

    public void changeUpdateDiscussionInfo(int newValue){
        updateDiscussionInfo = newValue;
        updateGUI();
    }

    /**
     * Asks the server for the eye position, then for the view direction. Each reply is a result
     * byte and a status byte followed by four floats. Both replies must succeed for returnValue to
     * end at 0. On success, the creating flag is set and the opinion is created through the
     * handler with these floats. Otherwise the status bar shows the cannot-create message.
     */
    public void changeCreatingLocalOpinion(int newValue){
        float posx = 0, posy = 0, posz = 0, posw = 0;
        float viewx = 0, viewy = 0, viewz = 0, vieww = 0;

        int returnValue = -1;
            try {
                byte[] resultEye = utils.execute(client, Utils.UCW_COMMAND_MAIN, (byte) Utils.UCW_COMMAND_GET_3D_POSITION);
                if (resultEye == null)
                    throw new IOException("No reply to the eye position request");
                A3sBlob blobEye = new A3sBlob(resultEye);
                returnValue = blobEye.ReadByte();

                if (returnValue == 0)
                {
                    if(blobEye.ReadByte() == 0){
                        posx = blobEye.ReadFloat();
                        posy = blobEye.ReadFloat();
                        posz = blobEye.ReadFloat();
                        posw = blobEye.ReadFloat();

                        byte[] resultView = utils.execute(client, Utils.UCW_COMMAND_MAIN, (byte) Utils.UCW_COMMAND_GET_3D_VIEWPOINT);
                        if (resultView == null)
                            throw new IOException("No reply to the view direction request");
                        A3sBlob blobView = new A3sBlob(resultView);
                        returnValue = blobView.ReadByte();

                        if(returnValue == 0){
                            if(blobView.ReadByte() == 0) {
                                viewx = blobView.ReadFloat();
                                viewy = blobView.ReadFloat();
                                viewz = blobView.ReadFloat();
                                vieww = blobView.ReadFloat();
                            }else{
                                returnValue = -1;
                            }
                        }

                    }else{
                        returnValue = -1;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        // Copied into final locals so the posted runnable can capture them.
        final float fposx = posx, fposy = posy, fposz = posz, fposw = posw;
        final float fviewx = viewx, fviewy = viewy, fviewz = viewz, fvieww = vieww;

        if(returnValue == 0)
        {
            creatingDiscussion = newValue;
            updateGUI();
            handler.post(new Runnable()
            {
                @Override
                public void run() {
                    if (discussion != null)
                        discussion.createOpinion(fposx, fposy, fposz, fposw, fviewx, fviewy, fviewz, fvieww);
                }
            });
        }else{
            setStatusText(getString(R.string.L_INFO_MSG_IMPOSSIBLE_CREATE_OPINION));
        }

    }

    public void changeEditingSlide(int newValue){
        editingSlide = newValue;
        updateGUI();
    }

    public void changeViewingSlide(int newValue){
        viewingSlide = newValue;
        updateGUI();
    }

    public void changeListingSlide(int newValue){
        listingSlide = newValue;
        updateGUI();
    }

    public void changeUpdateSlideInfo(int newValue){
        updateSlideInfo = newValue;
        updateGUI();
    }

    /**
     * Leaving photo view also marks the viewer as closed, so a photo notification can rebuild it.
     */
    public void changeViewingPhoto(int newValue){
        viewingPhoto = newValue;
        if(viewingPhoto == 0){
            isPhotoViewerShowing = false;
        }
        updateGUI();
    }
    public void changeListingPhoto(int newValue){
        listingPhoto = newValue;
        updateGUI();
    }
    public void changeUpdatePhotoInfo(int newValue){
        updatePhotoInfo = newValue;
        updateGUI();
    }

    /**
     * Only sends the request. userControl itself is changed only by dataCallback.
     */
    public void ChangeUserControl(byte newControl){
        try {
            utils.inform(client, Utils.UCW_COMMAND_MAIN, newControl);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * True when no configuration entry would work. That means no settings permission, each of
     * contexts, visibility lists and scenarii either not permitted or empty, and an empty admin
     * password. One permitted, non-empty list makes it false.
     */
    public static boolean CannotConfigure()
    {
        return  (
                permissions.permissionsCheck(Permission.PERMISSION_SETTINGS) != 1
                        && (permissions.permissionsCheck(Permission.PERMISSION_CONTEXTS) != 1 || project.getContextCount() <= 0)
                        && (permissions.permissionsCheck(Permission.PERMISSION_VISIBILITY) != 1 || project.getVisibilityListCount() <= 0)
                        && (permissions.permissionsCheck(Permission.PERMISSION_SCENARII) != 1 || project.getScenariiCount() <= 0)
                        && permissions.getAdminPassword().equals("")
        );
    }

    /**
     * True when the forums, annotate and photos permissions are all missing.
     */
    public static boolean CannotParticipate()
    {
        return (
                permissions.permissionsCheck(Permission.PERMISSION_FORUMS) != 1
                        && permissions.permissionsCheck(Permission.PERMISSION_ANNOTATE) != 1
                        && permissions.permissionsCheck(Permission.PERMISSION_PHOTOS) != 1
        );
    }

    /**
     * True when free navigation is combined with any participate activity: creating or viewing a
     * discussion, editing or viewing a slide, viewing a photo, or a photo mode other than free.
     * Failing that, it is true when the discussion handler reports a mode other than free, in any
     * navigation mode.
     */
    public static boolean UsingParticipateOptions()
    {
        boolean result;
        if(navigationMode == Utils.UCW_NOTIFY_NAVIGATION_FREE && (creatingDiscussion > 0 ||
                viewingDiscussion > 0 ||
                editingSlide > 0 ||
                viewingSlide > 0 ||
                viewingPhoto > 0 ||
                getPhotoMode() != PhotoHandler.PHOTO_STATUS_FREE
))
            result = true;
        else
            result = false;

        if(!result && discussion != null)
        {
            if(discussion.getDiscussionMode() != Discussion.FORUM_STATUS_FREE)
                result = true;
            else
                result = false;
        }

        return result;
    }

    /**
     * True when there is no camera and no navigation mode is usable. Travel and drive both need
     * drive points, fly needs fly paths, scripts need scripts, and walk needs only its permission.
     */
    public static boolean CannotNavigate()
    {
        return  (
                project.getCameraCount() <= 0
                        && (permissions.permissionsCheck(Permission.PERMISSION_TRAVEL) != 1 || project.getDrivePointCount() <= 0)
                        && (permissions.permissionsCheck(Permission.PERMISSION_FLY) != 1 || project.getFlyPathCount() <= 0)
                        && (permissions.permissionsCheck(Permission.PERMISSION_DRIVE) != 1 || project.getDrivePointCount() <= 0)
                        && permissions.permissionsCheck(Permission.PERMISSION_WALK) != 1
                        && (permissions.permissionsCheck(Permission.PERMISSION_SCRIPTS) != 1 || project.getScriptCount() <= 0)
        );
    }

    /**
     * The discussion reset happens on the calling thread, while the view work is posted. Several
     * calls in a row therefore each queue their own refresh.
     */
    public static void updateGUI()
    {
        if(discussion != null && permissions.permissionsCheck(Permission.PERMISSION_FORUMS) == 1 && discussion.getDiscussionMode() == Discussion.FORUM_STATUS_FREE)
            viewingDiscussion = 0;

        handler.post(new Runnable()
        {
            @Override
            public void run() {

                createHelpLayer();
                updategui();
            }
        });


    }

    /**
     * Builds the layer only when help is enabled, no layer exists yet and the main frame already
     * has a height, which is passed to the layer. Until then calls do nothing.
     */
    private static void createHelpLayer()
    {
        if(guiTopMenu.isHelpButtonEnabled() && helpLayer == null && guiMainFrame.getHeight() > 0)
        {
            helpLayer = new HelpLayer((MainActivity)staticMain, staticMain, guiMainFrame.getHeight());
            guiMainFrame.addView(helpLayer.createLayout());
            helpLayer.setVisibility(false);
        }
    }

    /**
     * Turns userControl, navigationMode and the participate flags into the status text, the
     * control pad visibility and the set of menu buttons. With CONTROL_NONE it shows the view-only
     * text, hides the pad and help, clears the buttons and returns before anything else.
     */
    private static void updategui()
    {
        String menuMessage = null;

        boolean isSimpleHelp = false;

        if(userControl == Utils.UCW_NOTIFY_CONTROL_NONE)
        {
            setStatusText(staticMain.getString(R.string.L_VIEW_ONLY));
            if(controlsLayer != null)
                controlsLayer.setVisibility(false);
            if(helpLayer != null)
                helpLayer.setVisibility(false);
            menuLayer.setVisibleButtons(0);

            return;
        }


        if(userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_NOCONTROL)
        {
            menuMessage = staticMain.getString(R.string.L_NO_CONTROL);
        }
        else if(userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_WAITCONTROL)
        {
            // Whole seconds left, counted from controlFrom. A length of 60 with 15,500 ms elapsed
            // gives 60 - 15 = 45.
            int remaining = controlLength - (int)(System.currentTimeMillis() - controlFrom)/1000;
            menuMessage = String.format(staticMain.getString(R.string.L_WAIT_TIME_BEFORE_CONTROL), remaining);
        }
        else
        {
            // Every other control state, CONTROL_ALL included, builds the messages used while
            // holding control.
            int remaining = controlLength - (int)(System.currentTimeMillis() - controlFrom)/1000;

            if(navigationMode == Utils.UCW_NOTIFY_NAVIGATION_FREE)
            {
                if(creatingDiscussion == Utils.FORUM_CREATION_DISCUSSION_START || creatingDiscussion == Utils.FORUM_CREATION_AREA_START )
                {
                    // During placement, the invalid-position message set by the touch handler
                    // stays until a new status replaces it.
                    if(guiStatusText.getText().equals(staticMain.getString(R.string.L_DISCUSSION_CLICK_TO_CREATE_INVALID)) == false)
                        menuMessage = staticMain.getString(R.string.L_DISCUSSION_CLICK_TO_CREATE);
                    else
                        menuMessage = staticMain.getString(R.string.L_DISCUSSION_CLICK_TO_CREATE_INVALID);
                }
                else if(editingSlide > 0)
                    menuMessage = staticMain.getString(R.string.L_EDITING_SLIDE);
                else
                    menuMessage = String.format(staticMain.getString(R.string.L_CONTROL_REMAINING_TIME_FREE), remaining);
            }
            else if(navigationMode == Utils.UCW_NOTIFY_NAVIGATION_TRAVEL){
                menuMessage = String.format(staticMain.getString(R.string.L_TRAVEL_IN_PROGRESS)+" "
                        +staticMain.getString(R.string.L_CONTROL_REMAINING_TIME),remaining);
            }
            else if(navigationMode == Utils.UCW_NOTIFY_NAVIGATION_FLY){
                menuMessage = String.format(staticMain.getString(R.string.L_FLY_IN_PROGRESS)+" "
                        +staticMain.getString(R.string.L_CONTROL_REMAINING_TIME),remaining);
            }
            else if(navigationMode == Utils.UCW_NOTIFY_NAVIGATION_DRIVE){
                menuMessage = String.format(staticMain.getString(R.string.L_DRIVING_IN_PROGRESS)+" "
                        +staticMain.getString(R.string.L_CONTROL_REMAINING_TIME),remaining);
            }
            else if(navigationMode == Utils.UCW_NOTIFY_NAVIGATION_WALK){
                menuMessage = String.format(staticMain.getString(R.string.L_WALKING_IN_PROGRESS)+" "
                        +staticMain.getString(R.string.L_CONTROL_REMAINING_TIME),remaining);
            }
            else if(navigationMode == Utils.UCW_NOTIFY_NAVIGATION_SCRIPT){
                menuMessage = String.format(staticMain.getString(R.string.L_SCRIPT_EXECUTION_IN_PROGRESS)+" "
                        +staticMain.getString(R.string.L_CONTROL_REMAINING_TIME),remaining);
            }

            // When one second is left, any held navigation buttons are released and the stop
            // command is sent.
            if(remaining == 1)
                StopNavigationButtons();
        }

        if(menuMessage != null)
            setStatusText(menuMessage);
        else
            setStatusText("");

        if(helpLayer != null)
            isSimpleHelp = helpLayer.isSimpleShowing();

        // The pad shows only with single control, outside script navigation, with no participate
        // activity, with the menu and item list closed, and with the simple help not showing.
        controlsLayer.setVisibility(userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL
                && navigationMode != Utils.UCW_NOTIFY_NAVIGATION_SCRIPT
                && !UsingParticipateOptions()
                && !menuLayer.isMenuShowing()
                && !menuLayer.isItemListShowing()
                && !isSimpleHelp
        );

        // The left control is shown only in drive mode.
        if(controlsLayer.Visible())
            controlsLayer.setLeftControlVisibility(navigationMode == Utils.UCW_NOTIFY_NAVIGATION_DRIVE);

        // Bit set for menuLayer.setVisibleButtons: take control without control, lose control with
        // it. Navigate, configure and participate require free navigation, the matching feature
        // and no participate option. Free navigation is offered outside it. Cancel applies while
        // placing a discussion or viewing a slide.
        int visibleButtons = 0;


        if (userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_NOCONTROL)
            visibleButtons |= MenuLayer.MENU_TAKE_CONTROL_ID;

        if(userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL)
            visibleButtons |= MenuLayer.MENU_LOSE_CONTROL_ID;

        if(userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL && navigationMode == Utils.UCW_NOTIFY_NAVIGATION_FREE && !CannotNavigate() && !UsingParticipateOptions())
            visibleButtons |= MenuLayer.MENU_SELECT_NAVIGATE_ID;

        if(userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL && navigationMode == Utils.UCW_NOTIFY_NAVIGATION_FREE && !CannotConfigure() && !UsingParticipateOptions())
            visibleButtons |= MenuLayer.MENU_SELECT_CONFIGURE_ID;

        if(userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL && navigationMode == Utils.UCW_NOTIFY_NAVIGATION_FREE && !CannotParticipate() && !UsingParticipateOptions())
            visibleButtons |= MenuLayer.MENU_SELECT_PARTICIPATE_ID;

        if(userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL && navigationMode != Utils.UCW_NOTIFY_NAVIGATION_FREE && !UsingParticipateOptions())
            visibleButtons |= MenuLayer.MENU_NAVIGATION_FREE_ID;

        if(userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL && navigationMode == Utils.UCW_NOTIFY_NAVIGATION_FREE && (creatingDiscussion == Utils.FORUM_CREATION_DISCUSSION_START || creatingDiscussion == Utils.FORUM_CREATION_AREA_START || viewingSlide == 1 ))
            visibleButtons |= MenuLayer.MENU_CANCEL_ID;

        // For example, with control in free navigation, where navigation is possible,
        // configuration is not and participation is, the set is LOSE_CONTROL, SELECT_NAVIGATE and
        // SELECT_PARTICIPATE.
        menuLayer.setVisibleButtons(visibleButtons);
    }

    /**
     * Locates the touch using the offset from the main frame top to the controls layout, and
     * updates the zone of each controller that was hit. Returns how many controllers are now held,
     * from 0 to 2.
     */
    private int ClickDownButton(MotionEvent pointerEvent )
    {
        int touchCount = 0;
        int buttonOffset = guiMainFrame.getTop() + controlsLayer.getControlsLayout().getTop();

        if(controlsLayer.leftController(navigationMode).buttonHit(pointerEvent, buttonOffset )){
            controlsLayer.FindLeftControlCurrentZone(pointerEvent, buttonOffset , this, navigationMode);
        }

        if(controlsLayer.rightController().buttonHit(pointerEvent, buttonOffset )){
            controlsLayer.FindRightControlCurrentZone(pointerEvent, buttonOffset , this);

        }

        if(controlsLayer.leftController(navigationMode).isDown())
            touchCount++;

        if(controlsLayer.rightController().isDown())
            touchCount++;

        return touchCount;
    }

    /**
     * Sends a left press at touchX, touchY and marks the press, so MouseMove forwards drags.
     */
    private void ClickDownVideo()
    {
        try {
            utils.informXY(client, Utils.UCW_COMMAND_MAIN, Utils.UCW_COMMAND_MOUSE_LEFT_DOWN, (short)touchX, (short)touchY);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mouseDown = true;
    }

    /**
     * Returns false only when the button's pointer has left the button and buttonUp accepted the
     * release. A pointer id that is not in the event counts as still inside.
     */
    private boolean CheckMouseInButton(ImageViewButton b, MotionEvent e){
        int index = b.getPointerID();
        if(index < 0 || index >= e.getPointerCount()) return true;

        if(b.isMouseOut((int)e.getX(index), (int)e.getY(index)))
        {
            if(b.buttonUp(e))
                return false;
        }

        return true;
    }

    /**
     * A pointer that no controller holds is taken as a press on the video. With two pointers and
     * one on a controller, 2 - 1 = 1, so a video press starts. mouseDown is cleared first, so it
     * stays false when every pointer is on a controller.
     */
    private void MouseDown(MotionEvent pointerEvent )
    {
        mouseDown = false;

        int touchCount = 0;

        touchCount = ClickDownButton(pointerEvent );

        if(pointerEvent.getPointerCount() - touchCount > 0)
            ClickDownVideo();
    }

    /**
     * Releases both controllers with a null event. The stop command is then sent with the action
     * array when any of its first three slots holds an action, meaning a value of 0 or more.
     * onStop and updategui call this when the session stops or control time runs out.
     */
    public static void StopNavigationButtons()
    {
        if(controlsLayer != null)
        {
            controlsLayer.leftController(navigationMode).buttonUp(null);
            controlsLayer.rightController().buttonUp(null);

            byte[] actions = controlsLayer.getCurrentActionsArray();
            if(actions[0] >= 0 || actions[1] >= 0 || actions[2] >= 0)
            {
                try {
                    utils.informBytes(client, Utils.UCW_COMMAND_MAIN, Utils.UCW_COMMAND_STOP_COMMAND, actions);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The stop is sent: the layer holds no current action any more.
            java.util.Arrays.fill(actions, (byte) -1);
        }

    }

    /**
     * Releases the controllers the event concerns, updates their zones, then counts those still
     * held. If some pointer is outside them, a left release is sent. A null event sends no
     * release.
     */
    public void MouseUp(MotionEvent pointerEvent )
    {
        int touchCount = 0;

        if(controlsLayer.leftController(navigationMode).buttonUp(pointerEvent))
            controlsLayer.FindLeftControlCurrentZone(pointerEvent, guiTopMenu.getHeight(), this, navigationMode);

        if(controlsLayer.rightController().buttonUp(pointerEvent))
            controlsLayer.FindRightControlCurrentZone(pointerEvent, guiTopMenu.getHeight(), this);

        if(controlsLayer.leftController(navigationMode).isDown())
            touchCount++;

        if(controlsLayer.rightController().isDown())
            touchCount++;

        if(pointerEvent != null && pointerEvent.getPointerCount() - touchCount > 0)
        {
            try {
                utils.informXY(client, Utils.UCW_COMMAND_MAIN, Utils.UCW_COMMAND_MOUSE_LEFT_UP, (short)touchX, (short)touchY);
            }

            catch (IOException e) {
                e.printStackTrace();
            }
            mouseDown = false;
        }
    }

    /**
     * Ignored while a discussion is being created or viewed. A video drag is forwarded only when a
     * press was sent and no controller is held. For a held controller whose pointer slid off it,
     * the zone is updated and a video press starts at the touch position.
     */
    public void MouseMove(MotionEvent pointerEvent )
    {

        Log.i("MainActivity", "MouseMove X: " + Integer.toString(touchX) + " - Y: " + Integer.toString(touchY));
        if(creatingDiscussion != 0 || viewingDiscussion != 0)
            return;

        if(mouseDown && controlsLayer.leftController(navigationMode).isDown() == false && controlsLayer.rightController().isDown() == false)
        {
            try {
                utils.informXY(client, Utils.UCW_COMMAND_MAIN, Utils.UCW_COMMAND_MOUSE_MOVE, (short)touchX, (short)touchY);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(controlsLayer.leftController(navigationMode).isDown() )
        {
            if(CheckMouseInButton(controlsLayer.leftController(navigationMode), pointerEvent))
                controlsLayer.FindLeftControlCurrentZone(pointerEvent, guiTopMenu.getHeight(), this, navigationMode);
            else
            {
                controlsLayer.FindLeftControlCurrentZone(pointerEvent, guiTopMenu.getHeight(), this, navigationMode);
                ClickDownVideo();
            }
        }

        if(controlsLayer.rightController().isDown() )
        {
            if(CheckMouseInButton(controlsLayer.rightController(), pointerEvent))
                controlsLayer.FindRightControlCurrentZone(pointerEvent, guiTopMenu.getHeight(), this);
            else
            {
                controlsLayer.FindRightControlCurrentZone(pointerEvent, guiTopMenu.getHeight(), this);
                ClickDownVideo();
            }
        }
    }



    /**
     * Acts only with control and only when the tap misses both controllers. In free navigation
     * without a participate activity, it sends a jump to the tapped point in server coordinates.
     * Otherwise, outside script mode, it alternates between the spin and look move modes. In both
     * cases the tap is reported handled, so the touch listener does not process it again.
     */
    private GestureDetector.OnDoubleTapListener gestureDetectorDoubleTapListener()
    {
        return new GestureDetector.OnDoubleTapListener()
        {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                int touchCount = 0;
                boolean handled = false;

                if (userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL
                        || userControl == Utils.UCW_NOTIFY_CONTROL_ALL) {

                    if (controlsLayer.leftController(navigationMode).isMouseOut((int) e.getX(), (int) e.getY()) == false) {
                        touchCount++;
                    }

                    if (controlsLayer.rightController().isMouseOut((int) e.getX(), (int) e.getY()) == false) {
                        touchCount++;
                    }

                    if (touchCount == 0) {

                        if (navigationMode == Utils.UCW_NOTIFY_NAVIGATION_FREE && !UsingParticipateOptions()) {
                            touchX = client.ConvertToServerCoordinateX((int) e.getX());
                            touchY = client.ConvertToServerCoordinateY((int) e.getY());

                            try {
                                utils.informXY(client, Utils.UCW_COMMAND_MAIN, Utils.UCW_COMMAND_JUMP, (short) touchX, (short) touchY);
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            if (navigationMode != Utils.UCW_NOTIFY_NAVIGATION_SCRIPT )
                                if (movemode == 0) {
                                    try {
                                        utils.inform(client, Utils.UCW_COMMAND_MAIN, Utils.UCW_COMMAND_MOVEMODE_SPIN);
                                    } catch (IOException e1) {
                                        e1.printStackTrace();
                                    }
                                    movemode = 1;
                                } else {
                                    try {
                                        utils.inform(client, Utils.UCW_COMMAND_MAIN, Utils.UCW_COMMAND_MOVEMODE_LOOK);
                                    } catch (IOException e1) {
                                        e1.printStackTrace();
                                    }
                                    movemode = 0;
                                }
                        }

                        handled = true;
                    }
                }
                return handled;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        };
    }

    /**
     * Without a gesture detector, touches only close the menu. Otherwise the detector sees each
     * event first, and only events it does not handle reach the switch. The switch sends mouse
     * commands, places discussions and selects discussions and photos. Every event that reaches
     * the switch is reported handled.
     */
    private View.OnTouchListener videoDisplayTouchListener() {
        return new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent pointerEvent) {
                boolean handled = false;

                if (gestureDetector == null) {
                    if(menuLayer.isMenuShowing())
                        menuLayer.closeMenu();
                } else {
                    Log.v("MainActivity", "Touch Event");
                    handled = gestureDetector.onTouchEvent(pointerEvent);


                    if (!handled) {
                        switch (pointerEvent.getAction()) {
                            case MotionEvent.ACTION_MOVE:
                                // Moves are converted and forwarded only with control.
                                if (userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL || userControl == Utils.UCW_NOTIFY_CONTROL_ALL) {
                                    touchX = client.ConvertToServerCoordinateX((int) pointerEvent.getX());
                                    touchY = client.ConvertToServerCoordinateY((int) pointerEvent.getY());

                                    MouseMove(pointerEvent );
                                }
                                break;

                            case MotionEvent.ACTION_POINTER_DOWN:
                            case MotionEvent.ACTION_DOWN:
                            // getAction() keeps the pointer index in bits 8 and up, so
                            // ACTION_POINTER_DOWN itself matches pointer 0. A down of pointer
                            // index 3 or higher matches no case.
                            case MotionEvent.ACTION_POINTER_2_DOWN:
                            case MotionEvent.ACTION_POINTER_3_DOWN:
                                // The first finger closes the menu when no photo activity is on,
                                // and its position is recorded even without control. Only with
                                // control does handling go further.
                                if (pointerEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                    if (viewingPhoto == 0 && getPhotoMode() == PhotoHandler.PHOTO_STATUS_FREE) {
                                        menuLayer.closeMenu();
                                    }

                                    touchX = client.ConvertToServerCoordinateX((int) pointerEvent.getX());
                                    touchY = client.ConvertToServerCoordinateY((int) pointerEvent.getY());

                                    Log.i("MainActivity", "MouseDown X: " + Integer.toString(touchX) + " - Y: " + Integer.toString(touchY));

                                    if (userControl != Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL && userControl != Utils.UCW_NOTIFY_CONTROL_ALL)
                                        break;

                                    if (creatingDiscussion == Utils.FORUM_CREATION_DISCUSSION_START || creatingDiscussion == Utils.FORUM_CREATION_AREA_START)
                                    {

                                        // Placing a discussion asks the server for the 3D point
                                        // under the touch. The reply's first byte is skipped, and
                                        // the second must be 0 before the four floats are read. A
                                        // failed request leaves the response at -1.
                                        A3sBlob coordBlob = new A3sBlob(new byte[0]);
                                        try {
                                            coordBlob.buffer = utils.executeXY(client, Utils.UCW_COMMAND_MAIN, Utils.UCW_COMMAND_GET_3D_COORDINATE,
                                                    (short) touchX, (short) touchY);
                                        } catch (
                                                IOException e
                                                )
                                        {
                                            e.printStackTrace();
                                        }

                                        byte response = -1;
                                        try {
                                            coordBlob.ReadByte();
                                            response = coordBlob.ReadByte();
                                        } catch (
                                                IOException e
                                                )
                                        {
                                            e.printStackTrace();
                                        }
                                        if (response == 0) {
                                            try {
                                                float coordx = coordBlob.ReadFloat();
                                                float coordy = coordBlob.ReadFloat();
                                                float coordz = coordBlob.ReadFloat();
                                                float coordw = coordBlob.ReadFloat();
                                                // A position is accepted only when x and z are both
                                                // positive. Adding 2 moves each start state to its
                                                // creation state, which ends placement.
                                                if (discussion != null && coordx > 0 && coordz > 0) {

                                                    discussion.createDiscussion(creatingDiscussion, coordx, coordy, coordz, coordw);
                                                    creatingDiscussion = creatingDiscussion + 2;
                                                    updateGUI();
                                                    updateHELP();
                                                } else {
                                                    if (userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL) {
                                                        // updategui keeps this message on screen while
                                                        // placement goes on.
                                                        setStatusText(getString(R.string.L_DISCUSSION_CLICK_TO_CREATE_INVALID));
                                                    }
                                                }
                                            } catch (
                                                    IOException
                                                    e
                                                    )
                                            {
                                                e.printStackTrace();
                                            }

                                        } else {
                                            if (userControl == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL) {
                                                setStatusText(getString(R.string.L_DISCUSSION_CLICK_TO_CREATE_INVALID));
                                            }
                                        }

                                    } else if (creatingDiscussion == 0 && viewingDiscussion == 0
                                            && viewingPhoto == 0 && getPhotoMode() == PhotoHandler.PHOTO_STATUS_FREE ) {
                                        // Outside any discussion or photo activity, the touch
                                        // becomes a controller press or a video press.
                                        MouseDown(pointerEvent );
                                    }
                                } else {
                                    // Additional fingers use the position of the pointer that
                                    // changed, found through getActionIndex.
                                    if (userControl != Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL && userControl != Utils.UCW_NOTIFY_CONTROL_ALL)
                                        break;

                                    int index = pointerEvent.getActionIndex();

                                    touchX = client.ConvertToServerCoordinateX((int) pointerEvent.getX(index));
                                    touchY = client.ConvertToServerCoordinateY((int) pointerEvent.getY(index));

                                    MouseDown(pointerEvent );
                                }
                                break;
                            case MotionEvent.ACTION_POINTER_UP:
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_POINTER_2_UP:
                            case MotionEvent.ACTION_POINTER_3_UP:
                                try {
                                    // Any release first dismisses an open list.
                                    menuLayer.dismissList();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                if (discussion != null && permissions.permissionsCheck(Permission.PERMISSION_FORUMS) == 1) {
                                    // While no discussion password frame is open, a release during
                                    // discussion, area or sub-discussion viewing closes those
                                    // frames. A release in free mode after viewing clears
                                    // viewingDiscussion instead. Both consume the event before any
                                    // mouse release is sent.
                                    if (discussion.getDiscPassFrame() == null) {

                                        if (discussion.getDiscussionMode() == Discussion.FORUM_STATUS_VIEWING_DISCUSSION ||
                                                discussion.getDiscussionMode() == Discussion.FORUM_STATUS_VIEWING_AREA ||
                                                discussion.getDiscussionMode() == Discussion.FORUM_STATUS_VIEWING_SUBDISCUSSION) {
                                            discussion.forumEditorClosed();
                                            discussion.destroyDiscussionViewerFrame();
                                            discussion.destroyDiscAreaViewerFrame();
                                            discussion.destroyForumWaitFrame();
                                            return true;
                                        } else if (viewingDiscussion == 1 && discussion.getDiscussionMode() == Discussion.FORUM_STATUS_FREE) {
                                            viewingDiscussion = 0;
                                            updateGUI();
                                            updateHELP();
                                            return true;
                                        }
                                    }
                                }

                                // Only the last finger going up, or a cancel, sends the release at
                                // the event position. Each may then select a discussion or a photo
                                // at that point, provided its permission is held and no other
                                // participate activity is on.
                                if (pointerEvent.getAction() == MotionEvent.ACTION_UP || pointerEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                                    touchX = client.ConvertToServerCoordinateX((int) pointerEvent.getX());
                                    touchY = client.ConvertToServerCoordinateY((int) pointerEvent.getY());

                                    Log.i("MainActivity", "MouseUp X: " + Integer.toString(touchX) + " - Y: " + Integer.toString(touchY));

                                    if (userControl != Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL && userControl != Utils.UCW_NOTIFY_CONTROL_ALL)
                                        break;
                                    MouseUp(pointerEvent );


                                    if (editingSlide == 0 && viewingSlide == 0
                                            && permissions.permissionsCheck(Permission.PERMISSION_FORUMS) == 1
                                            && creatingDiscussion == 0 && viewingDiscussion == 0 && viewingPhoto == 0
                                            && getPhotoMode() == PhotoHandler.PHOTO_STATUS_FREE
                                            && discussion != null) {
                                        discussion.trySelectDiscussion(touchX, touchY);
                                    }

                                    if (editingSlide == 0 && viewingSlide == 0
                                            && permissions.permissionsCheck(Permission.PERMISSION_PHOTOS) == 1
                                            && creatingDiscussion == 0 && viewingDiscussion == 0 && viewingPhoto == 0
                                            && getPhotoMode() == PhotoHandler.PHOTO_STATUS_FREE
                                            && photoHandler != null) {
                                        photoHandler.trySelectPhoto(touchX, touchY);
                                    }

                                } else {

                                    if (userControl != Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL && userControl != Utils.UCW_NOTIFY_CONTROL_ALL)
                                        break;
                                    // When another finger goes up, the release uses the position
                                    // of the pointer that changed.
                                    int index = pointerEvent.getActionIndex();

                                    touchX = client.ConvertToServerCoordinateX((int) pointerEvent.getX(index));
                                    touchY = client.ConvertToServerCoordinateY((int) pointerEvent.getY(index));

                                    MouseUp(pointerEvent );
                                }
                                break;
                        }
                        handled = true;
                    }
                }
                return handled;
            }
        };
    }





    /**
     * Camera and photo dialog work happens only when the project had a photo section, since that
     * section creates photoHandler.
     */
    public void createCameraLayout(){
        if(photoHandler != null)
            photoHandler.createPhotoCamera(guiMainFrame);
    }

    public void createPhotoEditDialog(String title, String name){
        if(photoHandler != null){
            photoEditDialog = new PhotoEditDialog((MainActivity)staticMain, title, name);
            guiMainFrame.addView(photoEditDialog.createLayout());

            // Posted so the keyboard is requested after the dialog layout has been added.
            handler.post(new Runnable(){
                @Override
                public void run(){
                    photoEditDialog.showKeyboard();
                }
            });
        }
    }

    /**
     * Removes the camera layout and any edit dialog, returns the photo mode to free, and refreshes
     * the GUI and help.
     */
    public void deletePhotoSender(){
        if(photoHandler != null){
            photoHandler.deletePhotoCameraLayout();

            if(photoEditDialog != null){
                photoEditDialog.deletePhotoEditDialog(guiMainFrame);
                photoEditDialog = null;
            }

            photoHandler.setPhotoMode(PhotoHandler.PHOTO_STATUS_FREE);
            updateGUI();
            updateHELP();
        }
    }

    public CameraLayout getCameraLayout(){
        return (photoHandler != null) ? photoHandler.getPhotoCameraLayout() : null;
    }

    public PhotoEditDialog getPhotoEditDialog(){ return photoEditDialog; }
    public PhotoHandler getPhotoHandler(){ return photoHandler; }

    /**
     * False once photo viewing stops, so the next fetched photo rebuilds the viewer frame.
     */
    private static boolean isPhotoViewerShowing = false;

    public int getViewingPhoto(){
        return viewingPhoto;
    }
    public void setViewingPhoto(int flag){
        viewingPhoto = flag;
        if(viewingPhoto == 0){
            isPhotoViewerShowing = false;
        }
    }

    /**
     * Without a photo handler the mode counts as free, so photo checks pass for projects without
     * photos.
     */
    public static byte getPhotoMode(){
        return (photoHandler == null) ? PhotoHandler.PHOTO_STATUS_FREE : photoHandler.getPhotoMode();
    }

    public void closePhotoFrame()
    {
        menuLayer.closeMenu();
    }

    /**
     * The movie methods use movieHandler directly. parseProjectInfo creates it together with
     * photoHandler from the photo section.
     */
    public void createMovieCameraLayout(){
        movieHandler.createMovieCamera(guiMainFrame);
    }

    public void createMovieEditDialog(String title){
        movieEditDialog = new MovieEditDialog((MainActivity)staticMain, title);
        guiMainFrame.addView(movieEditDialog.createLayout());
    }

    public void deleteMovieSender(){
        movieHandler.deleteMovieCameraLayout();
        if(movieEditDialog != null){
            movieEditDialog.deleteMovieEditDialog(guiMainFrame);
            movieEditDialog = null;
        }

        movieHandler.setMovieMode(MovieHandler.MOVIE_STATUS_FREE);
        updateGUI();
        updateHELP();
    }

    public MovieCameraLayout getMovieCameraLayout(){
        return movieHandler.getMovieCameraLayout();
    }
    public MovieHandler getMovieHandler(){ return movieHandler; }

    private static int viewingMovie = 0;
    public int getViewingMovie(){
        return viewingMovie;
    }
    public void setViewingMovie(int flag){
        viewingMovie = flag;
    }

    /**
     * Asks the server whether the current point lies in a photo location. After the skipped result
     * byte, a nonzero byte means inside. No reply or a read error gives false.
     */
    public boolean checkLocation()
    {
        boolean located = false;
        A3sBlob responseBlob = new A3sBlob(new byte[0]);

        try {
            responseBlob.buffer = utils.execute(client, Utils.UCW_COMMAND_PHOTO, Utils.UCW_COMMAND_CHECK_PHOTO_LOCATION);
            if (responseBlob.buffer == null) {
                Log.e("MainActivity", "[checkLocation] It is failed to check location.");
            } else {
                responseBlob.ReadByte();
                byte inside = responseBlob.ReadByte();
                responseBlob.destroy();
                if (inside!=0) {
                    located = true;
                }
            }
        } catch (IOException e) {
            Log.e("MainActivity.java", "IOException @ checkLocation");
        }
        return located;
    }

    /**
     * Flag 4 selects the history list and flag 3 the favourite list; any other flag is logged and
     * ignored. An entry with the same project URL is removed along with its saved image, and the
     * new entry goes to the front: for [A, B, C] where B matches, the list becomes [new, A, C].
     * Only favourites report the save result with a toast, where 0 means success.
     */
    public void AddBookmarkOrHistory(int flag){
        A3SList list;

        if(flag == 4)
            list = StoreData.getA3SListHistory();
        else if(flag == 3)
            list = StoreData.getA3SListFavorite();
        else{
            Log.e("AddBookmarkOrHistory", "Invlaid flag.");
            return;
        }

        for(int i = 0; i < list.size(); i++)
        {
            if(project.getURL().equals(list.get(i).getURL())){

                FileManager.Delete(this, list.get(i).getImage());
                list.remove(i);
                break;
            }
        }

        String localImageFile = "";
        byte[] image = project.getImage();

        if (image != null) {
            // The image file is named after the current time. If saving fails, the entry keeps an
            // empty image name.
            localImageFile = DateFormat.format("yyyy-MM-dd hh-mm-ss", new Date()).toString();
            if (FileManager.Save(this, localImageFile, image, 0) == false)
                localImageFile = "";
        }

        A3SList.A3SListItem data = list.new A3SListItem();
        data.setTitle(project.getTitle());
        data.setURL(project.getURL());
        data.setDescription(project.getDescription());
        data.setCopyright(project.getCopyright());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        data.setDate(sdf.format(new Date()).toString());

        data.setImage(localImageFile);

        list.add(0, data);

        if(flag == 3)
        {
            if(list.save() == 0)
            {

                Toast.makeText(this,R.string.L_LOCAL_INFO_ADD_FAVORITE_SUCCESS, Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(this,R.string.L_LOCAL_INFO_ADD_FAVORITE_FAIL, Toast.LENGTH_SHORT).show();
            }
        }else{
            list.save();
        }
    }

    /**
     * Dialog whose only button returns to the home menu. Cancelling it finishes the activity. It
     * is posted through the handler so that notification handling can call it.
     */
    private synchronized void conferenceIsStartedDialog(final String caption)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                TextView alertCaptionText = new TextView(staticMain);
                LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                alertTextLayout.gravity = 48;
                alertCaptionText.setLayoutParams(alertTextLayout);
                alertCaptionText.setGravity(49);
                alertCaptionText.setTextAppearance(staticMain, android.R.style.TextAppearance_Large);

                AlertDialog alert = new AlertDialog.Builder(staticMain).setView(alertCaptionText).create();
                alert.setTitle(R.string.L_RETURN_TO_HOME);
                alertCaptionText.setText(caption);
                alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.L_RETURN_TO_HOME), alertReturnToMenuClick());

                alert.setCanceledOnTouchOutside(false);
                alert.setOnCancelListener(alertCancel());

                alert.show();
            }
        });
    }


}
