/*
 * Builds a wait panel shown while a discussion loads. The panel is half the display width and full
 * height, anchored top left. It holds a dimmed background image and a vertical stack of a title
 * bar, a centered spinner with a message, and a bottom close button. createLayout must run first,
 * since it stores the activity and display and creates every view that onKeyboardShown later
 * touches. The close button hands control back to the activity's discussion object, which ends the
 * editor and removes this panel.
 */
package zaltaro.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import belsato.client.R;

import zaltaro.MainActivity;

public class DiscussionWaitLayer {
	
	/**
	 * Root view returned by createLayout; onKeyboardShown replaces its layout params.
	 */
	private FrameLayout menuFrame; 

	private LinearLayout titleLinear;
	private LinearLayout progressLinear;
	private LinearLayout menuPanelLinear;

	private FrameLayout buttonFrame;
	private FrameLayout progressFrame;
	
	private ImageView menuPanelImage;

	private TextView titleText;
	private TextView progressText;

	private Button closeButton;
	private Button washerButton;
	private ProgressBar nowLoadingProgress;

	/**
	 * Kept from createLayout so the close handler and onKeyboardShown can reach the activity, and
	 * the display width can be read again later.
	 */
	private MainActivity clientActivity;
	private Display display;

	/**
	 * Creates and wires the whole view tree and returns its root for the caller to attach. Calling
	 * it again builds a fresh tree and rebinds every field to it, so onKeyboardShown then acts
	 * only on the newest tree.
	 */
	public FrameLayout createLayout(Context ctx, final MainActivity activity)
	{
		clientActivity = activity;
		display = clientActivity.getWindowManager().getDefaultDisplay();

		menuFrame = new FrameLayout(ctx);
		menuPanelLinear = new LinearLayout(ctx);
		menuPanelImage = new ImageView(ctx);
		
		titleLinear = new LinearLayout(ctx);
		titleText = new TextView(ctx);
		progressText = new TextView(ctx);
		buttonFrame = new FrameLayout(ctx);
		closeButton = new Button(ctx);
		washerButton = new Button(ctx);
		
		progressFrame = new FrameLayout(ctx);
		progressLinear = new LinearLayout(ctx);
		nowLoadingProgress = new ProgressBar(ctx, null, android.R.attr.progressBarStyleLarge);

	    titleLinear.setOrientation(LinearLayout.HORIZONTAL);
	    menuPanelLinear.setOrientation(LinearLayout.VERTICAL);
		progressLinear.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams titleLinearLayout;
		LinearLayout.LayoutParams buttonLinearLayout;
		LinearLayout.LayoutParams textsLayout;


		FrameLayout.LayoutParams titletextLayout;
		FrameLayout.LayoutParams closeButtonLayout;
		FrameLayout.LayoutParams progressLinearLayout;
		FrameLayout.LayoutParams menuPanelLinearLayout;
		FrameLayout.LayoutParams menuPanelImageLayout;
				
		// Width is half the display in pixels at build time, e.g. a 1080 px wide display gives a
		// 540 px panel; height fills the parent.
		FrameLayout.LayoutParams menuFrameLayout = 
				new FrameLayout.LayoutParams(display.getWidth() / 2, FrameLayout.LayoutParams.MATCH_PARENT);
		
		menuFrameLayout.gravity = Gravity.TOP | Gravity.LEFT;
		menuFrame.setLayoutParams(menuFrameLayout);

		// Returning true consumes every touch on the panel, so taps on its empty areas do not
		// reach views beneath it.
		menuFrame.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}			
		});		
		
		
		menuPanelImageLayout =
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT
				);
		
		menuPanelImageLayout.gravity = Gravity.FILL;
		menuPanelImage.setLayoutParams(menuPanelImageLayout);
		menuPanelImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// ImageView.setAlpha(int) takes 0 to 255, so 100 leaves the background image at roughly 40
		// percent opacity behind the controls.
		menuPanelImage.setAlpha(100);

		//////////////////////////////////////////////////////////////////////
		// Title Text
		//////////////////////////////////////////////////////////////////////

		titleLinearLayout =
				new LinearLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT
				);
		
		titleLinear.setLayoutParams(titleLinearLayout);
		// Alpha 122 of 255 gives a roughly half-transparent black strip behind the title.
		titleLinear.setBackgroundColor(Color.argb(122, 0, 0, 0));
	    
		menuPanelLinearLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
				);
		
		menuPanelLinearLayout.gravity = Gravity.CENTER;
		
		menuPanelLinear.setLayoutParams(menuPanelLinearLayout);
		
		textsLayout =
				new LinearLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT
			   );
		
		textsLayout.gravity = Gravity.CENTER_VERTICAL;

	// The scroll view lets a long single-line title scroll sideways instead of wrapping. Its
	// fading edge is a tenth of the display width, e.g. 108 px on a 1080 px display.
	HorizontalScrollView titleScroll = new HorizontalScrollView(ctx);
	LinearLayout.LayoutParams titleScrollLayout = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT
	);
	titleScrollLayout.gravity = Gravity.CENTER_VERTICAL;
	titleScroll.setLayoutParams(titleScrollLayout);
	titleScroll.setFadingEdgeLength(display.getWidth() / 10 );

	// This new TextView is the instance that goes into the scroll view and later receives the
	// loading text.
	titleText = new TextView(ctx);
	
	titletextLayout = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.WRAP_CONTENT
		);
	
	titletextLayout.gravity = Gravity.CENTER_VERTICAL;
	
	titleText.setLayoutParams(titletextLayout);
	titleText.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
	titleText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
	titleText.setSingleLine();

	// Admin users (permission flag 1) see the title in opaque red; others keep the color from the
	// medium text appearance.
	if(clientActivity.getPermission().getIsAdmin() == 1)
	{
	   titleText.setTextColor(0xFFFF0000);   	
	}

	titleScroll.addView(titleText);

		// Weight 1.0 makes the progress area take the height left after the title bar and button
		// row, which pushes the close button to the bottom of the panel.
		progressFrame.setLayoutParams
		(
			  new LinearLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT,
					1.0f
			  )
		);

		//////////////////////////////////////////////////////////////////
		// Progress area
		//////////////////////////////////////////////////////////////////
		
		
		progressLinearLayout =
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT
						);
		
		progressLinearLayout.gravity = Gravity.CENTER;
		
		progressLinear.setLayoutParams(progressLinearLayout);		
		
		LinearLayout.LayoutParams progressLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
	    );
		
		progressLayout.gravity = Gravity.CENTER;
		
		nowLoadingProgress.setLayoutParams(progressLayout);
	
		LinearLayout.LayoutParams progressTextLayout =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT
						);
		
		progressTextLayout.gravity = Gravity.CENTER;

		progressText.setLayoutParams(progressTextLayout);				
		
		//////////////////////////////////////////////////////////////////////
		// Closing Button
		//////////////////////////////////////////////////////////////////////

		buttonLinearLayout = new LinearLayout.LayoutParams(
									FrameLayout.LayoutParams.MATCH_PARENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);

		buttonLinearLayout.gravity = Gravity.BOTTOM;

		buttonFrame.setLayoutParams(buttonLinearLayout);

		closeButtonLayout =
			new FrameLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

		closeButtonLayout.gravity = Gravity.LEFT;
		closeButton.setLayoutParams(closeButtonLayout);

		//////////////////////////////////////////////////////////////////////
		// Setting Layouts
		//////////////////////////////////////////////////////////////////////

		menuPanelImage.setImageResource(R.drawable.toppanel);

		titleText.setText(R.string.L_LOADING);
		progressText.setText(R.string.L_PLEASE_WAIT);
		closeButton.setText(R.string.L_CLOSE);

		// Add order fixes drawing and stacking: the image goes in first so it draws under the
		// panel, and the panel stacks title, progress area and buttons from top to bottom.
		menuFrame.addView(menuPanelImage);
		menuFrame.addView(menuPanelLinear);

		menuPanelLinear.addView(titleLinear);
		menuPanelLinear.addView(progressFrame);
		menuPanelLinear.addView(buttonFrame);

		titleLinear.addView(titleScroll);
		titleLinear.addView(washerButton);
	
		progressFrame.addView(progressLinear);
		
		progressLinear.addView(nowLoadingProgress);
		progressLinear.addView(progressText);
		
		buttonFrame.addView(closeButton);

		//////////////////////////////////////////////////////////////////////
		// Setting Event Handlers
		//////////////////////////////////////////////////////////////////////

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The discussion is told the editor closed before the wait frame is destroyed.
				clientActivity.getDiscussion().forumEditorClosed();
				clientActivity.getDiscussion().destroyForumWaitFrame();
			}
		});

		return menuFrame;
	}
	
	/**
	 * Puts the panel back in its normal state: shows the wait text and close button again and
	 * rebuilds the half-width layout params.
	 */
	public void onKeyboardShown(boolean isKeyboardShown, int keyboardSize)
	{
		// Restoring from no-keyboard mode
		progressText.setVisibility(View.VISIBLE);
		buttonFrame.setVisibility(View.VISIBLE);

		// Width is read from the display again rather than reusing the params from createLayout,
		// so a changed width is picked up, e.g. a display now 1920 px wide yields a 960 px panel.
		FrameLayout.LayoutParams menuFrameLayout =
			new FrameLayout.LayoutParams(display.getWidth() / 2, FrameLayout.LayoutParams.MATCH_PARENT);
		menuFrameLayout.gravity = Gravity.TOP | Gravity.LEFT;
		menuFrame.setLayoutParams(menuFrameLayout);
		
	}
}
