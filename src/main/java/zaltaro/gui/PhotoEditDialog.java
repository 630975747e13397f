/*
 * Builds a side panel, half the screen wide, that walks the user through four steps: author,
 * subject, colour and password. It is used both for saving a new photo and for editing an existing
 * one. The byte inputStatus holds the current step. The right and left buttons move it forward or
 * back, and changeStatus shows only that step's widgets, sets the title, and moves keyboard focus.
 * createLayout must run first because every other method reads the views it creates. At the last
 * step the typed values go to the activity's photo handler, which then sends either the new photo
 * or the edited data, depending on MainActivity.getPhotoMode().
 */
package zaltaro.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;

import belsato.client.R;

import zaltaro.MainActivity;

public class PhotoEditDialog  {

//Tag
	private static final String TAG = "PhotoEditDialog.java";

	/**
	 * Supplies the photo handler, window manager, resources and input method service. mainContext
	 * is the same object, used as the Context for every view built here.
	 */
	private MainActivity mainActivity = null;
	private Context mainContext = null;

	private FrameLayout menuFrame = null;
	private Display display = null;

	private ImageView menuPanelImage = null;
	private LinearLayout menuPanelLinear = null;

	private LinearLayout titleLinear = null;
	private TextView titleText = null;
	private Button titleWasherButton = null;
	private TextView authorText = null;
	private EditText authorEdit = null;
	private TextView subjectText = null;
	private EditText subjectEdit = null;
	private LinearLayout colorPalette = null;
	private LinearLayout colorPalette2 = null;
	/**
	 * Filled by setColors from the handler. The index of each entry is also its toggle's position
	 * across the two palette rows and the id passed to setEditedPointColor.
	 */
	private int[] colors = null;
	private TextView colorText = null;
	private CheckBox passCheck = null;
	private EditText passEdit = null;
	private FrameLayout buttonFrame = null;
	private Button rightButton = null;
	private Button leftButton = null;
	
	/**
	 * author and subject only seed the two edit boxes in createLayout; the values sent at the end
	 * are read from the boxes instead.
	 */
	private String author = "";
	private String subject="";
	/**
	 * Hand-off slot read once by each listener that colorCheckedChangeCallback creates; it holds
	 * the last index given.
	 */
	private int settingColorId = -1;
	/**
	 * Set only when the right button is pressed on the password step; empty when the checkbox is
	 * off.
	 */
	private String password;
	/**
	 * Decided in createLayout and read by setColors to choose the size and shape of the swatches.
	 */
	private boolean isPhoneMode = false;

	/**
	 * Current wizard step; it starts at the author step and moves one step at a time through the
	 * button listeners.
	 */
	private byte inputStatus = EDIT_AUTHOR;
	private static final byte EDIT_AUTHOR = 0;
	private static final byte EDIT_SUBJECT =1;
	private static final byte EDIT_COLOR = 2;
	private static final byte EDIT_PASSWORD =3;

	public PhotoEditDialog(MainActivity mAct, String title, String name){
		mainActivity = mAct;
		mainContext = mainActivity;
		author = name;
		subject=title;
	}

	public FrameLayout createLayout(){
		FrameLayout.LayoutParams menuFrameLayout;

//Display
		display = mainActivity.getWindowManager().getDefaultDisplay();
		//Judge which layout, phoneMode or padMode
		DisplayMetrics dm = mainActivity.getResources().getDisplayMetrics();
		float scale = dm.density;
		// Converts 128dp to pixels. For example, with density 2.0 this is 256 px; on a 720 px high
		// display 256 > 240 gives phone mode, while on a 1080 px display 256 < 360 gives pad mode.
		int temp = (int)(128*scale + 0.5f);//128dp
		if(temp > (display.getHeight() / 3)){
			isPhoneMode=true;
		}
		else {
			isPhoneMode=false;
		}

		menuFrame = new FrameLayout(mainContext);
		// The panel always takes half the display width; onKeyboardShown keeps that width and
		// changes only the height.
		menuFrameLayout = new FrameLayout.LayoutParams(
			display.getWidth() /2 , ViewGroup.LayoutParams.MATCH_PARENT);
		menuFrameLayout.gravity = Gravity.TOP | Gravity.LEFT;
		menuFrame.setLayoutParams(menuFrameLayout);

		menuPanelImage = new ImageView(mainContext);
		FrameLayout.LayoutParams menuPanelImageLayout = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT);
		menuPanelImageLayout.gravity = Gravity.BOTTOM | Gravity.RIGHT | Gravity.TOP | Gravity.LEFT;
		menuPanelImage.setLayoutParams(menuPanelImageLayout);
		menuPanelImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The int overload takes 0 to 255, so 100 draws the background image at roughly 39%
		// opacity behind the form.
		menuPanelImage.setAlpha(100);
		menuPanelImage.setImageResource(R.drawable.toppanel);
		menuFrame.addView(menuPanelImage);

