/*
 * Builds a password prompt panel on the left half of the screen: a title row, a masked text field,
 * and OK and Cancel buttons that fire the listeners given to the constructor. The constructor only
 * stores the activity, label and callbacks. createLayout builds every view, so setInputText and
 * getInputText only reach the field after it has run. showKeyboard and onKeyboardShown use the
 * field and display with no null check, so they need createLayout first too. The caller adds the
 * returned frame to its own views and forwards keyboard visibility changes to onKeyboardShown,
 * which shrinks the panel above the keyboard.
 */
package zaltaro.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import belsato.client.R;

import zaltaro.MainActivity;

public class DiscussionPasswordLayer{

	private MainActivity mainActivity;
	private Display display;
	private FrameLayout menuFrame;
	private LinearLayout menuPanelLinear;
	private FrameLayout buttonFrame;
	private Button executeButton;
	private Button cancelButton;
	private LinearLayout titleLinear;
    private TextView titleText;
    private Button washerButton;
	private Button passWasherButton;
	private EditText passEdit;
    private ImageView menuPanelImage;
	
    private String dialogLabel;
	/**
	 * Attached to the OK and Cancel buttons in createLayout; this class never calls them itself,
	 * so reading the typed password through getInputText is up to them.
	 */
	private View.OnClickListener executeCallback;	
	private View.OnClickListener cancelCallback;	
	

	
	
	public DiscussionPasswordLayer(MainActivity act,String label,View.OnClickListener execCB,View.OnClickListener cancelCB){
		mainActivity = act;
		dialogLabel = label;
		executeCallback = execCB;
		cancelCallback = cancelCB;
	}
	


	//Password layer view creator
	public FrameLayout createLayout(Context ctx){

		//declare variables
		display = mainActivity.getWindowManager().getDefaultDisplay();
		menuFrame = new FrameLayout(ctx);
		menuPanelLinear = new LinearLayout(ctx);		
		menuPanelImage = new ImageView(ctx);
		titleLinear = new LinearLayout(ctx);
		titleText = new TextView(ctx);
		passEdit = new EditText(ctx);
		buttonFrame = new FrameLayout(ctx);
        executeButton = new Button(ctx);
        cancelButton = new Button(ctx);
        washerButton = new Button(ctx);			
		passWasherButton = new Button(ctx);
		
		//setup basic attribute
		titleLinear.setOrientation(LinearLayout.HORIZONTAL);
		menuPanelLinear.setOrientation(LinearLayout.VERTICAL);
		
		
		//Setup layout paramaters
		passEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
		// Half the display width and full height, pinned top-left: 640 pixels wide on a 1280-pixel
		// display. onKeyboardShown rebuilds these same parameters, so a change here must be
		// mirrored there.
		FrameLayout.LayoutParams menuFrameLayout = new FrameLayout.LayoutParams(display.getWidth()/2,
				 LayoutParams.MATCH_PARENT);
        menuFrameLayout.gravity = Gravity.LEFT|Gravity.TOP;
		menuFrame.setLayoutParams(menuFrameLayout);

		FrameLayout.LayoutParams menuPanelImageLayout = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		menuPanelImageLayout.gravity = Gravity.FILL|Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL;
		menuPanelImage.setLayoutParams(menuPanelImageLayout);
		menuPanelImage.setScaleType(ScaleType.CENTER_CROP);
		// The int form of setAlpha takes 0 to 255, so the background image draws at about 39%
		// opacity.
		menuPanelImage.setAlpha(100);

        FrameLayout.LayoutParams menuPanelLinearLayout = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        menuPanelLinearLayout.gravity = Gravity.CENTER;
		menuPanelLinear.setLayoutParams(menuPanelLinearLayout);
		
		
		LinearLayout.LayoutParams titleLinearLayout = 
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		titleLinear.setLayoutParams(titleLinearLayout);
		// Alpha 122 of 255 gives a black band of roughly 48% opacity behind the title.
		titleLinear.setBackgroundColor(Color.argb(122, 0, 0, 0));

		
		HorizontalScrollView titleScroll = new HorizontalScrollView(ctx);
		LinearLayout.LayoutParams titleScrollLayout = 
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		titleScrollLayout.gravity = Gravity.CENTER_VERTICAL;
		titleScroll.setLayoutParams(titleScrollLayout);
		// The fades at the scroll edges are a tenth of the display width, e.g. 128 pixels on a
		// 1280-pixel display, since the single-line title can scroll sideways.
		titleScroll.setFadingEdgeLength(display.getWidth()/10);

		//Setup the title text
		titleText = new TextView(ctx);
		FrameLayout.LayoutParams titletextLayout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		titletextLayout.gravity = Gravity.CENTER_VERTICAL;
		titleText.setLayoutParams(titletextLayout);
		titleText.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
		titleText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		titleText.setSingleLine();
		// Only a getIsAdmin value of 1 turns the title red; any other value keeps the default
		// colour.
		if(mainActivity.getPermission().getIsAdmin() == 1){
			titleText.setTextColor(Color.RED);
		}
		titleScroll.addView(titleText);

		//Setup the password field
		LinearLayout.LayoutParams passEditLayout = 
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		passEdit.setLayoutParams(passEditLayout);
		passEdit.setText("");
		
		FrameLayout.LayoutParams buttonLinearLayout = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        buttonLinearLayout.gravity = Gravity.BOTTOM;
		buttonFrame.setLayoutParams(buttonLinearLayout);
		FrameLayout.LayoutParams cancelButtonLayout = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cancelButtonLayout.gravity = Gravity.LEFT;
		cancelButton.setLayoutParams(cancelButtonLayout);
		

		FrameLayout.LayoutParams saveButtonLayout = 
				new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		saveButtonLayout.gravity = Gravity.RIGHT;
		executeButton.setLayoutParams(saveButtonLayout);
		LinearLayout.LayoutParams washerButtonLayout = 
				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		washerButtonLayout.weight = 1;
		washerButton.setLayoutParams(washerButtonLayout);
		// INVISIBLE rather than GONE keeps the button's space in the layout, so its weight still
		// counts when the title row shares out spare width.
		washerButton.setVisibility(Button.INVISIBLE);
		LinearLayout.LayoutParams passWasherButtonLayout = 
				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		passWasherButtonLayout.weight = 1;
		passWasherButton.setLayoutParams(passWasherButtonLayout);
		// As the only weighted child of the vertical panel, this invisible button takes the spare
		// height, which pushes the button frame to the bottom.
		passWasherButton.setVisibility(Button.INVISIBLE);
		
	
		//Setup components texts and attributes
		menuPanelImage.setImageResource(R.drawable.toppanel);
		titleText.setText(dialogLabel);

		
		
		executeButton.setText(R.string.L_OK);
		cancelButton.setText(R.string.L_CANCEL);

		//Put views
		menuFrame.addView(menuPanelImage);
		menuFrame.addView(menuPanelLinear);

		menuPanelLinear.addView(titleLinear);
		menuPanelLinear.addView(passEdit);
		// Child order sets the vertical order: title, password field, invisible filler, then the
		// OK and Cancel row.
		menuPanelLinear.addView(passWasherButton);
		menuPanelLinear.addView(buttonFrame);
		
		titleLinear.addView(titleScroll);
		titleLinear.addView(washerButton);
		
		buttonFrame.addView(executeButton);
		buttonFrame.addView(cancelButton);
		
		//Make Buttons
		
		executeButton.setOnClickListener(executeCallback);
		cancelButton.setOnClickListener(cancelCallback);
		
		return menuFrame;
	}


	
	public void setInputText(String message){
		if(passEdit != null){
			// The text is copied through a char array into the field. A null message throws from
			// message.length(), while a call before createLayout does nothing.
			char[] outMes = new char[message.length()];
			message.getChars(0, message.length(), outMes, 0);
			passEdit.setText(outMes, 0, outMes.length);			
		}

	}
	
