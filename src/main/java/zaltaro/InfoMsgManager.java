/*
 * Turns info-message codes into localized alert dialogs on MainActivity. A code arrives either in
 * an A3sBlob, read by the first addNewMessage, or as a byte passed to the second. getInfoMessage
 * maps each code to a string, and null means nothing is shown. showAlertDialog records the
 * activity and posts the dialog to MainActivity.handler, whose Runnable records it in
 * currentDialog. The OK listener and dismiss() both clear that shared field, and the listener also
 * uses the recorded activity to destroy the forum wait frame.
 */
package zaltaro;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.IOException;

import belsato.client.R;

public class InfoMsgManager {
    /**
     * Each code is compared with the first byte of a received blob, so these values must match
     * what the sender writes there. Codes 2 to 6, 9, 11, 20 to 25 and 32 have no case in
     * getInfoMessage and never show a dialog.
     */
    public static final byte INFO_MSG_SAVE_DISCUSSION_FAIL       = 0;
    public static final byte INFO_MSG_SAVE_DISCUSSION_AREA_FAIL  = 1;
    public static final byte INFO_MSG_BOOSTER_ON                 = 2;
    public static final byte INFO_MSG_ENVIRONMENT_ON             = 3;
    public static final byte INFO_MSG_ENVIRONMENT_OFF            = 4;
    public static final byte INFO_MSG_TRAFFIC_ON                 = 5;
    public static final byte INFO_MSG_TRAFFIC_OFF                = 6;
    public static final byte INFO_MSG_SPEED                      = 7;
    public static final byte INFO_MSG_HEIGHT                     = 8;
    public static final byte INFO_MSG_JUMP_ACTIVATED             = 9;
    public static final byte INFO_MSG_FORUM_READ_ONLY            = 10;
    public static final byte INFO_MSG_FORUM_NOT_READ_ONLY        = 11;
    public static final byte INFO_MSG_FORUM_SELECT_FAIL          = 12;
    public static final byte INFO_MSG_DELETE_DISCUSSION_FAIL     = 13;
    public static final byte INFO_MSG_EDIT_DISCUSSION_FAIL       = 14;
    public static final byte INFO_MSG_ADD_COMMENT_FAIL           = 15;
    public static final byte INFO_MSG_EDIT_COMMENT_FAIL          = 16;
    public static final byte INFO_MSG_DELETE_COMMENT_FAIL        = 17;
    public static final byte INFO_MSG_ADD_DISCUSSION_FAIL        = 18;
    public static final byte INFO_MSG_EDIT_AREA_FAIL             = 19;
    public static final byte INFO_MSG_SLIDE_READ_ONLY            = 20;
    public static final byte INFO_MSG_SLIDE_NOT_READ_ONLY        = 21;
    public static final byte INFO_MSG_SLIDE_CREATE_FAIL          = 22;
    public static final byte INFO_MSG_SLIDE_EDIT_CONTENT_FAIL    = 23;
    public static final byte INFO_MSG_SLIDE_EDIT_INFOS_FAIL      = 24;
    public static final byte INFO_MSG_SLIDE_DELETE_FAIL          = 25;
    public static final byte INFO_MSG_PHOTO_READ_ONLY            = 26;
    public static final byte INFO_MSG_PHOTO_SET_FAIL             = 27;
    public static final byte INFO_MSG_PHOTO_SELECT_FAIL          = 28;
    public static final byte INFO_MSG_PHOTO_DELETE_FAIL          = 29;
    public static final byte INFO_MSG_PHOTO_EDIT_FAIL            = 30;
    public static final byte INFO_MSG_SAVE_LOCAL_OPINION_FAIL    = 31;
    public static final byte INFO_MSG_PHOTO_NOT_READ_ONLY        = 32;

    /**
     * Overwritten by every showAlertDialog call, so the OK listener acts on the activity of the
     * most recent dialog. It stays null until the first dialog is requested.
     */
    private static MainActivity   mainActivity     = null;
    /**
     * Set on the handler's thread once the dialog is shown, and cleared by the OK listener or by
     * dismiss().
     */
    private static AlertDialog    currentDialog    = null;

