package zaltaro;

import android.content.DialogInterface;

/**
 * OK button of the dialog that DiscussionRetrieveErrorRunnable shows: closes it.
 */
class DiscussionRetrieveErrorClickListener implements DialogInterface.OnClickListener
{
  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
