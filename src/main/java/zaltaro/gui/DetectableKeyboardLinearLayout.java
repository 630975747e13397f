package zaltaro.gui;

import android.widget.LinearLayout;

import zaltaro.MainActivity;

/**
 * An invisible layout over the whole main frame. Its height shrinks when the soft keyboard comes
 * up and grows back when it goes, and each change is reported to MainActivity.onKeyboardShown.
 */
public class DetectableKeyboardLinearLayout extends LinearLayout {

	private MainActivity clientActivity;

	/**
	 * @param topMenuHeight height of the bar above the frame; the frame's own height is what is
	 *          reported, so it is not needed here
	 */
	public DetectableKeyboardLinearLayout(MainActivity mAct, int topMenuHeight){
		super(mAct);
		clientActivity = mAct;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		if(oldh > 0 && h != oldh)
			clientActivity.onKeyboardShown(oldh, h);
	}
}
