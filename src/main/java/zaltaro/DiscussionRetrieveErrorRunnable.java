/*
 * Shows an alert on MainActivity.staticMain saying a discussion could not be retrieved. The dialog
 * has a large, top-centered caption, a title from resources, and an OK button handled by
 * DiscussionRetrieveErrorClickListener. After show() the dialog is stored in
 * MainActivity.currentDialog so other code can reach it.
 */
package zaltaro;

import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import belsato.client.R;

class DiscussionRetrieveErrorRunnable implements Runnable
{
  @Override
  public void run() {
    TextView discussionAlertCaptionText = new TextView(MainActivity.staticMain);
    discussionAlertCaptionText.setText(MainActivity.staticMain.getString(R.string.L_DISCUSSION_RETRIEVE_DISCUSSION_ERROR));

   LinearLayout.LayoutParams discussionAlertTextLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
       LinearLayout.LayoutParams.WRAP_CONTENT);
   discussionAlertTextLayout.gravity = Gravity.TOP;

   discussionAlertCaptionText.setLayoutParams(discussionAlertTextLayout);
   discussionAlertCaptionText.setTextAppearance(MainActivity.staticMain, android.R.style.TextAppearance_Large);
   discussionAlertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

    
   AlertDialog alert;
   alert = new AlertDialog.Builder(MainActivity.staticMain)
     .setView(discussionAlertCaptionText)
   .create();
   alert.setTitle(MainActivity.staticMain.getString(R.string.L_DISCUSSION_SELECT_DISCUSSION));
   
   alert.setButton(MainActivity.staticMain.getString(R.string.L_OK), new DiscussionRetrieveErrorClickListener());
   // Touches outside the dialog do not close it, which leaves the OK button listener as the way to
   // close it.
   alert.setCanceledOnTouchOutside(false);
   alert.show();
   ((MainActivity)MainActivity.staticMain).currentDialog = alert;
  }
}