		menuPanelLinear = new LinearLayout(mainContext);
		menuPanelLinear.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams textLinearsLayout = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The weight has effect only if the parent is a LinearLayout.
		textLinearsLayout.weight = 1.0f;
		menuPanelLinear.setLayoutParams(textLinearsLayout);
		menuFrame.addView(menuPanelLinear);

		titleLinear = new LinearLayout(mainContext); 
		LinearLayout.LayoutParams titleLinearLayout = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleLinear.setLayoutParams(titleLinearLayout);
		titleLinear.setBackgroundColor(Color.argb(122, 0, 0, 0));
		titleLinear.setOrientation(LinearLayout.HORIZONTAL);
		menuPanelLinear.addView(titleLinear);

		HorizontalScrollView titleScroll = new HorizontalScrollView(mainContext);
		LinearLayout.LayoutParams titleScrollLayout = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT);
		titleScrollLayout.gravity = Gravity.CENTER_VERTICAL;
		titleScroll.setLayoutParams(titleScrollLayout);
		// The fade length scales with the screen; a 1280 px wide display gives 128 px, so a long
		// title fades at both ends while it scrolls.
		titleScroll.setFadingEdgeLength(display.getWidth() / 10);
		titleLinear.addView(titleScroll);

		titleText = new TextView(mainContext);
		FrameLayout.LayoutParams titletextLayout = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT);
		titletextLayout.gravity = Gravity.CENTER_VERTICAL;
		titleText.setLayoutParams(titletextLayout);
		titleText.setTextAppearance(mainContext, android.R.style.TextAppearance_Medium);
		titleText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		// A value of 1 from the permission object marks an admin, and the title is then drawn in
		// red.
		if(mainActivity.getPermission().getIsAdmin() == 1){
			titleText.setTextColor(Color.RED);
		}
		titleText.setSingleLine();
		titleScroll.addView(titleText);
		
		titleWasherButton = new Button(mainContext);
		LinearLayout.LayoutParams washerButtonLayout = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT);
		titleWasherButton.setLayoutParams(washerButtonLayout);
		// INVISIBLE still takes up space, so this hidden button gives the title row the height of
		// a button without showing anything.
		titleWasherButton.setVisibility(View.INVISIBLE);
		titleLinear.addView(titleWasherButton);

		authorText = new TextView(mainContext);
		// This single params object is shared by authorText, subjectText, colorText and passCheck,
		// so a change to it affects all four.
		LinearLayout.LayoutParams textsLayout = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textsLayout.gravity = Gravity.CENTER_VERTICAL;
		authorText.setLayoutParams(textsLayout);
		authorText.setText(R.string.L_AUTHOR);
		menuPanelLinear.addView(authorText);

		authorEdit = new EditText(mainContext);
		// Shared by authorEdit and subjectEdit; weight 1 lets whichever one is visible fill the
		// space left between the label and the button row.
		LinearLayout.LayoutParams textEditLayout = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT ,ViewGroup.LayoutParams.MATCH_PARENT);
		textEditLayout.weight = 1.0f;
		authorEdit.setLayoutParams(textEditLayout);
		authorEdit.setGravity(Gravity.TOP | Gravity.LEFT);
		authorEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		menuPanelLinear.addView(authorEdit);

		subjectText = new TextView(mainContext);
		subjectText.setLayoutParams(textsLayout);
		subjectText.setText(R.string.L_DISCUSSION_SUBJECT);
		menuPanelLinear.addView(subjectText);

		subjectEdit = new EditText(mainContext);
		textEditLayout.weight = 1.0f;
		subjectEdit.setLayoutParams(textEditLayout);
		subjectEdit.setGravity(Gravity.TOP | Gravity.LEFT);
		subjectEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		menuPanelLinear.addView(subjectEdit);

		colorText = new TextView(mainContext);
		colorText.setLayoutParams(textsLayout);
		colorText.setTextAppearance(mainContext, android.R.style.TextAppearance_Small);
		colorText.setText(R.string.L_DISCUSSION_COLOR);
		menuPanelLinear.addView(colorText);

		colorPalette = new LinearLayout(mainContext);
		LinearLayout.LayoutParams paletteLayout = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		colorPalette.setLayoutParams(paletteLayout);
		colorPalette.setOrientation(LinearLayout.HORIZONTAL);
		menuPanelLinear.addView(colorPalette);
		
		colorPalette2 = new LinearLayout(mainContext);
		colorPalette2.setLayoutParams(paletteLayout);
		colorPalette2.setOrientation(LinearLayout.HORIZONTAL);
		menuPanelLinear.addView(colorPalette2);
		
		// setColors needs display, isPhoneMode and both palette rows, so it must come after them.
		// The handler must supply at least one colour, because the first toggle is fetched right
		// after.
		setColors();
		ToggleButton defaultColor = (ToggleButton)colorPalette.getChildAt(0);
		// Checking the first swatch fires its listener, which selects colour index 0 in the
		// handler and disables that toggle. This acts as the default until the user picks another
		// colour or the colour step restores the current one in edit mode.
		defaultColor.setChecked(true);

		passCheck = new CheckBox(mainContext);
		passCheck.setLayoutParams(textsLayout);
		passCheck.setTextAppearance(mainContext, android.R.style.TextAppearance_Small);
		passCheck.setText(R.string.L_PARTICIPATE_PASSWORD);
		menuPanelLinear.addView(passCheck);

		passEdit = new EditText(mainContext);
		LinearLayout.LayoutParams passEditLayout = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT ,ViewGroup.LayoutParams.WRAP_CONTENT);
		passEdit.setLayoutParams(passEditLayout);
		passEdit.setGravity(Gravity.TOP | Gravity.LEFT);
		// The password variation masks the characters as they are typed.
		passEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		menuPanelLinear.addView(passEdit);

		buttonFrame = new FrameLayout(mainContext);
		menuPanelLinear.addView(buttonFrame);
		
		rightButton = new Button(mainContext);
		FrameLayout.LayoutParams rightButtonLayout = new FrameLayout.LayoutParams( 
			ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT);
		rightButtonLayout.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		rightButton.setLayoutParams(rightButtonLayout);
		buttonFrame.addView(rightButton);

		leftButton = new Button(mainContext);
		FrameLayout.LayoutParams leftButtonLayout = new FrameLayout.LayoutParams( 
			ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT);
		leftButtonLayout.gravity = Gravity.BOTTOM | Gravity.LEFT;
		leftButton.setLayoutParams(leftButtonLayout);
		buttonFrame.addView(leftButton);
	
		// In save mode only the author and subject are filled in. In edit mode the stored password
		// also fills the box and ticks the checkbox when it is non-empty, and the box is enabled
		// only while the checkbox is ticked.
		if(MainActivity.getPhotoMode() == PhotoHandler.PHOTO_STATUS_TAKING_A_PHOTO){
			titleText.setText(R.string.L_PHOTO_SAVE);
			authorEdit.setText(author);
			subjectEdit.setText(subject);
		}
		else{
			titleText.setText(R.string.L_PHOTO_EDIT);
			authorEdit.setText(author);
			subjectEdit.setText(subject);
			passEdit.setText(mainActivity.getPhotoHandler().getPassword());
			// getPassword must return non-null here, because equals is called on its result.
			passCheck.setChecked(!mainActivity.getPhotoHandler().getPassword().equals(""));
			passEdit.setEnabled(passCheck.isChecked());
			if(passCheck.isChecked()) passEdit.requestFocus();
		}

