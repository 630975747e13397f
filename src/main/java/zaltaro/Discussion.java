/*
 * Client-side controller for a forum attached to points. It holds the selected point's id,
 * diameter, color, password and rating, a singly linked list of discussions with nested comment
 * trees, and a byte mode that acts as a state machine. Each init*Mode method sets the mode and
 * builds one of the layer frames inside forumFrame; values typed into a layer come back through
 * the set*Info methods, and a save* method packs them into an A3sBlob and sends them through
 * MainActivity.client. The matching close*Mode method then moves back to a viewing mode, shows the
 * wait frame and requests a fresh copy. selectDiscussion, discussionDisplay or
 * discussionDisplayArea parse the reply, rebuild the lists and reopen a viewer. Frame attach and
 * detach are posted to MainActivity.handler, while state changes happen in synchronized methods,
 * so the frame fields and waitingMode are shared between the posting code and the posted
 * runnables.
 */
package zaltaro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Date;

import belsato.client.R;

import zaltaro.gui.DiscCommentEditorLayer;
import zaltaro.gui.DiscussionAreaViewerLayer;
import zaltaro.gui.DiscussionEditorLayer;
import zaltaro.gui.DiscussionPasswordLayer;
import zaltaro.gui.DiscussionViewerLayer;
import zaltaro.gui.DiscussionWaitLayer;

/**
 * One instance carries all forum state for the activity passed to the constructor; createLayout
 * must run before any create*Frame method, since each of them adds its view to forumFrame.
 */
public class Discussion {
	// DISCUSSION MODES
	public final static byte FORUM_STATUS_FREE = 0;
	/**
	 * Values of discussionMode. FREE is the only idle state: discussionIsBusy and the forumFrame
	 * touch listener both treat any other value as busy.
	 */
	public final static byte FORUM_STATUS_CREATING_DISCUSSION = 1;
	public final static byte FORUM_STATUS_CREATING_AREA = 2;
	public final static byte FORUM_STATUS_VIEWING_DISCUSSION = 3;
	public final static byte FORUM_STATUS_VIEWING_AREA = 4;
	public final static byte FORUM_STATUS_EDITING_DISCUSSION = 5;
	public final static byte FORUM_STATUS_EDITING_AREA = 6;
	public final static byte FORUM_STATUS_EDITING_SUBDISCUSSION = 7;
	public final static byte FORUM_STATUS_EDITING_DISCUSSION_COMMENT = 8;
	public final static byte FORUM_STATUS_EDITING_AREA_COMMENT = 9;
	public final static byte FORUM_STATUS_ADDING_DISCUSSION = 10;
	public final static byte FORUM_STATUS_COMMENTING_DISCUSSION = 11;
	public final static byte FORUM_STATUS_COMMENTING_AREA = 12;
	public final static byte FORUM_STATUS_DELETING_DISCUSSION = 13;
	public final static byte FORUM_STATUS_DELETING_SUBDISCUSSION = 14;
	public final static byte FORUM_STATUS_DELETING_DISCUSSION_COMMENT = 15;
	public final static byte FORUM_STATUS_DELETING_AREA_COMMENT = 16;
	public final static byte FORUM_STATUS_VIEWING_SUBDISCUSSION = 17;
	public final static byte FORUM_STATUS_EDITING_A_SUBDISCUSSION = 18;
	public final static byte FORUM_STATUS_DELETING_A_SUBDISCUSSION = 19;
	public final static byte FORUM_STATUS_CREATING_LOCAL_OPINION = 20;

	/**
	 * Values of discussionViewerStatus. They are not in declaration order (ADD_DISCUSSION is 9,
	 * VIEW_AREA is 8), so compare them by name, never by ordering; passwordListener dispatches on
	 * the EDIT_* and DELETE_* values.
	 */
	public final static int DISC_STATUS_NONE = 0;
	public final static int DISC_STATUS_ADD_COMMENT = 1;
	public final static int DISC_STATUS_REPLY = 2;
	public final static int DISC_STATUS_EDIT_COMMENT = 3;
	public final static int DISC_STATUS_EDIT_DISCUSSION = 4;
	public final static int DISC_STATUS_EDIT_DIAMETER = 5;
	public final static int DISC_STATUS_DELETE_COMMENT = 6;
	public final static int DISC_STATUS_DELETE_DISCUSSION = 7;
	public final static int DISC_STATUS_ADD_DISCUSSION = 9;
	public final static int DISC_STATUS_VIEW_AREA = 8;
	public final static int DISC_STATUS_VIEW_AREA_SUB = 10;

	/**
	 * selectDiscussion starts from COMMAND_FAILED and ends with either COMMAND_SUCCEEDED or -1.
	 */
	public final static int COMMAND_FAILED = 0;
	public final static int COMMAND_SUCCEEDED = 1;

	// DIALOG SIZE
	public final static int DIALOG_SIZE_EXTAND_WIDTH = 0;
	public final static int DIALOG_SIZE_EXTAND_HEIGHT = 1;
	public final static int DIALOG_SIZE_EXTAND_WIDTH_HEIGHT = 2;
	public final static int DIALOG_SIZE_NORMAL = 3;

	// OTHER
	public final static int INDENT_MAX = 9;
	public final static int READ_ONLY = 1001;
	public final static int CURRENT_POINT_ID = 1002;
	public final static int AREA_DIAMETER = 1003;
	public final static int DISCUSSION_MODE = 1004;
	public final static int WAITING_MODE = 1005;

	// DISCUSSION TYPES
	public final static byte DISCUSSION_TYPE_NONE = 0;
	/**
	 * createDiscussion maps SINGLE to the discussion-creating mode and AREA to the area-creating
	 * mode; any other value leaves discussionMode as it was.
	 */
	public final static byte DISCUSSION_TYPE_SINGLE = 1;
	public final static byte DISCUSSION_TYPE_AREA = 2;
	public final static byte DISCUSSION_TYPE_INVALID = 4;

	// TAGS
	public final static String TAG = "Discussion.java";

	/********************************************************************************************************/

	private MainActivity discussionActivity;

	/**
	 * Single dialog reused by the confirm dialog and the error dialog; title, caption, buttons and
	 * cancel listener are overwritten each time it is shown.
	 */
	private AlertDialog alert;

	/**
	 * Custom body view of alert; captions are set on this view rather than through the dialog's
	 * message.
	 */
	private TextView alertCaptionText;

	/**
	 * Parent container for the layer frames, created by createLayout; every create*Frame and
	 * destroy*Frame adds to or removes from it.
	 */
	private FrameLayout forumFrame;

	private int discussionViewerStatus = DISC_STATUS_NONE;

	/**
	 * Set to 1 by the constructor and only reported by discussionIsInitialized.
	 */
	private int initialized = 0;
	
	private byte readOnly = 0;

	/**
	 * A value above 0 marks the selected point as an area in selectDiscussion; initCreatingMode
	 * resets it to 10 when an area is created.
	 */
	private int areaDiameter = 10;
	
	/**
	 * Pending rating: createOpinion resets it to 0, initEditingDiscussionMode copies
	 * currentPointRate into it, and it is written by the opinion and discussion save methods.
	 */
	private byte rate = 0;
	
	/**
	 * Current state of the forum state machine; most init/close methods branch on it, so set it
	 * before calling them.
	 */
	private byte discussionMode = FORUM_STATUS_FREE;

	// discussionPosition
	private float discussionPositionX;

	/**
	 * Position of the item being created, stored by createDiscussion or createOpinion and written
	 * as four floats by the area, discussion and opinion creators.
	 */
	private float discussionPositionY;

	private float discussionPositionZ;

	private float discussionPositionW;

	// discussionViewPoint
	private float discussionViewPointX;

	/**
	 * Second point used only by opinions: stored by createOpinion and written after the position
	 * in saveLocalOpinionCreator.
	 */
	private float discussionViewPointY;

	private float discussionViewPointZ;

	private float discussionViewPointW;

	// la liste des discussions du user
	private ForumDiscussion participateDiscussions = null;

	// la discussion courante
	private ForumDiscussion currentDiscussion = null;

	/**
	 * Id of the selected point; it is written into every request that targets an existing point.
	 */
	private int currentPointId = 0;

	/**
	 * ARGB color of the selected point, built from three received bytes with alpha forced to 0xFF;
	 * compared with editedPointColor to detect a color change.
	 */
	private int currentPointColor = 0;
	
	/**
	 * Rating of the selected point as received; forumEditorClosed and closeViewingMode reset it to
	 * 0.
	 */
	private byte currentPointRate = 0;

	/**
	 * Password of the selected point, checked by passwordListener before a diameter edit and
	 * compared in saveAreaEditor.
	 */
	private String pointPassword;

	/**
	 * Comment chosen by findCurrentComment from itemIndex; edit, delete and reply requests take
	 * their comment id from it.
	 */
	private ForumComment currentComment = null;

	/**
	 * Set to 1 when an error dialog is shown; while it is 1, closeViewingMode neither reloads the
	 * area nor calls forumEditorClosed, and closeViewerListener clears it afterwards.
	 */
	private byte errorMode = 0;

	/**
	 * Becomes 1 when the wait frame is created and back to 0 when discussionDisplay or
	 * discussionDisplayArea consume a reply; those methods wait for the 1 before parsing. Volatile
	 * because it is polled in loops.
	 */
	private volatile byte waitingMode = 0;

	/**
	 * Preorder visit counter for findCurrentComment; callers reset it to 0 before each search.
	 */
	private int counter = 0;
	
	/**
	 * Set by parseProjectInfo when the project flag byte is exactly 1.
	 */
	private boolean opinionEnabled = false;

	/********************************************************************************************************/

	// les widgets
	private DiscussionViewerLayer discussionViewerLayer;

	/**
	 * Volatile because the posted destroy runnable nulls it on the handler side while
	 * discussionDisplay polls it.
	 */
	private volatile FrameLayout discussionViewerFrame;

	private DiscussionEditorLayer discussionEditorLayer;

	/**
	 * Volatile for the same reason as discussionViewerFrame: discussionDisplay and
	 * discussionDisplayArea wait until it becomes null.
	 */
	private volatile FrameLayout discussionEditorFrame;

	private DiscCommentEditorLayer commentEditorLayer;

	/**
	 * Each layer field below pairs with the frame it created; destroy methods null the layer at
	 * once but the frame only when the posted runnable runs.
	 */
	private FrameLayout discCommentEditorFrame;

	private DiscussionAreaViewerLayer discAreaViewerLayer;

	private FrameLayout discAreaViewerFrame;

	private DiscussionWaitLayer discussionWaitLayer;

	private FrameLayout discussionWaitFrame;

	private DiscussionPasswordLayer discussionPasswordLayer;

	private FrameLayout discussionPasswordFrame;

	/********************************************************************************************************/

	private int nbIconColors = 0;

	/**
	 * Palette received in parseProjectInfo; nbIconColors is its length and bounds the index
	 * accepted by setEditedPointColor.
	 */
	private int[] iconColors = null;

	/**
	 * Color chosen in an editor, sent as three bytes low byte first; parseProjectInfo sets it to
	 * the first palette entry.
	 */
	private int editedPointColor = 0;

	/********************************************************************************************************/

	// local use temporary variables
	private String subject;

	/**
	 * Editor input fields: filled by the set*Info methods, read by the save* methods and cleared
	 * by resetSaveInfo.
	 */
	private String message;

	private String password;

	private String author;

	/**
	 * Preorder index of the comment selected in the viewer; a negative value means no comment is
	 * selected.
	 */
	private int itemIndex;

	/**
	 * Diameter typed in the area editor, compared with areaDiameter to decide whether a request is
	 * needed.
	 */
	private int diameterAreaEditorValue;

