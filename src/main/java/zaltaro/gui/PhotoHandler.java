/*
 * Runs the photo-point feature. It leads the user from a camera request, through GPS or eye-point
 * checks, to the camera view. It shows a selected photo in a coloured frame and guards edit and
 * delete with an optional password. Requests go to the server as A3sBlob messages that start with
 * UCW_COMMAND_PHOTO and are sent through MainActivity.client. Replies are parsed by selectPhoto,
 * getPhotoFromList, setViewPoint and parseIconColors, which fill the shared fields that the viewer
 * and the send methods later read. photoMode records the current stage and decides whether a touch
 * on the viewer opens its menu, while every AlertDialog is built in a Runnable posted to
 * MainActivity.handler and is kept in currentDialog. createPhotoFrame needs photoBmp from a reply
 * first, and setPhotoFrame needs createPhotoFrame to have run.
 */
package zaltaro.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import belsato.client.R;

import zaltaro.A3sBlob;
import zaltaro.MainActivity;
import zaltaro.Permission;
import zaltaro.StoreData;
import zaltaro.Utils;

public class PhotoHandler {
    /**
     * Log tag for every Log.e call in this class.
     */
    private static final String TAG = "PhotoHandler.java";

    public static final byte PHOTO_COMMAND_SUCCESS = 0x00;
    public static final byte PHOTO_COMMAND_FAIL = 0x01;
    /**
     * Stage values for photoMode. Only PHOTO_STATUS_FREE lets a touch on the viewer open the photo
     * menu. checkCamera sets TAKING_A_PHOTO, choosing Edit sets EDITING_PHOTO, and showing a
     * password layer sets EDITING_PASSWORD.
     */
    public static final byte PHOTO_STATUS_FREE = 0x00;
    public static final byte PHOTO_STATUS_TAKING_A_PHOTO = 0x01;
    public static final byte PHOTO_STATUS_EDITING_PHOTO = 0x02;
    public static final byte PHOTO_STATUS_EDITING_PASSWORD = 0x03;

    /**
     * Written as the third byte of a GET_PHOTO_FROM_LIST request. With GET_PHOTO_IMAGE,
     * selectPhotoFromList first looks up pointID from the list position. With NOT_GET_PHOTO_IMAGE
     * it reuses the current pointID.
     */
    public static final byte NOT_GET_PHOTO_IMAGE = 0x00;
    public static final byte GET_PHOTO_IMAGE = 0x01;

    /**
     * Static, so it is shared by every PhotoHandler instance. It is created on the handler thread
     * by createPhotoCamera and removed and set to null by deletePhotoCameraLayout.
     */
    private static CameraLayout cameraLayout;
    private MainActivity mainActivity;


    /**
     * Built by createPhotoFrame. A null baseLayout means no viewer is on screen, and the refresh
     * in getPhotoFromList checks this before it touches title, authorName or the frames.
     */
    private LinearLayout baseLayout;
    private TextView title;
    private TextView authorName;
    private FrameLayout frame;
    private FrameLayout titleBarFrame;

    /**
     * Set by both createPhotoCamera and setPhotoFrame, so it holds whichever parent was passed
     * last. removePhotoFrame detaches baseLayout from this view, so it must still be the parent
     * that setPhotoFrame used.
     */
    private ViewGroup parentView;

    /**
     * Current photo point, filled by selectPhoto, getPhotoFromList or setCreatePhotoInfo.
     * removePhotoFrame resets it to exactly these defaults, and pointID -1 marks that no point is
     * held.
     */
    private int pointID = -1;
    private String subject = "";
    private String author = "";
    private String password = "";
    /**
     * Packed colour: red in the low byte, green in bits 8-15, blue in bits 16-23, with the top
     * byte forced to 0xFF by the parsers.
     */
    private int pointColor = 0xFFFFFFFF;
    private byte[] photoByteArray = null;
    private Bitmap photoBmp = null;
    /**
     * Eye-point coordinates from setViewPoint. sendPhoto sends them, with altitude 0, whenever
     * GPSflag is false.
     */
    private float latitude = 0.0f;
    private float longitude = 0.0f;

    /**
     * Palette read by parseIconColors. editedPointColor is the colour that sendPhoto and
     * sendEditedData transmit, and setEditedPointColor picks it by index.
     */
    private int nbIconColors = 0;
    private int iconColors[] = null;
    private int editedPointColor = 0;
    /**
     * True only after the user accepts the GPS position and the GPS is enabled, has a fix and lies
     * inside the project. Every fallback to the eye point sets it false.
     */
    private boolean GPSflag = false;
    /**
     * Zero means writable. photoHandleDialog adds Edit and Delete only when this is 0 and the
     * photo permission check returns 1.
     */
    private byte readOnly = 0;

    private byte photoMode = PHOTO_STATUS_FREE;

    private FrameLayout discussionPasswordFrame; /* Layout for password in popupdisplays */

    /**
     * Set together with discussionPasswordFrame by editPhotoDialog and deletePhotoDialog, and
     * cleared together when the layer is removed.
     */
    private DiscussionPasswordLayer discussionPasswordLayer;
    /**
     * Last dialog shown by any of the dialog methods, so deletePhotoCameraLayout can dismiss it if
     * it is still visible.
     */
    private AlertDialog currentDialog;

    /**
     * rdOnly is stored as-is. The same value can be changed later through changeReadOnly.
     */
    public PhotoHandler(MainActivity mAct, byte rdOnly) {
        mainActivity = mAct;
        readOnly = rdOnly;
    }

    /**
     * Requests the view point from the server and starts the camera flow,
     * warning the user when the device has no camera.
     */
    public synchronized void checkCamera() {

        // All of the work runs on the handler thread. The viewpoint request is sent first, and an
        // IOException is only logged, so the camera flow goes on without it.
        MainActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    getViewPoint();
                } catch (IOException e) {
                    Log.e(TAG, "IOException @ informHowToUseCameraDialog");
                }

