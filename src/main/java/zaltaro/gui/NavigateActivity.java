package zaltaro.gui;

import android.content.Context;

import zaltaro.MainActivity;

public class NavigateActivity {
	NavigateActivity(Context c, MainActivity m){}
	public void showNavigationDialog(){}
	public void automaticNavigate(){}
	public boolean isDialogShowing(){ return false; }
	public void CloseDialog(){}
}
