/*
 * Builds and drives a step-by-step editor panel on the left half of the screen for creating or
 * editing discussions, sub-discussions, local opinions and discussion areas. createLayout must run
 * first. It creates the widgets the current discussion mode needs, leaves the optional ones null,
 * wires the listeners and calls changeStatus to show the first step. The inputStatus field is the
 * shared state: the save and back handlers move it forward or back according to the mode read from
 * getDiscussion(). changeStatus then shows only that step's widgets, retitles the panel, relabels
 * both buttons and moves keyboard focus. On the final step the typed values are passed to the
 * discussion object's set and save methods.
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
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;

import belsato.client.R;

import zaltaro.Discussion;
import zaltaro.MainActivity;

/**
 * One instance keeps every widget reference between createLayout and later calls. changeStatus,
 * setColors, showKeyboard and onKeyboardShown all read fields that createLayout assigns, so none
 * of them may run before it.
 */
public class DiscussionEditorLayer {
	/**
	 * Root view returned by createLayout. onKeyboardShown later replaces its layout params to
	 * shrink or restore its height.
	 */
	private FrameLayout menuFrame;
	private ImageView menuPanelImage;
	private LinearLayout menuPanelLinear;
	private LinearLayout titleLinear;

	private TextView titleText;
	private TextView messageText;
	private TextView rateText;
	private TextView authorText;
	private TextView subjectText;
	private TextView diameterText;
	private TextView colorText;
	private EditText messageEdit;
	/**
	 * Stays null in modes that have no author step. The back handler and onKeyboardShown check it
	 * for null before use; changeStatus relies on the author step only being reached in modes
	 * where it exists.
	 */
	private EditText authorEdit;
	private EditText subjectEdit;
	private EditText passEdit;
	/**
	 * These diameter, rating and palette widgets stay null unless createLayout builds them for the
	 * current mode. Diameter widgets exist only when creating an area; rating widgets only when
	 * creating a local opinion or when the current rate is above zero; palettes in every mode
	 * except adding a discussion and editing a sub-discussion.
	 */
	private LinearLayout diameterSettingLinear;
	private SeekBar diameterSeek;
	private EditText diameterEdit;
	private RatingBar starRating;
	private LinearLayout rateSettingLinear;
	private LinearLayout colorPalette;
	private LinearLayout colorPalette2;

	/**
	 * Added with INVISIBLE rather than GONE, so it still takes up its measured width at the right
	 * end of the title bar.
	 */
	private Button titleWasherButton;
	private CheckBox passCheck;
	private Button saveButton;
	private Button backButton;
	private FrameLayout buttonFrame;

	private MainActivity clientActivity;
	private Display display;
	private Context mContext;
	/**
	 * Star count that the save handler sends. It starts at 0, is set in createLayout to the
	 * current rate or to 1, and starRateCallback then keeps it between 1 and 5.
	 */
	private byte rateValue = 0;
	/**
	 * Area diameter sent by setCreateAreaInfo. It starts at 10, matching the seek bar's initial
	 * progress, and diameterChangeCallback keeps it within 1 to 50.
	 */
	private int diameterValue = 10;

	/**
	 * Filled by setColors from getIconColors(). Index i selects toggle i, counting through the
	 * first palette row and then the second.
	 */
	private int[] colors;
	/**
	 * Only a hand-off: colorCheckedChangeCallback stores its argument here so the new listener's
	 * field initializer can copy it. Afterwards it simply holds the last id passed.
	 */
	private int settingColorId = -1;

	/**
	 * Set by createLayout when 128 dp is taller than a third of the display height. setColors
	 * reads it to pick the smaller swatch layout.
	 */
	private boolean isPhoneMode = false;

	/**
	 * These byte values only name the steps. Step order is decided per mode in the save and back
	 * handlers, not by numeric order.
	 */
	private static final byte EDIT_AUTHOR = 0;
	private static final byte EDIT_RATE = 1;
	private static final byte EDIT_TITLE = 2;
	private static final byte EDIT_MESSAGE = 3;
	private static final byte EDIT_COLOR= 4;
	private static final byte EDIT_PASSWORD = 5;
	/**
	 * Starts at EDIT_AUTHOR; createLayout moves it on for modes that have no author field.
	 */
	private byte inputStatus = EDIT_AUTHOR;
	/**
	 * Builds the whole widget tree for the mode that getDiscussion() reports at call time and
	 * returns the root frame for the caller to attach. The mode is read again by every handler, so
	 * it must not change while this panel is in use. Widgets are added to menuPanelLinear in
	 * display order: title bar, author, subject, diameter, rating, message, colors, password,
	 * buttons.
	 */
	public FrameLayout createLayout(Context ctx, MainActivity activity){
		clientActivity = activity;
		// Display width and height from here size the panel, the fading edge, the diameter field
		// and the color swatches.
		display = clientActivity.getWindowManager().getDefaultDisplay(); 
		mContext = ctx;
		float scale = clientActivity.getResources().getDisplayMetrics().density;
		// Converts 128 dp to pixels, rounded to nearest. For example, density 2.0 gives 256 px; on
		// a 720 px tall display a third is 240, so phone mode is chosen.
		int requiredHeight = (int)(128 * scale + 0.5f);
		if(requiredHeight > (display.getHeight() / 3)){
			isPhoneMode = true;
		}else{
			isPhoneMode = false;
		}
		//メニューフレーム
		menuFrame = new FrameLayout(ctx);
		// The panel is always half the display width. Its height fills the parent until
		// onKeyboardShown changes it.
		FrameLayout.LayoutParams menuFrameLayout = new FrameLayout.LayoutParams(
				display.getWidth() / 2,
				ViewGroup.LayoutParams.FILL_PARENT);
		menuFrameLayout.gravity = Gravity.LEFT | Gravity.TOP;
		menuFrame.setLayoutParams(menuFrameLayout);

		//menuPanelImage
		menuPanelImage = new ImageView(ctx);
		FrameLayout.LayoutParams menuPanelImageLayout = 
			new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT);
		menuPanelImageLayout.gravity = Gravity.FILL;
		menuPanelImage.setLayoutParams(menuPanelImageLayout);
		menuPanelImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// ImageView.setAlpha(int) uses a 0 to 255 scale, so 100 draws the background image partly
		// transparent.
		menuPanelImage.setAlpha(100);
		menuPanelImage.setImageResource(R.drawable.toppanel);
		menuFrame.addView(menuPanelImage);

		menuPanelLinear = new LinearLayout(ctx);
		menuPanelLinear.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams textLinearsLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		textLinearsLayout.weight = 1.0f;
		menuPanelLinear.setLayoutParams(textLinearsLayout);
		menuFrame.addView(menuPanelLinear);
		//タイトルバー
		titleLinear = new LinearLayout(ctx);
		LinearLayout.LayoutParams titleLinearLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		titleLinear.setLayoutParams(titleLinearLayout);
		// Semi-transparent black strip behind the title text (alpha 122 of 255).
		titleLinear.setBackgroundColor(Color.argb(122, 0, 0, 0));
		titleLinear.setOrientation(LinearLayout.HORIZONTAL);
		menuPanelLinear.addView(titleLinear);