	/********************************************************************************************************/

	private boolean isRoot = false;

	/**
	 * Set to true whenever a dialog is posted; only the two delete-cancel listeners set it back to
	 * false.
	 */
	private boolean isForumDialog = false;
	
	private boolean diameterEditable = true;

	/********************************************************************************************************/

	public Discussion(MainActivity activity, byte rdOnly) {
		// Builds the shared dialog once, with a large centred caption view, so later dialogs only
		// change its texts and listeners.
		this.discussionActivity = activity;
		readOnly = rdOnly;
		errorMode = 0;
		initialized = 1;
		alertCaptionText = new TextView(discussionActivity);
		alertCaptionText.setText("");
		LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		alertTextLayout.gravity = Gravity.TOP;
		alertCaptionText.setLayoutParams(alertTextLayout);
		alertCaptionText.setTextAppearance(discussionActivity, android.R.style.TextAppearance_Large);
		alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		// setView makes alertCaptionText the dialog body; showConfirmDialog and showAlertDialog
		// write their captions into it.
		alert = new AlertDialog.Builder(discussionActivity).setView(alertCaptionText).create();
	}

	public void createLayout(Context left, ViewGroup right, int height) {
		// The frame is built with the given Context and attached to the given parent; its width is
		// half the default display width, for example 400 pixels on an 800 pixel wide display.
		forumFrame = new FrameLayout(left);
		forumFrame.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				// Returning true consumes touches while any forum mode is active, so touches on
				// the forum area do not reach the views underneath.
				return (discussionMode != FORUM_STATUS_FREE);
			}
		});
		right.addView(forumFrame, new FrameLayout.LayoutParams(discussionActivity.getWindowManager().getDefaultDisplay().getWidth() / 2, FrameLayout.LayoutParams.FILL_PARENT));
	}

	// *****************************************************************************
	// Setter, Getter
	// *****************************************************************************

	public byte getDiscussionMode() {
		return discussionMode;
	}

	public int getViewerStatus() {
		return discussionViewerStatus;
	}

	public boolean isWaitingMode() {
		return (waitingMode == 1);
	}

	public boolean isRootOfArea() {
		return isRoot;
	}

	public boolean isDialogOfForum() {
		return isForumDialog;
	}

	public byte getReadOnly() {
		return readOnly;
	}

	public int getCurrentPointID() {
		return currentPointId;
	}

	public int getAreaDiameter() {
		return areaDiameter;
	}

	public String getPointPassword() {
		return pointPassword;
	}

	public int[] getIconColors() {
		return iconColors;
	}

	public int getCurrentColor() {
		return currentPointColor;
	}
	
	public byte getCurrentRate() {
		return currentPointRate;
	}

	public ForumDiscussion getParticipateDiscussion() {
		return participateDiscussions;
	}

	public ForumDiscussion getCurrentDiscussion() {
		return currentDiscussion;
	}

	public ForumComment getCurrentComment() {
		return currentComment;
	}

	public boolean getDiameterEditable() {
		return diameterEditable;
	}
	
	public FrameLayout getDiscussionViewerFrame() {
		return discussionViewerFrame;
	}

	public DiscussionAreaViewerLayer getAreaViewerLayer() {
		return discAreaViewerLayer;
	}

	public FrameLayout getAreaViewerFrame() {
		return discAreaViewerFrame;
	}

	public FrameLayout getdiscussionWaitFrame() {
		return discussionWaitFrame;
	}

	public FrameLayout getDiscPassFrame() {
		return discussionPasswordFrame;
	}

	public boolean getOpinionEnabled() {
		return opinionEnabled;
	}
	
	/********************************************************************************************************/

	public synchronized void changeReadOnly(byte rdOnly) {
		this.readOnly = rdOnly;
	}

	public synchronized void setDiscussionMode(byte content) {
		discussionMode = content;
	}

	public synchronized void setViewerStatus(int content) {
		discussionViewerStatus = content;
	}

	public synchronized void setRootCheck(boolean flag) {
		isRoot = flag;
	}

	public synchronized void setCurrentComment(ForumComment content) {
		this.currentComment = content;
	}

	public synchronized void setCurrentCommentPosition(int index) {
		itemIndex = index;
	}

	public synchronized void setEditedPointColor(int newColor) {
		// newColor is a palette index, not a color; an index outside 0..nbIconColors-1 leaves
		// editedPointColor unchanged.
		if (newColor >= 0 && newColor < nbIconColors) {
			editedPointColor = iconColors[newColor];
		}
	}

	public synchronized void resetSaveInfo() {
		// Sets the texts to empty strings rather than null, so later equals calls on password do
		// not fail; author and rate are left as they were.
		subject = "";
		message = "";
		password = "";
		diameterAreaEditorValue = 0;
	}

	public synchronized void setSaveCommentInfo(String auth, String mes, String pas) {
		author = auth;
		message = mes;
		password = pas;
	}

	public synchronized void setEditDiscInfo(String sub, String pas) {
		subject = sub;
		password = pas;
	}

	public synchronized void setEditAreaInfo(String pas, int dia) {
		password = pas;
		diameterAreaEditorValue = dia;
	}

	public synchronized void setCreateDiscInfo(String auth, String sub, String mes, String pas) {
		author = auth;
		subject = sub;
		message = mes;
		password = pas;
	}
	
	public synchronized void setCreateOpinionInfo(String auth, byte newRate, String sub, String mes, String pas) {
		author = auth;
		rate = newRate;
		subject = sub;
		message = mes;
		password = pas;
	}

	public synchronized void setCreateAreaInfo(String auth, String sub, String mes, String pas, int dia) {
		author = auth;
		subject = sub;
		message = mes;
		password = pas;
		diameterAreaEditorValue = dia;
	}

	public synchronized void setDiameter(int dia) {
		areaDiameter = dia;
	}
	
	public synchronized void setDiameterEditable(boolean flag) {
		diameterEditable = flag;
	}
	
	public synchronized void setErrorMode(byte value) {
		errorMode = value;
	}
	
	public synchronized  void setRate(byte newRate) {
		rate = newRate;
	}

	/********************************************************************************************************/

	public synchronized void showConfirmDialog() {
		// Dialog work is posted to MainActivity.handler, while isForumDialog is set to true before
		// the runnable has run.
		MainActivity.handler.post(new Runnable() {
			public void run() {
				// The deleting mode chooses title, caption and cancel listener; in any other mode
				// the dialog keeps those from its previous use.
				if (discussionMode == FORUM_STATUS_DELETING_DISCUSSION || discussionMode == FORUM_STATUS_DELETING_SUBDISCUSSION || discussionMode == FORUM_STATUS_DELETING_A_SUBDISCUSSION) {
					alert.setTitle(R.string.L_DISCUSSION_DELETE_DISCUSSION);
					alertCaptionText.setText(discussionActivity.getString(R.string.L_DISCUSSION_CONFIRM_DELETE_DISCUSSION));
					alert.setOnCancelListener(closeDiscussionDeleteListener());
				} else if (discussionMode == FORUM_STATUS_DELETING_DISCUSSION_COMMENT || discussionMode == FORUM_STATUS_DELETING_AREA_COMMENT) {
					alert.setTitle(R.string.L_DISCUSSION_DELETE_COMMENT);
					alertCaptionText.setText(discussionActivity.getString(R.string.L_DISCUSSION_CONFIRM_DELETE_COMMENT));
					alert.setOnCancelListener(closeCommentDeleteListener());
				}

				// OK runs deleteContentListener; Cancel calls dialog.cancel(), which fires the
				// cancel listener chosen above and so returns to viewing through
				// closeDiscussionDeleteListener or closeCommentDeleteListener.
				alert.setButton(discussionActivity.getString(R.string.L_OK), deleteContentListener());
				alert.setButton2(discussionActivity.getString(R.string.L_CANCEL), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				alert.show();
				// getButton returns a button only once the dialog has been shown; the negative
				// button may still be hidden by an earlier showAlertDialog, so it is made visible
				// and relabelled.
				if (alert.getButton(DialogInterface.BUTTON2) != null) {
					alert.getButton(DialogInterface.BUTTON2).setVisibility(View.VISIBLE);
					alert.getButton(DialogInterface.BUTTON2).setText(discussionActivity.getString(R.string.L_CANCEL));
				}
			}
		});
		isForumDialog = true;
	}

	public synchronized void showAlertDialog(final String caption, final DialogInterface.OnClickListener clickCallback) {
		MainActivity.handler.post(new Runnable() {
			public void run() {
				// Error dialog: only OK is offered, so a negative button left over from a confirm
				// dialog is hidden after show.
				alert.setTitle(R.string.L_ERROR_MESSAGE);
				alertCaptionText.setText(caption);
				alert.setButton(discussionActivity.getString(R.string.L_OK), clickCallback);
				alert.show();
				if (alert.getButton(DialogInterface.BUTTON2) != null)
					alert.getButton(DialogInterface.BUTTON2).setVisibility(View.GONE);
			}
		});
		isForumDialog = true;
	}

	public synchronized void dismissAllDialog() {
		// Dismisses only when the dialog is on screen, so the call is harmless when no dialog is
		// open.
		if (alert.isShowing()) alert.dismiss();
	}

	/********************************************************************************************************/

	private View.OnClickListener passwordListener() {
		// Stores the typed password in the activity's permissions, then checks it against the
		// password that guards the pending action in discussionViewerStatus; a result of 1 passes.
		return new View.OnClickListener() {
			public void onClick(View v) {
				String pass = discussionPasswordLayer.getInputText();
				discussionActivity.getPermission().permissionsUpdatePassword(pass);
				// On success each case hides the keyboard, removes the password frame and
				// continues with the guarded action; on failure the input is cleared and the frame
				// stays for another try.
				switch (discussionViewerStatus) {
				case DISC_STATUS_EDIT_COMMENT:
					if (discussionActivity.getPermission().permissionsCheckPassword(currentComment.getPassword()) == 1) {
						InputMethodManager inputMethodManager = (InputMethodManager) discussionActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
						destroyDiscPassFrame();
						initEditingCommentMode();
					} else {
						discussionPasswordLayer.setInputText("");
					}
					break;

				case DISC_STATUS_EDIT_DISCUSSION:
					if (discussionActivity.getPermission().permissionsCheckPassword(currentDiscussion.getPassword()) == 1) {
						InputMethodManager inputMethodManager = (InputMethodManager) discussionActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
						destroyDiscPassFrame();
						initEditingDiscussionMode();
					} else {
						discussionPasswordLayer.setInputText("");
					}
					break;

				// Diameter edits are guarded by the point password rather than a discussion
				// password; on success the area viewer is switched to edit mode and shown again,
				// since createDiscPassFrame hid it.
				case DISC_STATUS_EDIT_DIAMETER:
					if (discussionActivity.getPermission().permissionsCheckPassword(pointPassword) == 1) {
						InputMethodManager inputMethodManager = (InputMethodManager) discussionActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
						destroyDiscPassFrame();
						discAreaViewerLayer.switchEdit();
						discAreaViewerFrame.setVisibility(View.VISIBLE);
					} else {
						discussionPasswordLayer.setInputText("");
					}
					break;

				case DISC_STATUS_DELETE_COMMENT:
					if (discussionActivity.getPermission().permissionsCheckPassword(currentComment.getPassword()) == 1) {
						destroyDiscPassFrame();
						initDeletingCommentMode();
						InputMethodManager inputMethodManager = (InputMethodManager) discussionActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					} else {
						discussionPasswordLayer.setInputText("");
					}
					break;

				case DISC_STATUS_DELETE_DISCUSSION:
					if (discussionActivity.getPermission().permissionsCheckPassword(currentDiscussion.getPassword()) == 1) {
						destroyDiscPassFrame();
						initDeletingDiscussionMode();
						InputMethodManager inputMethodManager = (InputMethodManager) discussionActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					} else {
						discussionPasswordLayer.setInputText("");
					}
					break;

				// Reached when discussionViewerStatus is not one of the guarded actions; the
				// message is written into the input field itself.
				default:
					discussionPasswordLayer.setInputText("INTERNAL ERROR. Please close this dialog and try again.");
				}
			}
		};
	}

	private View.OnClickListener passCancelListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				destroyDiscPassFrame();
				// Restores whichever viewer createDiscPassFrame hid: the area viewer for a
				// diameter edit, otherwise the discussion viewer.
				if (discAreaViewerFrame != null && discussionViewerStatus == DISC_STATUS_EDIT_DIAMETER) {
					discAreaViewerFrame.setVisibility(View.VISIBLE);
				} else {
					discussionViewerFrame.setVisibility(View.VISIBLE);
				}
				InputMethodManager inputMethodManager = (InputMethodManager) discussionActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		};
	}

	private DialogInterface.OnClickListener deleteContentListener() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The current mode decides which delete request is sent; an IOException from
				// sending is only logged.
				if (discussionMode == FORUM_STATUS_DELETING_DISCUSSION || discussionMode == FORUM_STATUS_DELETING_SUBDISCUSSION || discussionMode == FORUM_STATUS_DELETING_A_SUBDISCUSSION) {
					try {
						deleteDiscussion();
					} catch (IOException e) {
						e.printStackTrace();
						Log.e(TAG, "couldn't delete a discussion");
					}
				} else if (discussionMode == FORUM_STATUS_DELETING_DISCUSSION_COMMENT || discussionMode == FORUM_STATUS_DELETING_AREA_COMMENT) {
					try {
						deleteComment();
					} catch (IOException e) {
						e.printStackTrace();
						Log.e(TAG, "couldn't delete a comment");
					}
				}
			}
		};
	}

	private DialogInterface.OnClickListener closeViewerListener() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Runs closeViewingMode while errorMode is still 1, so it neither reloads the area
				// nor calls forumEditorClosed; errorMode is then cleared and forumEditorClosed
				// runs exactly once here.
				dismissAllDialog();
				closeViewingMode();
				errorMode = 0;
				forumEditorClosed();
			}
		};
	}

	private DialogInterface.OnCancelListener closeDiscussionDeleteListener() {
		return new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Cancelling the delete confirmation returns to viewing by reloading the
				// discussion or area in closeDeletingDiscussionMode.
				dismissAllDialog();
				closeDeletingDiscussionMode();
				isForumDialog = false;
			}
		};
	}

	private DialogInterface.OnCancelListener closeCommentDeleteListener() {
		return new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dismissAllDialog();
				closeDeletingCommentMode();
				isForumDialog = false;
			}
		};
	}

	// *****************************************************************************
	// Managing the Frames
	// *****************************************************************************

	public synchronized void createDiscussionViewerFrame() {
		// The layer builds the frame immediately on the calling thread and the field is set at
		// once; only attaching it to forumFrame is posted. updateGUI and updateHELP run before
		// that post has executed.
		if (discussionViewerFrame == null) {
			discussionViewerLayer = new DiscussionViewerLayer();
			discussionViewerFrame = discussionViewerLayer.createLayout(discussionActivity, discussionActivity);
			
			MainActivity.handler.post(new Runnable() {
				public void run() {
					forumFrame.addView(discussionViewerFrame);
					Log.i(TAG, "[createDiscussionViewer]fin.");
				}
			});
			
			MainActivity.updateGUI();
			MainActivity.updateHELP();
		} else {
			Log.e(TAG, "discussionViewerFrame is created already.");
		}
	}

	public synchronized void destroyDiscussionViewerFrame() {
		if (discussionViewerFrame != null) {
			
			// The field is cleared only inside the posted runnable, so until it runs
			// discussionViewerFrame stays non-null; discussionDisplay polls the field for that
			// null before parsing a reply.
			MainActivity.handler.post(new Runnable() {
				public void run() {
					forumFrame.removeView(discussionViewerFrame);
					discussionViewerFrame = null;
					Log.i(TAG, "[destroyDiscussionViewer]fin.");
				}
			});
			
			// The layer reference is dropped immediately, before the frame is removed;
			// keyboardShownListener checks both fields for this reason.
			discussionViewerLayer = null;
			MainActivity.updateGUI();
			MainActivity.updateHELP();
		} else {
			Log.e(TAG, "discussionViewerFrame is destroyed already.");
		}
	}

	public synchronized void createDiscAreaViewerFrame() {
		// Same pattern as the discussion viewer: frame built and stored now, attached later on the
		// handler.
		if (discAreaViewerFrame == null) {
			discAreaViewerLayer = new DiscussionAreaViewerLayer();
			discAreaViewerFrame = discAreaViewerLayer.createLayout(discussionActivity, discussionActivity);
			
			MainActivity.handler.post(new Runnable() {
				public void run() {
					forumFrame.addView(discAreaViewerFrame);
					Log.i(TAG, "[createDiscAreaViewer]fin.");
				}
			});
			
			MainActivity.updateGUI();
			MainActivity.updateHELP();
		} else {
			Log.e(TAG, "DiscussionAreaFrame is created already.");
		}
	}

	public synchronized void destroyDiscAreaViewerFrame() {
		if (discAreaViewerFrame != null) {
			
			// The area frame field is cleared only when the posted removal runs.
			MainActivity.handler.post(new Runnable() {
				public void run() {
					forumFrame.removeView(discAreaViewerFrame);
					discAreaViewerFrame = null;
					Log.i(TAG, "[destroyDiscAreaViewer]fin.");
				}
			});
			
			discAreaViewerLayer = null;
			MainActivity.updateGUI();
			MainActivity.updateHELP();
		} else {
			Log.e(TAG, "DiscussionAreaFrame is destroyed already.");
		}
	}

	public synchronized void createDiscussionEditorFrame() {
		// The editor is attached and its keyboard shown together in the posted runnable, so the
		// keyboard is requested only after the frame is in forumFrame.
		if (discussionEditorFrame == null) {
			discussionEditorLayer = new DiscussionEditorLayer();
			discussionEditorFrame = discussionEditorLayer.createLayout(discussionActivity, discussionActivity);
			
			MainActivity.handler.post(new Runnable() {
				public void run() {
					forumFrame.addView(discussionEditorFrame);
					discussionEditorLayer.showKeyboard();
					Log.i(TAG, "[createDiscussionEditor]fin.");
				}
			});
			
			MainActivity.updateGUI();
			MainActivity.updateHELP();
		} else {
			Log.e(TAG, "discussionEditorFrame is created already.");
		}
	}

	public synchronized void destroyDiscussionEditorFrame() {
		if (discussionEditorFrame != null) {
			
			// discussionEditorFrame becomes null only after this runnable runs; discussionDisplay
			// and discussionDisplayArea wait on that.
			MainActivity.handler.post(new Runnable() {
				public void run() {
					forumFrame.removeView(discussionEditorFrame);
					discussionEditorFrame = null;
					Log.i(TAG, "[destroyDiscussionEditor]fin.");
				}
			});
			
			discussionEditorLayer = null;
			MainActivity.updateGUI();
			MainActivity.updateHELP();
		} else {
			Log.e(TAG, "discussionEditorFrame is destroyed already.");
		}
	}

	public synchronized void createCommentEditorFrame() {
		// Comment editor follows the same build-now, attach-later pattern, with the keyboard
		// requested after attaching.
		if (discCommentEditorFrame == null) {
			commentEditorLayer = new DiscCommentEditorLayer();
			discCommentEditorFrame = commentEditorLayer.createLayout(discussionActivity, discussionActivity);
			
			MainActivity.handler.post(new Runnable() {
				public void run() {
					forumFrame.addView(discCommentEditorFrame);
					commentEditorLayer.showKeyboard();
					Log.i(TAG, "[createCommentEditor]fin.");
				}
			});
			
			MainActivity.updateGUI();
			MainActivity.updateHELP();
		} else {
			Log.e(TAG, "commentEditorFrame is created already.");
		}
	}

	public synchronized void destroyCommentEditorFrame() {
		if (discCommentEditorFrame != null) {
			
			// The comment editor field is cleared when the posted removal runs.
			MainActivity.handler.post(new Runnable() {
				public void run() {
					forumFrame.removeView(discCommentEditorFrame);
					discCommentEditorFrame = null;
					Log.i(TAG, "[destroyCommentEditor]fin.");
				}
			});
			
			commentEditorLayer = null;
			MainActivity.updateGUI();
			MainActivity.updateHELP();
		} else {
			Log.e(TAG, "commentEditorFrame is destroyed already.");
		}
	}

	/**
	 * Unlike the other frames, the wait frame is added on the calling thread and waitingMode
	 * becomes 1 at once, which releases the waits in discussionDisplay, discussionDisplayArea and
	 * closeEditingDiscussionMode.
	 */
	public synchronized void createForumWaitFrame() {
		if (discussionWaitFrame == null) {
			discussionWaitLayer = new DiscussionWaitLayer();
			discussionWaitFrame = discussionWaitLayer.createLayout(discussionActivity, discussionActivity);
			forumFrame.addView(discussionWaitFrame);
			waitingMode = 1;
			Log.i(TAG, "[createForumWait]fin.");
			MainActivity.updateGUI();
			MainActivity.updateHELP();
		} else {
			Log.e(TAG, "discussionWaitFrame is created already.");
		}
	}

	public synchronized void destroyForumWaitFrame() {
		if (discussionWaitFrame != null) {
			
			MainActivity.handler.post(new Runnable() {
				// This run is synchronized on the Runnable object, not on the Discussion instance.
				public synchronized void run() {
					forumFrame.removeView(discussionWaitFrame);
					// waitingMode is not reset here; the reply parsers set it to 0 when they
					// consume a reply.
					discussionWaitFrame = null;
					Log.i(TAG, "[destroyForumWait]fin.");
				}
			});
			
			discussionWaitLayer = null;
			MainActivity.updateGUI();
			MainActivity.updateHELP();
		} else {
			Log.e(TAG, "discussionWaitFrame is destroyed already.");
		}
	}

	public synchronized void createDiscPassFrame() {
		if (discussionPasswordFrame == null) {
			// The password layer is built with the localized caption and both listeners, so the OK
			// path goes through passwordListener and the cancel path through passCancelListener.
			discussionPasswordLayer = new DiscussionPasswordLayer(discussionActivity, discussionActivity.getString(R.string.L_PARTICIPATE_PROTECTION_CHECK), passwordListener(), passCancelListener());
			discussionPasswordFrame = discussionPasswordLayer.createLayout(discussionActivity);
			
			MainActivity.handler.post(new Runnable() {
				public void run() {
					// Both viewers are hidden rather than removed, so passCancelListener and
					// passwordListener can show them again.
					if (discussionViewerFrame != null) discussionViewerFrame.setVisibility(View.GONE);
					if (discAreaViewerFrame != null) discAreaViewerFrame.setVisibility(View.GONE);
					forumFrame.addView(discussionPasswordFrame);
					discussionPasswordLayer.showKeyboard();
					Log.i(TAG, "[createDiscussionPassword]fin.");
				}
			});
			
			MainActivity.updateGUI();
			MainActivity.updateHELP();
		} else {
			Log.e(TAG, "discussionPasswordFrame is created already.");
		}
	}

	public synchronized void destroyDiscPassFrame() {
		if (discussionPasswordFrame != null) {
			
			MainActivity.handler.post(new Runnable() {
				public void run() {
					forumFrame.removeView(discussionPasswordFrame);
					discussionPasswordFrame = null;
					Log.i(TAG, "[destroyDiscussionPassword]fin.");
				}
			});
			
			discussionPasswordLayer = null;
			MainActivity.updateGUI();
			MainActivity.updateHELP();
		} else {
			Log.e(TAG, "discussionPasswordFrame is destroyed already.");
		}
	}

	/********************************************************************************************************/

	public synchronized void keyboardShownListener(boolean flag, int viewHeight) {
		// Forwards keyboard visibility to each layer whose frame exists; the layer is checked too
		// because destroy methods null the layer before the frame field is cleared.
		if (discAreaViewerFrame != null && discAreaViewerLayer != null) discAreaViewerLayer.onKeyboardShown(flag, viewHeight);
		if (discussionEditorFrame != null && discussionEditorLayer != null) discussionEditorLayer.onKeyboardShown(flag, viewHeight);
		if (discCommentEditorFrame != null && commentEditorLayer != null) commentEditorLayer.onKeyboardShown(flag, viewHeight);
		if (discussionPasswordFrame != null && discussionPasswordLayer != null) discussionPasswordLayer.onKeyboardShown(flag, viewHeight);
	}

	public int discussionIsInitialized() {
		return initialized;
	}

	// *****************************************************************************
	// Communication with the server
	// *****************************************************************************

	public void createDiscussion(int mode, float coordX, float coordY, float coordZ, float coordW) {
		// Stores the position that saveAreaCreator or saveDiscussionCreator will send later.
		discussionPositionX = coordX;
		discussionPositionY = coordY;
		discussionPositionZ = coordZ;
		discussionPositionW = coordW;

		// For a mode other than SINGLE or AREA the mode stays unchanged, and initCreatingMode then
		// acts only if the instance is already in a creating mode.
		if (mode == DISCUSSION_TYPE_SINGLE) discussionMode = FORUM_STATUS_CREATING_DISCUSSION;
		else if (mode == DISCUSSION_TYPE_AREA) discussionMode = FORUM_STATUS_CREATING_AREA;

		initCreatingMode();
	}

	public void createOpinion(float eyeX, float eyeY, float eyeZ, float eyeW, float viewX, float viewY, float viewZ, float viewW) {
		// An opinion stores two points, the position and the view point, both sent by
		// saveLocalOpinionCreator.
		discussionPositionX = eyeX;
		discussionPositionY = eyeY;
		discussionPositionZ = eyeZ;
		discussionPositionW = eyeW;

		discussionViewPointX = viewX;
		discussionViewPointY = viewY;
		discussionViewPointZ = viewZ;
		discussionViewPointW = viewW;

		discussionMode = FORUM_STATUS_CREATING_LOCAL_OPINION;
		// An opinion always starts unrated; setCreateOpinionInfo or setRate supply the rating
		// later.
		rate = 0;

		initCreatingMode();
	}

	public synchronized void trySelectDiscussion(int touchX, int touchY) {
		try {
			// Coordinates are cast to short, so values outside -32768..32767 wrap, for example
			// 40000 becomes -25536.
			MainActivity.utils.informXY(MainActivity.client, Utils.UCW_COMMAND_FORUM, Utils.UCW_COMMAND_SELECT_DISCUSSION, (short) touchX, (short) touchY);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "Discussion select is failed");
		}
	}

	// ****************************************************************************
	// Communication with the server
	// ****************************************************************************

	public synchronized ForumComment addComment(int id, int pid, String password, String author, String content, Date date) {
		// Builds a comment and appends it at the tail of currentDiscussion's top-level list by
		// walking from the head; currentDiscussion must not be null.
		ForumComment comment = new ForumComment();

		comment.setID(id);
		comment.setPID(pid);
		comment.setPassword(password);
		comment.setAuthor(author);
		comment.setContent(content);
		comment.setDate(date);

		if (currentDiscussion.getComments() != null) {
			ForumComment last = currentDiscussion.getComments();
			while (last.getNextComment() != null)
				last = last.getNextComment();
			last.setNextComment(comment);
		} else {
			currentDiscussion.setComments(comment);
		}

		return comment;
	}

	public ForumComment blobReadComments(A3sBlob blob, ForumComment comments) throws IOException {
		// root is a temporary holder whose child list starts as the passed list, so parsed
		// top-level comments are appended after any existing ones; its children are returned.
		ForumComment root = new ForumComment();
		root.setComments(comments);

		// replies of each comment follow it in the blob; open levels are kept on a stack
		ArrayDeque<ForumComment> parents = new ArrayDeque<ForumComment>();
		// Parallel stacks: the top of remaining counts the comments still to read under the top of
		// parents. Each record is id, author, content, password, date, then its own reply count,
		// in preorder.
		ArrayDeque<Integer> remaining = new ArrayDeque<Integer>();
		parents.push(root);
		// Example: counts 2, then A with 1 reply B (0 replies), then C with 0. A is read under
		// root with A and 1 pushed, B under A, both levels close at 0, then C under root: the
		// result is A then C, with B under A.
		remaining.push(blob.ReadInt());

		while (!parents.isEmpty()) {
			int left = remaining.pop();
			// A level whose count reaches zero is closed and reading returns to its parent; a
			// negative count is treated as zero.
			if (left <= 0) {
				parents.pop();
				continue;
			}
			// The decremented count is pushed back before reading, so the parent level resumes
			// correctly after this comment's replies are read.
			remaining.push(left - 1);
			ForumComment parent = parents.peek();

			int id = blob.ReadInt();
			String author = blob.StringUnpack();
			String content = blob.StringUnpack();
			String password = blob.StringUnpack();

			Date date = blob.ReadDateTime();

			/***************************************************************************************/
			ForumComment newComment = new ForumComment();
			newComment.setID(id);
			newComment.setAuthor(author);
			newComment.setContent(content);
			newComment.setPassword(password);
			newComment.setDate(date);

			// New comments go to the tail of the parent's child list, which keeps them in the
			// order they arrive.
			ForumComment last = parent.getComments();

			if (last != null) {
				while (last.getNextComment() != null) {
					last = last.getNextComment();
				}
				last.setNextComment(newComment);
			} else {
				parent.setComments(newComment);
			}

			// The new comment becomes the parent for the reply count read next, which gives the
			// depth-first order of the blob.
			parents.push(newComment);
			remaining.push(blob.ReadInt());
		}

		return root.getComments();
	}

	/**
	 * Rejects a negative count or one larger than the blob's byte length before arrays are sized
	 * from it; for example a count of 1000 against a 200-byte blob throws an IOException.
	 */
	private static int checkCount(A3sBlob blob, int count) throws IOException {
		if (count < 0 || count > blob.buffer.length) {
			throw new IOException("Invalid element count: " + count);
		}
		return count;
	}

	/**
	 * Parses the reply to a point selection: point header, discussion list and, for a non-area
	 * point, the first discussion's comments. Returns -1 when nothing is shown, otherwise
	 * COMMAND_SUCCEEDED.
	 */
	public synchronized int selectDiscussion(A3sBlob blob, boolean canExecute) throws IOException {
		int returnValue = COMMAND_FAILED;

		int pointId = blob.ReadInt();
		int diameter = blob.ReadInt();
		byte status = blob.ReadByte();
		String password = blob.StringUnpack();

		// Three color bytes, low byte first, with alpha forced to 0xFF: bytes 0x10, 0x20, 0x30
		// give 0xFF302010. The masks remove sign extension, so byte -1 shifted by 8 gives 0xFF00.
		int cl0 = (blob.ReadByte() & 0xFF);
		int cl1 = (blob.ReadByte() << 8) & 0xFF00;
		int cl2 = (blob.ReadByte() << 16) & 0xFF0000;
		int cl3 = 0xFF000000;
		int color = cl0 | cl1 | cl2 | cl3;

		int nbDiscussions = blob.ReadInt();

		currentPointId = pointId;
		areaDiameter = diameter;
		currentPointRate = status;
		pointPassword = password;
		currentPointColor = color;

		// The previous lists are dropped without freeDiscussions; the loop below builds a new list
		// through addDiscussion.
		participateDiscussions = null;
		currentDiscussion = null;

		for (int i = 0; i < nbDiscussions; i++) {
			int id = blob.ReadInt();
			String subject = blob.StringUnpack();
			String author = blob.StringUnpack();
			String discussionPassword = blob.StringUnpack();
			Date date = blob.ReadDateTime();

			// The first parsed discussion becomes current; addDiscussion appends every parsed
			// discussion to participateDiscussions.
			if (currentDiscussion == null) {
				currentDiscussion = addDiscussion(id, subject, author, discussionPassword, date);
			} else {
				addDiscussion(id, subject, author, discussionPassword, date);
			}
		}

		// Comments are present in the blob only for a non-area point (diameter 0 or less) and are
		// attached to the first discussion.
		if (currentDiscussion != null && areaDiameter <= 0 && nbDiscussions > 0) {
			currentDiscussion.setComments(blobReadComments(blob, currentDiscussion.getComments()));
		}

		// With no discussion or when canExecute is false, the parsed lists are released and -1 is
		// returned without changing the mode.
		if (nbDiscussions == 0 || currentDiscussion == null || !canExecute) {
			returnValue = -1;
			freeDiscussions(participateDiscussions);
			freeDiscussion(currentDiscussion);
			participateDiscussions = null;
			currentDiscussion = null;
		}

		if (returnValue == COMMAND_FAILED) {
			if (currentDiscussion != null) {
				// A positive diameter opens the area viewer; otherwise the single discussion
				// viewer opens with the comments parsed above.
				if (areaDiameter > 0) discussionMode = FORUM_STATUS_VIEWING_AREA;
				else discussionMode = FORUM_STATUS_VIEWING_DISCUSSION;
				initViewingMode();
				returnValue = COMMAND_SUCCEEDED;

			} else {
				returnValue = COMMAND_SUCCEEDED;
				errorMode = 1;
				showAlertDialog(discussionActivity.getString(R.string.L_DISCUSSION_ERROR_DISCUSSION), closeViewerListener());
			}
		}

		return returnValue;
	}

	public int tryOpenDiscussion(long id, long pointId, byte aRate, byte area) throws IOException {
		// A discussion with only its id set is appended as current, because tryDownloadDiscussion
		// reads the id from currentDiscussion.
		currentPointId = (int) pointId;
		currentDiscussion = addDiscussion((int) id, "", "", "", null);

		// area equal to 1 selects subdiscussion viewing; any other value selects plain discussion
		// viewing.
		if (area == 1) discussionMode = FORUM_STATUS_VIEWING_SUBDISCUSSION;
		else discussionMode = FORUM_STATUS_VIEWING_DISCUSSION;

		currentPointRate = aRate;
		// Viewing starts before the request: its answer is shown only while viewing.
		discussionActivity.changeViewingDiscussion(1);
		// The wait frame sets waitingMode to 1, which discussionDisplay waits for before it parses
		// the answer.
		createForumWaitFrame();
		return (tryDownloadDiscussion() == 0) ? 0 : -1;
	}

	// ****************************************************************************
	// Communication with the server
	// ****************************************************************************

	public boolean discussionIsBusy() {
		return (discussionMode != FORUM_STATUS_FREE);
	}

	public synchronized void parseProjectInfo(A3sBlob blob) throws IOException {
		// The color count is validated before the palette array is allocated; each color then
		// takes three bytes, low byte first, with alpha forced to 0xFF.
		int count = checkCount(blob, blob.ReadInt());
		nbIconColors = 0;
		iconColors = new int[count];
		nbIconColors = count;

		for (int i = 0; i < nbIconColors; i++) {
			int cl0 = (blob.ReadByte() & 0xFF);
			int cl1 = (blob.ReadByte() << 8) & 0xFF00;
			int cl2 = (blob.ReadByte() << 16) & 0xFF0000;
			int cl3 = 0xFF000000;

			iconColors[i] = cl0 | cl1 | cl2 | cl3;
		}

		// The first palette color becomes the default editor color; with an empty palette
		// editedPointColor keeps its previous value.
		if (nbIconColors > 0) {
			editedPointColor = iconColors[0];
		}

		// Only a flag byte of exactly 1 enables opinions; 0 or any other value disables them.
		byte opinionFlag = blob.ReadByte();
		opinionEnabled = (opinionFlag == 1 ? true : false);
	}

	public synchronized int tryDownloadDiscussion() throws IOException {
		A3sBlob blobIn = new A3sBlob();

		blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
		blobIn.WriteByte(Utils.UCW_COMMAND_GET_DISCUSSION);
		blobIn.WriteInt(currentPointId);
		// currentDiscussion must not be null here; it is cleared after its id is written, and
		// discussionDisplay builds the new one from the reply.
		blobIn.WriteInt(currentDiscussion.getID());
		currentDiscussion = null;

		int returnValue = 0;

		// SendCommandInform returning anything other than 0 is treated as failure and gives -1;
		// the blob is destroyed in both cases.
		if (MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0) != 0) {
			Log.e(TAG, "Impossible to retrieve the current discussion.");
			returnValue = -1;
		}

		blobIn.destroy();

		return returnValue;
	}

	public synchronized int tryDownloadDiscussion(ForumDiscussion curDis) throws IOException {
		// Sets the discussion whose id the request below will carry.
		currentDiscussion = curDis;
		return tryDownloadDiscussion();
	}

	public synchronized int tryDownloadDiscussionArea() throws IOException {
		A3sBlob blobIn = new A3sBlob();

		blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
		blobIn.WriteByte(Utils.UCW_COMMAND_GET_DISCUSSION_AREA);
		// The area request carries only the point id; discussionDisplayArea rebuilds the list from
		// the reply.
		blobIn.WriteInt(currentPointId);

		int returnValue = 0;

		if (MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0) != 0) {
			Log.e(TAG, "Impossible to retrieve the current discussion area.");
			returnValue = -1;
		}

		blobIn.destroy();

		return returnValue;
	}

	public synchronized int discussionDisplay(A3sBlob blob, boolean canExecute) throws IOException {
		// wait, letting go of the lock, until the wait frame is shown and no viewer/editor frame remains
		while (waitingMode == 0 || discussionViewerFrame != null || discussionEditorFrame != null)
			try { wait(10); } catch (InterruptedException e) { break; }

		// Reply format: a response byte, 0 on success, then id, subject, three color bytes,
		// password, date and the comment tree read by blobReadComments.
		byte response = blob.ReadByte();

		if (response == 0) {

			int id = blob.ReadInt();
			String subject = blob.StringUnpack();

			int cl0 = (blob.ReadByte() & 0xFF);
			int cl1 = (blob.ReadByte() << 8) & 0xFF00;
			int cl2 = (blob.ReadByte() << 16) & 0xFF0000;
			int cl3 = 0xFF000000;
			currentPointColor = cl0 | cl1 | cl2 | cl3;

			String password = blob.StringUnpack();
			Date date = blob.ReadDateTime();

			// waitingMode goes back to 0 once the reply is consumed; the discussion is rebuilt
			// only while a forum mode is active and canExecute is true.
			currentDiscussion = null;
			waitingMode = 0;
			if (discussionMode != FORUM_STATUS_FREE && canExecute) {
				currentDiscussion = new ForumDiscussion();
				currentDiscussion.setID(id);
				currentDiscussion.setTitle(subject);
				currentDiscussion.setPassword(password);
				currentDiscussion.setDate(date);

				// parse the comment
				currentDiscussion.setComments(blobReadComments(blob, currentDiscussion.getComments()));

				initViewingMode();
			} else {
				// When the reply is not used, the comment tree is still parsed, appended after the
				// scratch node dummy, and then cleared through it.
				ForumComment dummy = new ForumComment();
				blobReadComments(blob, dummy);
				freeComments(dummy);
			}

		} else if (discussionMode != FORUM_STATUS_FREE && canExecute) {
			errorMode = 1;
			showAlertDialog(discussionActivity.getString(R.string.L_DISCUSSION_ERROR_DISCUSSION), closeViewerListener());
		}

		return 0;
	}

	public synchronized int discussionDisplayArea(A3sBlob blob, boolean canExecute) throws IOException {
		// Same wait as discussionDisplay; an InterruptedException ends the wait early and parsing
		// goes ahead anyway.
		while (waitingMode == 0 || discussionViewerFrame != null || discussionEditorFrame != null)
			try { wait(10); } catch (InterruptedException e) { break; }

		// The old list is released before parsing, so after a failed response no discussion list
		// remains.
		freeDiscussions(participateDiscussions);
		participateDiscussions = null;
		currentDiscussion = null;

		byte response = blob.ReadByte();

		if (response == 0) {
			// Reply format on success: diameter, three color bytes, point password, count, then
			// id, subject, author, password and date for each discussion.
			areaDiameter = blob.ReadInt();

			int cl0 = (blob.ReadByte() & 0xFF);
			int cl1 = (blob.ReadByte() << 8) & 0xFF00;
			int cl2 = (blob.ReadByte() << 16) & 0xFF0000;
			int cl3 = 0xFF000000;
			currentPointColor = cl0 | cl1 | cl2 | cl3;

			pointPassword = blob.StringUnpack();

			int nbDiscussions = checkCount(blob, blob.ReadInt());

			// Records are read into arrays first, so the list is built only when the reply is used
			// and the blob is consumed the same way either way.
			int[] ids = new int[nbDiscussions];
			String[] subjects = new String[nbDiscussions];
			String[] authors = new String[nbDiscussions];
			String[] passwords = new String[nbDiscussions];
			Date[] dates = new Date[nbDiscussions];

			for (int i = 0; i < nbDiscussions; i++) {
				ids[i] = blob.ReadInt();
				subjects[i] = blob.StringUnpack();
				authors[i] = blob.StringUnpack();
				passwords[i] = blob.StringUnpack();
				dates[i] = blob.ReadDateTime();
			}

			waitingMode = 0;
			
			if (discussionMode != FORUM_STATUS_FREE && canExecute) {
				freeDiscussions(participateDiscussions);
				participateDiscussions = null;
				currentDiscussion = null;
				
				// currentDiscussion stays null here; the area viewer works from
				// participateDiscussions, the list head.
				for (int i = 0; i < nbDiscussions; i++) {
					addDiscussion(ids[i], subjects[i], authors[i], passwords[i], dates[i]);
				}
				
				// initViewingMode shows the area viewer only in VIEWING_AREA or
				// DELETING_SUBDISCUSSION mode, so callers set one of those modes before requesting
				// the area.
				initViewingMode();
			} else {
				subjects = null;
				passwords = null;
			}
			

		} else if (discussionMode != FORUM_STATUS_FREE && canExecute) {
			errorMode = 1;
			showAlertDialog(discussionActivity.getString(R.string.L_DISCUSSION_ERROR_DISCUSSION), closeViewerListener());
		}

		return 0;
	}

	// ****************************************************************************
	// Creation and destroying of the discussion data structures
	// ****************************************************************************

	public synchronized ForumDiscussion addDiscussion(int id, String title, String author, String password, Date date) {
		// Appends a new discussion at the tail of participateDiscussions by walking from the head;
		// duplicate ids are kept as separate nodes.
		ForumDiscussion discussion = new ForumDiscussion();

		discussion.setID(id);
		discussion.setTitle(title);
		discussion.setAuthor(author);
		discussion.setPassword(password);
		discussion.setDate(date);
		discussion.setComments(null);
		discussion.setNextDiscussion(null);

		if (participateDiscussions != null) {
			ForumDiscussion last = participateDiscussions;
			while (last.getNextDiscussion() != null)
				last = last.getNextDiscussion();
			last.setNextDiscussion(discussion);
		} else {
			participateDiscussions = discussion;
		}

		return discussion;
	}

	public void freeComments(ForumComment comment) {
		// Recurses into siblings and replies before clearing content and date, so stack depth
		// grows with the number of siblings plus the nesting depth; the argument must not be null.
		if (comment.getNextComment() != null) freeComments(comment.getNextComment());
		if (comment.getComments() != null) freeComments(comment.getComments());

		comment.setContent(null);
		comment.setDate(null);
	}

	/**
	 * Clears fields along the list but does not unlink the nodes; callers null
	 * participateDiscussions themselves.
	 */
	public void freeDiscussions(ForumDiscussion discussion) {
		if (discussion != null) {
			if (discussion.getNextDiscussion() != null) {
				freeDiscussions(discussion.getNextDiscussion());
			}
			if (discussion.getComments() != null) {
				freeComments(discussion.getComments());
			}
			discussion.setTitle(null);
			discussion.setPassword(null);
			discussion.setDate(null);
		}
	}

	/**
	 * Unlinks the first node with the same id and moves currentDiscussion: to the predecessor for
	 * an inner node, to the new head when the head is removed, or to null when the list empties.
	 */
	public void freeDiscussion(ForumDiscussion discussion) {
		ForumDiscussion current = participateDiscussions;
		ForumDiscussion previous = participateDiscussions;

		while (current != null) {
			if (current.getID() != discussion.getID()) {
				previous = current;
				current = current.getNextDiscussion();
			} else {
				if (current.getNextDiscussion() != null) {
					// Example: list 1, 2, 3 and id 2 removes node 2 and makes node 1 current. When
					// the head matches, previous is the head itself, so this link is unchanged and
					// the head is advanced below.
					previous.setNextDiscussion(current.getNextDiscussion());
				} else {
					previous.setNextDiscussion(null);
				}

				if (current.getID() != participateDiscussions.getID()) {
					currentDiscussion = previous;
				} else if (participateDiscussions.getNextDiscussion() != null) {
					participateDiscussions = participateDiscussions.getNextDiscussion();
					currentDiscussion = participateDiscussions;
				} else {
					participateDiscussions = null;
					currentDiscussion = null;
				}

				discussion.setTitle(null);
				discussion.setPassword(null);
				discussion.setDate(null);
				break;
			}
		}
	}

	// ****************************************************************************
	// Server calls
	// ****************************************************************************

	public void forumEditorClosed() {
		// Returns to idle and tells the activity that creating and viewing have ended; frames are
		// not touched here, so callers destroy them first.
		discussionMode = FORUM_STATUS_FREE;
		discussionViewerStatus = DISC_STATUS_NONE;
		currentPointRate = 0;
		
		discussionActivity.changeCreatingDiscussion(0);
		discussionActivity.changeViewingDiscussion(0);
		MainActivity.updateGUI();
		MainActivity.updateHELP();
	}

	public synchronized void saveAreaCreator() throws IOException {
		// Acts only with a non-empty subject and message. When editing, it also needs
		// currentDiscussion with a first comment and a non-null password.
		if (subject != null && message != null && (!subject.equals("")) && (!message.equals(""))) {
			byte hasChanged = 0;

			if (discussionMode == FORUM_STATUS_EDITING_AREA) {
				// In editing mode a request is sent only if subject, first comment, password or
				// diameter differs from the stored values; creating always sends.
				if (!subject.equals(currentDiscussion.getTitle()) || !message.equals(currentDiscussion.getComments().getContent()) || !password.equals(currentDiscussion.getPassword()) || diameterAreaEditorValue != areaDiameter) hasChanged = 1;
			} else if (discussionMode == FORUM_STATUS_CREATING_AREA) hasChanged = 1;

			if (hasChanged > 0) {
				A3sBlob blobIn = new A3sBlob();

				int diameter = diameterAreaEditorValue;

				if (discussionMode == FORUM_STATUS_CREATING_AREA) {
					blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
					blobIn.WriteByte(Utils.UCW_COMMAND_SAVE_DISCUSSION_AREA);

					blobIn.WriteFloat(discussionPositionX);
					blobIn.WriteFloat(discussionPositionY);
					blobIn.WriteFloat(discussionPositionZ);
					blobIn.WriteFloat(discussionPositionW);

					// The color goes out low byte first without alpha, mirroring the parsing:
					// 0xFF302010 is sent as 0x10, 0x20, 0x30.
					blobIn.WriteByte((byte) (editedPointColor & 0xFF));
					blobIn.WriteByte((byte) ((editedPointColor >> 8) & 0xFF));
					blobIn.WriteByte((byte) ((editedPointColor >> 16) & 0xFF));

					blobIn.StringPack(author);
					blobIn.StringPack(subject);
					blobIn.StringPack(message);
					blobIn.StringPack(password);
					blobIn.WriteInt(diameter);

				} else if (discussionMode == FORUM_STATUS_EDITING_AREA) {
					blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
					blobIn.WriteByte(Utils.UCW_COMMAND_EDIT_DISCUSSION_AREA);
					blobIn.WriteInt(currentPointId);

					blobIn.StringPack(password);
					blobIn.WriteInt(diameter);

					blobIn.WriteByte((byte) (editedPointColor & 0xFF));
					blobIn.WriteByte((byte) ((editedPointColor >> 8) & 0xFF));
					blobIn.WriteByte((byte) ((editedPointColor >> 16) & 0xFF));
				}

				MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);

				// Only creation closes its editor here; area editing stays in its mode after the
				// request.
				if (discussionMode == FORUM_STATUS_CREATING_AREA) {
					closeCreatingMode();
				}

				blobIn.destroy();
			}

			resetSaveInfo();
			diameterEditable = true;
		}
	}

	public synchronized void cancelAreaCreator() {
		if (discussionMode == FORUM_STATUS_CREATING_AREA) {
			closeCreatingMode();
		}
	}

	/**
	 * Sends the editor diameter without changing areaDiameter, so cancelAreaEditor can still
	 * restore the stored value.
	 */
	public synchronized void updateAreaDiameter() throws IOException {
		A3sBlob blobIn = new A3sBlob();

		int diameter = diameterAreaEditorValue;

		blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
		blobIn.WriteByte(Utils.UCW_COMMAND_DISCUSSION_POINT_DIAMETER);
		blobIn.WriteInt(currentPointId);
		blobIn.WriteInt(diameter);

		MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);

		blobIn.destroy();
		
		diameterEditable = true;
	}

	public synchronized void saveAreaEditor() throws IOException {
		// Sends an edit only when password, diameter or color differs, then copies the sent values
		// locally so the viewer matches without a reload.
		if (!password.equals(pointPassword) || diameterAreaEditorValue != areaDiameter || editedPointColor != currentPointColor) {
			A3sBlob blobIn = new A3sBlob();

			int diameter = diameterAreaEditorValue;
			
			blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
			blobIn.WriteByte(Utils.UCW_COMMAND_EDIT_DISCUSSION_AREA);
			blobIn.WriteInt(currentPointId);

			blobIn.StringPack(password);
			blobIn.WriteInt(diameter);

			blobIn.WriteByte((byte) (editedPointColor & 0xFF));
			blobIn.WriteByte((byte) ((editedPointColor >> 8) & 0xFF));
			blobIn.WriteByte((byte) ((editedPointColor >> 16) & 0xFF));

			MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);

			pointPassword = password;
			areaDiameter = diameter;
			currentPointColor = editedPointColor;

			blobIn.destroy();
		}

		closeEditingAreaMode();
		resetSaveInfo();
		
		diameterEditable = true;
	}

	public synchronized void cancelAreaEditor() throws IOException {
		// If a diameter was sent with updateAreaDiameter, the stored areaDiameter is sent back to
		// restore it.
		if (diameterAreaEditorValue != areaDiameter) {
			A3sBlob blobIn = new A3sBlob();

			blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
			blobIn.WriteByte(Utils.UCW_COMMAND_DISCUSSION_POINT_DIAMETER);
			blobIn.WriteInt(currentPointId);
			blobIn.WriteInt(areaDiameter);

			MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
			blobIn.destroy();
		}
		
		closeEditingAreaMode();
		resetSaveInfo();
		
		diameterEditable = true;
	}

	public synchronized void saveDiscussionCreator() throws IOException {
		if (subject != null && message != null && !subject.equals("") && !message.equals("")) {
			int hasChanged = 0;

			// Only discussion creation and adding to an area produce a request; adding carries the
			// point id instead of position and color.
			if (discussionMode == FORUM_STATUS_CREATING_DISCUSSION || discussionMode == FORUM_STATUS_ADDING_DISCUSSION) hasChanged++;
			A3sBlob blobIn = new A3sBlob();

			if (hasChanged > 0) {
				if (discussionMode == FORUM_STATUS_ADDING_DISCUSSION) {
					blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
					blobIn.WriteByte(Utils.UCW_COMMAND_ADD_SUBDISCUSSION);
					blobIn.WriteInt(currentPointId);

				} else if (discussionMode == FORUM_STATUS_CREATING_DISCUSSION) {
					blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
					blobIn.WriteByte(Utils.UCW_COMMAND_SAVE_DISCUSSION);
					blobIn.WriteFloat(discussionPositionX);
					blobIn.WriteFloat(discussionPositionY);
					blobIn.WriteFloat(discussionPositionZ);
					blobIn.WriteFloat(discussionPositionW);
					blobIn.WriteByte((byte) (editedPointColor & 0xFF));
					blobIn.WriteByte((byte) ((editedPointColor >> 8) & 0xFF));
					blobIn.WriteByte((byte) ((editedPointColor >> 16) & 0xFF));
				}

				// Fields common to both commands follow the header: author, subject, message,
				// password, then a diameter integer.
				blobIn.StringPack(author);
				blobIn.StringPack(subject);
				blobIn.StringPack(message);
				blobIn.StringPack(password);

				if (discussionMode == FORUM_STATUS_EDITING_SUBDISCUSSION) {
					blobIn.WriteInt(areaDiameter);
				} else {
					blobIn.WriteInt(0);
				}

				MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);

			}

			// Creation ends editing; adding returns to the area and reloads its list through
			// closeAddingDiscussionMode.
			if (discussionMode == FORUM_STATUS_CREATING_DISCUSSION) {
				closeCreatingMode();
			} else if (discussionMode == FORUM_STATUS_ADDING_DISCUSSION) {
				closeAddingDiscussionMode();
			}

			blobIn.destroy();

			resetSaveInfo();
		}
	}

	public synchronized void saveLocalOpinionCreator() throws IOException {
		if (subject != null && message != null && !subject.equals("") && !message.equals("")) {
			int hasChanged = 0;

			if (discussionMode == FORUM_STATUS_CREATING_LOCAL_OPINION) hasChanged++;
			A3sBlob blobIn = new A3sBlob();

			if (hasChanged > 0) {
				// Opinion format: header, position, view point, color, author, rating byte,
				// subject, message, password.
				blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
				blobIn.WriteByte((byte) Utils.UCW_COMMAND_SAVE_LOCAL_OPINION);				
				
				blobIn.WriteFloat(discussionPositionX);
				blobIn.WriteFloat(discussionPositionY);
				blobIn.WriteFloat(discussionPositionZ);
				blobIn.WriteFloat(discussionPositionW);
				
				blobIn.WriteFloat(discussionViewPointX);
				blobIn.WriteFloat(discussionViewPointY);
				blobIn.WriteFloat(discussionViewPointZ);
				blobIn.WriteFloat(discussionViewPointW);
				
				blobIn.WriteByte((byte) (editedPointColor & 0xFF));
				blobIn.WriteByte((byte) ((editedPointColor >> 8) & 0xFF));
				blobIn.WriteByte((byte) ((editedPointColor >> 16) & 0xFF));
				
				blobIn.StringPack(author);
				blobIn.WriteByte(rate);
				blobIn.StringPack(subject);
				blobIn.StringPack(message);
				blobIn.StringPack(password);
				
				MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
			}

			// The creator is closed after the send, and also when the mode was not the opinion
			// mode.
			closeCreatingMode();

			blobIn.destroy();

			resetSaveInfo();
		}
	}

	public synchronized void cancelDiscussionCreator() {
		// Area and opinion creation are also cancelled here, so the shared editor layer can use
		// one cancel path.
		if (discussionMode == FORUM_STATUS_ADDING_DISCUSSION) {
			closeAddingDiscussionMode();
		} else if (discussionMode == FORUM_STATUS_CREATING_DISCUSSION || discussionMode == FORUM_STATUS_CREATING_LOCAL_OPINION || discussionMode == FORUM_STATUS_CREATING_AREA) {
			closeCreatingMode();
		}
	}

	public synchronized void saveDiscussionEditor() throws IOException {
		if (subject != null && !subject.equals("")) {
			// A request is sent only when subject, password or color changed; either way the
			// editor closes and the discussion is reloaded.
			if (!subject.equals(currentDiscussion.getTitle()) || !password.equals(currentDiscussion.getPassword()) || currentPointColor != editedPointColor) {
				A3sBlob blobIn = new A3sBlob();
				blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
				blobIn.WriteByte(Utils.UCW_COMMAND_EDIT_DISCUSSION);
				blobIn.WriteInt(currentPointId);
				blobIn.WriteInt(currentDiscussion.getID());
				blobIn.WriteByte(rate);
				 
				blobIn.StringPack(subject);
				blobIn.StringPack(password);
				blobIn.WriteByte((byte) (editedPointColor & 0xFF));
				blobIn.WriteByte((byte) ((editedPointColor >> 8) & 0xFF));
				blobIn.WriteByte((byte) ((editedPointColor >> 16) & 0xFF));

				MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
			}

			resetSaveInfo();
			currentPointColor = editedPointColor;
			closeEditingDiscussionMode();
		}
	}

	public synchronized void saveLocalOpinionEditor() throws IOException {
		// With an empty subject nothing happens and the editor stays open.
		if (subject == null || subject.equals("")) return;

		// A rating change alone also triggers the request, which uses the same edit command as
		// saveDiscussionEditor with the rate byte.
		if (!subject.equals(currentDiscussion.getTitle()) || !password.equals(currentDiscussion.getPassword()) || currentPointColor != editedPointColor || rate != currentPointRate) {
			A3sBlob blobIn = new A3sBlob();
			blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
			blobIn.WriteByte(Utils.UCW_COMMAND_EDIT_DISCUSSION);
			blobIn.WriteInt(currentPointId);
			blobIn.WriteInt(currentDiscussion.getID());
			blobIn.WriteByte(rate);
			blobIn.StringPack(subject);
			blobIn.StringPack(password);
			blobIn.WriteByte((byte) (editedPointColor & 0xFF));
			blobIn.WriteByte((byte) ((editedPointColor >> 8) & 0xFF));
			blobIn.WriteByte((byte) ((editedPointColor >> 16) & 0xFF));

			MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
		}

		resetSaveInfo();
		currentPointColor = editedPointColor;
		currentPointRate = rate;
		closeEditingDiscussionMode();
	}

	public synchronized void saveSubDiscussionEditor() throws IOException {
		if (subject != null && !subject.equals("")) {
			// Subdiscussion edits carry only subject and password, with no color or rating.
			if (!subject.equals(currentDiscussion.getTitle()) || !password.equals(currentDiscussion.getPassword())) {
				A3sBlob blobIn = new A3sBlob();
				blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
				blobIn.WriteByte(Utils.UCW_COMMAND_EDIT_SUBDISCUSSION);
				blobIn.WriteInt(currentPointId);
				blobIn.WriteInt(currentDiscussion.getID());
				blobIn.StringPack(subject);
				blobIn.StringPack(password);

				MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
			}

			resetSaveInfo();
			closeEditingDiscussionMode();
		}
	}

	public synchronized void saveCommentEditor() throws IOException {
		if (message != null && !message.equals("")) {
			int hasChanged = 0;

			// A new comment always counts as a change; an edit counts only when message, author or
			// password differ, which needs currentComment and author to be set.
			if (discussionMode == FORUM_STATUS_COMMENTING_DISCUSSION || discussionMode == FORUM_STATUS_COMMENTING_AREA) hasChanged++;
			else if ((discussionMode == FORUM_STATUS_EDITING_DISCUSSION_COMMENT || discussionMode == FORUM_STATUS_EDITING_AREA_COMMENT) && (!message.equals(currentComment.getContent()) || !author.equals(currentComment.getAuthor()) || !password.equals(currentComment.getPassword()))) hasChanged++;

			A3sBlob blobIn = new A3sBlob();

			if (hasChanged > 0) {
				int commentId;
				// The id is that of the comment selected through itemIndex, or 0 when none was
				// selected.
				if (currentComment != null) commentId = currentComment.getID();
				else commentId = 0;

				if (discussionMode == FORUM_STATUS_COMMENTING_DISCUSSION || discussionMode == FORUM_STATUS_COMMENTING_AREA) {
					blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
					blobIn.WriteByte(Utils.UCW_COMMAND_COMMENT_DISCUSSION);
				} else if (discussionMode == FORUM_STATUS_EDITING_DISCUSSION_COMMENT || discussionMode == FORUM_STATUS_EDITING_AREA_COMMENT) {
					blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
					blobIn.WriteByte(Utils.UCW_COMMAND_EDIT_DISCUSSION_COMMENT);
				}

				blobIn.WriteInt(currentPointId);
				blobIn.WriteInt(currentDiscussion.getID());
				blobIn.WriteInt(commentId);

				blobIn.StringPack(author);
				blobIn.StringPack(message);
				blobIn.StringPack(password);

				MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);

			}

			// Each path closes its editor, which reloads the discussion.
			if (discussionMode == FORUM_STATUS_COMMENTING_DISCUSSION || discussionMode == FORUM_STATUS_COMMENTING_AREA) closeCommentingMode();
			else if (discussionMode == FORUM_STATUS_EDITING_DISCUSSION_COMMENT || discussionMode == FORUM_STATUS_EDITING_AREA_COMMENT) closeEditingCommentMode();

			blobIn.destroy();

			resetSaveInfo();
		}
	}

	public synchronized void cancelCommentEditor() {
		if (discussionMode == FORUM_STATUS_COMMENTING_DISCUSSION || discussionMode == FORUM_STATUS_COMMENTING_AREA) {
			closeCommentingMode();
		} else if (discussionMode == FORUM_STATUS_EDITING_DISCUSSION_COMMENT || discussionMode == FORUM_STATUS_EDITING_AREA_COMMENT) {
			closeEditingCommentMode();
		}
	}

	/**
	 * Sends the delete request and then rebuilds the view according to which kind of discussion
	 * was deleted.
	 */
	public synchronized void deleteDiscussion() throws IOException {
		A3sBlob blobIn = new A3sBlob();

		blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
		blobIn.WriteByte(Utils.UCW_COMMAND_DELETE_DISCUSSION);
		blobIn.WriteInt(currentPointId);
		blobIn.WriteInt(currentDiscussion.getID());

		MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);

		dismissAllDialog();

		// A single discussion ends viewing: closeViewingMode frees the list and returns to idle.
		if (discussionMode == FORUM_STATUS_DELETING_DISCUSSION) {
			discussionMode = FORUM_STATUS_VIEWING_DISCUSSION;
			closeViewingMode();
		} else if (discussionMode == FORUM_STATUS_DELETING_SUBDISCUSSION || discussionMode == FORUM_STATUS_DELETING_A_SUBDISCUSSION) {
			// A subdiscussion is unlinked locally; the area is reloaded if others remain,
			// otherwise viewing closes.
			discussionMode = FORUM_STATUS_VIEWING_AREA;
			destroyDiscAreaViewerFrame();
			destroyDiscussionViewerFrame();
			createForumWaitFrame();
			freeDiscussion(currentDiscussion);
			if (participateDiscussions != null) {
				// freeDiscussion may already have moved currentDiscussion; it is reset to the list
				// head before the area request.
				currentDiscussion = participateDiscussions;
				tryDownloadDiscussionArea();
			} else {
				closeViewingMode();
			}
		}

		blobIn.destroy();
	}

	/**
	 * Sends the delete request, replaces the viewer with the wait frame and maps the deleting mode
	 * back to its viewing mode.
	 */
	public synchronized void deleteComment() throws IOException {
		A3sBlob blobIn = new A3sBlob();
		blobIn.WriteByte(Utils.UCW_COMMAND_FORUM);
		blobIn.WriteByte(Utils.UCW_COMMAND_DELETE_COMMENT);
		blobIn.WriteInt(currentPointId);
		blobIn.WriteInt(currentDiscussion.getID());
		blobIn.WriteInt(currentComment.getID());

		MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);

		dismissAllDialog();

		destroyDiscussionViewerFrame();
		createForumWaitFrame();

		if (discussionMode == FORUM_STATUS_DELETING_AREA_COMMENT) {
			discussionMode = FORUM_STATUS_VIEWING_SUBDISCUSSION;
			discussionViewerStatus = DISC_STATUS_VIEW_AREA_SUB;
		} else if (discussionMode == FORUM_STATUS_DELETING_DISCUSSION_COMMENT) {
			discussionMode = FORUM_STATUS_VIEWING_DISCUSSION;
		}

		// on verifie si la discussion a encore des commentaires
		if (currentDiscussion.getComments() != currentComment) {
			// A reload shows the remaining comments when the deleted comment is not the head of
			// the top-level list.
			tryDownloadDiscussion();
		} else {
			if (discussionMode == FORUM_STATUS_VIEWING_SUBDISCUSSION) {
				// With a single discussion in the list, deleting its head comment closes viewing;
				// otherwise the area is reloaded. participateDiscussions must not be null here.
				if (participateDiscussions.getNextDiscussion() == null) {
					discussionMode = FORUM_STATUS_FREE;
					discussionViewerStatus = DISC_STATUS_NONE;
					closeViewingMode();
				} else {
					discussionMode = FORUM_STATUS_VIEWING_AREA;
					discussionViewerStatus = DISC_STATUS_VIEW_AREA;
					tryDownloadDiscussionArea();
				}
			} else {
				closeViewingMode();
			}
		}

		blobIn.destroy();
	}

	/**
	 * Walks the comment tree in preorder, counting visited nodes, until counter equals index. With
	 * A (reply B) then C, index 2 visits B as 1 and ends at C as 2. An index past the end leaves
	 * the last visited comment.
	 */
	public synchronized void findCurrentComment(ForumComment comment, int index) {
		if (counter < index) {
			if (comment.getComments() != null) {
				counter++;
				currentComment = comment.getComments();
				findCurrentComment(comment.getComments(), index);
			}

			if (counter < index && comment.getNextComment() != null) {
				currentComment = comment.getNextComment();
				counter++;
				findCurrentComment(comment.getNextComment(), index);
			}
		}
	}

	// ****************************************************************************
	// Managing the discussion modes
	// ****************************************************************************

	// *************************** CREATING *******************************
	public synchronized void initCreatingMode() {
		// Discussions and opinions share the discussion creation flag; showKeyboard is also called
		// here before the posted attach has run.
		if (discussionMode == FORUM_STATUS_CREATING_DISCUSSION) {
			discussionActivity.changeCreatingDiscussion(Utils.FORUM_CREATION_DISCUSSION);
			createDiscussionEditorFrame();
			discussionEditorLayer.showKeyboard();
		} else if (discussionMode == FORUM_STATUS_CREATING_AREA) {
			discussionActivity.changeCreatingDiscussion(Utils.FORUM_CREATION_AREA);
			// A new area always starts with diameter 10, whatever the previous point had.
			areaDiameter = 10;
			createDiscussionEditorFrame();
			discussionEditorLayer.showKeyboard();
		} else if (discussionMode == FORUM_STATUS_CREATING_LOCAL_OPINION) {
			discussionActivity.changeCreatingDiscussion(Utils.FORUM_CREATION_DISCUSSION);
			createDiscussionEditorFrame();
			discussionEditorLayer.showKeyboard();
		}
	}

	public synchronized void closeCreatingMode() {
		// Only creating modes own an editor frame to destroy; forumEditorClosed runs in every
		// case.
		if (discussionMode == FORUM_STATUS_CREATING_DISCUSSION || discussionMode == FORUM_STATUS_CREATING_LOCAL_OPINION || discussionMode == FORUM_STATUS_CREATING_AREA) {
			destroyDiscussionEditorFrame();
		}

		forumEditorClosed();

		MainActivity.updateGUI();
		MainActivity.updateHELP();
	}

	// *************************** VIEWING ********************************
	public synchronized void initViewingMode() {
		// discussionDisplay waits until the viewer field is null, so on that path the create below
		// finds no frame.
		if (discussionMode == FORUM_STATUS_VIEWING_DISCUSSION || discussionMode == FORUM_STATUS_VIEWING_SUBDISCUSSION) {
			if (discussionViewerFrame != null) destroyDiscussionViewerFrame();
			createDiscussionViewerFrame();
			destroyForumWaitFrame();
		} else if (discussionMode == FORUM_STATUS_VIEWING_AREA || discussionMode == FORUM_STATUS_DELETING_SUBDISCUSSION) {
			if (discussionViewerFrame != null) destroyDiscussionViewerFrame();
			createDiscAreaViewerFrame();
			destroyForumWaitFrame();
			discussionViewerStatus = DISC_STATUS_VIEW_AREA;
		}
	}

	public synchronized void closeViewingMode() {
		if (discussionViewerFrame != null) destroyDiscussionViewerFrame();
		if (discAreaViewerFrame != null) {
			destroyDiscussionViewerFrame();
			destroyDiscAreaViewerFrame();
		}

		if (discussionWaitFrame != null) destroyForumWaitFrame();

		// Leaving a subdiscussion without an error goes back to its area: the wait frame is shown
		// and the area list requested again.
		if (discussionMode == FORUM_STATUS_VIEWING_SUBDISCUSSION && errorMode == 0) {
			discussionMode = FORUM_STATUS_VIEWING_AREA;
			discussionViewerStatus = DISC_STATUS_VIEW_AREA;
			createForumWaitFrame();
			try {
				tryDownloadDiscussionArea();
			} catch (IOException e) {

				e.printStackTrace();
			}
		} else {
			// Any other case returns to idle and frees the list; forumEditorClosed is left to
			// closeViewerListener when an error is shown.
			discussionMode = FORUM_STATUS_FREE;
			discussionViewerStatus = DISC_STATUS_NONE;
			currentDiscussion = null;
			currentPointRate = 0;

			if (participateDiscussions != null) {
				freeDiscussions(participateDiscussions);
				participateDiscussions = null;
			}

			if (errorMode == 0) forumEditorClosed();
		}
	}

	// *************************** ADDING *********************************
	public synchronized void initAddingDiscussionMode() {
		// The area viewer is replaced by the editor; saving or cancelling goes through
		// closeAddingDiscussionMode.
		discussionMode = FORUM_STATUS_ADDING_DISCUSSION;

		if (discussionEditorFrame != null) destroyDiscussionEditorFrame();
		destroyDiscAreaViewerFrame();
		createDiscussionEditorFrame();
		discussionEditorLayer.showKeyboard();
	}

	public synchronized void closeAddingDiscussionMode() {
		// After adding, the wait frame is shown and the area list reloaded, so the viewer shows
		// the new entry from the server.
		destroyDiscussionEditorFrame();
		createForumWaitFrame();
		discussionMode = FORUM_STATUS_VIEWING_AREA;

		try {
			tryDownloadDiscussionArea();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	// *************************** EDITING ********************************
	public synchronized void initEditingDiscussionMode() {
		// Each viewing mode maps to its own editing mode, and the viewer it replaces is destroyed.
		if (discussionMode == FORUM_STATUS_VIEWING_DISCUSSION) {
			destroyDiscussionViewerFrame();
			discussionMode = FORUM_STATUS_EDITING_DISCUSSION;
		} else if (discussionMode == FORUM_STATUS_VIEWING_SUBDISCUSSION) {
			destroyDiscussionViewerFrame();
			discussionMode = FORUM_STATUS_EDITING_SUBDISCUSSION;
		} else if (discussionMode == FORUM_STATUS_VIEWING_AREA) {
			destroyDiscAreaViewerFrame();
			discussionMode = FORUM_STATUS_EDITING_A_SUBDISCUSSION;
		}

		if (discussionEditorFrame != null) destroyDiscussionEditorFrame();

		// The editor opens when the stored password check passes or the discussion has no
		// password; currentDiscussion and its password must not be null.
		if (discussionActivity.getPermission().permissionsCheckPassword(currentDiscussion.getPassword()) > 0 || currentDiscussion.getPassword().equals("")) {
			// For a discussion or opinion with a rating, the current rating is loaded into rate so
			// the editor starts from it.
			if (discussionMode != FORUM_STATUS_EDITING_SUBDISCUSSION && discussionMode != FORUM_STATUS_EDITING_A_SUBDISCUSSION && currentPointRate > 0) {
				rate = currentPointRate;
			}
			createDiscussionEditorFrame();
			discussionEditorLayer.showKeyboard();
		}

	}

	public synchronized void closeEditingDiscussionMode() {
		destroyDiscussionEditorFrame();
		createForumWaitFrame();

		// createForumWaitFrame just above sets waitingMode to 1 when it builds the frame, which
		// ends this loop.
		while (waitingMode == 0) {
			Log.i(TAG, "[closeEditingDiscussionMode]creating Wait now.");
		}

		// Editing a discussion or subdiscussion reloads that discussion; editing an area entry
		// reloads the area list.
		if (discussionMode == FORUM_STATUS_EDITING_DISCUSSION || discussionMode == FORUM_STATUS_EDITING_SUBDISCUSSION) {
			if (discussionMode == FORUM_STATUS_EDITING_DISCUSSION) {
				discussionMode = FORUM_STATUS_VIEWING_DISCUSSION;
			} else {
				discussionMode = FORUM_STATUS_VIEWING_SUBDISCUSSION;
			}

			try {
				tryDownloadDiscussion();
			} catch (IOException e) {

				e.printStackTrace();
			}
		} else if (discussionMode == FORUM_STATUS_EDITING_A_SUBDISCUSSION) {
			discussionMode = FORUM_STATUS_VIEWING_AREA;
			discussionViewerStatus = DISC_STATUS_VIEW_AREA;

			try {
				tryDownloadDiscussionArea();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
	}

	// *************************** DELETING ********************************
	public synchronized void initDeletingDiscussionMode() {
		// Each viewing mode maps to its deleting mode, which showConfirmDialog and
		// deleteContentListener branch on.
		if (discussionMode == FORUM_STATUS_VIEWING_DISCUSSION) {
			discussionMode = FORUM_STATUS_DELETING_DISCUSSION;
		} else if (discussionMode == FORUM_STATUS_VIEWING_SUBDISCUSSION) {
			discussionMode = FORUM_STATUS_DELETING_SUBDISCUSSION;
		} else if (discussionMode == FORUM_STATUS_VIEWING_AREA) {
			discussionMode = FORUM_STATUS_DELETING_A_SUBDISCUSSION;
		}

		// The confirmation appears only when the password check passes or the discussion has no
		// password.
		if (discussionActivity.getPermission().permissionsCheckPassword(currentDiscussion.getPassword()) > 0 || currentDiscussion.getPassword().equals("")) {
			showConfirmDialog();
		}
	}

	/**
	 * Cancel path of the delete confirmation: the viewer is replaced by the wait frame and the
	 * content requested again.
	 */
	public synchronized void closeDeletingDiscussionMode() {
		destroyDiscussionViewerFrame();
		createForumWaitFrame();

		if (discussionMode == FORUM_STATUS_DELETING_DISCUSSION || discussionMode == FORUM_STATUS_DELETING_SUBDISCUSSION) {
			if (discussionMode == FORUM_STATUS_DELETING_DISCUSSION) {
				discussionMode = FORUM_STATUS_VIEWING_DISCUSSION;
			} else if (discussionMode == FORUM_STATUS_DELETING_SUBDISCUSSION) {
				discussionMode = FORUM_STATUS_VIEWING_SUBDISCUSSION;
				discussionViewerStatus = DISC_STATUS_VIEW_AREA_SUB;
			}

			try {
				tryDownloadDiscussion();
			} catch (IOException e) {

				e.printStackTrace();
			}
		} else if (discussionMode == FORUM_STATUS_DELETING_A_SUBDISCUSSION) {
			discussionMode = FORUM_STATUS_VIEWING_AREA;

			try {
				tryDownloadDiscussionArea();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
	}

	// ******************** EDITING AREA********************************************
	public synchronized void initEditingAreaMode() {
		// Only the mode changes here; saveAreaEditor and cancelAreaEditor both end through
		// closeEditingAreaMode.
		discussionMode = FORUM_STATUS_EDITING_AREA;
	}

	public synchronized void closeEditingAreaMode() {
		discussionMode = FORUM_STATUS_VIEWING_AREA;
		discussionViewerStatus = DISC_STATUS_VIEW_AREA_SUB;
	}

	// *************************** COMMENTING *****************************
	public synchronized void initCommentingMode() {
		// Resets the search state so findCurrentComment starts at the first comment; a negative
		// itemIndex leaves currentComment null and the comment is sent with id 0.
		counter = 0;
		currentComment = null;
		if (discCommentEditorFrame != null) destroyCommentEditorFrame();

		if (discussionMode == FORUM_STATUS_VIEWING_DISCUSSION) {
			if (itemIndex >= 0) {
				currentComment = currentDiscussion.getComments();
				findCurrentComment(currentDiscussion.getComments(), itemIndex);
			}
			destroyDiscussionViewerFrame();
			discussionMode = FORUM_STATUS_COMMENTING_DISCUSSION;
		} else if (discussionMode == FORUM_STATUS_VIEWING_SUBDISCUSSION) {
			if (itemIndex >= 0) {
				currentComment = currentDiscussion.getComments();
				findCurrentComment(currentDiscussion.getComments(), itemIndex);
			}
			destroyDiscussionViewerFrame();
			discussionMode = FORUM_STATUS_COMMENTING_AREA;
		}

		createCommentEditorFrame();
		commentEditorLayer.showKeyboard();
	}

	public synchronized void closeCommentingMode() {
		// The wait frame replaces the editor, and the discussion is reloaded so the new comment
		// appears.
		destroyCommentEditorFrame();
		createForumWaitFrame();
		if (discussionMode == FORUM_STATUS_COMMENTING_DISCUSSION) {
			discussionMode = FORUM_STATUS_VIEWING_DISCUSSION;
		} else if (discussionMode == FORUM_STATUS_COMMENTING_AREA) {
			discussionMode = FORUM_STATUS_VIEWING_SUBDISCUSSION;
			discussionViewerStatus = DISC_STATUS_VIEW_AREA_SUB;
		}

		try {
			tryDownloadDiscussion();
		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	// *************************** EDITING COMMENT**************************
	public synchronized void initEditingCommentMode() {
		// The selected comment must be found before the mode changes, since the password check
		// below reads it.
		counter = 0;
		currentComment = null;
		if (itemIndex >= 0) {
			currentComment = currentDiscussion.getComments();
			findCurrentComment(currentDiscussion.getComments(), itemIndex);

			if (discussionMode == FORUM_STATUS_VIEWING_DISCUSSION) {
				destroyDiscussionViewerFrame();
				discussionMode = FORUM_STATUS_EDITING_DISCUSSION_COMMENT;
			} else if (discussionMode == FORUM_STATUS_VIEWING_SUBDISCUSSION) {
				destroyDiscussionViewerFrame();
				discussionMode = FORUM_STATUS_EDITING_AREA_COMMENT;
			}

			// The editor opens when the comment's password check passes or the comment has no
			// password.
			if (discussionActivity.getPermission().permissionsCheckPassword(currentComment.getPassword()) > 0 || currentComment.getPassword().equals("")) {
				createCommentEditorFrame();
				commentEditorLayer.showKeyboard();
			}
		} else {
			// With no selected comment the error dialog is shown and closeViewerListener closes
			// viewing.
			showAlertDialog(discussionActivity.getString(R.string.L_DISCUSSION_ERROR_DISCUSSION), closeViewerListener());
		}
	}

	public synchronized void closeEditingCommentMode() {
		// Returns to the matching viewing mode and reloads the discussion.
		destroyCommentEditorFrame();
		createForumWaitFrame();

		if (discussionMode == FORUM_STATUS_EDITING_DISCUSSION_COMMENT) {
			discussionMode = FORUM_STATUS_VIEWING_DISCUSSION;
		} else if (discussionMode == FORUM_STATUS_EDITING_AREA_COMMENT) {
			discussionMode = FORUM_STATUS_VIEWING_SUBDISCUSSION;
			discussionViewerStatus = DISC_STATUS_VIEW_AREA_SUB;
		}

		try {
			tryDownloadDiscussion();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ****************************** DELETING COMMENT ***********************************************

	public synchronized void initDeletingCommentMode() {
		// currentComment must be non-null at the password check below, which requires a
		// non-negative itemIndex.
		counter = 0;
		currentComment = null;
		if (itemIndex >= 0) {
			currentComment = currentDiscussion.getComments();
			findCurrentComment(currentDiscussion.getComments(), itemIndex);
		}

		if (discussionMode == FORUM_STATUS_VIEWING_DISCUSSION) {
			discussionMode = FORUM_STATUS_DELETING_DISCUSSION_COMMENT;
		} else if (discussionMode == FORUM_STATUS_VIEWING_SUBDISCUSSION) {
			discussionMode = FORUM_STATUS_DELETING_AREA_COMMENT;
		}

		if (discussionActivity.getPermission().permissionsCheckPassword(currentComment.getPassword()) > 0 || currentComment.getPassword().equals("")) {
			showConfirmDialog();
		}
	}

	public synchronized void closeDeletingCommentMode() {
		// Cancel path of the comment delete confirmation: the viewer is replaced by the wait frame
		// and the discussion reloaded.
		destroyDiscussionViewerFrame();
		createForumWaitFrame();

		if (discussionMode == FORUM_STATUS_DELETING_DISCUSSION_COMMENT) {
			discussionMode = FORUM_STATUS_VIEWING_DISCUSSION;
		} else if (discussionMode == FORUM_STATUS_DELETING_AREA_COMMENT) {
			discussionMode = FORUM_STATUS_VIEWING_SUBDISCUSSION;
			discussionViewerStatus = DISC_STATUS_VIEW_AREA_SUB;
		}

		try {
			tryDownloadDiscussion();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
