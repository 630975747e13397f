package zaltaro;

import android.os.Handler;
import android.view.View;

/**
 * Refreshes the status text every second while the control countdown runs (waiting for control
 * or holding it), until the session's video is gone.
 */
public class UpdateControlTimer implements Runnable {

	private Handler handler;

	public UpdateControlTimer(){
		handler = MainActivity.handler;
		handler.postDelayed(this, 1000);
	}

	@Override
	public void run(){
		MainActivity main = (MainActivity) MainActivity.staticMain;
		if(handler != MainActivity.handler || main == null || main.display.getVisibility() != View.VISIBLE)
			return;
		if(MainActivity.getUserControl() == Utils.UCW_NOTIFY_CONTROL_SINGLE_WAITCONTROL || MainActivity.getUserControl() == Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL)
			MainActivity.updateGUI();
		handler.postDelayed(this, 1000);
	}
}
