package zaltaro.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import belsato.client.R;

import zaltaro.MainActivity;

/**
 * A titled dialog holding one list of strings. The type chooses the rows: 0 plain rows,
 * 1 single choice, 2 multiple choice (check marks set with setItemChecked).
 */
public class ListDialog {

	private AlertDialog dialog;
	private ListView list;

	public ListDialog(Context ctx, final MainActivity mAct, String title, int type, String[] items, AdapterView.OnItemClickListener listener){
		int row = R.layout.list_no_choice;
		if(type == 1)
			row = R.layout.list_single_choice;
		else if(type == 2)
			row = R.layout.list_multiple_choice;

		list = new ListView(ctx);
		list.setAdapter(new ArrayAdapter<String>(ctx, row, items));
		list.setChoiceMode(type == 1 ? ListView.CHOICE_MODE_SINGLE : (type == 2 ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE));
		list.setOnItemClickListener(listener);

		dialog = new AlertDialog.Builder(mAct).setTitle(title).setView(list).create();
		// Opening the menu hid the help: it comes back when the dialog goes, if the top menu wants it.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			public void onDismiss(DialogInterface d){
				if(mAct.getTopMenu().isHelpShowing())
					mAct.showHelp();
			}
		});
	}

	public void setItemChecked(int position, boolean checked){
		list.setItemChecked(position, checked);
	}

	public void showDialog(){
		dialog.show();
	}

	public void dismissDialog(){
		dialog.dismiss();
	}

	public boolean isShowing(){
		return dialog.isShowing();
	}
}
