/*
 * Runs the movie feature's dialogs and blob messages on behalf of the main activity. checkCamera
 * starts a chain of posted alert dialogs: it checks for a camera, asks whether to pin the movie to
 * the GPS position, checks GPS or the eye point, and ends by entering taking-a-movie mode and
 * asking the activity to build the camera layout. Incoming blobs fill the selected movie's ID,
 * title, password, color and bytes, and the play menu then leads to edit or delete, guarded by an
 * optional password layer. Fields such as movieMode, pointID, currentItemID, password and
 * movieSelectedBy are state shared across these steps, so a selection call must come before the
 * menu, edit or delete calls. Movies picked from the list map to files in a MovieTest folder on
 * external storage by their position in that folder's listing.
 */
package zaltaro.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import belsato.client.R;

import zaltaro.A3sBlob;
import zaltaro.MainActivity;
import zaltaro.Utils;

public class MovieHandler {
	private static final String TAG = "MovieHandler.java";
	private MainActivity mainActivity;
	/**
	 * Position in the MovieTest file listing of a movie chosen from the list. -1 means none;
	 * initialize sets it, and deleteMovieFromList deletes a local file only when it is zero or
	 * more.
	 */
	private int currentItemID = -1;

	private FrameLayout discussionPasswordFrame;
	private MovieCameraLayout movieCameraLayout;
	private MoviePlayerLayout moviePlayerLayout;

	private DiscussionPasswordLayer discussionPasswordLayer;


	
	
	/**
	 * Values of movieMode. FREE is idle, TAKING_A_MOVIE is set when the how-to dialog is accepted,
	 * and EDITING_MOVIE is set when Edit is pressed in the play menu. The close and cancel buttons
	 * of the camera chain and the play menu set it back to FREE.
	 */
	public static final byte MOVIE_STATUS_FREE=0;
	public static final byte MOVIE_STATUS_TAKING_A_MOVIE =1;
	public static final byte MOVIE_STATUS_EDITING_MOVIE=2;
	private int pointID;
	private String subject;
	private int nbIconColors = 0;
	private int iconColors[] = null;
	/**
	 * Opaque ARGB color decoded from an incoming blob by selectMovie or getMovieFromList.
	 * initialize sets it to -1.
	 */
	private int pointColor;
	/**
	 * Packed 0xRRGGBB color that sendMovie and sendEditedData write out one byte per channel.
	 */
	private int editedPointColor=0;
	private String password;
	private byte[] movieByteArray;
	/**
	 * True only when the user chose GPS and all three GPS checks passed. Every no-GPS path sets it
	 * false, and sendMovie reads it to decide whether to write real coordinates.
	 */
	private boolean GPSflag=false;

	/**
	 * 0 lets movieHandleDialog offer the Edit and Delete buttons.
	 */
	private byte readOnly = 0;
	private byte movieMode = MOVIE_STATUS_FREE;
	private ViewGroup parentView;
	
	public static final byte MOVIE_SELECTED_FROM_ICON = 0;
	public static final byte MOVIE_SELECTED_FROM_LIST = 1;
	
	/**
	 * Decides whether edit and delete use the password and subject from the blob (icon) or the
	 * file at currentItemID (list).
	 */
	private byte movieSelectedBy = MOVIE_SELECTED_FROM_ICON;




	public MovieHandler(MainActivity mAct, byte rdOnly) {
		this.mainActivity = mAct;
		this.readOnly = rdOnly;
	}

	
	