//set Listener for rightButton
		rightButton.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Each press moves forward one step; from the password step it submits instead of
				// advancing.
				if(inputStatus == EDIT_AUTHOR){
					inputStatus = EDIT_SUBJECT;
					changeStatus();
				}
				else if(inputStatus == EDIT_SUBJECT){
					// The subject is the only required field; an empty one shows an error and
					// keeps the user on the subject step.
					if(subjectEdit.getText().toString().length() != 0){
						inputStatus = EDIT_COLOR;
						changeStatus();
					}
					else{
						fillBlankDialog(mainActivity.getString(R.string.L_INPUT_SUBJECT));
					}
				}
				else if(inputStatus == EDIT_COLOR){
					inputStatus = EDIT_PASSWORD;
					changeStatus();
				}
				else if(inputStatus == EDIT_PASSWORD){
					// An unticked checkbox sends an empty password even if the box still holds
					// text.
					if(passCheck.isChecked()){
						password = passEdit.getText().toString();
					}
					else{
						password = "";
					}
					// The handler takes subject first, then author, then password.
					mainActivity.getPhotoHandler().setCreatePhotoInfo(
						subjectEdit.getText().toString(), authorEdit.getText().toString(), password);
		//Send the Data!
					try{
						// Only the save and edit modes trigger a send; in any other mode the info
						// is stored and nothing is sent.
						if(MainActivity.getPhotoMode() == PhotoHandler.PHOTO_STATUS_TAKING_A_PHOTO) mainActivity.getPhotoHandler().sendPhoto();
						else if(MainActivity.getPhotoMode() == PhotoHandler.PHOTO_STATUS_EDITING_PHOTO) mainActivity.getPhotoHandler().sendEditedData();
					}
					catch(IOException e){
						// A failed send is only logged, and the keyboard is still hidden below.
						Log.e(TAG, "IOException @ PhotoSender");
					}

					// Hides the keyboard using the clicked button's window token, which is the
					// window the panel sits in.
					InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(
						mainActivity.INPUT_METHOD_SERVICE); 
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	
				}
			}
		});

