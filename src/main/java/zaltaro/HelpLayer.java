/*
 * Builds a frame holding three text views and fills them with string resources chosen from the
 * control state and the navigation mode. createLayout must run first, because updateHelp,
 * updateBalloons and setVisibility all return early while the frame is null. updateHelp picks the
 * texts and decides between simple and full help, then refreshes the balloons and the main GUI.
 */
package zaltaro;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import belsato.client.R;

/**
 * Help over the main frame: a top line for the current state and, where the pads show, a balloon
 * above each pad. Where no pads are, only the top line shows ("simple" help).
 */
public class HelpLayer {

	private MainActivity clientActivity;
	private Context ctx;
	private int frameHeight;
	private FrameLayout helpFrame;
	private TextView topText;
	private TextView leftBalloon;
	private TextView rightBalloon;
	private boolean simple = false;

	public HelpLayer(MainActivity mAct, Context context, int height){
		clientActivity = mAct;
		ctx = context;
		frameHeight = height;
	}

	public View createLayout(){
		helpFrame = new FrameLayout(ctx);
		helpFrame.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		topText = addText(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0);
		// The balloons stand above the pads, which take the lower part of the frame.
		leftBalloon = addText(Gravity.LEFT | Gravity.BOTTOM, frameHeight / 3);
		// With frameHeight 900, each balloon sits 300 px above the frame's bottom edge, one at the
		// left and one at the right.
		rightBalloon = addText(Gravity.RIGHT | Gravity.BOTTOM, frameHeight / 3);
		return helpFrame;
	}

	private TextView addText(int gravity, int bottomMargin){
		TextView text = new TextView(ctx);
		FrameLayout.LayoutParams textLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		textLayout.gravity = gravity;
		textLayout.bottomMargin = bottomMargin;
		text.setLayoutParams(textLayout);
		text.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
		text.setTextColor(Color.BLACK);
		// Alpha 220 out of 255 keeps the pale yellow background nearly opaque while letting what
		// lies behind it show slightly.
		text.setBackgroundColor(Color.argb(220, 255, 255, 204));
		text.setPadding(6, 6, 6, 6);
		helpFrame.addView(text);
		return text;
	}

	public void setVisibility(boolean visible){
		if(helpFrame != null)
			helpFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** True while the help shows the top line alone. */
	public boolean isSimpleShowing(){
		// Hidden help never counts as simple, even when the last update chose the top line alone.
		return simple && helpFrame != null && helpFrame.getVisibility() == View.VISIBLE;
	}

	public void updateHelp(int userControl, int navigationMode, int viewingDiscussion, int creatingDiscussion, int viewingSlide, boolean itemListShowing){
		if(helpFrame == null)
			return;
		int top;
		int left = 0, right = 0;
		// The checks run in priority order. When control is neither single-held nor shared to all,
		// or a discussion or slide is being viewed, that top line wins before the navigation mode
		// is looked at.
		if(userControl != Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL && userControl != Utils.UCW_NOTIFY_CONTROL_ALL)
			top = R.string.L_HELP_NOCONTROL_TOP;
		else if(viewingDiscussion != 0)
			top = R.string.L_HELP_VIEWING_DISCUSSION_TOP;
		else if(creatingDiscussion != 0)
			top = R.string.L_HELP_CREATING_DISCUSSION_TOP;
		else if(viewingSlide != 0)
			top = R.string.L_HELP_VIEWING_SLIDE_TOP;
		else if(itemListShowing)
			top = R.string.L_HELP_CONTROL_TOP;
		else if(navigationMode == Utils.UCW_NOTIFY_NAVIGATION_TRAVEL){
			// Only travel, fly, drive, walk and the free fallback set balloon texts. Script mode
			// and every earlier case leave left and right at 0.
			top = R.string.L_HELP_TRAVEL_TOP; left = R.string.L_HELP_TRAVEL_LEFT; right = R.string.L_HELP_TRAVEL_RIGHT;
		}else if(navigationMode == Utils.UCW_NOTIFY_NAVIGATION_FLY){
			top = R.string.L_HELP_FLY_TOP; left = R.string.L_HELP_FLY_LEFT; right = R.string.L_HELP_FLY_RIGHT;
		}else if(navigationMode == Utils.UCW_NOTIFY_NAVIGATION_DRIVE){
			top = R.string.L_HELP_DRIVE_TOP; left = R.string.L_HELP_DRIVE_LEFT; right = R.string.L_HELP_DRIVE_RIGHT;
		}else if(navigationMode == Utils.UCW_NOTIFY_NAVIGATION_WALK){
			top = R.string.L_HELP_WALK_TOP; left = R.string.L_HELP_WALK_LEFT; right = R.string.L_HELP_WALK_RIGHT;
		}else if(navigationMode == Utils.UCW_NOTIFY_NAVIGATION_SCRIPT)
			top = R.string.L_HELP_SCRIPT_TOP;
		else{
			top = R.string.L_HELP_FREE_TOP; left = R.string.L_HELP_FREE_LEFT; right = R.string.L_HELP_FREE_RIGHT;
		}
		topText.setText(top);
		// Help is simple when no balloon text was chosen or when control is not held alone. For
		// example, fly mode under UCW_NOTIFY_CONTROL_ALL gets the fly top line but no balloons.
		simple = left == 0 || userControl != Utils.UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL;
		// Balloon texts are set only in full help, because setText with resource id 0 would throw.
		if(!simple){
			leftBalloon.setText(left);
			rightBalloon.setText(right);
		}
		updateBalloons();
		// Simple help hides the pads, full help brings them back.
		MainActivity.updateGUI();
	}

	/** The balloons show with the pads that they point at. */
	public void updateBalloons(){
		if(helpFrame == null)
			return;
		// A null controls object counts as pads not showing, so both balloons stay gone.
		boolean padsShowing = !simple && clientActivity.getControls() != null && clientActivity.getControls().Visible();
		leftBalloon.setVisibility(padsShowing ? View.VISIBLE : View.GONE);
		rightBalloon.setVisibility(padsShowing ? View.VISIBLE : View.GONE);
	}
}