	/**
	 * synchronized only guards the posting; the dialog itself is built later on the handler's
	 * thread. Without a camera, the warning's Close button returns to FREE; with one, the chain
	 * moves on to the GPS question.
	 */
	public synchronized void checkCamera(){


		//show the warning dialog
		MainActivity.handler.post(new Runnable() {
			public void run() {

				//if the device has not camera, show warning dialog.
				//if the device has camera then open camera layout.
				if(!mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
					TextView alertCaptionText = new TextView(mainActivity);
					LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					alertTextLayout.gravity = Gravity.TOP;
					alertCaptionText.setLayoutParams(alertTextLayout);
					alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
					alertCaptionText.setTextAppearance(mainActivity, android.R.style.TextAppearance_Large);

					AlertDialog alert = (new AlertDialog.Builder(mainActivity).setView(alertCaptionText))
							.create();
					alert.setTitle(R.string.L_WARNING);
					alertCaptionText.setText(mainActivity.getString(R.string.L_CAMERA_NOTIFY_DVICE_HAS_NO_CAMERA));
					alert.setButton(mainActivity.getString(R.string.L_CLOSE), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							movieMode = MOVIE_STATUS_FREE;
							MainActivity.updateGUI();
							MainActivity.updateHELP();
						}
					});


					alert.show();
				}else{
					useGPSDialog();
				}
			}
		});

	}


	/**
	 * Asks whether to place the movie at the GPS position. Yes tries GPS; the other button
	 * continues without GPS, but only if mainActivity.checkLocation() accepts the eye point.
	 */
	private synchronized void useGPSDialog(){

		MainActivity.handler.post(new Runnable() {
			public void run() {


	               //show whether useGPS or not. 
		            TextView alertCaptionText = new TextView(mainActivity);
					LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					alertTextLayout.gravity = Gravity.TOP;
					alertCaptionText.setLayoutParams(alertTextLayout);
					alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
					alertCaptionText.setTextAppearance(mainActivity, android.R.style.TextAppearance_Large);

					AlertDialog alert = (new AlertDialog.Builder(mainActivity).setView(alertCaptionText))
							.create();
					alert.setTitle(R.string.L_CAMERA_ICON_CREATE_ON_GPS_POSITION);
					alertCaptionText.setText(mainActivity.getString(R.string.L_CAMERA_ASK_ICON_CREATE_ON_GPS_POSITION));
					alert.setButton(AlertDialog.BUTTON_POSITIVE, mainActivity.getString(R.string.L_YES), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							//if GPS is disabled, not yet obtained or outside the project, then show dialog to notify it. 
							//else go on with GPS
							if(!mainActivity.getGPSClient().isEnabeled()){
								showGPSDisableDialog();
							}else if(!mainActivity.getGPSClient().isPositionSetted()){
								showGPSSearchingDialog();
							}else if(!mainActivity.isGPSWithinProjectCoordinate()){
								showGPSOutsideAreaDialog();
							}else{
								// The only place GPSflag becomes true, reached after all three
								// checks pass.
								GPSflag=true;
								informHowToUseCameraDialog();
							}
						}
					});
					alert.setButton(
							AlertDialog.BUTTON_NEGATIVE, mainActivity.getString(R.string.L_CAMERA_NOT_USING_GPS), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							//if eye point is not within project coordinate, then show eyepoint outside area dialog. 
							//else go on without GPS.
							if(mainActivity.checkLocation()){
								GPSflag=false;
								informHowToUseCameraDialog();
							}else{
								showEyepointOutsideAreaDialog();
							}
						}
					});
					alert.show();
				
					}
		});

	}

	/**
	 * Final dialog of the camera chain. It has no cancel button, so its OK always sets
	 * TAKING_A_MOVIE and then asks the activity to create the camera layout.
	 */
	private synchronized void informHowToUseCameraDialog(){

		MainActivity.handler.post(new Runnable() {
			public void run() {

					TextView alertCaptionText = new TextView(mainActivity);
					LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					alertTextLayout.gravity = Gravity.TOP;
					alertCaptionText.setLayoutParams(alertTextLayout);
					alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
					alertCaptionText.setTextAppearance(mainActivity, android.R.style.TextAppearance_Large);

					AlertDialog alert = (new AlertDialog.Builder(mainActivity).setView(alertCaptionText))
							.create();
					alert.setTitle(R.string.L_CAMERA_HOW_TO_USE);
					alertCaptionText.setText(mainActivity.getString(R.string.L_MOVIE_INFORM_HOW_TO_USE));
					alert.setButton(mainActivity.getString(R.string.L_OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							movieMode = MOVIE_STATUS_TAKING_A_MOVIE;
							mainActivity.createMovieCameraLayout();
						}
					});
					alert.show();
				
					}
		});

	}

	/**
	 * warn to user when GPS is disable. But this still lets user go on without GPS.  
	 */
	private synchronized void showGPSDisableDialog(){

		MainActivity.handler.post(new Runnable() {
			public void run() {


		    			TextView alertCaptionText = new TextView(mainActivity);
					LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					alertTextLayout.gravity = Gravity.TOP;
					alertCaptionText.setLayoutParams(alertTextLayout);
					alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
					alertCaptionText.setTextAppearance(mainActivity, android.R.style.TextAppearance_Large);

					AlertDialog alert = (new AlertDialog.Builder(mainActivity).setView(alertCaptionText))
							.create();
					alert.setTitle(R.string.L_CAMERA_GPS_ERROR);
					alertCaptionText.setText(mainActivity.getString(R.string.L_CAMERA_GPS_DISABLED));
					alert.setButton(AlertDialog.BUTTON_POSITIVE, mainActivity.getString(R.string.L_OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							//if eye point is not within project area, then show dialog to notify it.
							//else go on without GPS

							if(mainActivity.checkLocation()){
								GPSflag=false;
								informHowToUseCameraDialog();
							}else{
								showEyepointOutsideAreaDialog();
								}
						}
					});
					alert.setButton(AlertDialog.BUTTON_NEGATIVE,mainActivity.getString(R.string.L_CANCEL), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							movieMode = MOVIE_STATUS_FREE;
							MainActivity.updateGUI();
							MainActivity.updateHELP();
						}
					});
					alert.show();
				}
		});

	}

	
	
	/**
	 * Same two-button shape as the GPS-disabled dialog. OK falls back to the no-GPS path through
	 * checkLocation, and Cancel returns to FREE.
	 */
	private synchronized void showGPSSearchingDialog(){

		MainActivity.handler.post(new Runnable() {
			public void run() {


				LinearLayout.LayoutParams alertTextLayout;
				TextView alertCaptionText = new TextView(mainActivity);
				alertTextLayout = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				alertTextLayout.gravity = Gravity.TOP;
				alertCaptionText.setLayoutParams(alertTextLayout);
				alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				alertCaptionText.setTextAppearance(mainActivity, android.R.style.TextAppearance_Large);
				
				AlertDialog alert = (new AlertDialog.Builder(mainActivity).setView(alertCaptionText))
						.create();
				alert.setTitle(R.string.L_CAMERA_GPS_ERROR);
				alertCaptionText.setText(mainActivity.getString(R.string.L_CAMERA_NOTIFY_GPS_NOT_OBTAINED_YET));
				alert.setButton(AlertDialog.BUTTON_POSITIVE, mainActivity.getString(R.string.L_OK),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(mainActivity.checkLocation()){
							GPSflag=false;
							informHowToUseCameraDialog();
						}else{
							showEyepointOutsideAreaDialog();
						}
					}
				});
				alert.setButton(AlertDialog.BUTTON_NEGATIVE, mainActivity.getString(R.string.L_CANCEL),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						movieMode = MOVIE_STATUS_FREE;
						MainActivity.updateGUI();
						MainActivity.updateHELP();
					}
				});

				alert.show();
			
					}
		});
}

	/**
	 * Shown when the GPS fix lies outside the project. OK and Cancel behave as in the other GPS
	 * error dialogs.
	 */
	private synchronized void showGPSOutsideAreaDialog(){

		MainActivity.handler.post(new Runnable() {
			public void run() {


				LinearLayout.LayoutParams alertTextLayout;
				TextView alertCaptionText = new TextView(mainActivity);
				alertTextLayout = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				alertTextLayout.gravity = Gravity.TOP;
				alertCaptionText.setLayoutParams(alertTextLayout);
				alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				alertCaptionText.setTextAppearance(mainActivity, android.R.style.TextAppearance_Large);
				AlertDialog alert = (new AlertDialog.Builder(mainActivity).setView(alertCaptionText))
						.create();
				alert.setTitle(R.string.L_CAMERA_GPS_ERROR);
				alertCaptionText.setText(mainActivity.getString(R.string.L_CAMERA_NOTIFY_GPS_POSITION_OUTSIDE_PROJECT));
				alert.setButton(AlertDialog.BUTTON_POSITIVE, mainActivity.getString(R.string.L_OK),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						//check eye position
						if(mainActivity.checkLocation()){
							GPSflag=false;
							informHowToUseCameraDialog();
						}else{
							showEyepointOutsideAreaDialog();
						}
					}
				});
				alert.setButton(AlertDialog.BUTTON_NEGATIVE, mainActivity.getString(R.string.L_CANCEL),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						movieMode = MOVIE_STATUS_FREE;
						MainActivity.updateGUI();
						MainActivity.updateHELP();
					}
				});
				alert.show();
					}
		});
	}

	/**
	 * Dead end of the camera chain. Its single Close button resets to FREE, so the camera layout
	 * is never created from here.
	 */
	private synchronized void showEyepointOutsideAreaDialog(){

		MainActivity.handler.post(new Runnable() {
			public void run() {

				LinearLayout.LayoutParams alertTextLayout;
				TextView alertCaptionText = new TextView(mainActivity);
				alertTextLayout = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				alertTextLayout.gravity = Gravity.TOP;
				alertCaptionText.setLayoutParams(alertTextLayout);
				alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				alertCaptionText.setTextAppearance(mainActivity, android.R.style.TextAppearance_Large);

				AlertDialog alert = (new AlertDialog.Builder(mainActivity).setView(alertCaptionText))
						.create();
				alert.setTitle(R.string.L_CAMERA_NOT_LAUNCHED);
				alertCaptionText.setText(mainActivity.getString(R.string.L_CAMERA_NOTIFY_EYE_POSITION_OUTSIDE_PROJECT));

				alert.setButton(mainActivity.getString(R.string.L_CLOSE), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						movieMode = MOVIE_STATUS_FREE;
						MainActivity.updateGUI();
						MainActivity.updateHELP();
					}
				});
				alert.show();
					}
		});
	}
	
	
	
	/**
	 * The parent is stored in parentView and read when the runnable runs, not when it is posted.
	 * getMovieCameraLayout returns null until that runnable has run.
	 */
	public void createMovieCamera(ViewGroup parent){
		
		parentView = parent;
		MainActivity.handler.post(new Runnable(){
			
			public void run() {
				movieCameraLayout = new MovieCameraLayout(mainActivity);
				movieCameraLayout.setCameraLayout(parentView);
			}
		});
		
	}
	
	public MovieCameraLayout getMovieCameraLayout(){
		return movieCameraLayout;
	}
	
	
	/**
	 * The null check makes repeated calls harmless. Clearing the field makes the getter report
	 * that no layout exists.
	 */
	public void deleteMovieCameraLayout(){
		if(movieCameraLayout != null){
			movieCameraLayout.removeCameraLayout();
			movieCameraLayout=null;
			}
	}

	
	
	/**
	 * filePath is handed to the player as is. From selectMovieFromList it is the full path built
	 * by getMovieTitle.
	 */
	public void createMoviePlayer(ViewGroup parent,final String filePath){
		
		parentView = parent;
		MainActivity.handler.post(new Runnable(){
			
			public void run() {
				moviePlayerLayout = new MoviePlayerLayout(mainActivity,filePath);
				moviePlayerLayout.setMovieLayout(parentView);
			}
		});
		
	}
	
	
	/**
	 * Play menu for the selected movie. Edit passes currentItemID and Delete passes pointID; after
	 * selectMovieFromList both hold the list position, while an icon selection leaves
	 * currentItemID at -1. Close needs moviePlayerLayout to exist. Because a touch outside cancels
	 * the dialog without running any button listener, movieMode and the player stay as they were
	 * in that case.
	 */
	public synchronized void movieHandleDialog(){

		MainActivity.handler.post(new Runnable() {
			public void run() {

				TextView alertCaptionText = new TextView(mainActivity);
				LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				alertTextLayout.gravity = Gravity.TOP;
				alertCaptionText.setLayoutParams(alertTextLayout);
				alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				alertCaptionText.setTextAppearance(mainActivity, android.R.style.TextAppearance_Large);

				AlertDialog alert = (new AlertDialog.Builder(mainActivity).setView(alertCaptionText))
						.create();
				alert.setTitle(R.string.L_MOVIE_MENU_TITLE);
				if (mainActivity.getMovieHandler().getReadOnly() == 0) {
					alert.setButton(AlertDialog.BUTTON_POSITIVE, mainActivity.getString(R.string.L_EDIT),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									editMovieDialog(currentItemID);
									dialog.dismiss();
									// Set after editMovieDialog returns, so the mode is
									// EDITING_MOVIE even when only the password layer has been
									// shown so far.
									movieMode = MOVIE_STATUS_EDITING_MOVIE;
									MainActivity.updateGUI();
									MainActivity.updateHELP();
								}
							});

					alert.setButton(AlertDialog.BUTTON_NEUTRAL, mainActivity.getString(R.string.L_DELETE),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									deleteMovieDialog(pointID);
									dialog.dismiss();
									// FREE is set at once, before the password or confirm dialogs
									// opened by deleteMovieDialog are answered.
									movieMode= MOVIE_STATUS_FREE;
									MainActivity.updateGUI();
									MainActivity.updateHELP();
								}
							});
				}

				alert.setButton(AlertDialog.BUTTON_NEGATIVE, mainActivity.getString(R.string.L_MOVIE_CLOSE),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						moviePlayerLayout.removeMovieLayout();
						dialog.dismiss();
						movieMode = MOVIE_STATUS_FREE;
						MainActivity.updateGUI();
						MainActivity.updateHELP();
					}
				});
				alert.setCanceledOnTouchOutside(true);
				alert.show();
				
				
				
			}
		});
	}
	
	/**
	 * initialize must run first because it resets currentItemID and pointID to -1. Both then take
	 * the position, and subject becomes the file's full path. For example, position 2 plays the
	 * third entry of the MovieTest listing. movieSelectedBy is not changed here.
	 */
	public void selectMovieFromList(int position){
		initialize();
		currentItemID = position;
		pointID=currentItemID;
		subject = getMovieTitle(position);
		createMoviePlayer(mainActivity.getMainFrame(),subject);
	}
	
	/**
	 * Writes the movie command byte and pointID into a blob, destroys it, and tells the activity
	 * through deleteMovieSender. It then removes the player, if one exists, before deleting the
	 * local file.
	 */
	public synchronized void deleteMovieFromList() throws IOException{
		
		A3sBlob blobIn = new A3sBlob();
		blobIn.WriteByte(Utils.UCW_COMMAND_MOVIE);
		blobIn.WriteInt(pointID);
		
		
		blobIn.destroy();
		
		mainActivity.deleteMovieSender();
		
		if(moviePlayerLayout!=null)
			moviePlayerLayout.removeMovieLayout();
		// A movie selected by its icon has no file of its own in the list.
		if(currentItemID >= 0){
			File file = new File(getMovieTitle(currentItemID));
			file.delete();
		}
		
	}
	
	/**
	 * Blob layout: movie command byte, set-movie byte, GPS flag byte, three coordinate floats, one
	 * more float, three color bytes, the recorded movie bytes, subject, then password. Afterwards
	 * the mode returns to FREE.
	 */
	public synchronized void sendMovie() throws IOException{
		
		A3sBlob blobIn = new A3sBlob();
		blobIn.WriteByte(Utils.UCW_COMMAND_MOVIE);
		blobIn.WriteByte(Utils.UCW_COMMAND_SET_MOVIE);

		// Three floats are written even without GPS (as zeros), so the layout is the same either
		// way. The order is longitude, altitude, latitude.
		if (GPSflag) {
			blobIn.WriteByte((byte) 1);
			blobIn.WriteFloat((float) mainActivity.getGPSClient().getCurrentLongitude());
			blobIn.WriteFloat((float) mainActivity.getGPSClient().getCurrentAltitude());
			blobIn.WriteFloat((float) mainActivity.getGPSClient().getCurrentLatitude());
		} else {
			blobIn.WriteByte((byte) 0);
			blobIn.WriteFloat(0);
			blobIn.WriteFloat(0);
			blobIn.WriteFloat(0);
		}
		
		blobIn.WriteFloat(0);
		
		//color
		blobIn.WriteByte((byte) (editedPointColor >> 16 & 0xff));
		blobIn.WriteByte((byte) (editedPointColor >> 8 & 0xff));
		blobIn.WriteByte((byte) (editedPointColor & 0xff));
		
		// The bytes come from the activity's camera layout, which must still exist at this point.
		blobIn.WriteBinary(mainActivity.getMovieCameraLayout().getMovieByteArray());
		
		blobIn.StringPack(subject);
		blobIn.StringPack(password);

		blobIn.destroy();
		
		mainActivity.deleteMovieSender();
		
		movieMode=MOVIE_STATUS_FREE;
		
	}
	
	/**
	 * Blob layout: movie command byte, pointID, three color bytes (red first), subject, password.
	 * An open player is then updated with the new color and subject, with an empty third argument,
	 * and the mode returns to FREE.
	 */
	public synchronized void sendEditedData() throws IOException {
		A3sBlob blobIn = new A3sBlob();
		blobIn.WriteByte(Utils.UCW_COMMAND_MOVIE);
		blobIn.WriteInt(pointID);

		blobIn.WriteByte((byte) (editedPointColor >> 16 & 0xff));
		blobIn.WriteByte((byte) (editedPointColor >> 8 & 0xff));
		blobIn.WriteByte((byte) (editedPointColor & 0xff));

		blobIn.StringPack(subject);
		blobIn.StringPack(password);
		blobIn.destroy();
		
		if(moviePlayerLayout!=null){
			moviePlayerLayout.setEditedData(editedPointColor, subject, "");
		}
		mainActivity.deleteMovieSender();
		movieMode = MOVIE_STATUS_FREE;
	}

	
	/**
	 * Reads in a fixed order: ID, subject, password, three color bytes, movie bytes. initialize
	 * runs first so that nothing from an earlier selection survives, including currentItemID,
	 * which becomes -1.
	 */
	public synchronized void selectMovie(A3sBlob blob, boolean canExecute) throws IOException {

		movieSelectedBy = MOVIE_SELECTED_FROM_ICON;
		initialize();
		pointID = blob.ReadInt();
		subject = blob.StringUnpack();
		password = blob.StringUnpack();
		// Java evaluates operands left to right, so the first byte read lands in the low 8 bits.
		// For example, bytes 0x10, 0x20, 0x30 give 0xff302010. The masks drop sign-extended bits:
		// a byte 0xff shifted by 8 gives 0xffffff00, which is masked to 0x0000ff00.
		pointColor = (0xff000000) | (0xff & blob.ReadByte()) | (0xff00 & (blob.ReadByte() << 8))
				| (0xff0000 & (blob.ReadByte() << 16));
		this.movieByteArray = blob.ReadBinary();
		
	}
	
	/**
	 * The blob carries the color, password and bytes but no ID or subject. The subject is the file
	 * path at currentItemID, so selectMovieFromList must have set a valid position first; -1 would
	 * index out of range. initialize is not called, so pointID is kept.
	 */
	public synchronized void getMovieFromList(A3sBlob blob, boolean canExecute) throws IOException {
		
		this.movieSelectedBy=MOVIE_SELECTED_FROM_LIST;
		pointColor = (0xff000000) | (0xff & blob.ReadByte()) | (0xff00 & (blob.ReadByte() << 8))
				| (0xff0000 & (blob.ReadByte() << 16));

		password=blob.StringUnpack();
		this.movieByteArray = blob.ReadBinary();
		subject = getMovieTitle(currentItemID);
	}
	
	/**
	 * Stores the title and password that sendMovie and sendEditedData later pack as strings.
	 */
	public synchronized void setCreateMovieInfo(String sub, String pas) {

		this.subject = sub;
		this.password = pas;
	}
	
	
	/**
	 * Icon selection with an empty password opens the edit dialog directly. With a password, it
	 * adds a password layer to the main frame that uses the edit listener. List selection skips
	 * the password check, sets currentItemID and pointID to the position, and passes the file
	 * path. password must not be null; initialize sets it to "".
	 */
	public void editMovieDialog(int position) {

		if (movieSelectedBy == MOVIE_SELECTED_FROM_ICON) {
			if (password.equals("")) {
				mainActivity.createMovieEditDialog(subject);
			} else {
				discussionPasswordLayer = new DiscussionPasswordLayer(mainActivity,
						mainActivity.getString(R.string.L_PARTICIPATE_PROTECTION_CHECK),
						passwordListenerForEdit(), passCancelListener());
				discussionPasswordFrame = discussionPasswordLayer.createLayout(mainActivity);
			
				mainActivity.getMainFrame().addView(discussionPasswordFrame);
			}
		} else {
			currentItemID = position;
			pointID = currentItemID;
			mainActivity.createMovieEditDialog(getMovieTitle(currentItemID));
		}
	}

	public DiscussionPasswordLayer getDiscussionPasswordLayer() {
		return discussionPasswordLayer;
	}

	/**
	 * Removes the frame and drops both references, so the next edit or delete builds a new layer,
	 * then refreshes the GUI and help.
	 */
	public void dismissPasswordLayer() {
		mainActivity.getMainFrame().removeView(discussionPasswordFrame);
		discussionPasswordFrame = null;
		discussionPasswordLayer = null;
		MainActivity.updateGUI();
		MainActivity.updateHELP();
	}

	/**
	 * Both branches compare the input with password. On a match the layer closes and the edit
	 * dialog opens with the blob's subject (icon) or the file path (list). On a mismatch the error
	 * dialog is shown and the layer stays open.
	 */
	private OnClickListener passwordListenerForEdit() {
		return new OnClickListener() {
			public void onClick(View v) {
				if (movieSelectedBy == MOVIE_SELECTED_FROM_ICON) {
					if (discussionPasswordLayer.getInputText().equals(password)) {
						dismissPasswordLayer();
						mainActivity.createMovieEditDialog(subject);
					} else {
						wrongPasswordInputted();
					}
				} else {
					if (discussionPasswordLayer.getInputText().equals(
							password)) {
						dismissPasswordLayer();
						mainActivity.createMovieEditDialog(getMovieTitle(currentItemID));
					} else {
						wrongPasswordInputted();
					}
				}
			}
		};
	}

	/**
	 * Only closes the layer; movieMode is not reset here.
	 */
	private OnClickListener passCancelListener() {
		return new OnClickListener() {
			public void onClick(View v) {
				dismissPasswordLayer();
			}
		};
	}

	/**
	 * The password layer stays in place. Close clears its input for another try, so
	 * discussionPasswordLayer must still be set when Close is pressed.
	 */
	private void wrongPasswordInputted() {

		MainActivity.handler.post(new Runnable() {
			public void run() {
				TextView alertCaptionText = new TextView(mainActivity);
				LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				alertTextLayout.gravity = Gravity.TOP;
				alertCaptionText.setLayoutParams(alertTextLayout);
				alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				alertCaptionText.setTextAppearance(mainActivity, android.R.style.TextAppearance_Large);

				AlertDialog alert = (new AlertDialog.Builder(mainActivity).setView(alertCaptionText))
						.create();
				alert.setTitle(R.string.L_CAMERA_INVALID_PASSWORD);
				alertCaptionText.setText(mainActivity.getString(R.string.L_CAMERA_INPUT_CORRECT_PASSWORD));
				alert.setButton(mainActivity.getString(R.string.L_CLOSE), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						discussionPasswordLayer.setInputText("");
					}
				});

				alert.show();

			}
		});
	}

	
	
	
	/**
	 * id becomes pointID. For an icon selection, an empty password goes straight to confirmation;
	 * otherwise a password layer with the delete listener is shown. For a list selection there is
	 * no password check, and id becomes currentItemID so that deleteMovieFromList deletes that
	 * file.
	 */
	public void deleteMovieDialog(int id) {
		pointID = id;
		currentItemID = getCurrentItemID();
		if (movieSelectedBy == MOVIE_SELECTED_FROM_ICON) {
			if (password.equals("")) {
				confirmDeleteMovie();
			} else {

				discussionPasswordLayer = new DiscussionPasswordLayer(mainActivity,
						mainActivity.getString(R.string.L_PARTICIPATE_PROTECTION_CHECK),
						passwordListenerForDelete(), passCancelListener());
				discussionPasswordFrame = discussionPasswordLayer.createLayout(mainActivity);
				mainActivity.getMainFrame().addView(discussionPasswordFrame);
			}
		} else {
			currentItemID = id;
			confirmDeleteMovie();
		}
	}

	/**
	 * On a match it removes the frame and clears the references itself, without the GUI refresh
	 * that dismissPasswordLayer does, and then asks for confirmation.
	 */
	private OnClickListener passwordListenerForDelete() {
		return new OnClickListener() {
			public void onClick(View v) {
				if (discussionPasswordLayer.getInputText().equals(
						password)) {

					mainActivity.getMainFrame().removeView(discussionPasswordFrame);
					discussionPasswordFrame = null;
					discussionPasswordLayer = null;
					confirmDeleteMovie();
				} else {
					wrongPasswordInputted();
				}
			}
		};
	}

	/**
	 * OK runs deleteMovieFromList on the handler's thread. An IOException is only logged, with
	 * pointID. Cancel just dismisses, leaving the selection and mode as they are.
	 */
	private void confirmDeleteMovie() {

		MainActivity.handler.post(new Runnable() {
			public void run() {

				LinearLayout.LayoutParams alertTextLayout;
				TextView alertCaptionText = new TextView(mainActivity);
				alertTextLayout = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				alertTextLayout.gravity = Gravity.TOP;
				alertCaptionText.setLayoutParams(alertTextLayout);
				alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				alertCaptionText.setTextAppearance(mainActivity, android.R.style.TextAppearance_Large);

				AlertDialog alert = (new AlertDialog.Builder(mainActivity).setView(alertCaptionText))
						.create();
				alert.setTitle(R.string.L_MOVIE_DELETE);
				alertCaptionText.setText(mainActivity.getString(R.string.L_MOVIE_CONFIRM_DELETE));

				alert.setButton(AlertDialog.BUTTON_POSITIVE, mainActivity.getString(R.string.L_OK),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								try {
									deleteMovieFromList();
								} catch (IOException e) {
									Log.e(TAG, String.format("IOException @ confirmDeletePhoto @ ID(%d)", pointID));
								}
							}
						});

				alert
						.setButton(AlertDialog.BUTTON_NEGATIVE, mainActivity.getString(R.string.L_CANCEL),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
				alert.show();

			}
		});

	}
	
	/**
	 * Clears the selection. pointColor -1 is 0xffffffff, with every channel at 0xff. subject,
	 * movieSelectedBy, GPSflag and editedPointColor are not touched.
	 */
	public void initialize(){
		pointID=-1;
		password="";
		pointColor=-1;
		movieByteArray=null;
		currentItemID = -1;
	}
	
	public int getID() {
		return pointID;
	}
	
	
	public int getCurrentItemID() {
		return currentItemID;
	}


	public String getPassword(){
		return password;
	}

	public byte getMovieMode(){
		return movieMode;
	}
	
	public void setMovieMode(byte mode){
		this.movieMode = mode;
	}
	
	public byte getMovieSelectedBy(){
		return this.movieSelectedBy;
	}
	
	public void setMovieSelectedBy(byte selectedBy){
		this.movieSelectedBy = selectedBy;
	}
	
	public byte getReadOnly() {
		return readOnly;
	}

	/**
	 * Takes effect the next time movieHandleDialog builds the menu, because the readOnly check
	 * happens only then.
	 */
	public synchronized void changeReadOnly(byte rdOnly) {
		this.readOnly = rdOnly;
	}
		
	
	/**
	 * Builds the full path of the file at position in the MovieTest listing. For example, position
	 * 0 with first entry a.mp4 gives the external storage path followed by /MovieTest/a.mp4. Java
	 * does not define the order of listFiles, so a position names the same file only while the
	 * listing stays the same. listFiles returns null for a missing folder, which makes the
	 * indexing throw, and a position outside the listing throws ArrayIndexOutOfBoundsException.
	 */
	private String getMovieTitle(int position){
		File dir = new File(Environment.getExternalStorageDirectory(), "MovieTest");
		File fileList[] = dir.listFiles();
		return Environment.getExternalStorageDirectory().getAbsolutePath()+"/MovieTest/"+fileList[position].getName();
	}
}