                // The mode is set before the camera count is checked, so the GUI and help show the
                // photo stage even while the no-camera warning is up. That warning's Close button
                // returns the mode to FREE.
                photoMode = PHOTO_STATUS_TAKING_A_PHOTO;
                MainActivity.updateGUI();
                MainActivity.updateHELP();

                // A device with at least one camera goes straight to the GPS question, and the
                // return skips the warning built below.
                if (Camera.getNumberOfCameras() != 0) {
                    useGPSDialog();
                    return;
                }

                // Each dialog in this class shows its message in a TextView given as the dialog's
                // custom view, top-aligned and in the large text style.
                final TextView alertCaptionText = new TextView(mainActivity);
                LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                alertTextLayout.gravity = Gravity.TOP;
                alertCaptionText.setLayoutParams(alertTextLayout);
                alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                alertCaptionText.setTextAppearance(mainActivity, android.R.style.TextAppearance_Large);

                AlertDialog alert = new AlertDialog.Builder(mainActivity)
                        .setView(alertCaptionText).create();

                alert.setTitle(R.string.L_WARNING);
                alertCaptionText.setText(mainActivity.getString(R.string.L_CAMERA_NOTIFY_DVICE_HAS_NO_CAMERA));
                alert.setButton(mainActivity.getString(R.string.L_CLOSE),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                photoMode = PHOTO_STATUS_FREE;
                                MainActivity.updateGUI();
                                MainActivity.updateHELP();
                            }
                        });
                // A touch outside the dialog does not close it, so the user has to press the
                // button that resets photoMode.
                alert.setCanceledOnTouchOutside(false);
                alert.show();
                currentDialog = alert;
            }
        });
    }

    private synchronized void useGPSDialog() {
        MainActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                final TextView alertCaptionText = new TextView(mainActivity);
                LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                alertTextLayout.gravity = Gravity.TOP;
                alertCaptionText.setLayoutParams(alertTextLayout);
                alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                alertCaptionText.setTextAppearance(mainActivity, android.R.style.TextAppearance_Large);

                AlertDialog alert = new AlertDialog.Builder(mainActivity)
                        .setView(alertCaptionText).create();

                alert.setTitle(R.string.L_CAMERA_ICON_CREATE_ON_GPS_POSITION);
                alertCaptionText.setText(mainActivity.getString(R.string.L_CAMERA_ASK_ICON_CREATE_ON_GPS_POSITION));
                alert.setButton(AlertDialog.BUTTON_POSITIVE, mainActivity.getString(R.string.L_YES),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The GPS checks run in order: enabled, then position obtained,
                                // then inside the project area. The first check that fails shows
                                // its own error dialog. Only when all three pass is GPSflag set
                                // and the instructions shown.
                                if (!mainActivity.getGPSClient().isEnabeled())
                                    showGPSDisableDialog();
                                else if (!mainActivity.getGPSClient().isPositionSetted())
                                    showGPSSearchingDialog();
                                else if (!mainActivity.isGPSWithinProjectCoordinate())
                                    showGPSOutsideAreaDialog();
                                else {
                                    GPSflag = true;
                                    informHowToUseCameraDialog();
                                }
                            }
                        });
                alert.setButton(AlertDialog.BUTTON_NEGATIVE, mainActivity.getString(R.string.L_CAMERA_NOT_USING_GPS),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Declining GPS uses the eye point instead. checkLocation decides
                                // whether the camera can start there, and if not the terminal
                                // outside-area dialog is shown.
                                if (mainActivity.checkLocation()) {
                                    GPSflag = false;
                                    informHowToUseCameraDialog();
                                } else
                                    showEyepointOutsideAreaDialog();
                            }
                        });
                alert.setCanceledOnTouchOutside(false);
                alert.show();
                currentDialog = alert;
            }
        });
    }

    /**
     * Last dialog before the camera opens. OK hands over to MainActivity.createCameraLayout to
     * build the camera view.
     */
    private synchronized void informHowToUseCameraDialog() {
        MainActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                final TextView alertCaptionText = new TextView(mainActivity);
                LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                alertTextLayout.gravity = Gravity.TOP;
                alertCaptionText.setLayoutParams(alertTextLayout);
                alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                alertCaptionText.setTextAppearance(mainActivity, android.R.style.TextAppearance_Large);

                AlertDialog alert = new AlertDialog.Builder(mainActivity)
                        .setView(alertCaptionText).create();

                alert.setTitle(R.string.L_CAMERA_HOW_TO_USE);
                alertCaptionText.setText(mainActivity.getString(R.string.L_PHOTO_INFORM_HOW_TO_USE));
                alert.setButton(mainActivity.getString(R.string.L_OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mainActivity.createCameraLayout();
                            }
                        });
                alert.setCanceledOnTouchOutside(false);
                alert.show();
                currentDialog = alert;
            }
        });
    }

    /**
     * Shown when GPS is off. OK falls back to the eye point just like the "not using GPS" button,
     * and Cancel ends the flow with photoMode FREE.
     */
    private synchronized void showGPSDisableDialog() {
        MainActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                final TextView alertCaptionText = new TextView(mainActivity);
                LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                alertTextLayout.gravity = Gravity.TOP;
                alertCaptionText.setLayoutParams(alertTextLayout);
                alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                alertCaptionText.setTextAppearance(mainActivity, android.R.style.TextAppearance_Large);

                AlertDialog alert = new AlertDialog.Builder(mainActivity)
                        .setView(alertCaptionText).create();

                alert.setTitle(R.string.L_CAMERA_GPS_ERROR);
                alertCaptionText.setText(mainActivity.getString(R.string.L_CAMERA_GPS_DISABLED));
                alert.setButton(AlertDialog.BUTTON_POSITIVE, mainActivity.getString(R.string.L_OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,	int which) {
                                dialog.dismiss();
                                if (mainActivity.checkLocation()) {
                                    GPSflag = false;
                                    informHowToUseCameraDialog();
                                } else
                                    showEyepointOutsideAreaDialog();
                            }
                        });
                alert.setButton(AlertDialog.BUTTON_NEGATIVE, mainActivity.getString(R.string.L_CANCEL),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                photoMode = PHOTO_STATUS_FREE;
                                MainActivity.updateGUI();
                                MainActivity.updateHELP();
                            }
                        });
                alert.setCanceledOnTouchOutside(false);
                alert.show();
                currentDialog = alert;
            }
        });
    }

    /**
     * Shown when GPS is on but has no position yet. Its buttons behave the same as those of
     * showGPSDisableDialog.
     */
    private synchronized void showGPSSearchingDialog() {
        MainActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                final TextView alertCaptionText = new TextView(mainActivity);
                LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                alertTextLayout.gravity = Gravity.TOP;
                alertCaptionText.setLayoutParams(alertTextLayout);
                alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                alertCaptionText.setTextAppearance(mainActivity, android.R.style.TextAppearance_Large);

                AlertDialog alert = new AlertDialog.Builder(mainActivity)
                        .setView(alertCaptionText).create();

                alert.setTitle(R.string.L_CAMERA_GPS_ERROR);
                alertCaptionText.setText(mainActivity.getString(R.string.L_CAMERA_NOTIFY_GPS_NOT_OBTAINED_YET));
                alert.setButton(AlertDialog.BUTTON_POSITIVE, mainActivity.getString(R.string.L_OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,	int which) {
                                dialog.dismiss();
                                if (mainActivity.checkLocation()) {
                                    GPSflag = false;
                                    informHowToUseCameraDialog();
                                } else
                                    showEyepointOutsideAreaDialog();
                            }
                        });
                alert.setButton(AlertDialog.BUTTON_NEGATIVE, mainActivity.getString(R.string.L_CANCEL),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,	int which) {
                                dialog.dismiss();
                                photoMode = PHOTO_STATUS_FREE;
                                MainActivity.updateGUI();
                                MainActivity.updateHELP();
                            }
                        });
                alert.setCanceledOnTouchOutside(false);
                alert.show();
                currentDialog = alert;
            }
        });
    }

    /**
     * Shown when the GPS position lies outside the project. OK retries with the eye point, and
     * Cancel resets photoMode to FREE.
     */
    private synchronized void showGPSOutsideAreaDialog() {
        MainActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                final TextView alertCaptionText = new TextView(mainActivity);
                LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                alertTextLayout.gravity = Gravity.TOP;
                alertCaptionText.setLayoutParams(alertTextLayout);
                alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                alertCaptionText.setTextAppearance(mainActivity, android.R.style.TextAppearance_Large);

                AlertDialog alert = new AlertDialog.Builder(mainActivity)
                        .setView(alertCaptionText).create();

                alert.setTitle(R.string.L_CAMERA_GPS_ERROR);
                alertCaptionText.setText(mainActivity.getString(R.string.L_CAMERA_NOTIFY_GPS_POSITION_OUTSIDE_PROJECT));
                alert.setButton(AlertDialog.BUTTON_POSITIVE, mainActivity.getString(R.string.L_OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,	int which) {
                                dialog.dismiss();
                                if (mainActivity.checkLocation()) {
                                    GPSflag = false;
                                    informHowToUseCameraDialog();
                                } else
                                    showEyepointOutsideAreaDialog();
                            }
                        });
                alert.setButton(AlertDialog.BUTTON_NEGATIVE, mainActivity.getString(R.string.L_CANCEL),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,	int which) {
                                dialog.dismiss();
                                photoMode = PHOTO_STATUS_FREE;
                                MainActivity.updateGUI();
                                MainActivity.updateHELP();
                            }
                        });
                alert.setCanceledOnTouchOutside(false);
                alert.show();
                currentDialog = alert;
            }
        });
    }

    /**
     * Final dialog when the eye point is also outside the project. Its only button ends the flow
     * and returns photoMode to FREE.
     */
    private synchronized void showEyepointOutsideAreaDialog() {
        MainActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                final TextView alertCaptionText = new TextView(mainActivity);
                LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                alertTextLayout.gravity = Gravity.TOP;
                alertCaptionText.setLayoutParams(alertTextLayout);
                alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                alertCaptionText.setTextAppearance(mainActivity, android.R.style.TextAppearance_Large);

                AlertDialog alert = new AlertDialog.Builder(mainActivity)
                        .setView(alertCaptionText).create();

                alert.setTitle(R.string.L_CAMERA_NOT_LAUNCHED);
                alertCaptionText.setText(mainActivity.getString(R.string.L_CAMERA_NOTIFY_EYE_POSITION_OUTSIDE_PROJECT));
                alert.setButton(mainActivity.getString(R.string.L_CLOSE),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                photoMode = PHOTO_STATUS_FREE;
                                MainActivity.updateGUI();
                                MainActivity.updateHELP();
                            }
                        });
                alert.setCanceledOnTouchOutside(false);
                alert.show();
                currentDialog = alert;
            }
        });
    }

    /**
     * parentView is stored at once, but the CameraLayout is built later on the handler thread.
     * getPhotoCameraLayout can therefore return null or an older layout until that Runnable has
     * run.
     */
    public void createPhotoCamera(ViewGroup parent) {
        parentView = parent;
        MainActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                cameraLayout = new CameraLayout(mainActivity);
                cameraLayout.setCameraLayout(parentView);
            }
        });
    }

    public CameraLayout getPhotoCameraLayout() {
        return cameraLayout;
    }

    /**
     * Runs on the calling thread, not through the handler. It dismisses a still-visible dialog,
     * then removes the camera layout and clears the static reference.
     */
    public void deletePhotoCameraLayout() {
        if (currentDialog != null) {
            if (currentDialog.isShowing())
                currentDialog.dismiss();
            currentDialog = null;
        }
        if (cameraLayout != null) {
            cameraLayout.removeCameraLayout();
            cameraLayout = null;
        }
    }

    /**
     * Sizes the viewer to fit the screen and keep the bitmap's aspect ratio. photoBmp must be
     * non-null with a non-zero height, and no check is made here. Worked example with a 1080 px
     * display height, a 100 px top menu and a 4000x3000 bitmap: frameWidth is 1% of 1080, so 10,
     * clamped to 8. photoHeight is 0.75*(1080-200)=660 and photoWidth is 4000*660/3000=880. On an
     * 800 px wide display that is too wide, so photoWidth becomes 0.75*800*880/1080=488 and
     * photoHeight becomes 3000*488/4000=366.
     */
    public void createPhotoFrame() {
        int frameWidth;
        int photoWidth;
        int photoHeight;

        frameWidth = (int)(0.01 * StoreData.getDisplayHeight());
        // The border width is clamped to 2..8 px. For example, a display 150 px high gives 1,
        // which is raised to 2.
        if (frameWidth < 2) frameWidth = 2;
        if (frameWidth > 8) frameWidth = 8;

        photoHeight = (int)(0.75 * (StoreData.getDisplayHeight() - mainActivity.getTopMenu().getHeight() * 2));
        photoWidth = (photoBmp.getWidth() * photoHeight)/ photoBmp.getHeight();
        if (photoWidth > StoreData.getDisplayWidth()) {
            photoWidth = (int)(0.75 * StoreData.getDisplayWidth() * (StoreData.getDisplayHeight() - mainActivity.getTopMenu().getHeight() * 2) / StoreData.getDisplayHeight());
            photoHeight = (photoBmp.getHeight() * photoWidth)/ photoBmp.getWidth();
        }

        baseLayout = new LinearLayout(mainActivity);
        LinearLayout.LayoutParams baseLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        baseLayout.setLayoutParams(baseLayoutParams);
        baseLayout.setGravity(Gravity.CENTER);
        baseLayout.setOrientation(LinearLayout.VERTICAL);

        // The title bar is as wide as the photo plus both borders, so it lines up exactly with the
        // frame below it.
        titleBarFrame = new FrameLayout(mainActivity);
        FrameLayout.LayoutParams titleBarFrameLayout = new FrameLayout.LayoutParams(frameWidth * 2 + photoWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleBarFrame.setLayoutParams(titleBarFrameLayout);
        // Opens the photo menu on finger-up only when no other photo stage is active. Returning
        // true for every event keeps the whole gesture in this view.
        titleBarFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (photoMode == PHOTO_STATUS_FREE ) {
                        photoHandleDialog();
                    }
                }
                return true;
            }
        });
        // The packed colour is unpacked low byte first, and alpha is fixed at 200. For example,
        // pointColor 0xFF302010 gives argb(200, 0x10, 0x20, 0x30).
        titleBarFrame.setBackgroundColor(Color.argb(200, pointColor & 0xFF, (pointColor >>> 8) & 0xFF, (pointColor >>> 16) & 0xFF));
        baseLayout.addView(titleBarFrame);

        LinearLayout titleBar = new LinearLayout(mainActivity);
        LinearLayout.LayoutParams titleBarLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleBar.setLayoutParams(titleBarLayoutParams);
        // There is no bottom padding, so the bar runs straight into the coloured frame below it.
        titleBar.setPadding(frameWidth, frameWidth, frameWidth, 0);
        titleBarFrame.addView(titleBar);

        title = new TextView(mainActivity);
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.weight = 1.0f;
        title.setLayoutParams(titleLayoutParams);
        // Displays taller than the small-height threshold get medium text with a soft shadow.
        // Others get small text with a tight offset shadow.
        if (StoreData.getDisplayHeight() > StoreData.getDiaplayHeightIsSmall()) {
            title.setTextAppearance(mainActivity, android.R.style.TextAppearance_Medium);
            title.setShadowLayer(5, 0, 0, Color.BLACK);
        } else {
            title.setTextAppearance(mainActivity, android.R.style.TextAppearance_Small);
            title.setShadowLayer(0.5f, 1, 1, Color.BLACK);
        }
        title.setText(subject);
        // Keeps the subject on one line and ends it with an ellipsis when it is longer than the
        // space left beside the author.
        title.setMaxLines(1);
        title.setHorizontallyScrolling(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        titleBar.addView(title);

        authorName = new TextView(mainActivity);
        LinearLayout.LayoutParams authorLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        authorName.setLayoutParams(authorLayoutParams);
        // The author label can take at most half the photo width, so the weighted title always
        // keeps some room.
        authorName.setMaxWidth(photoWidth / 2);
        if (StoreData.getDisplayHeight() > StoreData.getDiaplayHeightIsSmall()) {
            authorName.setTextAppearance(mainActivity, android.R.style.TextAppearance_Medium);
            authorName.setShadowLayer(5, 0, 0, Color.BLACK);
        } else {
            authorName.setTextAppearance(mainActivity, android.R.style.TextAppearance_Small);
            authorName.setShadowLayer(0.5f, 1, 1, Color.BLACK);
        }
        // An empty author is shown as the localized anonymous label. The same rule is used again
        // in the getPhotoFromList refresh.
        if (!author.equals(""))
            authorName.setText(" / " + author);
        else
            authorName.setText(" / " + mainActivity.getString(R.string.L_ANONYMOUS));
        authorName.setMaxLines(1);
        authorName.setHorizontallyScrolling(true);
        authorName.setEllipsize(TextUtils.TruncateAt.END);
        titleBar.addView(authorName);

        frame = new FrameLayout(mainActivity);
        // Outer frame size is the photo size plus a border of frameWidth on every side. With
        // 488x366 and 8 that gives 504x382.
        FrameLayout.LayoutParams frameLayout = new FrameLayout.LayoutParams(frameWidth * 2 + photoWidth, frameWidth * 2 + photoHeight);
        frame.setLayoutParams(frameLayout);
        frame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (photoMode == PHOTO_STATUS_FREE )
                        photoHandleDialog();
                }
                return true;
            }
        });

        frame.setBackgroundColor(Color.argb(200, pointColor & 0xFF, (pointColor >>> 8) & 0xFF, (pointColor >>> 16) & 0xFF));
        baseLayout.addView(frame);

        LinearLayout layout = new LinearLayout(mainActivity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        // The padding leaves a frameWidth border of the frame's background colour around the
        // image.
        layout.setPadding(frameWidth, frameWidth, frameWidth, frameWidth);
        frame.addView(layout);

        ImageView image = new ImageView(mainActivity);
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        image.setLayoutParams(imageLayoutParams);
        image.setImageBitmap(photoBmp);
        layout.addView(image);

    }

    /**
     * Attaches the views built by createPhotoFrame on the handler thread. baseLayout must not
     * already have a parent, so this should run once per createPhotoFrame.
     */
    public void setPhotoFrame(ViewGroup parent) {
        parentView = parent;
        MainActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                parentView.addView(baseLayout);
            }
        });
    }

    /**
     * Menu for a photo being viewed. Edit and Delete appear only with photo permission on a
     * writable project, and Close is always offered.
     */
    private synchronized void photoHandleDialog() {
        MainActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                final TextView alertCaptionText = new TextView(mainActivity);
                LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                alertTextLayout.gravity = Gravity.TOP;
                alertCaptionText.setLayoutParams(alertTextLayout);
                alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                alertCaptionText.setTextAppearance(mainActivity, android.R.style.TextAppearance_Large);

                AlertDialog alert = new AlertDialog.Builder(mainActivity)
                        .setView(alertCaptionText).create();
                alert.setTitle(R.string.L_PHOTO_MENU_TITLE);

                // Edit and delete only with icon write permission on a writable project
                if (mainActivity.getPermission().permissionsCheck(Permission.PERMISSION_PHOTOS) == 1 &&
                        mainActivity.getPhotoHandler().getReadOnly() == 0) {
                    // The mode is set to EDITING_PHOTO before editPhotoDialog runs.
                    // editPhotoDialog moves it to EDITING_PASSWORD when the photo has a password.
                    alert.setButton(AlertDialog.BUTTON_POSITIVE, mainActivity.getString(R.string.L_EDIT),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    photoMode = PHOTO_STATUS_EDITING_PHOTO;
                                    editPhotoDialog();
                                    MainActivity.updateGUI();
                                    MainActivity.updateHELP();
                                }
                            });

                    // Delete leaves photoMode unchanged here. deletePhotoDialog or its
                    // confirmation dialog sets the mode.
                    alert.setButton(AlertDialog.BUTTON_NEUTRAL, mainActivity.getString(R.string.L_DELETE),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    deletePhotoDialog();
                                    MainActivity.updateGUI();
                                    MainActivity.updateHELP();
                                }
                            });
                }
                // Close tells MainActivity to close the viewer, then removes the views and clears
                // the stored point through removePhotoFrame.
                alert.setButton(AlertDialog.BUTTON_NEGATIVE, mainActivity.getString(R.string.L_PHOTO_CLOSE),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mainActivity.closePhotoFrame();
                                removePhotoFrame();
                                dialog.dismiss();
                                photoMode = PHOTO_STATUS_FREE;
                            }
                        });

                // Unlike the other dialogs, this menu can be closed by a touch outside it. That
                // leaves photoMode FREE, so the next tap reopens the menu.
                alert.setCanceledOnTouchOutside(true);
                alert.show();
                currentDialog = alert;
            }
        });

    }

    /**
     * Acts only while MainActivity reports a photo being viewed, and clears that flag first. Views
     * and point fields are reset only if baseLayout exists, but the GUI and help are refreshed in
     * either case.
     */
    public void removePhotoFrame() {
        MainActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                if (mainActivity.getViewingPhoto() == 1) {
                    mainActivity.setViewingPhoto((byte) 0);

                    if (baseLayout != null) {
                        baseLayout.removeAllViews();
                        parentView.removeView(baseLayout);
                        baseLayout = null;

                        pointID = -1;
                        subject = "";
                        author = "";
                        password = "";
                        pointColor = 0xFFFFFFFF;
                        photoByteArray = null;
                        photoBmp = null;
                        latitude = 0.0f;
                        longitude = 0.0f;
                    }
                    MainActivity.updateGUI();
                    MainActivity.updateHELP();
                }
            }

        });
    }

    /**
     * Request layout: PHOTO, GET_PHOTO_FROM_LIST, the getPhoto byte, then the int pointID.
     * position is used only with GET_PHOTO_IMAGE. With NOT_GET_PHOTO_IMAGE the current pointID is
     * sent and position is ignored, which is how sendEditedData can pass pointID here.
     */
    public synchronized void selectPhotoFromList(int position, byte getPhoto) throws IOException {
        if (getPhoto == GET_PHOTO_IMAGE)
            pointID = mainActivity.getProject().getPhotoId(position);

        A3sBlob blobIn = new A3sBlob();
        blobIn.WriteByte(Utils.UCW_COMMAND_PHOTO);
        blobIn.WriteByte(Utils.UCW_COMMAND_GET_PHOTO_FROM_LIST);
        blobIn.WriteByte(getPhoto);
        blobIn.WriteInt(pointID);
        // The whole buffer is sent, then the blob is destroyed. It must not be read after destroy.
        MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
        blobIn.destroy();

        mainActivity.deletePhotoSender();
    }
    /**
     * Sends PHOTO, DELETE_PHOTO and the int pointID, then closes the viewer. pointID is written
     * before removePhotoFrame's posted reset clears it to -1.
     */
    public synchronized void deletePhotoFromList() throws IOException {
        A3sBlob blobIn = new A3sBlob();
        blobIn.WriteByte(Utils.UCW_COMMAND_PHOTO);
        blobIn.WriteByte(Utils.UCW_COMMAND_DELETE_PHOTO);
        blobIn.WriteInt(pointID);
        MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
        blobIn.destroy();

        mainActivity.closePhotoFrame();
        mainActivity.deletePhotoSender();

        removePhotoFrame();
    }
    /**
     * Request made of the two command bytes only. checkCamera sends it before any dialog appears.
     */
    public synchronized void getViewPoint() throws IOException {
        A3sBlob blobIn = new A3sBlob();
        blobIn.WriteByte(Utils.UCW_COMMAND_PHOTO);
        blobIn.WriteByte(Utils.UCW_COMMAND_GET_VIEWPOINT);
        MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
        blobIn.destroy();
    }

    /**
     * Message layout: two command bytes, three floats (longitude, altitude, latitude), theta 0,
     * three colour bytes, the JPEG bytes, then subject, author and password. With GPS the floats
     * come from the current fix. Without GPS they are the stored eye point with altitude 0. The
     * receiver depends on this exact order.
     */
    public synchronized void sendPhoto() throws IOException {
        A3sBlob blobIn = new A3sBlob();
        blobIn.WriteByte(Utils.UCW_COMMAND_PHOTO);
        blobIn.WriteByte(Utils.UCW_COMMAND_SET_PHOTO);
        if (GPSflag) {
            blobIn.WriteFloat((float) mainActivity.getGPSClient().getCurrentLongitude());
            blobIn.WriteFloat((float) mainActivity.getGPSClient().getCurrentAltitude());
            blobIn.WriteFloat((float) mainActivity.getGPSClient().getCurrentLatitude());
        } else {
            blobIn.WriteFloat(longitude);
            blobIn.WriteFloat(0.0f);
            blobIn.WriteFloat(latitude);
        }
        blobIn.WriteFloat(0.0f);										// theta

        // Unpacks editedPointColor in the same low-byte-first order as pointColor. For example,
        // 0xFF302010 sends 0x10, 0x20, 0x30.
        blobIn.WriteByte((byte) (editedPointColor & 0xFF));				// R
        blobIn.WriteByte((byte) ((editedPointColor >> 8) & 0xFF));		// G
        blobIn.WriteByte((byte) ((editedPointColor >> 16) & 0xFF));		// B


        // Reads the captured image from MainActivity's camera layout, so that layout must still
        // exist when this runs.
        blobIn.WriteBinary(mainActivity.getCameraLayout().getPhotoByteArrayJPG());

        blobIn.StringPack(subject);
        blobIn.StringPack(author);
        blobIn.StringPack(password);
        MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
        blobIn.destroy();

        // A completed send ends the photo stage, so viewer touches open the menu again.
        mainActivity.deletePhotoSender();
        photoMode = PHOTO_STATUS_FREE;
    }

    /**
     * Same colour and string tail as sendPhoto, but it addresses an existing pointID and sends no
     * coordinates or image. It then asks for the point again without its image, so
     * getPhotoFromList refreshes only the title and colours of the open viewer.
     */
    public synchronized void sendEditedData() throws IOException {
        A3sBlob blobIn = new A3sBlob();
        blobIn.WriteByte(Utils.UCW_COMMAND_PHOTO);
        blobIn.WriteByte(Utils.UCW_COMMAND_EDIT_PHOTO);

        blobIn.WriteInt(pointID);

        blobIn.WriteByte((byte) (editedPointColor & 0xFF));				// R
        blobIn.WriteByte((byte) ((editedPointColor >> 8) & 0xFF));		// G
        blobIn.WriteByte((byte) ((editedPointColor >> 16) & 0xFF));		// B

        blobIn.StringPack(subject);
        blobIn.StringPack(author);
        blobIn.StringPack(password);
        MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
        blobIn.destroy();

        mainActivity.deletePhotoSender();
        photoMode = PHOTO_STATUS_FREE;

        try {
            selectPhotoFromList(pointID, NOT_GET_PHOTO_IMAGE);
        } catch (IOException e) {
            Log.e(TAG, "IOException @ closePhotoEditor");
        }
    }

    /**
     * The touch coordinates are narrowed to short, so they must fit within -32768..32767 to be
     * sent unchanged. A failed send is only logged.
     */
    public synchronized void trySelectPhoto(int touchX, int touchY) {
        try {
            MainActivity.utils.informXY(MainActivity.client, Utils.UCW_COMMAND_PHOTO, Utils.UCW_COMMAND_SELECT_PHOTO, (short) touchX, (short) touchY);
        } catch (IOException e) {
            Log.e(TAG, "Photo select is failed");
        }
    }

    /**
     * Reads the reply in this order: int ID, subject, author, password, three colour bytes, then
     * image bytes. Colour bytes 0x10, 0x20, 0x30 become 0xFF302010, and the masks keep each byte
     * in its own 8 bits.
     */
    public synchronized void selectPhoto(A3sBlob blob, boolean canExecute) throws IOException {
        pointID = blob.ReadInt();

        subject = blob.StringUnpack();
        author = blob.StringUnpack();
        password = blob.StringUnpack();

        pointColor = (blob.ReadByte() & 0xFF) |
                ((blob.ReadByte() << 8) & 0xFF00) |
                ((blob.ReadByte() << 16) & 0xFF0000) |
                0xFF000000;							// alpha

        photoByteArray = blob.ReadBinary();
        // BitmapFactory returns null when the bytes are not a decodable image, and that null is
        // stored as photoBmp.
        photoBmp = BitmapFactory.decodeByteArray(photoByteArray, 0, photoByteArray.length);
    }

    /**
     * A status byte of 0 means success: the strings and colour are read, then a flag byte. With
     * flag 0x01 the image follows and replaces the bitmap. Otherwise only the labels and colours
     * of a visible viewer are refreshed on the handler thread. Any other status shows the failure
     * dialog, closes a viewer that is open, and returns false.
     */
    public synchronized boolean getPhotoFromList(A3sBlob blob, boolean canExecute) throws IOException {
        boolean flag = true;

        if (blob.ReadByte() == 0) {
            subject = blob.StringUnpack();
            author = blob.StringUnpack();
            password = blob.StringUnpack();

            pointColor = (blob.ReadByte() & 0xFF) |
                    ((blob.ReadByte() << 8) & 0xFF00) |
                    ((blob.ReadByte() << 16) & 0xFF0000) |
                    0xFF000000;							// alpha

            boolean isThePhotoGot = (blob.ReadByte() == 0x01); // Flag for code of Photo get
            if (isThePhotoGot) {
                photoByteArray = blob.ReadBinary();
                photoBmp = BitmapFactory.decodeByteArray(photoByteArray, 0, photoByteArray.length);
            } else {
                MainActivity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mainActivity.getViewingPhoto() == 1 && baseLayout != null) {
                            title.setText(subject);
                            if (!author.equals(""))
                                authorName.setText(" / " + author);
                            else
                                authorName.setText(" / " + mainActivity.getString(R.string.L_ANONYMOUS));
                            titleBarFrame.setBackgroundColor(Color.argb(200, pointColor & 0xFF, (pointColor >>> 8) & 0xFF, (pointColor >>> 16) & 0xFF));
                            frame.setBackgroundColor(Color.argb(200, pointColor & 0xFF, (pointColor >>> 8) & 0xFF, (pointColor >>> 16) & 0xFF));
                        }
                    }
                });
            }
        } else {
            failedGettingPhoto();
            if (mainActivity.getViewingPhoto() == 1) {
                mainActivity.closePhotoFrame();
                removePhotoFrame();
                photoMode = PHOTO_STATUS_FREE;
            }
            flag = false;
        }
        return flag;
    }

    /**
     * Information dialog raised by getPhotoFromList on a non-zero status. Its OK button only
     * closes it and does not touch photoMode.
     */
    private synchronized void failedGettingPhoto() {
        MainActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                final TextView alertCaptionText = new TextView(mainActivity);
                LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                alertTextLayout.gravity = Gravity.TOP;
                alertCaptionText.setLayoutParams(alertTextLayout);
                alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                alertCaptionText.setTextAppearance(mainActivity, android.R.style.TextAppearance_Large);

                // build the alert dialog
                AlertDialog alert = new AlertDialog.Builder(mainActivity)
                        .setView(alertCaptionText).create();
                alert.setTitle("Info");

                alertCaptionText.setText(mainActivity.getString(R.string.L_INFO_MSG_PHOTO_DELETE_FAIL));
                alert.setButton(mainActivity.getString(R.string.L_OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,	int which) {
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
     * Reads latitude first and then longitude. This is the reverse of the order in which sendPhoto
     * writes them.
     */
    public synchronized void setViewPoint(A3sBlob blob, boolean canExecute) throws IOException {
        latitude = blob.ReadFloat();
        longitude = blob.ReadFloat();
    }

    /**
     * Stores the texts entered for a new or edited point. sendPhoto or sendEditedData transmits
     * them.
     */
    public synchronized void setCreatePhotoInfo(String sub, String name, String pas) {
        subject = sub;
        author = name;
        password = pas;
    }
    /**
     * An index outside 0..nbIconColors-1 is ignored and the previous colour is kept. Before
     * parseIconColors runs, nbIconColors is 0, so every index is ignored.
     */
    public synchronized void setEditedPointColor(int newColor) {
        if (newColor >= 0 && newColor < nbIconColors)
            editedPointColor = iconColors[newColor];
    }
    /**
     * Returns the field itself, so callers see and share the live array. It is null until
     * parseIconColors runs.
     */
    public int[] getIconColors() { return iconColors; }
    /**
     * Reads an int count, then three bytes per colour in red, green, blue order with alpha forced
     * to 0xFF. The first entry becomes the default edit colour. A count of 0 leaves an empty
     * palette, and a negative count makes the array allocation throw NegativeArraySizeException.
     */
    public synchronized void parseIconColors(A3sBlob blob) throws IOException {
        nbIconColors = blob.ReadInt();
        iconColors = new int[nbIconColors];
        for (int i = 0; i < nbIconColors; ++i)
            iconColors[i] = (blob.ReadByte() & 0xFF) |
                    ((blob.ReadByte() << 8) & 0xFF00) |
                    ((blob.ReadByte() << 16) & 0xFF0000) |
                    0xFF000000;							// alpha

        if (nbIconColors > 0) editedPointColor = iconColors[0];
    }

    /**
     * Without a password the edit dialog opens straight away on the handler thread. Otherwise a
     * password layer is built here, its frame is added to the main frame on the handler thread and
     * the keyboard is shown.
     */
    public void editPhotoDialog() {
        if (password.equals("")) {
            MainActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.createPhotoEditDialog(subject, author);
                }
            });
        } else {
            photoMode = PHOTO_STATUS_EDITING_PASSWORD;
            discussionPasswordLayer = new DiscussionPasswordLayer(mainActivity, mainActivity.getString(R.string.L_PARTICIPATE_PROTECTION_CHECK), passwordListenerForEdit(), passCancelListener());
            discussionPasswordFrame = discussionPasswordLayer.createLayout(mainActivity);

            MainActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.getMainFrame().addView(discussionPasswordFrame);
                    discussionPasswordLayer.showKeyboard();
                }
            });
        }
    }

    public DiscussionPasswordLayer getDiscussionPasswordLayer() {
        return discussionPasswordLayer;
    }

    /**
     * Detaches the password frame and drops both references, so keyboardShownListener stops
     * forwarding to the layer.
     */
    public void dismissPasswordLayer() {
        mainActivity.getMainFrame().removeView(discussionPasswordFrame);

        discussionPasswordFrame = null;
        discussionPasswordLayer = null;

        MainActivity.updateGUI();
        MainActivity.updateHELP();
    }

    /**
     * The text must equal the stored password exactly. On a match the layer is removed, the mode
     * moves to EDITING_PHOTO, the keyboard is hidden and the edit dialog opens. Any other text
     * shows the error dialog and leaves the layer up for another try.
     */
    private View.OnClickListener passwordListenerForEdit() {
        return (new View.OnClickListener() { // Checks the password, then opens the edit dialog
            public void onClick(View v) {
                if (discussionPasswordLayer.getInputText().equals(password)) {
                    dismissPasswordLayer();

                    photoMode = PHOTO_STATUS_EDITING_PHOTO;

                    InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    mainActivity.createPhotoEditDialog(subject, author);
                } else
                    wrongPasswordInputted();
            }
        });
    }

    /**
     * Cancel listener shared by the edit and delete password layers. It removes the layer, returns
     * photoMode to FREE and hides the keyboard.
     */
    private View.OnClickListener passCancelListener() {
        return (new View.OnClickListener() {
            public void onClick(View v) {
                dismissPasswordLayer();
                photoMode = PHOTO_STATUS_FREE;

                InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
    }

    /**
     * Tells the user the password was wrong. Closing it clears the input field of the layer that
     * is still showing, ready for another try.
     */
    private void wrongPasswordInputted() {
        MainActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                final TextView alertCaptionText = new TextView(mainActivity);
                LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                alertTextLayout.gravity = Gravity.TOP;
                alertCaptionText.setLayoutParams(alertTextLayout);
                alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                alertCaptionText.setTextAppearance(mainActivity, android.R.style.TextAppearance_Large);

                AlertDialog alert = new AlertDialog.Builder(mainActivity)
                        .setView(alertCaptionText).create();

                alert.setTitle(R.string.L_CAMERA_INVALID_PASSWORD);
                alertCaptionText.setText(mainActivity.getString(R.string.L_CAMERA_INPUT_CORRECT_PASSWORD));
                alert.setButton(mainActivity.getString(R.string.L_CLOSE),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                discussionPasswordLayer.setInputText("");
                            }
                        });
                alert.setCanceledOnTouchOutside(false);
                alert.show();
                currentDialog = alert;
            }
        });
    }

    /**
     * Without a password this goes straight to the delete confirmation and photoMode is left as it
     * is. Otherwise the password layer is added to the main frame right away on the calling
     * thread.
     */
    public void deletePhotoDialog() {
        if (password.equals("")) confirmDeletePhoto();
        else {
            photoMode = PHOTO_STATUS_EDITING_PASSWORD;
            discussionPasswordLayer = new DiscussionPasswordLayer(mainActivity, mainActivity.getString(R.string.L_PARTICIPATE_PROTECTION_CHECK), passwordListenerForDelete(), passCancelListener());
            discussionPasswordFrame = discussionPasswordLayer.createLayout(mainActivity);
            mainActivity.getMainFrame().addView(discussionPasswordFrame);
        }
    }

    /**
     * On a match the layer is removed here rather than through dismissPasswordLayer, so no GUI
     * refresh happens at this point. photoMode stays EDITING_PASSWORD until a button of the
     * confirmation dialog sets it to FREE.
     */
    private View.OnClickListener passwordListenerForDelete() {
        return (new View.OnClickListener() { // Checks the password, then asks to confirm the deletion
            public void onClick(View v) {
                if (discussionPasswordLayer.getInputText().equals(password)) {
                    InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    mainActivity.getMainFrame().removeView(discussionPasswordFrame);
                    discussionPasswordFrame = null;
                    discussionPasswordLayer = null;
                    confirmDeletePhoto();
                } else wrongPasswordInputted();
            }
        });
    }

    /**
     * OK resets the mode and then sends the delete request. A failed send is logged with the point
     * ID. Cancel only resets the mode, and the photo stays on screen.
     */
    private void confirmDeletePhoto() {
        MainActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                final TextView alertCaptionText = new TextView(mainActivity);
                LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                alertTextLayout.gravity = Gravity.TOP;
                alertCaptionText.setLayoutParams(alertTextLayout);
                alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                alertCaptionText.setTextAppearance(mainActivity, android.R.style.TextAppearance_Large);

                AlertDialog alert = new AlertDialog.Builder(mainActivity)
                        .setView(alertCaptionText).create();
                alert.setTitle(R.string.L_PHOTO_DELETE);

                alertCaptionText.setText(mainActivity.getString(R.string.L_PHOTO_CONFIRM_DELETE));
                alert.setButton(AlertDialog.BUTTON_POSITIVE, mainActivity.getString(R.string.L_OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                photoMode = PHOTO_STATUS_FREE;
                                try {
                                    deletePhotoFromList();
                                } catch (IOException e) {
                                    Log.e(TAG, String.format("IOException @ confirmDeletePhoto @ ID(%d)", pointID));
                                }
                            }
                        });
                alert.setButton(AlertDialog.BUTTON_NEGATIVE, mainActivity.getString(R.string.L_CANCEL),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                photoMode = PHOTO_STATUS_FREE;
                            }
                        });
                alert.setCanceledOnTouchOutside(false);
                alert.show();
                currentDialog = alert;
            }
        });
    }

    /**
     * Forwards the keyboard state and vH to MainActivity's photo edit dialog when one exists. It
     * forwards them to the password layer only when both the layer and its frame are set.
     */
    public synchronized void keyboardShownListener(boolean flag, int vH) {
        if (mainActivity.getPhotoEditDialog() != null)
            mainActivity.getPhotoEditDialog().onKeyboardShown(flag, vH);

        if ((discussionPasswordFrame == null) || (discussionPasswordLayer == null)) return;
        discussionPasswordLayer.onKeyboardShown(flag, vH);
    }


    public int getID() {
        return pointID;
    }
    public String getPassword() {
        return password;
    }
    public int getCurrentColor() {
        return pointColor;
    }
    public byte getPhotoMode() {
        return photoMode;
    }
    /**
     * Lets other code move the stage directly. The touch handlers of the viewer act only when the
     * mode is FREE.
     */
    public void setPhotoMode(byte mode) {
        photoMode = mode;
    }

    public byte getReadOnly() { return readOnly; }

    /**
     * Changes which menu entries photoHandleDialog offers the next time it opens. A menu already
     * on screen keeps its buttons.
     */
    public synchronized void changeReadOnly(byte rdOnly) {
        readOnly = rdOnly;
    }
}
