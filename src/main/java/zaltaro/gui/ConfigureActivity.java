package zaltaro.gui;

import android.content.Context;

import zaltaro.MainActivity;

public class ConfigureActivity {
	ConfigureActivity(Context c, MainActivity m){}
	public void showConfigureDialog(){}
	public void setTraffic(boolean value){}
	public void setEnvironment(boolean value){}
	public boolean isDialogShowing(){ return false; }
	public void CloseDialog(){}
}