	public String getInputText(){
		
		String inputStr = "";
		
		if(passEdit != null){
			inputStr = passEdit.getText().toString();
		}
		return inputStr;
	}
	
	public void showKeyboard(){
		
		// The focus and keyboard work is posted to the shared MainActivity handler, so it runs
		// later on that handler's thread rather than inside this call.
		MainActivity.handler.post(new Runnable()
        {
            public void run()
            {
				// Clearing focus before requesting it makes the field gain focus afresh even when
				// it already held it.
				passEdit.clearFocus();
				passEdit.requestFocus();
				InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput( passEdit, 0 );
            }
        });
	}


	
	/**
	 * Height follows the keyboard only while it is visible and the password field has focus. For a
	 * keyboardHeight of 600, the panel becomes 580 pixels tall; in every other case it returns to
	 * full height.
	 */
	public void onKeyboardShown(boolean isVis,int keyboardHeight){
		FrameLayout.LayoutParams menuFrameLayout;
				if(isVis){
			if(passEdit.isFocused()){
				menuFrameLayout= new FrameLayout.LayoutParams(display.getWidth()/2,
						keyboardHeight-20);
			}else{
				menuFrameLayout = new FrameLayout.LayoutParams(display.getWidth()/2,
						 LayoutParams.MATCH_PARENT);
			}

		}else{
			menuFrameLayout = new FrameLayout.LayoutParams(display.getWidth()/2,
					 LayoutParams.MATCH_PARENT);
		}
		
        menuFrameLayout.gravity = Gravity.LEFT|Gravity.TOP;
		menuFrame.setLayoutParams(menuFrameLayout);
	}


	
}