//set Listener for leftButton
		leftButton.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				// On the first step the left button acts as cancel and hands teardown to the
				// activity; on later steps it goes back one step.
				if(inputStatus == EDIT_AUTHOR){
					InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(
						mainActivity.INPUT_METHOD_SERVICE); 
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

					mainActivity.deletePhotoSender();
				}
				else if(inputStatus == EDIT_SUBJECT){
					inputStatus = EDIT_AUTHOR;
					changeStatus();
				}
				else if(inputStatus == EDIT_COLOR){
					inputStatus = EDIT_SUBJECT;
					changeStatus();
				}	
				else if(inputStatus == EDIT_PASSWORD){
					inputStatus = EDIT_COLOR;
					changeStatus();
				}
			}
		});

//set Listener for passCheck
		passCheck.setOnClickListener(new Button.OnClickListener() {
            @Override
	        public void onClick(View v) {
				InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(
					mainActivity.INPUT_METHOD_SERVICE); 
				passEdit.setEnabled(passCheck.isChecked());	
				if(passCheck.isChecked()){
					passEdit.requestFocus();
					inputMethodManager.showSoftInput(passEdit, 0); 
				}
				else{
					passEdit.clearFocus();
					inputMethodManager.hideSoftInputFromWindow(passEdit.getWindowToken(), 0);
				}
	        }
	    });
		// Runs once, after every view and listener exists, to show the author step.
		changeStatus();

		return menuFrame;
	}

	/**
	 * Shows only the current step's widgets, sets the title and button labels, resizes the button
	 * row and moves focus and keyboard to match. Each case sets the visibility of all nine form
	 * widgets, so the step before does not matter.
	 */
	public void changeStatus(){
		InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(
			mainActivity.INPUT_METHOD_SERVICE); 
		switch(inputStatus){
		case EDIT_AUTHOR:
			authorText.setVisibility(View.VISIBLE);
			authorEdit.setVisibility(View.VISIBLE);
			subjectText.setVisibility(View.GONE);
			subjectEdit.setVisibility(View.GONE);
			colorText.setVisibility(View.GONE);
			colorPalette.setVisibility(View.GONE);
			colorPalette2.setVisibility(View.GONE);
			passCheck.setVisibility(View.GONE);
			passEdit.setVisibility(View.GONE);

			// In the first two steps the subject may still be empty. The title is then the plain
			// mode string, otherwise it is, for example, the save title followed by ": " and the
			// subject.
			if(MainActivity.getPhotoMode() == PhotoHandler.PHOTO_STATUS_TAKING_A_PHOTO){
				if(subjectEdit.getText().toString().length() == 0) {
					titleText.setText(mainActivity.getString(R.string.L_PHOTO_SAVE));
				}
				else{
					titleText.setText(new StringBuilder(
						mainActivity.getString(R.string.L_PHOTO_SAVE)).append(": ").
						append(subjectEdit.getText().toString()).toString());
				}
			} 
			else if(MainActivity.getPhotoMode() == PhotoHandler.PHOTO_STATUS_EDITING_PHOTO){
				if(subjectEdit.getText().toString().length() == 0) {
					titleText.setText(mainActivity.getString(R.string.L_PHOTO_EDIT));
				}
				else{
					titleText.setText(new StringBuilder(
						mainActivity.getString(R.string.L_PHOTO_EDIT)).append(": ").
						append(subjectEdit.getText().toString()).toString());
				}
			} 
			rightButton.setText(R.string.L_NEXT);
			leftButton.setText(R.string.L_CANCEL);
			// With WRAP_CONTENT and no weight the button row stays compact, and the weighted edit
			// box above it takes the free height.
			LinearLayout.LayoutParams buttonFrameLayoutAuthor = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT ,ViewGroup.LayoutParams.WRAP_CONTENT);
			buttonFrameLayoutAuthor.gravity = Gravity.BOTTOM;
			buttonFrame.setLayoutParams(buttonFrameLayoutAuthor);

			authorEdit.requestFocus();
			inputMethodManager.showSoftInput(authorEdit, 0); 
	
			break;
		case EDIT_SUBJECT:
			authorText.setVisibility(View.GONE);
			authorEdit.setVisibility(View.GONE);
			subjectText.setVisibility(View.VISIBLE);
			subjectEdit.setVisibility(View.VISIBLE);
			colorText.setVisibility(View.GONE);
			colorPalette.setVisibility(View.GONE);
			colorPalette2.setVisibility(View.GONE);
			passCheck.setVisibility(View.GONE);
			passEdit.setVisibility(View.GONE);

			if(MainActivity.getPhotoMode() == PhotoHandler.PHOTO_STATUS_TAKING_A_PHOTO){
				if(subjectEdit.getText().toString().length() == 0) {
					titleText.setText(mainActivity.getString(R.string.L_PHOTO_SAVE));
				}
				else{
					titleText.setText(new StringBuilder(
						mainActivity.getString(R.string.L_PHOTO_SAVE)).append(": ").
						append(subjectEdit.getText().toString()).toString());
				}
			} 
			else if(MainActivity.getPhotoMode() == PhotoHandler.PHOTO_STATUS_EDITING_PHOTO){
				if(subjectEdit.getText().toString().length() == 0) {
					titleText.setText(mainActivity.getString(R.string.L_PHOTO_EDIT));
				}
				else{
					titleText.setText(new StringBuilder(
						mainActivity.getString(R.string.L_PHOTO_EDIT)).append(": ").
						append(subjectEdit.getText().toString()).toString());
				}
			} 
			rightButton.setText(R.string.L_NEXT);
			leftButton.setText(R.string.L_BACK);
			LinearLayout.LayoutParams buttonFrameLayoutSubject = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT ,ViewGroup.LayoutParams.WRAP_CONTENT);
			buttonFrameLayoutSubject.gravity = Gravity.BOTTOM;
			buttonFrame.setLayoutParams(buttonFrameLayoutSubject);

			subjectEdit.requestFocus();
			inputMethodManager.showSoftInput(subjectEdit, 0); 
	
			break;
		case EDIT_COLOR:
			authorText.setVisibility(View.GONE);
			authorEdit.setVisibility(View.GONE);
			subjectText.setVisibility(View.GONE);
			subjectEdit.setVisibility(View.GONE);
			colorText.setVisibility(View.VISIBLE);
			colorPalette.setVisibility(View.VISIBLE);
			colorPalette2.setVisibility(View.VISIBLE);