		HorizontalScrollView titleScroll = new HorizontalScrollView(ctx);
		LinearLayout.LayoutParams titleScrollLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		titleScrollLayout.gravity = Gravity.CENTER_VERTICAL;
		titleScroll.setLayoutParams(titleScrollLayout);
		// The fading edge is one tenth of the display width; for example 80 px on an 800 px wide
		// screen.
		titleScroll.setFadingEdgeLength(display.getWidth() / 10);
		titleLinear.addView(titleScroll);
		titleText = new TextView(ctx);
		// FrameLayout params are used because HorizontalScrollView is itself a FrameLayout.
		FrameLayout.LayoutParams titletextLayout = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		titletextLayout.gravity = Gravity.CENTER_VERTICAL;
		titleText.setLayoutParams(titletextLayout);
		titleText.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
		titleText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		// When getIsAdmin() returns 1, the title text is drawn red.
		if(clientActivity.getPermission().getIsAdmin() == 1){
			titleText.setTextColor(Color.RED);
		}
		// Single-line text lets long titles, such as those with the subject appended in later
		// steps, scroll sideways inside titleScroll instead of wrapping.
		titleText.setSingleLine();
		titleScroll.addView(titleText);

		titleWasherButton = new Button(ctx);
		LinearLayout.LayoutParams washerButtonLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		titleWasherButton.setLayoutParams(washerButtonLayout);
		titleWasherButton.setVisibility(View.INVISIBLE);
		titleLinear.addView(titleWasherButton);
		//編集用テキストエリアのレイアウト定義
		LinearLayout.LayoutParams textEditLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		textEditLayout.weight = 1.0f;
		//ラベル用テキストエリアのレイアウト定義
		LinearLayout.LayoutParams textsLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		textsLayout.gravity = Gravity.CENTER_VERTICAL;
		//作成者入力（新規作成時のみ）
		if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_DISCUSSION || 
				clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_LOCAL_OPINION ||
				clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_AREA ||
				clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_ADDING_DISCUSSION){
			authorText = new TextView(ctx);
			authorText.setLayoutParams(textsLayout);
			authorText.setText(R.string.L_DISCUSSION_AUTHOR);
			menuPanelLinear.addView(authorText);
			authorEdit = new EditText(ctx);
			authorEdit.setLayoutParams(textEditLayout);
			authorEdit.setGravity(Gravity.LEFT | Gravity.TOP);
			authorEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			menuPanelLinear.addView(authorEdit);
		}else{
			// Without an author step, a positive current rate starts the editor on the rating step
			// and anything else starts it on the subject step.
			if (clientActivity.getDiscussion().getCurrentRate() > 0){
				inputStatus = EDIT_RATE;
			}else{
				inputStatus = EDIT_TITLE;
			}
			authorEdit = null;
		}
		//タイトル入力
		subjectText = new TextView(ctx);
		subjectText.setLayoutParams(textsLayout);
		subjectText.setText(R.string.L_DISCUSSION_SUBJECT);
		menuPanelLinear.addView(subjectText);
		subjectEdit = new EditText(ctx);
		subjectEdit.setLayoutParams(textEditLayout);
		subjectEdit.setGravity(Gravity.LEFT | Gravity.TOP);
		subjectEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		menuPanelLinear.addView(subjectEdit);

		//（局所掲示板設置）
		if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_AREA){
			diameterText = new TextView(ctx);
			diameterText.setLayoutParams(textsLayout);
			menuPanelLinear.addView(diameterText);

			diameterSettingLinear = new LinearLayout(ctx);
			LinearLayout.LayoutParams diameterSettingLinearLayout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			diameterSettingLinear.setLayoutParams(diameterSettingLinearLayout);
			diameterSettingLinear.setOrientation(LinearLayout.HORIZONTAL);
			menuPanelLinear.addView(diameterSettingLinear);

			diameterSeek = new SeekBar(ctx);
			LinearLayout.LayoutParams diameterSeekLayout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			diameterSeekLayout.weight = 1.0f;
			diameterSeekLayout.setMargins(5, 0, 20, 0);
			diameterSeek.setLayoutParams(diameterSeekLayout);
			diameterSeek.setPadding(12, 0, 15, 0);
			diameterSettingLinear.addView(diameterSeek);

			diameterEdit = new EditText(ctx);
			// The number field is one tenth of the display width wide, so it holds about two
			// digits.
			LinearLayout.LayoutParams diameterEditLayout = new LinearLayout.LayoutParams(
					display.getWidth() / 10,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			diameterEditLayout.gravity = Gravity.RIGHT;
			diameterEdit.setLayoutParams(diameterEditLayout);
			diameterEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			diameterEdit.setGravity(Gravity.CENTER);
			diameterSettingLinear.addView(diameterEdit);
		}
		//投票入力
		if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_LOCAL_OPINION || 
				clientActivity.getDiscussion().getCurrentRate() > 0){
			rateText = new TextView(ctx);
			rateText.setLayoutParams(textsLayout);
			menuPanelLinear.addView(rateText);

			rateSettingLinear = new LinearLayout(ctx);
			LinearLayout.LayoutParams rateSettingLinearLayout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			rateSettingLinear.setLayoutParams(rateSettingLinearLayout);
			rateSettingLinear.setOrientation(LinearLayout.HORIZONTAL);
			rateSettingLinear.setPadding(0,0,0,0);
			menuPanelLinear.addView(rateSettingLinear);

			starRating = new RatingBar(ctx);
			starRating.setStepSize(1.0f);
			starRating.setNumStars(5);
			// An existing rate is shown as it is. Otherwise the widget starts at one star, since
			// starRateCallback never lets the value fall below 1.
			if(clientActivity.getDiscussion().getCurrentRate() > 0){
				rateValue = clientActivity.getDiscussion().getCurrentRate();
			}else{
				rateValue = 1;
			}
			starRating.setRating(rateValue);
			rateSettingLinear.addView(starRating);
		}
		//本文入力
		messageText = new TextView(ctx);
		messageText.setLayoutParams(textsLayout);
		messageText.setText(R.string.L_DISCUSSION_MESSAGE);
		menuPanelLinear.addView(messageText);
		messageEdit = new EditText(ctx);
		messageEdit.setInputType(InputType.TYPE_CLASS_TEXT |
				InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		messageEdit.setLayoutParams(textEditLayout);
		messageEdit.setGravity(Gravity.LEFT | Gravity.TOP);
		menuPanelLinear.addView(messageEdit);
		//色入力
		if(clientActivity.getDiscussion().getDiscussionMode() != Discussion.FORUM_STATUS_ADDING_DISCUSSION &&
				clientActivity.getDiscussion().getDiscussionMode() != Discussion.FORUM_STATUS_EDITING_SUBDISCUSSION){
			colorText = new TextView(ctx);
			colorText.setLayoutParams(textsLayout);
			colorText.setTextAppearance(ctx, android.R.style.TextAppearance_Small);
			colorText.setText(R.string.L_DISCUSSION_COLOR);
			menuPanelLinear.addView(colorText);

			colorPalette = new LinearLayout(ctx);
			LinearLayout.LayoutParams paletteLayout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			colorPalette.setLayoutParams(paletteLayout);
			colorPalette.setOrientation(LinearLayout.HORIZONTAL);
			menuPanelLinear.addView(colorPalette);

			colorPalette2 = new LinearLayout(ctx);
			colorPalette2.setLayoutParams(paletteLayout);
			colorPalette2.setOrientation(LinearLayout.HORIZONTAL);
			menuPanelLinear.addView(colorPalette2);

			setColors();
			// Checking the first toggle fires the listener that setColors attached, which reports
			// color index 0 through setEditedPointColor and disables that toggle. This needs at
			// least one toggle in the first row, which holds when colors has two or more entries.
			ToggleButton defaultColor = (ToggleButton)colorPalette.getChildAt(0);
			defaultColor.setChecked(true);
		}
		//パスワード入力
		passCheck = new CheckBox(ctx);
		passCheck.setLayoutParams(textsLayout);
		passCheck.setTextAppearance(ctx, android.R.style.TextAppearance_Small);
		passCheck.setText(R.string.L_PARTICIPATE_PASSWORD);
		passCheck.setChecked(false);
		menuPanelLinear.addView(passCheck);

		passEdit = new EditText(ctx);
		LinearLayout.LayoutParams passEditLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		passEdit.setLayoutParams(passEditLayout);
		passEdit.setGravity(Gravity.LEFT | Gravity.TOP);
		passEdit.setInputType(InputType.TYPE_CLASS_TEXT |
				InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passEdit.setEnabled(false);//checkboxのデフォルトがオフのため
		menuPanelLinear.addView(passEdit);
		//buttonFrame
		buttonFrame = new FrameLayout(ctx);
		menuPanelLinear.addView(buttonFrame);
		//保存ボタン
		saveButton = new Button(ctx);
		FrameLayout.LayoutParams saveButtonLayout = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Save/next sits at the bottom right and back/cancel at the bottom left of the same frame.
		saveButtonLayout.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		saveButton.setLayoutParams(saveButtonLayout);
		buttonFrame.addView(saveButton);
		//キャンセルボタン
		backButton = new Button(ctx);
		FrameLayout.LayoutParams backButtonLayout = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		backButtonLayout.gravity = Gravity.BOTTOM | Gravity.LEFT;
		backButton.setLayoutParams(backButtonLayout);
		buttonFrame.addView(backButton);

		// Runs while all widgets exist but before the mode-specific setup below. Text set by the
		// branches after it, such as the title, replaces what changeStatus wrote.
		changeStatus();
		// Picks the panel title and the mode-specific setup; exactly one branch runs for each mode
		// listed.
		if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_DISCUSSION){
			titleText.setText(R.string.L_CREATE_NEW_DISCUSSION);
		}else if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_DISCUSSION ||
				clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_SUBDISCUSSION ||
				clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_AREA){
			titleText.setText(R.string.L_DISCUSSION_EDIT_DISCUSSION);
			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_DISCUSSION ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_ADDING_DISCUSSION ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_AREA){
				authorEdit.setText(clientActivity.getDiscussion().getCurrentDiscussion().getAuthor());
			}
			//編集対象の内容を反映
			subjectEdit.setText(clientActivity.getDiscussion().getCurrentDiscussion().getTitle());
			messageEdit.setText(clientActivity.getDiscussion().getCurrentDiscussion().getComments().getContent());
			passEdit.setText(clientActivity.getDiscussion().getCurrentDiscussion().getPassword());
			passCheck.setChecked(!clientActivity.getDiscussion().getCurrentDiscussion().getPassword().equals(""));
			passEdit.setEnabled(passCheck.isChecked());
			// Only a rated item being edited gets the rating label and listener.
			if(clientActivity.getDiscussion().getCurrentRate() > 0){
				rateText.setText(R.string.L_RATE);
				starRating.setOnRatingBarChangeListener(starRateCallback());
			}
		}else if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_AREA){
			titleText.setText(R.string.L_CREATE_NEW_DISCUSSION_AREA);
			diameterText.setText(R.string.L_DISCUSSION_DIAMETER);
			diameterSeek.setMax(50);
			diameterSeek.setProgress(10);
			diameterEdit.setText(String.valueOf(diameterValue));
			diameterEdit.addTextChangedListener(diameterChangeCallback());
			diameterSeek.setOnSeekBarChangeListener(diameterSeekCallback());
		}else if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_ADDING_DISCUSSION){
			titleText.setText(R.string.L_DISCUSSION_ADD_SUBDISCUSSION);
		}else if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_LOCAL_OPINION){
			titleText.setText(R.string.L_CREATE_NEW_LOCAL_OPINION);
			rateText.setText(R.string.L_RATE);
			starRating.setOnRatingBarChangeListener(starRateCallback());
		}
		// Save/next handler. It advances inputStatus one step per click and calls changeStatus.
		// For example, creating a local opinion runs author, rate, title, message, color,
		// password; editing a sub-discussion runs title then password. On the password step it
		// stores and saves instead of advancing.
		saveButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				// Leaving the author step: local-opinion creation, or editing a rated discussion,
				// goes to rating; every other mode goes to the subject.
				if(inputStatus == EDIT_AUTHOR){
					if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_LOCAL_OPINION || (
							clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_DISCUSSION &&
							clientActivity.getDiscussion().getCurrentRate() > 0)){
						inputStatus = EDIT_RATE;
					}else{
						inputStatus = EDIT_TITLE;
					}
					changeStatus();
				}else if(inputStatus == EDIT_RATE){
					inputStatus = EDIT_TITLE;
					changeStatus();
				}else if(inputStatus == EDIT_TITLE){
					// A blank subject blocks the step and shows a dialog. Editing a sub-discussion
					// jumps straight to password and editing a discussion to color, so neither
					// visits the message step.
					if(subjectEdit.getText().toString().length() != 0){
						if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_SUBDISCUSSION){
							inputStatus = EDIT_PASSWORD;
						}else if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_DISCUSSION){
							inputStatus = EDIT_COLOR;
						}else{
							inputStatus = EDIT_MESSAGE;
						}
						changeStatus();
					}else{
						fillBlankDialog(clientActivity.getString(R.string.L_INPUT_SUBJECT));
					}

				}else if(inputStatus == EDIT_MESSAGE){
					// A blank message blocks the step. The three creation modes then go to color;
					// adding and any other mode go to password.
					if(messageEdit.getText().toString().length() != 0){
						if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_DISCUSSION ||
								clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_LOCAL_OPINION ||
								clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_AREA){
							inputStatus = EDIT_COLOR;
						}else{
							inputStatus = EDIT_PASSWORD;
						}
						changeStatus();
					}else{
						fillBlankDialog(clientActivity.getString(R.string.L_INPUT_MESSAGE));
					}
				}else if(inputStatus == EDIT_COLOR){
					// Advances only when the message box is non-empty. Otherwise the click does
					// nothing and no dialog appears.
					if(messageEdit.getText().toString().length() != 0){
						inputStatus = EDIT_PASSWORD;
						changeStatus();
					}
				}else if(inputStatus == EDIT_PASSWORD){
					// A dialog shows only when both subject and message are empty. If either holds
					// text, the values are stored and saved for the current mode.
					if(subjectEdit.getText().toString().length() == 0 &&
							messageEdit.getText().toString().length() == 0)
					{
						fillBlankDialog("discussion editot layer [title][message]");
					}else{
						//入力内容を保存する
						if((clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_DISCUSSION) || (
								clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_ADDING_DISCUSSION)){
							if(passCheck.isChecked()){
								clientActivity.getDiscussion().setCreateDiscInfo(
										authorEdit.getText().toString(),
										subjectEdit.getText().toString(),
										messageEdit.getText().toString(),
										passEdit.getText().toString());
							}else{
								clientActivity.getDiscussion().setCreateDiscInfo(
										authorEdit.getText().toString(),
										subjectEdit.getText().toString(),
										messageEdit.getText().toString(),
										"");
							}
							// An IOException from a save is only printed. Execution continues, and
							// the keyboard is still hidden afterwards.
							try {
								clientActivity.getDiscussion().saveDiscussionCreator();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_DISCUSSION ||
								clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_SUBDISCUSSION){
							if(passCheck.isChecked()){
								clientActivity.getDiscussion().setEditDiscInfo(
										subjectEdit.getText().toString(),
										passEdit.getText().toString());
							}else{
								clientActivity.getDiscussion().setEditDiscInfo(
										subjectEdit.getText().toString(),
										"");
							}
							try {
								if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_DISCUSSION){
									// A rated discussion being edited sends the current star value
									// with setRate before saveLocalOpinionEditor. An unrated one
									// uses saveDiscussionEditor.
									if(clientActivity.getDiscussion().getCurrentRate() > 0){
										clientActivity.getDiscussion().setRate(rateValue);
										clientActivity.getDiscussion().saveLocalOpinionEditor();
									}else{
										clientActivity.getDiscussion().saveDiscussionEditor();
									}
								}
								if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_SUBDISCUSSION){
									clientActivity.getDiscussion().saveSubDiscussionEditor();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						// Area creation also passes diameterValue, which the watcher has kept
						// within 1 to 50.
						if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_AREA){
							if(passCheck.isChecked()){
								clientActivity.getDiscussion().setCreateAreaInfo(
										authorEdit.getText().toString(),
										subjectEdit.getText().toString(),
										messageEdit.getText().toString(),
										passEdit.getText().toString(), 
										diameterValue);
							}else{
								clientActivity.getDiscussion().setCreateAreaInfo(
										authorEdit.getText().toString(),
										subjectEdit.getText().toString(),
										messageEdit.getText().toString(),
										"",
										diameterValue);
							}
							try {
								clientActivity.getDiscussion().saveAreaCreator();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_LOCAL_OPINION){
							String passText = "";
							if(passCheck.isChecked()){
								passText = passEdit.getText().toString();
							}
							clientActivity.getDiscussion().setCreateOpinionInfo(
									authorEdit.getText().toString(),
									rateValue,
									subjectEdit.getText().toString(),
									messageEdit.getText().toString(),
									passText);
							try {
								clientActivity.getDiscussion().saveLocalOpinionCreator();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						// Hides the soft keyboard with the clicked button's window token once the
						// save branches have run.
						InputMethodManager inputMethodManager = 
							(InputMethodManager)clientActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(
								v.getWindowToken(), 0);
					}
				}
			}
		});
		// Back/cancel handler. It moves one step back through the same per-mode sequence. From the
		// first step of a mode it cancels creation or leaves editing mode and hides the keyboard.
		backButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				// The author step is always the first step, so back here cancels creation through
				// cancelDiscussionCreator.
				if(inputStatus == EDIT_AUTHOR){
					clientActivity.getDiscussion().cancelDiscussionCreator();
					InputMethodManager inputMethodManager = 
						(InputMethodManager)clientActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(
							v.getWindowToken(), 0);
				}else if(inputStatus == EDIT_RATE){
					// A non-null author field means the mode has an author step before rating;
					// otherwise rating is the first step and back leaves editing mode.
					if(authorEdit != null){
						inputStatus = EDIT_AUTHOR;
						changeStatus();
					}else{
						clientActivity.getDiscussion().closeEditingDiscussionMode();
						InputMethodManager inputMethodManager = 
							(InputMethodManager)clientActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(
								v.getWindowToken(), 0);
					}
				}else if(inputStatus == EDIT_TITLE){
					// In the creation and adding modes the subject step follows rating (local
					// opinion) or author. A rated discussion being edited returns to rating; any
					// other edit leaves editing mode.
					if(clientActivity.getDiscussion().getDiscussionMode() != Discussion.FORUM_STATUS_EDITING_SUBDISCUSSION &&
							clientActivity.getDiscussion().getDiscussionMode() != Discussion.FORUM_STATUS_EDITING_DISCUSSION){
						if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_LOCAL_OPINION){
							inputStatus = EDIT_RATE;
						}else{
							inputStatus = EDIT_AUTHOR;
						}
						changeStatus();
					}else if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_DISCUSSION &&
							clientActivity.getDiscussion().getCurrentRate() > 0){
						inputStatus = EDIT_RATE;
						changeStatus();
					}else{
						clientActivity.getDiscussion().closeEditingDiscussionMode();
						InputMethodManager inputMethodManager = 
							(InputMethodManager)clientActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(
								v.getWindowToken(), 0);
					}
				}else if(inputStatus == EDIT_MESSAGE){
					inputStatus = EDIT_TITLE;
					changeStatus();
				}else if(inputStatus == EDIT_COLOR){
					// Editing a discussion reaches color directly from the subject, so back
					// returns there; creation modes came from the message.
					if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_DISCUSSION){
						inputStatus = EDIT_TITLE;
					}else{
						inputStatus = EDIT_MESSAGE;
					}
					changeStatus();
				}else if(inputStatus == EDIT_PASSWORD){
					// Back from password mirrors how each mode arrived: adding came from the
					// message, sub-discussion editing from the subject, and the rest from the
					// color step.
					if (clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_ADDING_DISCUSSION){
						inputStatus = EDIT_MESSAGE;
					}else if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_SUBDISCUSSION){
						inputStatus = EDIT_TITLE;
					}else{
						inputStatus = EDIT_COLOR;
					}
					changeStatus();
				}
			}
		});
		// Enables the password field to match the checkbox. Ticking it focuses the field and opens
		// the keyboard; unticking it drops focus and hides the keyboard.
		passCheck.setOnClickListener(new CheckBox.OnClickListener(){
			public void onClick(View v){
				InputMethodManager inputMethodManager = 
					(InputMethodManager)clientActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				passEdit.setEnabled(passCheck.isChecked());
				if(passCheck.isChecked()){
					passEdit.requestFocus();
					inputMethodManager.showSoftInput(passEdit, 0);
				}else{
					passEdit.clearFocus();
					inputMethodManager.hideSoftInputFromWindow(
							passEdit.getWindowToken(), 0);
				}
			}
		});
		return menuFrame;
	}
	/**
	 * Applies inputStatus to the view. Each case sets the visibility of every widget group, the
	 * panel title, both button labels, the button frame's layout and the keyboard focus, so a case
	 * does not depend on the step shown before. Optional widget groups are null-checked before
	 * use.
	 */
	public void changeStatus(){
		InputMethodManager inputMethodManager = (InputMethodManager)clientActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		switch (inputStatus){
		// Focuses authorEdit without a null check. This step is only set in the modes that created
		// the author field.
		case EDIT_AUTHOR:
			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_DISCUSSION || 
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_LOCAL_OPINION ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_AREA ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_ADDING_DISCUSSION){
				authorText.setVisibility(View.VISIBLE);
				authorEdit.setVisibility(View.VISIBLE);
			}
			if(rateText != null){
				rateText.setVisibility(View.GONE);
				starRating.setVisibility(View.GONE);
				rateSettingLinear.setVisibility(View.GONE);
			}
			subjectText.setVisibility(View.GONE);
			subjectEdit.setVisibility(View.GONE);
			if((diameterText != null) && (diameterSettingLinear != null)){
				diameterText.setVisibility(View.GONE);
				diameterSettingLinear.setVisibility(View.GONE);
			}
			messageText.setVisibility(View.GONE);
			messageEdit.setVisibility(View.GONE);
			if((colorText != null) && (colorPalette != null) && (colorPalette2 != null)){
				colorText.setVisibility(View.GONE);
				colorPalette.setVisibility(View.GONE);
				colorPalette2.setVisibility(View.GONE);
			}
			passCheck.setVisibility(View.GONE);
			passEdit.setVisibility(View.GONE);

			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_DISCUSSION){
				titleText.setText(R.string.L_CREATE_NEW_DISCUSSION);
			}
			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_ADDING_DISCUSSION){
				titleText.setText(R.string.L_DISCUSSION_ADD_SUBDISCUSSION);
			}
			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_LOCAL_OPINION){
				titleText.setText(R.string.L_CREATE_NEW_LOCAL_OPINION);
			}
			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_DISCUSSION ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_SUBDISCUSSION ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_AREA){
				titleText.setText(R.string.L_DISCUSSION_EDIT_DISCUSSION);
			}
			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_AREA){
				titleText.setText(R.string.L_CREATE_NEW_DISCUSSION_AREA);
			}
			// The first step offers cancel instead of back because the back handler cancels
			// creation from here.
			saveButton.setText(R.string.L_NEXT);
			backButton.setText(R.string.L_CANCEL);
			// Without a weight the frame only wraps the buttons, so the visible author field, with
			// weight 1, takes the spare height.
			LinearLayout.LayoutParams buttonFrameLayoutAuthor = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			buttonFrameLayoutAuthor.gravity = Gravity.BOTTOM;
			buttonFrame.setLayoutParams(buttonFrameLayoutAuthor);
			authorEdit.requestFocus();
			inputMethodManager.showSoftInput(authorEdit, 0);
			break;
		// The diameter row is shown together with the subject, so an area's size is chosen on the
		// same step as its title.
		case EDIT_TITLE:
			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_DISCUSSION || 
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_LOCAL_OPINION ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_AREA ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_ADDING_DISCUSSION){
				authorText.setVisibility(View.GONE);
				authorEdit.setVisibility(View.GONE);
			}
			if(rateText != null){
				rateText.setVisibility(View.GONE);
				starRating.setVisibility(View.GONE);
				rateSettingLinear.setVisibility(View.GONE);
			}
			subjectText.setVisibility(View.VISIBLE);
			subjectEdit.setVisibility(View.VISIBLE);
			if((diameterText != null) && (diameterSettingLinear != null)){
				diameterText.setVisibility(View.VISIBLE);
				diameterSettingLinear.setVisibility(View.VISIBLE);
			}
			messageText.setVisibility(View.GONE);
			messageEdit.setVisibility(View.GONE);
			if((colorText != null) && (colorPalette != null) && (colorPalette2 != null)){
				colorText.setVisibility(View.GONE);
				colorPalette.setVisibility(View.GONE);
				colorPalette2.setVisibility(View.GONE);
			}
			passCheck.setVisibility(View.GONE);
			passEdit.setVisibility(View.GONE);

			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_DISCUSSION){
				titleText.setText(R.string.L_CREATE_NEW_DISCUSSION);
			}
			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_ADDING_DISCUSSION){
				titleText.setText(R.string.L_DISCUSSION_ADD_SUBDISCUSSION);
			}
			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_LOCAL_OPINION){
				titleText.setText(R.string.L_CREATE_NEW_LOCAL_OPINION);
			}
			// In editing modes this may be the first step, so back is labelled cancel; otherwise
			// it returns to an earlier step.
			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_DISCUSSION ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_SUBDISCUSSION ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_AREA){
				titleText.setText(R.string.L_DISCUSSION_EDIT_DISCUSSION);
				backButton.setText(R.string.L_CANCEL);
			}else{
				backButton.setText(R.string.L_BACK);
			}
			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_AREA){
				titleText.setText(R.string.L_CREATE_NEW_DISCUSSION_AREA);
			}
			saveButton.setText(R.string.L_NEXT);
			LinearLayout.LayoutParams buttonFrameLayoutSubject = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			buttonFrameLayoutSubject.gravity = Gravity.BOTTOM;
			buttonFrame.setLayoutParams(buttonFrameLayoutSubject);
			subjectEdit.requestFocus();
			inputMethodManager.showSoftInput(subjectEdit, 0);
			break;
		// From the message step on, the title gains the subject. For example, a subject of
		// "Parking" in discussion creation shows the L_CREATE_NEW_DISCUSSION text, then ":
		// Parking".
		case EDIT_MESSAGE:
			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_DISCUSSION || 
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_LOCAL_OPINION ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_AREA ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_ADDING_DISCUSSION){
				authorText.setVisibility(View.GONE);
				authorEdit.setVisibility(View.GONE);
			}
			if(rateText != null){
				rateText.setVisibility(View.GONE);
				starRating.setVisibility(View.GONE);
				rateSettingLinear.setVisibility(View.GONE);
			}
			subjectText.setVisibility(View.GONE);
			subjectEdit.setVisibility(View.GONE);
			if((diameterText != null) && (diameterSettingLinear != null)){
				diameterText.setVisibility(View.GONE);
				diameterSettingLinear.setVisibility(View.GONE);
			}
			messageText.setVisibility(View.VISIBLE);
			messageEdit.setVisibility(View.VISIBLE);
			if((colorText != null) && (colorPalette != null) && (colorPalette != null)){
				colorText.setVisibility(View.GONE);
				colorPalette.setVisibility(View.GONE);
				colorPalette2.setVisibility(View.GONE);
			}

			passCheck.setVisibility(View.GONE);
			passEdit.setVisibility(View.GONE);

			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_DISCUSSION){
				titleText.setText(
						clientActivity.getString(R.string.L_CREATE_NEW_DISCUSSION)
						+ ": "
						+ subjectEdit.getText().toString()
				);
			}
			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_ADDING_DISCUSSION){
				titleText.setText(
						clientActivity.getString(R.string.L_DISCUSSION_ADD_SUBDISCUSSION)
						+ ": "
						+ subjectEdit.getText().toString()
				);
			}
			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_LOCAL_OPINION){
				titleText.setText(
						clientActivity.getString(R.string.L_CREATE_NEW_LOCAL_OPINION)
						+ ": "
						+ subjectEdit.getText().toString()
				);
			}
			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_DISCUSSION ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_SUBDISCUSSION ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_AREA){
				titleText.setText(
						clientActivity.getString(R.string.L_DISCUSSION_EDIT_DISCUSSION)
						+ ": "
						+ subjectEdit.getText().toString());
			}

			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_AREA){
				titleText.setText(
						clientActivity.getString(R.string.L_CREATE_NEW_DISCUSSION_AREA)
						+ ": "
						+ subjectEdit.getText().toString());
			}
			saveButton.setText(R.string.L_NEXT);
			backButton.setText(R.string.L_BACK);
			LinearLayout.LayoutParams buttonFrameLayoutMessage = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			buttonFrameLayoutMessage.gravity = Gravity.BOTTOM;
			buttonFrame.setLayoutParams(buttonFrameLayoutMessage);
			messageEdit.requestFocus();
			inputMethodManager.showSoftInput(messageEdit, 0);
			break;
		// The color step has no text field, so the keyboard is hidden and the button frame takes
		// the spare height.
		case EDIT_COLOR:
			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_DISCUSSION || 
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_LOCAL_OPINION ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_AREA ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_ADDING_DISCUSSION){
				authorText.setVisibility(View.GONE);
				authorEdit.setVisibility(View.GONE);
			}
			if(rateText != null){
				rateText.setVisibility(View.GONE);
				starRating.setVisibility(View.GONE);
				rateSettingLinear.setVisibility(View.GONE);
			}
			subjectText.setVisibility(View.GONE);
			subjectEdit.setVisibility(View.GONE);
			if((diameterText != null) && (diameterSettingLinear != null)){
				diameterText.setVisibility(View.GONE);
				diameterSettingLinear.setVisibility(View.GONE);
			}
			messageText.setVisibility(View.GONE);
			messageEdit.setVisibility(View.GONE);
			if((colorText != null) && (colorPalette != null) && (colorPalette2 != null)){
				colorText.setVisibility(View.VISIBLE);
				colorPalette.setVisibility(View.VISIBLE);
				colorPalette2.setVisibility(View.VISIBLE);

				//編集時は現在の色を選択状態にする
				if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_DISCUSSION ||
						clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_AREA){
					// Walks both rows in index order, setting each toggle to whether its color
					// matches. It stops at the first match, leaving later toggles unchanged; if
					// none match, every toggle ends unchecked.
					for(int i = 0; i < colors.length; i++){
						if(i < (colors.length / 2)){
							ToggleButton nowColor = (ToggleButton)colorPalette.getChildAt(i);
							nowColor.setChecked((colors[i] == clientActivity.getDiscussion().getCurrentColor()));
							if(nowColor.isChecked())
								break;
						}else{
							ToggleButton nowColor = (ToggleButton)colorPalette2.getChildAt(i - (colors.length / 2));
							nowColor.setChecked((colors[i] == clientActivity.getDiscussion().getCurrentColor()));
							if(nowColor.isChecked())
								break;
						}
					}

				}
			}

			passCheck.setVisibility(View.GONE);
			passEdit.setVisibility(View.GONE);

			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_DISCUSSION){
				titleText.setText(
						clientActivity.getString(R.string.L_CREATE_NEW_DISCUSSION)
						+ ": "
						+ subjectEdit.getText().toString()
				);
			}
			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_ADDING_DISCUSSION){
				titleText.setText(
						clientActivity.getString(R.string.L_DISCUSSION_ADD_SUBDISCUSSION)
						+ ": "
						+ subjectEdit.getText().toString()
				);
			}
			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_LOCAL_OPINION){
				titleText.setText(
						clientActivity.getString(R.string.L_CREATE_NEW_LOCAL_OPINION)
						+ ": "
						+ subjectEdit.getText().toString()
				);
			}
			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_DISCUSSION ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_SUBDISCUSSION ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_AREA){
				titleText.setText(
						clientActivity.getString(R.string.L_DISCUSSION_EDIT_DISCUSSION)
						+ ": "
						+ subjectEdit.getText().toString());
			}

			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_AREA){
				titleText.setText(
						clientActivity.getString(R.string.L_CREATE_NEW_DISCUSSION_AREA)
						+ ": "
						+ subjectEdit.getText().toString());
			}
			saveButton.setText(R.string.L_NEXT);
			backButton.setText(R.string.L_BACK);
			// Weight 1 with FILL_PARENT makes the button frame take the height left under the
			// palettes, so its bottom-gravity buttons sit at the panel bottom.
			LinearLayout.LayoutParams buttonFrameLayoutColor = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			buttonFrameLayoutColor.gravity = Gravity.BOTTOM;
			buttonFrameLayoutColor.weight = 1.0f;
			buttonFrame.setLayoutParams(buttonFrameLayoutColor);
			// Uses colorText's window token. This step is only reached when the palettes exist.
			inputMethodManager.hideSoftInputFromWindow(
					colorText.getWindowToken(), 0);
			break;
		// Final step: the save button reads L_SAVE, and the keyboard opens only when the checkbox
		// is ticked.
		case EDIT_PASSWORD:
			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_DISCUSSION || 
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_LOCAL_OPINION ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_AREA ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_ADDING_DISCUSSION){
				authorText.setVisibility(View.GONE);
				authorEdit.setVisibility(View.GONE);
			}
			if(rateText != null){
				rateText.setVisibility(View.GONE);
				starRating.setVisibility(View.GONE);
				rateSettingLinear.setVisibility(View.GONE);
			}
			subjectText.setVisibility(View.GONE);
			subjectEdit.setVisibility(View.GONE);
			if((diameterText != null) && (diameterSettingLinear != null)){
				diameterText.setVisibility(View.GONE);
				diameterSettingLinear.setVisibility(View.GONE);
			}
			messageText.setVisibility(View.GONE);
			messageEdit.setVisibility(View.GONE);
			if((colorText != null) && (colorPalette != null) && (colorPalette2 != null)){
				colorText.setVisibility(View.GONE);
				colorPalette.setVisibility(View.GONE);
				colorPalette2.setVisibility(View.GONE);
			}
			passCheck.setVisibility(View.VISIBLE);
			passEdit.setVisibility(View.VISIBLE);

			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_DISCUSSION){
				titleText.setText(
						clientActivity.getString(R.string.L_CREATE_NEW_DISCUSSION)
						+ ": "
						+ subjectEdit.getText().toString()
				);
			}
			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_ADDING_DISCUSSION){
				titleText.setText(
						clientActivity.getString(R.string.L_DISCUSSION_ADD_SUBDISCUSSION)
						+ ": "
						+ subjectEdit.getText().toString()
				);
			}
			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_LOCAL_OPINION){
				titleText.setText(
						clientActivity.getString(R.string.L_CREATE_NEW_LOCAL_OPINION)
						+ ": "
						+ subjectEdit.getText().toString()
				);
			}
			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_DISCUSSION ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_SUBDISCUSSION ||
					clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_AREA){
				titleText.setText(
						clientActivity.getString(R.string.L_DISCUSSION_EDIT_DISCUSSION)
						+ ": "
						+ subjectEdit.getText().toString());
			}

			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_AREA){
				titleText.setText(
						clientActivity.getString(R.string.L_CREATE_NEW_DISCUSSION_AREA)
						+ ": "
						+ subjectEdit.getText().toString());
			}
			saveButton.setText(R.string.L_SAVE);
			backButton.setText(R.string.L_BACK);
			LinearLayout.LayoutParams buttonFrameLayoutPass = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			buttonFrameLayoutPass.gravity = Gravity.BOTTOM;
			buttonFrameLayoutPass.weight = 1.0f;
			buttonFrame.setLayoutParams(buttonFrameLayoutPass);
			// Focus follows the checkbox state, which may have been ticked by the pre-fill in
			// createLayout.
			if(passCheck.isChecked()){
				passEdit.requestFocus();
				inputMethodManager.showSoftInput(passEdit, 0);
			}else{
				passEdit.clearFocus();
				inputMethodManager.hideSoftInputFromWindow(
						passEdit.getWindowToken(), 0);
			}
			break;
		// The rating step shows only the stars. Focus is not moved to any field, and the keyboard
		// is hidden.
		case EDIT_RATE:
			// Only local-opinion creation reaches this step with an author field to hide; in edit
			// mode the field is null.
			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_LOCAL_OPINION){
				authorText.setVisibility(View.GONE);
				authorEdit.setVisibility(View.GONE);
			}
			if(rateText != null){
				rateText.setVisibility(View.VISIBLE);
				starRating.setVisibility(View.VISIBLE);
				rateSettingLinear.setVisibility(View.VISIBLE);
			}
			subjectText.setVisibility(View.GONE);
			subjectEdit.setVisibility(View.GONE);
			if((diameterText != null) && (diameterSettingLinear != null)){
				diameterText.setVisibility(View.GONE);
				diameterSettingLinear.setVisibility(View.GONE);
			}
			messageText.setVisibility(View.GONE);
			messageEdit.setVisibility(View.GONE);
			if((colorText != null) && (colorPalette != null) && (colorPalette2 != null)){
				colorText.setVisibility(View.GONE);
				colorPalette.setVisibility(View.GONE);
				colorPalette2.setVisibility(View.GONE);
			}
			passCheck.setVisibility(View.GONE);
			passEdit.setVisibility(View.GONE);

			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_LOCAL_OPINION){
				titleText.setText(R.string.L_CREATE_NEW_LOCAL_OPINION);
			}
			// For a rated edit this is the first step, so back is labelled cancel.
			if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_DISCUSSION){
				titleText.setText(R.string.L_DISCUSSION_EDIT_DISCUSSION);
				backButton.setText(R.string.L_CANCEL);
			}else{
				backButton.setText(R.string.L_BACK);
			}
			saveButton.setText(R.string.L_NEXT);
			LinearLayout.LayoutParams buttonFrameLayoutRate = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			buttonFrameLayoutRate.gravity = Gravity.BOTTOM;
			buttonFrameLayoutRate.weight = 1.0f;
			buttonFrame.setLayoutParams(buttonFrameLayoutRate);
			// rateText is not null-checked here. This step is only set in modes where createLayout
			// built the rating widgets.
			inputMethodManager.hideSoftInputFromWindow(
					rateText.getWindowToken(), 0);
			break;
		}
	}
	/**
	 * Creates one toggle per entry of getIconColors(). Each toggle shows a colored rectangle as
	 * its top compound drawable and gets a listener bound to its index. The first colors.length /
	 * 2 toggles go to the first row and the rest to the second; for 9 colors that is 4 and 5.
	 */
	public void setColors(){
		final int versionCode = Build.VERSION.SDK_INT;
		colors = clientActivity.getDiscussion().getIconColors();
		// Each toggle is a tenth of the display width wide and half that high, for example 80 by
		// 40 px on an 800 px wide screen.
		final int buttonSize = (int)(display.getWidth() * 0.1);
		// Base swatch unit from width and density, for example 1280 wide at density 1.5 gives 12.8
		// × 1.5 + 0.5 = 19.7, truncated to 19. The non-phone branch then draws bounds (0, 19, 152,
		// 57).
		int colorSizeBase = (int)(display.getWidth() * 0.01 * clientActivity.getResources().getDisplayMetrics().density + 0.5);
		for(int i = 0; i < colors.length; i++){
			ToggleButton tmpToggle = new ToggleButton(mContext);
			LinearLayout.LayoutParams tbLayout = new LinearLayout.LayoutParams(buttonSize, buttonSize / 2);
			tmpToggle.setLayoutParams(tbLayout);
			tmpToggle.setText("");
			tmpToggle.setTextOn("");
			tmpToggle.setTextOff("");

			ShapeDrawable colorSign = new ShapeDrawable(new RectShape());
			// The lowest byte of each color is used as red, the next as green and the third as
			// blue, with a fixed alpha of 200. For example, 0x00FF8040 gives red 0x40, green 0x80,
			// blue 0xFF.
			colorSign.getPaint().setColor(Color.argb(200, colors[i] & 0x000000ff, (colors[i] >>> 8) & 0x000000ff, (colors[i] >>> 16) & 0x000000ff));
			if(isPhoneMode){
				// Phone mode replaces the base with a tenth of the button size, for example 8 for
				// an 80 px button.
				colorSizeBase = (int)(buttonSize * 0.1);
				if(versionCode <= 10){//Gingerbread以前は枠線を付ける
					ShapeDrawable colorSignBorder = new ShapeDrawable(new RectShape());
					colorSignBorder.getPaint().setColor(Color.argb(200, 255, 255, 255));
					colorSignBorder.getPaint().setStyle(Paint.Style.STROKE);
					colorSignBorder.getPaint().setStrokeJoin(Paint.Join.ROUND);

					// With a base of 8 the border covers y 24 to 32 and the swatch y 16 to 24,
					// both 64 px wide. The border is drawn below the text and the swatch above it.
					colorSignBorder.setBounds(0, colorSizeBase * 3, colorSizeBase * 8, colorSizeBase * 4);
					colorSign.setBounds(0, colorSizeBase * 2, colorSizeBase * 8, colorSizeBase * 3);
					tmpToggle.setCompoundDrawables(null, colorSign, null, colorSignBorder);
				}else{
					// With a base of 8 this gives bounds (0, 2, 48, 13), since 2.4 and 13.6 are
					// truncated.
					colorSign.setBounds(0, (int)(colorSizeBase * 0.3), colorSizeBase * 6, (int)(colorSizeBase * 1.7));
					tmpToggle.setCompoundDrawables(null, colorSign, null, null);
				}
			}else{
				colorSign.setBounds(0, colorSizeBase, colorSizeBase * 8, colorSizeBase * 3);
				tmpToggle.setCompoundDrawables(null, colorSign, null, null);
			}

			if(i < (colors.length / 2)){
				colorPalette.addView(tmpToggle);
			}else{
				colorPalette2.addView(tmpToggle);
			}
			// The listener is attached after the toggle is in its row, so its later setChecked
			// calls can look up both rows.
			tmpToggle.setOnCheckedChangeListener(colorCheckedChangeCallback(i));
		}
	}
	/**
	 * Returns a listener that makes its toggle the only checked one and reports its index. Because
	 * the listener copies the index into its own field, listeners created in a loop each keep
	 * their own value.
	 */
	public CompoundButton.OnCheckedChangeListener colorCheckedChangeCallback(int id){
		settingColorId = id;
		return new CompoundButton.OnCheckedChangeListener(){
			private int id = settingColorId;
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// On check, the color is reported with setEditedPointColor, then every other
				// toggle is unchecked. Their own listeners fire with false and re-enable them, so
				// at most one toggle is disabled at a time.
				if(isChecked){
					clientActivity.getDiscussion().setEditedPointColor(id);
					for(int i = 0; i < (colors.length / 2); i++){
						ToggleButton tg = (ToggleButton)colorPalette.getChildAt(i);
						tg.setChecked(i == id);
					}
					// The second row holds the colors from colors.length / 2 on, as setColors
					// split them.
					for(int i = 0; i < colorPalette2.getChildCount(); i++){
						ToggleButton tg = (ToggleButton)colorPalette2.getChildAt(i);
						// For example, with 9 colors and id 6, the second row's index 2 is
						// checked; first-row ids give negative targets, so the whole second row is
						// unchecked.
						tg.setChecked(i == (id - colors.length / 2));
					}
					// Disabling the checked toggle stops a second tap from unchecking it and
					// leaving no color chosen.
					buttonView.setEnabled(false);
				}else{
					buttonView.setEnabled(true);
				}
			}
		};
	}
	/**
	 * Normalises the diameter field and keeps diameterValue, the field and the seek bar in step.
	 * Its own setText call runs the watcher again; that second pass finds the text and value
	 * unchanged and stops, so the two calls do not loop.
	 */
	public TextWatcher diameterChangeCallback(){
		return new TextWatcher(){
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable arg) {
				String diameterString = diameterEdit.getText().toString();
				// An empty field is treated as "0", which then differs from the shown text and is
				// raised to 1, so clearing the field writes "1" back.
				if(diameterString.length() < 1){
					diameterString = "0";
				}else{
					// Leading zeros are stripped, keeping at least one digit, so "007" becomes "7"
					// and "0" stays "0".
					while(diameterString.substring(0, 1).equals("0") && diameterString.length() > 1){
						diameterString = diameterString.substring(1);
					}
					// Three or more digits become "51", which the clamp below lowers to 50; "123"
					// ends as 50.
					if(diameterString.length() > 2){
						diameterString = "51";
					}
				}

				// A rewrite is needed when the normalised text differs from what is shown, even if
				// the number is unchanged, as for "07" with value 7.
				boolean textChanged = !diameterEdit.getText().toString().equals(diameterString);
				int tempValue = Integer.parseInt(diameterString);
				if(diameterValue != tempValue || textChanged){
					// Clamps to 1..50 and writes the result to both widgets. Setting progress
					// fires onProgressChanged, which writes the same text again and returns at
					// once through the unchanged check above.
					if(tempValue < 1)
						tempValue = 1;
					if(tempValue > 50)
						tempValue = 50;
					diameterValue = tempValue;

					diameterEdit.setText(String.valueOf(diameterValue));
					diameterSeek.setProgress(diameterValue);
				}
			}
		};
	}
	/**
	 * Every seek callback copies the current progress into the number field, whose watcher then
	 * clamps it. Dragging to 0 therefore sets the value to 1 and moves the bar back to 1.
	 */
	public SeekBar.OnSeekBarChangeListener diameterSeekCallback(){
		return new SeekBar.OnSeekBarChangeListener(){
			public void onStartTrackingTouch(SeekBar seekBar) {
				Log.v("onStartTrackingTouch()", String.valueOf(seekBar.getProgress()));
				diameterEdit.setText(String.valueOf(seekBar.getProgress()));
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				Log.v("onProgressChanged()", String.valueOf(progress) + ", " + String.valueOf(fromTouch));
				diameterEdit.setText(String.valueOf(seekBar.getProgress()));
			}
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.v("onStopTrackingTouch()", String.valueOf(seekBar.getProgress()));
				diameterEdit.setText(String.valueOf(seekBar.getProgress()));
			}
		};
	}
	/**
	 * Stores the whole-star rating in rateValue and sends it through setRate right away. With a
	 * step size of 1.0, a rating of 3.0 becomes byte 3.
	 */
	public RatingBar.OnRatingBarChangeListener starRateCallback(){
		return new RatingBar.OnRatingBarChangeListener(){
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				float tmp = rating;
				// A cleared rating of 0 is raised to 1, so a submitted rate is never below one
				// star.
				if(rating == 0)
					tmp = 1;
				rateValue = (byte)tmp;
				clientActivity.getDiscussion().setRate(rateValue);
			}
		};
	}
	/**
	 * Opens the keyboard on the first text field of the mode: the author field in the four modes
	 * that create it, otherwise the subject field.
	 */
	public void showKeyboard(){
		InputMethodManager inputMethodManager = (InputMethodManager)clientActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_DISCUSSION ||
				clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_ADDING_DISCUSSION ||
				clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_AREA ||
				clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_CREATING_LOCAL_OPINION)
		{
			authorEdit.clearFocus();
			authorEdit.requestFocus();
			inputMethodManager.showSoftInput(authorEdit, 0);
		}else{
			subjectEdit.clearFocus();
			subjectEdit.requestFocus();
			inputMethodManager.showSoftInput(subjectEdit, 0);
		}
	}
	/**
	 * Shrinks the panel to the visible height minus 20 px while the keyboard is up and a text
	 * field has focus, for example 380 px when visibleHeight is 400. In every other case the panel
	 * fills the parent again; the width stays half the display.
	 */
	public void onKeyboardShown(boolean shown, int visibleHeight){
		FrameLayout.LayoutParams menuFrameLayout;
		if(shown){
			// authorEdit is null-checked because it is absent in editing modes; the other fields
			// always exist after createLayout.
			if( (authorEdit != null && authorEdit.isFocused()) || 
					subjectEdit.isFocused() || 
					messageEdit.isFocused() || 
					passEdit.isFocused() )
				menuFrameLayout = new FrameLayout.LayoutParams(
						display.getWidth() / 2,
						visibleHeight - 20);
			else
				menuFrameLayout = new FrameLayout.LayoutParams(
						display.getWidth() / 2,
						ViewGroup.LayoutParams.FILL_PARENT);
		}else{
			menuFrameLayout = new FrameLayout.LayoutParams(
					display.getWidth() / 2,
					ViewGroup.LayoutParams.FILL_PARENT);
		}
		menuFrameLayout.gravity = Gravity.LEFT | Gravity.TOP;
		menuFrame.setLayoutParams(menuFrameLayout);
	}
	/**
	 * Shows an error dialog whose body is captionStr. The dialog is built inside a Runnable posted
	 * to MainActivity.handler, so creation and display happen when that handler runs it, not
	 * during this call.
	 */
	private synchronized void fillBlankDialog(final String captionStr){
		MainActivity.handler.post(new Runnable() {
			@Override
			public void run() {
				TextView alertCaptionText = new TextView(clientActivity);
				LinearLayout.LayoutParams alertTextLayout = 
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
				alertTextLayout.gravity = Gravity.TOP;
				alertCaptionText.setLayoutParams(alertTextLayout);
				alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				alertCaptionText.setTextAppearance(clientActivity, android.R.style.TextAppearance_Large);

				// The caption TextView is the dialog's whole content; its text is set after the
				// dialog is created, before it is shown.
				final AlertDialog alert = new AlertDialog.Builder(clientActivity).setView(alertCaptionText).create();
				alert.setTitle(R.string.L_ERROR_MESSAGE);
				alertCaptionText.setText(captionStr);
				alert.setButton(clientActivity.getString(R.string.L_BACK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				// The dialog only closes through its back button, which dismisses it; touches
				// outside it do not close it.
				alert.setCanceledOnTouchOutside(false);
				alert.show();
			}
		});
	}
}
