package zaltaro.gui;

import android.content.Context;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;

import belsato.client.R;

import zaltaro.MainActivity;
import zaltaro.Utils;

/**
 * The two on-screen pads: moving on the left (forward, back and sideways; forward and back only
 * while driving) and looking on the right. A pad zone under the pointer turns into its move or
 * look command; the current actions are kept until the pad is let go.
 * It is the gesture listener of MainActivity, and leaves taps and moves to MainActivity.
 */
public class ControlsLayer implements GestureDetector.OnGestureListener {

	private MainActivity clientActivity;
	private FrameLayout controlsLayout;
	private ImageViewButton leftPad;
	private ImageViewButton drivePad;
	private ImageViewButton rightPad;
	/** [0] forward or back, [1] sideways, [2] looking; -1 where none */
	private byte[] currentActions = { -1, -1, -1 };

	public ControlsLayer(MainActivity mAct, Context ctx){
		clientActivity = mAct;
		controlsLayout = new FrameLayout(ctx);
		controlsLayout.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		leftPad = addPad(ctx, R.drawable.gamecontroller, Gravity.LEFT | Gravity.BOTTOM);
		drivePad = addPad(ctx, R.drawable.controllerupdown, Gravity.LEFT | Gravity.BOTTOM);
		rightPad = addPad(ctx, R.drawable.controllerleftright, Gravity.RIGHT | Gravity.BOTTOM);
		drivePad.setVisibility(View.GONE);
	}

	private ImageViewButton addPad(Context ctx, int resource, int gravity){
		ImageViewButton pad = new ImageViewButton(ctx, resource);
		FrameLayout.LayoutParams padLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		padLayout.gravity = gravity;
		pad.setLayoutParams(padLayout);
		controlsLayout.addView(pad);
		return pad;
	}

	public View getControlsLayout(){
		return controlsLayout;
	}

	public void setVisibility(boolean visible){
		boolean changed = visible != Visible();
		controlsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		if(changed)
			MainActivity.updateHelpBalloon();
	}

	public boolean Visible(){
		return controlsLayout.getVisibility() == View.VISIBLE;
	}

	/** Shows the driving pad instead of the moving pad on the left. */
	public void setLeftControlVisibility(boolean driving){
		drivePad.setVisibility(driving ? View.VISIBLE : View.GONE);
		leftPad.setVisibility(driving ? View.GONE : View.VISIBLE);
	}

	public ImageViewButton leftController(int navigationMode){
		return navigationMode == Utils.UCW_NOTIFY_NAVIGATION_DRIVE ? drivePad : leftPad;
	}

	public ImageViewButton rightController(){
		return rightPad;
	}

	public byte[] getCurrentActionsArray(){
		return currentActions;
	}

	public void FindLeftControlCurrentZone(MotionEvent event, int offset, MainActivity mAct, int navigationMode){
		ImageViewButton pad = leftController(navigationMode);
		byte forward = -1, sideways = -1;
		if(pad.isDown() && pad.getPointerID() < event.getPointerCount()){
			int dx = pad.centerDX((int) event.getX(pad.getPointerID()));
			int dy = pad.centerDY((int) event.getY(pad.getPointerID()));
			if(navigationMode == Utils.UCW_NOTIFY_NAVIGATION_DRIVE || Math.abs(dy) >= Math.abs(dx))
				forward = dy < 0 ? Utils.UCW_COMMAND_MOVE_IN : Utils.UCW_COMMAND_MOVE_OUT;
			else
				sideways = dx < 0 ? Utils.UCW_COMMAND_MOVE_LEFT : Utils.UCW_COMMAND_MOVE_RIGHT;
		}
		changeAction(0, forward);
		changeAction(1, sideways);
	}

	public void FindRightControlCurrentZone(MotionEvent event, int offset, MainActivity mAct){
		byte look = -1;
		if(rightPad.isDown() && rightPad.getPointerID() < event.getPointerCount()){
			int dx = rightPad.centerDX((int) event.getX(rightPad.getPointerID()));
			int dy = rightPad.centerDY((int) event.getY(rightPad.getPointerID()));
			if(Math.abs(dy) >= Math.abs(dx))
				look = dy < 0 ? Utils.UCW_COMMAND_LOOK_UP : Utils.UCW_COMMAND_LOOK_DOWN;
			else
				look = dx < 0 ? Utils.UCW_COMMAND_LOOK_LEFT : Utils.UCW_COMMAND_LOOK_RIGHT;
		}
		changeAction(2, look);
	}

	/**
	 * Sends the stop of the action that ends and the command of the one that starts.
	 */
	private void changeAction(int slot, byte action){
		if(currentActions[slot] == action)
			return;
		try{
			if(currentActions[slot] >= 0){
				byte[] stopped = { -1, -1, -1 };
				stopped[slot] = currentActions[slot];
				MainActivity.utils.informBytes(MainActivity.client, (byte) 0, Utils.UCW_COMMAND_STOP_COMMAND, stopped);
			}
			if(action >= 0)
				MainActivity.utils.inform(MainActivity.client, (byte) 0, action);
		}catch(IOException e){
			e.printStackTrace();
		}
		currentActions[slot] = action;
	}

	@Override
	public boolean onDown(MotionEvent e){ return false; }

	@Override
	public void onShowPress(MotionEvent e){}

	@Override
	public boolean onSingleTapUp(MotionEvent e){ return false; }

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){ return false; }

	@Override
	public void onLongPress(MotionEvent e){}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){ return false; }
}