////Check Current Color
			if(MainActivity.getPhotoMode() == PhotoHandler.PHOTO_STATUS_EDITING_PHOTO){
				for(int i=0; i<colors.length; i++){
					ToggleButton nowColor;
					if (i < (colors.length / 2)) {
						nowColor = (ToggleButton)colorPalette.getChildAt(i);
						if(colors[i] == mainActivity.getPhotoHandler().getCurrentColor()){
							nowColor.setChecked(true);
							break;
						}
					}
					else{
						nowColor = (ToggleButton)colorPalette2.getChildAt(i - (colors.length / 2));
						if(colors[i] == mainActivity.getPhotoHandler().getCurrentColor()){
							nowColor.setChecked(true);
							break;
						}
					}
					
				}
			}
			passCheck.setVisibility(View.GONE);
			passEdit.setVisibility(View.GONE);
			// The subject is always appended here, since the right button reaches this step only
			// with a non-empty subject.
			if(MainActivity.getPhotoMode() == PhotoHandler.PHOTO_STATUS_TAKING_A_PHOTO){
				titleText.setText(new StringBuilder(
					mainActivity.getString(R.string.L_PHOTO_SAVE)).append(": ").append(subjectEdit.getText().toString()).toString());
			} 
			else if(MainActivity.getPhotoMode() == PhotoHandler.PHOTO_STATUS_EDITING_PHOTO){
				titleText.setText(new StringBuilder(
					mainActivity.getString(R.string.L_PHOTO_EDIT)).append(": ").append(subjectEdit.getText().toString()).toString());
			}
		
			rightButton.setText(R.string.L_NEXT);
			leftButton.setText(R.string.L_BACK);
			// This step has no weighted edit box, so the button row takes the weight and fills the
			// rest of the panel height, which keeps the buttons at the bottom.
			LinearLayout.LayoutParams buttonFrameLayoutColor = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT ,ViewGroup.LayoutParams.MATCH_PARENT);
			buttonFrameLayoutColor.gravity = Gravity.BOTTOM;
			buttonFrameLayoutColor.weight  =1.0f;
			buttonFrame.setLayoutParams(buttonFrameLayoutColor);
	
			// The colour step has no text field, so the keyboard is hidden.
			inputMethodManager.hideSoftInputFromWindow(colorText.getWindowToken(), 0);
			
			break;
		case EDIT_PASSWORD:
			authorText.setVisibility(View.GONE);
			authorEdit.setVisibility(View.GONE);
			subjectText.setVisibility(View.GONE);
			subjectEdit.setVisibility(View.GONE);
			colorText.setVisibility(View.GONE);
			colorPalette.setVisibility(View.GONE);
			colorPalette2.setVisibility(View.GONE);
			passCheck.setVisibility(View.VISIBLE);
			passEdit.setVisibility(View.VISIBLE);
			if(MainActivity.getPhotoMode() == PhotoHandler.PHOTO_STATUS_TAKING_A_PHOTO){
				titleText.setText(new StringBuilder(
					mainActivity.getString(R.string.L_PHOTO_SAVE)).append(": ").append(subjectEdit.getText().toString()).toString());
			} 
			else if(MainActivity.getPhotoMode() == PhotoHandler.PHOTO_STATUS_EDITING_PHOTO){
				titleText.setText(new StringBuilder(
					mainActivity.getString(R.string.L_PHOTO_EDIT)).append(": ").append(subjectEdit.getText().toString()).toString());
			}
		
			rightButton.setText(R.string.L_SAVE);
			leftButton.setText(R.string.L_BACK);
			LinearLayout.LayoutParams buttonFrameLayoutPass = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT ,ViewGroup.LayoutParams.MATCH_PARENT);
			buttonFrameLayoutPass.gravity = Gravity.BOTTOM;
			buttonFrameLayoutPass.weight  =1.0f;
			buttonFrame.setLayoutParams(buttonFrameLayoutPass);
	
			// The keyboard is raised only when the password is enabled.
			if(passCheck.isChecked()){
				passEdit.requestFocus();
				inputMethodManager.showSoftInput(passEdit, 0);
			}
			else{
				passEdit.clearFocus();
				inputMethodManager.hideSoftInputFromWindow(passEdit.getWindowToken(), 0);
			}
			break;
		default:
			break;
		}
	}

	public void setColors(){
		// SDK_INT 10 or lower selects the older drawing path below.
		final int versionCode = Build.VERSION.SDK_INT;
		colors = mainActivity.getPhotoHandler().getIconColors();
		// For example, on a 1280 px wide display with density 2.0 each toggle is 128 by 64 px, and
		// colorSizeBase is (int)(25.6 + 0.5) = 26.
		int buttonSize = (int)(display.getWidth() * 0.1);
		int colorSizeBase = (int)(display.getWidth() * 0.01 * mainActivity.getResources().getDisplayMetrics().density + 0.5);
		for(int i = 0; i  < colors.length; i++){
			ToggleButton tmpToggle= new ToggleButton(mainContext);
			LinearLayout.LayoutParams tbLayout = new LinearLayout.LayoutParams(
				buttonSize, buttonSize/2);
			tmpToggle.setLayoutParams(tbLayout);
			tmpToggle.setText("");
			tmpToggle.setTextOn("");
			tmpToggle.setTextOff("");

			ShapeDrawable colorSign = new ShapeDrawable(new RectShape());
			// The lowest byte of each colour value becomes red, the next green and the third blue,
			// with a fixed alpha of 200. So 0x0000FF gives pure red and 0xFF0000 gives pure blue.
			colorSign.getPaint().setColor(Color.argb(
				200 ,colors[i] & 0xFF ,(colors[i] >>> 8) & 0xFF ,(colors[i] >>> 16) & 0xFF));

			if(isPhoneMode){
				// In phone mode the base is a tenth of the button size instead, for example 128 *
				// 0.1 = 12. That gives a swatch from 24 to 36 px high on old systems and from
				// (int)3.6 = 3 to (int)20.4 = 20 on newer ones.
				colorSizeBase = (int)(buttonSize*0.1);
				// Older systems get a separate white outline strip drawn as the bottom compound
				// drawable, directly under the coloured strip.
				if(versionCode <= 10){// Android 2.3 or older
					ShapeDrawable colorSignBorder = new ShapeDrawable(new RectShape());
					colorSignBorder.getPaint().setColor(Color.argb(200 ,255 ,255 ,255));
					colorSignBorder.getPaint().setStyle(Paint.Style.STROKE);
					colorSignBorder.getPaint().setStrokeJoin(Paint.Join.ROUND);
					colorSignBorder.setBounds(0, colorSizeBase*3, colorSizeBase*8, colorSizeBase*4);
					colorSign.setBounds(0, colorSizeBase*2, colorSizeBase*8, colorSizeBase*3);
					// setCompoundDrawables uses the bounds already set on each drawable, so
					// setBounds must be called first.
					tmpToggle.setCompoundDrawables(null, colorSign, null, colorSignBorder );
				}
				else{// Android 3 or newer
					colorSign.setBounds(0, (int)(colorSizeBase*0.3), colorSizeBase*6, (int)(colorSizeBase*1.7));
					tmpToggle.setCompoundDrawables(null, colorSign, null, null );
				}
			}
			else{
				colorSign.setBounds(0, colorSizeBase, colorSizeBase*8, colorSizeBase*3);
				tmpToggle.setCompoundDrawables(null, colorSign, null, null );
			}
			
			// The first length/2 colours go into the top row and the rest into the second. With
			// seven colours, indexes 0 to 2 land on top and 3 to 6 below.
			if (i < (colors.length / 2)) {
				colorPalette.addView(tmpToggle);
			}
			else{
				colorPalette2.addView(tmpToggle);
			}
			// The listener is attached after the toggle is added, so the default check in
			// createLayout fires it.
			tmpToggle.setOnCheckedChangeListener(colorCheckedChangeCallback(i));
		}
	}

	//for ToggleButton Picture Update.
	public CompoundButton.OnCheckedChangeListener colorCheckedChangeCallback(int id){
		// The field initializer below copies settingColorId when the listener is created, so each
		// listener keeps its own index even after later calls overwrite the slot.
		settingColorId = id;
		return new CompoundButton.OnCheckedChangeListener(){
			int id = settingColorId;
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					// The handler receives the palette index, not the colour value.
					mainActivity.getPhotoHandler().setEditedPointColor(id);
					for(int i=0; i < (colors.length / 2); i++){
						ToggleButton tg = (ToggleButton)(colorPalette.getChildAt(i));
						// The toggles are kept to one selection like a radio group. Unticking the
						// others fires their own listeners with false, which re-enables them.
						// Second-row toggles are matched by id minus length/2, so with eight
						// colours id 5 is child 1 of the second row.
						tg.setChecked((i == id) ? true : false);
					}
					for(int i=0; i < colorPalette2.getChildCount(); i++){
						ToggleButton tg = (ToggleButton)(colorPalette2.getChildAt(i));
						tg.setChecked((i == id - colors.length / 2) ? true : false);
					}
					// Disabling the ticked toggle stops the user from unticking it, so one colour
					// always stays selected.
					buttonView.setEnabled(false);
				}
				else{
					buttonView.setEnabled(true);
				}
			}
		};
	}

	

	/**
	 * Brings the keyboard back for the author or subject step; on the colour and password steps it
	 * does nothing.
	 */
	public void showKeyboard(){
		InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(
			mainActivity.INPUT_METHOD_SERVICE); 
		switch(inputStatus){
		case EDIT_AUTHOR:
			// Clearing focus before requesting it makes the request take effect even when the
			// field already holds focus.
			authorEdit.clearFocus();
			authorEdit.requestFocus();
			inputMethodManager.showSoftInput(authorEdit, 0); 

			break;
		case EDIT_SUBJECT:
			subjectEdit.clearFocus();
			subjectEdit.requestFocus();
			inputMethodManager.showSoftInput(subjectEdit, 0); 

			break;
		default:
			break;
		}
	}

