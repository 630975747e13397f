package zaltaro.gui;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * One on-screen pad. It is held by one pointer at a time, whose index it keeps.
 */
public class ImageViewButton extends ImageView {

	private boolean down = false;
	private int pointerID = -1;
	private int offset = 0;

	public ImageViewButton(Context ctx, int resource){
		super(ctx);
		setImageResource(resource);
	}

	/**
	 * Takes the pointer that went down, if it lies on the pad.
	 * @param offset how far the pad's parent lies below the top of the event's view
	 * @return true when the pad is now held
	 */
	public boolean buttonHit(MotionEvent event, int offset){
		if(getVisibility() != VISIBLE)
			return false;
		this.offset = offset;
		int index = event.getActionIndex();
		if(isMouseOut((int) event.getX(index), (int) event.getY(index)))
			return false;
		down = true;
		pointerID = index;
		return true;
	}

	public boolean isDown(){
		return down;
	}

	public int getPointerID(){
		return pointerID;
	}

	public boolean isMouseOut(int x, int y){
		return getVisibility() != VISIBLE || x < getLeft() || x >= getRight() || y - offset < getTop() || y - offset >= getBottom();
	}

	/** x of a pointer relative to the pad's centre */
	int centerDX(int x){
		return x - (getLeft() + getRight()) / 2;
	}

	/** y of a pointer relative to the pad's centre */
	int centerDY(int y){
		return y - offset - (getTop() + getBottom()) / 2;
	}

	/**
	 * Lets the pad go: always with a null event, otherwise when the event moves or lifts its
	 * pointer.
	 * @return true when the pad was held and is now released
	 */
	public boolean buttonUp(MotionEvent event){
		if(!down)
			return false;
		if(event != null && event.getActionMasked() != MotionEvent.ACTION_MOVE
				&& event.getActionMasked() != MotionEvent.ACTION_UP
				&& event.getActionMasked() != MotionEvent.ACTION_CANCEL
				&& event.getActionIndex() != pointerID)
			return false;
		down = false;
		pointerID = -1;
		return true;
	}
}