    /**
     * Returns null for codes with no text. The blob is read only for INFO_MSG_SPEED and
     * INFO_MSG_HEIGHT, whose payload follows the four header bytes the caller has already read.
     */
    private static String getInfoMessage(MainActivity activity, byte infoMessage, A3sBlob infoMsg) throws IOException {
        String str = null;

        switch (infoMessage) {
        case INFO_MSG_SAVE_DISCUSSION_FAIL:
            str = activity.getString(R.string.L_INFO_MSG_SAVE_DISCUSSION_FAIL);
            break;
        case INFO_MSG_SAVE_DISCUSSION_AREA_FAIL:
            str = activity.getString(R.string.L_INFO_MSG_SAVE_DISCUSSION_AREA_FAIL);
            break;
        case INFO_MSG_SPEED:
            // The payload is consumed but no message is shown
            infoMsg.ReadInt();
            infoMsg.ReadByte();
            break;
        case INFO_MSG_HEIGHT:
            // The payload is consumed but no message is shown
            infoMsg.ReadFloat();
            break;
        case INFO_MSG_FORUM_READ_ONLY:
            str = activity.getString(R.string.L_INFO_MSG_FORUM_READ_ONLY);
            break;
        case INFO_MSG_FORUM_SELECT_FAIL:
            str = activity.getString(R.string.L_INFO_MSG_FORUM_SELECT_FAIL);
            break;
        case INFO_MSG_PHOTO_SELECT_FAIL:
        	str = activity.getString(R.string.L_INFO_MSG_PHOTO_SELECT_FAIL);
        	break;
        case INFO_MSG_DELETE_DISCUSSION_FAIL:
            str = activity.getString(R.string.L_INFO_MSG_DELETE_DISCUSSION_FAIL);
            break;
        case INFO_MSG_PHOTO_DELETE_FAIL:
        	str = activity.getString(R.string.L_INFO_MSG_PHOTO_DELETE_FAIL);
        	break;
        case INFO_MSG_EDIT_DISCUSSION_FAIL:
            str = activity.getString(R.string.L_INFO_MSG_EDIT_DISCUSSION_FAIL);
            break;
        case INFO_MSG_ADD_COMMENT_FAIL:
            str = activity.getString(R.string.L_INFO_MSG_ADD_COMMENT_FAIL);
            break;
        case INFO_MSG_EDIT_COMMENT_FAIL:
            str = activity.getString(R.string.L_INFO_MSG_EDIT_COMMENT_FAIL);
            break;
        case INFO_MSG_DELETE_COMMENT_FAIL:
            str = activity.getString(R.string.L_INFO_MSG_DELETE_COMMENT_FAIL);
            break;
        case INFO_MSG_ADD_DISCUSSION_FAIL:
            str = activity.getString(R.string.L_INFO_MSG_ADD_DISCUSSION_FAIL);
            break;
        case INFO_MSG_EDIT_AREA_FAIL:
            str = activity.getString(R.string.L_INFO_MSG_EDIT_AREA_FAIL);
            break;
        case INFO_MSG_SAVE_LOCAL_OPINION_FAIL:
        	// Reuses the save-discussion text, so a failed local opinion save looks the same to
        	// the user as a failed discussion save.
        	str = activity.getString(R.string.L_INFO_MSG_SAVE_DISCUSSION_FAIL);
        	break;
        case INFO_MSG_PHOTO_EDIT_FAIL:
        	str = activity.getString(R.string.L_INFO_MSG_PHOTO_EDIT_FAIL);
        	break;
        case INFO_MSG_PHOTO_SET_FAIL:
        	str = activity.getString(R.string.L_INFO_MSG_PHOTO_SET_FAIL);
        	break;
        case INFO_MSG_PHOTO_READ_ONLY:
        	str = activity.getString(R.string.L_INFO_MSG_PHOTO_READ_ONLY);
        	break;
        // Unlisted codes leave str null, so the caller shows nothing.
        default:
            break;
        }

        return str;
    }

    /**
     * A new listener is made for each dialog. On OK it tears down the current discussion's forum
     * wait frame, if there is one, then drops the dialog reference so dismiss() has nothing left
     * to close.
     */
    private static DialogInterface.OnClickListener closeInfoMessage() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface infoMessageBox, int whichButton) {
                if (mainActivity.getDiscussion() != null)
                    mainActivity.getDiscussion().destroyForumWaitFrame();
                if (currentDialog != null) currentDialog = null;
            }
        };
    }

    /**
     * Only the posting happens under the class lock. The dialog is built later on the handler's
     * thread, so currentDialog is not yet set when this returns, and an immediate dismiss() finds
     * nothing to close.
     */
    private static synchronized void showAlertDialog(final MainActivity activity,
    		final String msg) {
       mainActivity = activity;
       MainActivity.handler.post(new Runnable() {
           public void run() {
               AlertDialog alert = new AlertDialog.Builder(activity).create();
               // A literal title rather than a resource string, so it is not localized.
               alert.setTitle("Info");
               alert.setMessage(msg);
               alert.setButton(activity.getString(R.string.L_OK), closeInfoMessage());
               alert.show();
               currentDialog = alert;
           }
       });
    }

    /**
     * Blob layout is a code byte, a unique flag byte and a permanent flag byte (1 means true), one
     * more byte, then any payload. For example, bytes 12, 1, 0, 0 select
     * INFO_MSG_FORUM_SELECT_FAIL and show its string.
     */
    public static void addNewMessage(MainActivity activity, A3sBlob infoMsg) {
        try {
            byte infoMessage = infoMsg.ReadByte();
            boolean unique =  (infoMsg.ReadByte()==1);
            boolean permanent =  (infoMsg.ReadByte()==1);

            // skip one more header byte before the message payload
            infoMsg.ReadByte();

            String str = getInfoMessage(activity, infoMessage, infoMsg);
            if (str != null) {
                showAlertDialog(activity, str);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * No blob is passed, so no payload can be read for the given code.
     */
    public static void addNewMessage(MainActivity activity, byte infoMessage,
    		boolean unique, boolean permanent) {
        try {
            String str = getInfoMessage(activity, infoMessage, null);
            if (str != null) {
                showAlertDialog(activity, str);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the dialog only while it is showing. If OK already closed it, the listener has set
     * currentDialog to null and this does nothing.
     */
    public static void dismiss() {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }
}