//Shrinks the menu above the keyboard while an edit field has focus.
	public void onKeyboardShown(boolean shown, int visibleHeight){
		FrameLayout.LayoutParams menuFrameLayout;
		// The panel shrinks only while one of the three edit fields has focus. For example, a
		// visibleHeight of 400 gives a panel 380 px high, and in every other case it goes back to
		// full height.
		if(shown){
			if(authorEdit.isFocused() || subjectEdit.isFocused() || passEdit.isFocused()){
				menuFrameLayout = new FrameLayout.LayoutParams(
					display.getWidth() /2 ,visibleHeight-20);
			}
			else{
				menuFrameLayout = new FrameLayout.LayoutParams(
					display.getWidth() /2 , ViewGroup.LayoutParams.MATCH_PARENT);
			}
		}
		else{
			menuFrameLayout = new FrameLayout.LayoutParams(
				display.getWidth() /2 , ViewGroup.LayoutParams.MATCH_PARENT);
		}
		menuFrameLayout.gravity = Gravity.TOP | Gravity.LEFT;
		menuFrame.setLayoutParams(menuFrameLayout);
	}

	/**
	 * Detaches the panel from the given parent and drops the stored strings. After this menuFrame
	 * is null, so createLayout must run again before onKeyboardShown or another delete.
	 */
	public void deletePhotoEditDialog(ViewGroup parentView){
		author = "";
		subject = "";
		password = "";
		menuFrame.removeAllViews();
		parentView.removeView(menuFrame);
		menuFrame = null;
	}

	/**
	 * Builds and shows the error dialog on the activity's handler, so the views are created and
	 * shown from whatever thread that handler runs on.
	 */
	private synchronized void fillBlankDialog(String caption){
		MainActivity.handler.post(new Runnable(){
			@Override
			public void run(){
				final TextView alertCaptionText = new TextView(mainActivity);
				LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				alertTextLayout.gravity = Gravity.TOP;
				alertCaptionText.setLayoutParams(alertTextLayout);
				alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				alertCaptionText.setTextAppearance(mainActivity, android.R.style.TextAppearance_Large);

				AlertDialog alert =  new AlertDialog.Builder(mainActivity).
						setView(alertCaptionText).
						create();
				alert.setTitle(R.string.L_ERROR_MESSAGE);
				alertCaptionText.setText(caption);
				// The single button only dismisses the dialog, so the user goes back to the
				// subject step to fill it in.
				alert.setButton(mainActivity.getString(R.string.L_BACK),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				// Touching outside does not close the dialog; only its button does.
				alert.setCanceledOnTouchOutside(false);
				alert.show();
			}
		});
	}

}
