/*
 * Builds a left-side panel for saving a newly recorded movie or editing an existing one, and walks
 * the user through it one step at a time. The caller constructs the dialog, calls createLayout
 * once to build every view and attach the listeners, and then adds the returned frame to its own
 * layout. The inputStatus byte is the single piece of step state: the right and left buttons move
 * it forward or back, and changeStatus redraws the panel for the current step. The movie handler's
 * mode decides whether the icon-position step is shown and which send call is made at the end.
 * Colour choices go to the photo handler as soon as a toggle is checked, while the subject and
 * password are handed to the movie handler only when the last step is confirmed.
 */
package zaltaro.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;

import belsato.client.R;

import zaltaro.MainActivity;
import zaltaro.StoreData;

/**
 * Holds references to all the views so that changeStatus, onKeyboardShown and
 * deleteMovieEditDialog can reach them after createLayout returns. Every view field stays null
 * until createLayout has run.
 */
public class MovieEditDialog {
	// ログ出力用のタグ
	private static final String TAG = "MovieEditDialog.java";

	private Button rightButton;
	private Button leftButton;

	private Display display;

	/**
	 * Packed colour ints from the photo handler. setColors reads the low byte as red, the next
	 * byte as green and the third byte as blue. The list length also fixes how the toggles are
	 * split over the two palette rows.
	 */
	private int[] colors;

	private FrameLayout menuFrame;

	private ImageView menuPanelImage;

	private LinearLayout menuPanelLinear;
	private LinearLayout colorPalette;
	private LinearLayout colorPalette2;
	private FrameLayout buttonFrame;
	private LinearLayout position;

	private TextView subjectText;
	private EditText subjectEdit;
	private TextView positionText;
	private TextView iconPositionText;
	private CheckBox followIconCheck;
	private CheckBox passCheck;
	private EditText passEdit;
	private TextView colorText;
	private TextView amountOfMoveDisplay;
	private SeekBar amountOfMoveSeek;
	private TextView titleText;
	private Button titleWasherButton;
	private LinearLayout titleLinear;
	
	/**
	 * Starts as the title passed to the constructor and is copied into subjectEdit by
	 * createLayout. deleteMovieEditDialog clears it.
	 */
	private String subject = "";
	/**
	 * Set only when the final step is confirmed: the typed text if passCheck is ticked, otherwise
	 * the empty string.
	 */
	private String password;
	private MainActivity mainActivity;
	private Context mainContext;
	/**
	 * Move step for the icon, in tenths of a metre. It starts at 10, which is shown as "1.0 m",
	 * and the seek bar listener keeps it between 1 and 100.
	 */
	private int amountOfChange = 10;
	/**
	 * Hand-off slot used by colorCheckedChangeCallback. The method writes the colour index here
	 * just before the new listener copies it into its own field.
	 */
	private int settingColorId = -1;
	/**
	 * Chosen in createLayout and read by setColors to pick smaller colour swatches on short
	 * screens.
	 */
	private boolean isPhoneMode = false;
	
	/**
	 * Current step of the panel. Only the four constants below are ever assigned, and the first
	 * step is the subject.
	 */
	private byte inputStatus = EDIT_SUBJECT;
	private final static byte EDIT_SUBJECT = 0;
	private final static byte EDIT_COLOR = 1;
	private final static byte EDIT_POSITION = 2;
	private final static byte EDIT_PASSWORD = 3;

	/**
	 * Only stores the activity, using it as both the host and the Context for new views, plus the
	 * initial subject. No views exist until createLayout is called.
	 */
	public MovieEditDialog(MainActivity mAct, String title) {
		mainActivity = mAct;
		mainContext = mainActivity;
		subject = title;
	}

	/**
	 * Builds the whole view tree in a fixed order, because the order of the addView calls sets the
	 * vertical order inside menuPanelLinear. The steps are: title bar, subject, colour rows,
	 * position panel, password, then the button frame. setColors and changeStatus both need views
	 * created earlier in this method, so they must stay where they are.
	 */
	public FrameLayout createLayout() {
		display = mainActivity.getWindowManager().getDefaultDisplay();
		float density = mainActivity.getResources().getDisplayMetrics().density;
		// 128 dp converted to pixels and rounded. For example, with density 2.0 this gives 256 px;
		// on a 720 px tall display one third is 240, so 256 > 240 and phone mode is chosen.
		final int adjustHeight = (int) (128 * density + 0.5f);
		if(adjustHeight > display.getHeight() / 3){
			isPhoneMode = true;
		} else {
			isPhoneMode = false;
		}
		// These stored display sizes are used below only to work out margins and padding as
		// fractions of the screen. For example, 2% of a 1280 px width gives a 25 px margin.
		int displayHeight = StoreData.getDisplayHeight();
		int displayWidth = StoreData.getDisplayWidth();

		FrameLayout.LayoutParams menuFrameLayout;
		FrameLayout.LayoutParams menuPanelImageLayout;
		LinearLayout.LayoutParams textLinearsLayout;
		LinearLayout.LayoutParams titleLinearLayout;
		LinearLayout.LayoutParams titleScrollLayout;
		LinearLayout.LayoutParams washerButtonLayout;
		FrameLayout.LayoutParams titletextLayout;
		LinearLayout.LayoutParams textsLayout;
		LinearLayout.LayoutParams textEditLayout;
		LinearLayout.LayoutParams paletteLayout;
		LinearLayout.LayoutParams positionLayout;

		/*
		 * 全てのメニューを覆う、枠のレイアウト
		 */
		menuFrame = new FrameLayout(mainContext);
		// The panel always takes half the display width at the top-left corner. onKeyboardShown
		// rebuilds these same parameters and changes only the height.
		menuFrameLayout = new FrameLayout.LayoutParams(
				display.getWidth() / 2, ViewGroup.LayoutParams.MATCH_PARENT);
		menuFrameLayout.gravity = Gravity.LEFT | Gravity.TOP;
		menuFrame.setLayoutParams(menuFrameLayout);

		/*
		 * 全てのメニューを覆う背景画像
		 */
		menuPanelImage = new ImageView(mainContext);
		menuPanelImageLayout = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		menuPanelImageLayout.gravity = Gravity.FILL;
		menuPanelImage.setLayoutParams(menuPanelImageLayout);
		menuPanelImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The int overload of setAlpha uses a 0 to 255 scale, so 100 makes the background image
		// about 39% opaque.
		menuPanelImage.setAlpha(100);
		menuPanelImage.setImageResource(R.drawable.toppanel);
		menuFrame.addView(menuPanelImage);

		menuPanelLinear = new LinearLayout(mainContext);
		menuPanelLinear.setOrientation(LinearLayout.VERTICAL);
		textLinearsLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		textLinearsLayout.weight = 1;
		menuPanelLinear.setLayoutParams(textLinearsLayout);
		menuFrame.addView(menuPanelLinear);

		titleLinear = new LinearLayout(mainContext);
		titleLinearLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		titleLinear.setLayoutParams(titleLinearLayout);
		// Alpha 122 of 255 gives a roughly half-transparent black strip behind the title.
		titleLinear.setBackgroundColor(Color.argb(122, 0, 0, 0));
		titleLinear.setOrientation(LinearLayout.HORIZONTAL);
		menuPanelLinear.addView(titleLinear);
		
		HorizontalScrollView titleScroll = new HorizontalScrollView(mainContext);
		titleScrollLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		titleScrollLayout.gravity = Gravity.CENTER_VERTICAL;
		titleScroll.setLayoutParams(titleScrollLayout);
		// The fade at each scroll edge is a tenth of the display width, which hints that a long
		// title can be scrolled sideways.
		titleScroll.setFadingEdgeLength(display.getWidth()/10);
		titleLinear.addView(titleScroll);

		titleText = new TextView(mainContext);
		titletextLayout = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		titletextLayout.gravity = Gravity.CENTER_VERTICAL;
		titleText.setLayoutParams(titletextLayout);
		titleText.setTextAppearance(mainContext,
				android.R.style.TextAppearance_Medium);
		titleText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		// A title drawn in red marks a user whose permission reports admin as 1.
		if(mainActivity.getPermission().getIsAdmin() == 1){
			titleText.setTextColor(Color.RED);
		}
		titleText.setSingleLine();
		titleScroll.addView(titleText);
		
		titleWasherButton = new Button(mainContext);
		washerButtonLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		titleWasherButton.setLayoutParams(washerButtonLayout);
		// INVISIBLE rather than GONE, so the button still takes up its space at the end of the
		// title row.
		titleWasherButton.setVisibility(View.INVISIBLE);
		titleLinear.addView(titleWasherButton);

		subjectText = new TextView(mainContext);
		// This one parameter object is shared by subjectText, colorText, positionText,
		// iconPositionText and passCheck. Changing it changes all five views.
		textsLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		textsLayout.gravity = Gravity.CENTER_VERTICAL;
		subjectText.setLayoutParams(textsLayout);
		subjectText.setText(R.string.L_DISCUSSION_SUBJECT);
		menuPanelLinear.addView(subjectText);

		subjectEdit = new EditText(mainContext);
		textEditLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Weight 1 lets the subject field take the free height in the subject step, which is why
		// changeStatus gives the button frame only WRAP_CONTENT there.
		textEditLayout.weight = 1;
		subjectEdit.setLayoutParams(textEditLayout);
		subjectEdit.setGravity(Gravity.TOP | Gravity.LEFT);
		subjectEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		menuPanelLinear.addView(subjectEdit);

		colorText = new TextView(mainContext);
		colorText.setLayoutParams(textsLayout);
		colorText.setTextAppearance(mainContext,
				android.R.style.TextAppearance_Small);
		colorText.setText(R.string.L_DISCUSSION_COLOR);
		menuPanelLinear.addView(colorText);

		colorPalette = new LinearLayout(mainContext);
		paletteLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		colorPalette.setLayoutParams(paletteLayout);
		colorPalette.setOrientation(LinearLayout.HORIZONTAL);
		// The colour toggles are split over two rows, colorPalette and colorPalette2. setColors
		// fills them and changeStatus shows or hides both together.
		menuPanelLinear.addView(colorPalette);
		
		colorPalette2 = new LinearLayout(mainContext);
		colorPalette2.setLayoutParams(paletteLayout);
		colorPalette2.setOrientation(LinearLayout.HORIZONTAL);
		menuPanelLinear.addView(colorPalette2);

		
		// Must come after both palette rows exist and after display has been set above, because
		// setColors reads both.
		setColors();

		// Checking the first toggle fires the listener that setColors attached. That listener
		// sends colour 0 to the photo handler and disables this toggle, so every new panel starts
		// with colour 0 selected.
		ToggleButton defaultColor = (ToggleButton) colorPalette.getChildAt(0);
		defaultColor.setChecked(true);

		positionText = new TextView(mainContext);
		positionText.setLayoutParams(textsLayout);
		positionText.setTextAppearance(mainContext,
				android.R.style.TextAppearance_Small);
		positionText.setText(R.string.L_ICON_CHANGE_POSITION);
		menuPanelLinear.addView(positionText);

		position = new LinearLayout(mainContext);
		positionLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Weight 1 gives the position panel the free height in its step, in the same way
		// subjectEdit does in the subject step.
		positionLayout.weight = 1;
		position.setLayoutParams(positionLayout);
		position.setOrientation(LinearLayout.VERTICAL);
		position.setGravity(Gravity.CENTER_HORIZONTAL);
		menuPanelLinear.addView(position);
		

		iconPositionText = new TextView(mainContext);
		iconPositionText.setLayoutParams(textsLayout);
		iconPositionText.setTextAppearance(mainContext,
				android.R.style.TextAppearance_Small);
		// The text is two resource strings joined together, the current-position label followed by
		// the fetching message.
		iconPositionText.setText(mainContext
				.getString(R.string.L_ICON_CURRENT_POSITION)
				+ mainContext.getString(R.string.L_ICON_NOW_GETTING_POSITION));
		position.addView(iconPositionText);

		LinearLayout dirButtonLayout = new LinearLayout(mainContext);
		LinearLayout.LayoutParams dirButtonLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		dirButtonLayoutParams.weight = 1;
		dirButtonLayout.setLayoutParams(dirButtonLayoutParams);
		dirButtonLayout.setGravity(Gravity.CENTER);
		position.addView(dirButtonLayout);

		// One parameter object shared by all the direction buttons and both blank spacers, so they
		// all keep their natural size.
		LinearLayout.LayoutParams tmpDirButtonLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		LinearLayout hPosition = new LinearLayout(mainContext);
		LinearLayout.LayoutParams hPositionLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		hPositionLayoutParams.weight = 1;
		hPosition.setLayoutParams(hPositionLayoutParams);
		hPosition.setOrientation(LinearLayout.VERTICAL);
		hPosition.setGravity(Gravity.CENTER_HORIZONTAL);
		dirButtonLayout.addView(hPosition);

		TextView hPositionText = new TextView(mainContext);
		LinearLayout.LayoutParams hPositionTexLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		hPositionText.setLayoutParams(hPositionTexLayout);
		hPositionText.setTextAppearance(mainContext,
				android.R.style.TextAppearance_Medium);
		hPositionText.setText(R.string.L_ICON_POSITION_HORIZONTAL);
		hPosition.addView(hPositionText);

		Button north = new Button(mainContext);
		north.setLayoutParams(tmpDirButtonLayoutParams);
		north.setText("N");
		north.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
			}
		});
		hPosition.addView(north);

		LinearLayout positionMidTier = new LinearLayout(mainContext);
		LinearLayout.LayoutParams positionMidTierLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		positionMidTier.setLayoutParams(positionMidTierLayout);
		hPosition.addView(positionMidTier);

		Button west = new Button(mainContext);
		west.setLayoutParams(tmpDirButtonLayoutParams);
		west.setText("W");
		west.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
			}
		});
		positionMidTier.addView(west);

		// The invisible blank sits between W and E so they line up under N and above S in a cross.
		// INVISIBLE keeps its width, which GONE would remove.
		Button blank = new Button(mainContext);
		blank.setLayoutParams(tmpDirButtonLayoutParams);
		blank.setText("B");
		positionMidTier.addView(blank);
		blank.setVisibility(View.INVISIBLE);

		Button east = new Button(mainContext);
		east.setLayoutParams(tmpDirButtonLayoutParams);
		east.setText("E");
		east.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
			}
		});
		positionMidTier.addView(east);

		Button south = new Button(mainContext);
		south.setLayoutParams(tmpDirButtonLayoutParams);
		south.setText("S");
		south.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
			}
		});
		hPosition.addView(south);

		LinearLayout vPosition = new LinearLayout(mainContext);
		LinearLayout.LayoutParams vPositionLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		vPositionLayoutParams.weight = 1;
		vPosition.setLayoutParams(vPositionLayoutParams);
		vPosition.setOrientation(LinearLayout.VERTICAL);
		vPosition.setGravity(Gravity.CENTER_HORIZONTAL);
		dirButtonLayout.addView(vPosition);

		TextView vPositionText = new TextView(mainContext);
		LinearLayout.LayoutParams vPositionTextLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		vPositionText.setLayoutParams(vPositionTextLayout);
		vPositionText.setTextAppearance(mainContext,
				android.R.style.TextAppearance_Medium);
		vPositionText.setText(R.string.L_ICON_POSITION_VERTICAL);
		vPosition.addView(vPositionText);

		Button upper = new Button(mainContext);
		upper.setLayoutParams(tmpDirButtonLayoutParams);
		upper.setText("↑");
		upper.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
			}
		});
		vPosition.addView(upper);

		// Invisible spacer between the up and down buttons so the vertical column matches the
		// three rows of the cross beside it.
		Button blank2 = new Button(mainContext);
		blank2.setLayoutParams(tmpDirButtonLayoutParams);
		blank2.setText("B");
		blank2.setVisibility(View.INVISIBLE);
		vPosition.addView(blank2);

		Button lower = new Button(mainContext);
		lower.setLayoutParams(tmpDirButtonLayoutParams);
		lower.setText("↓");
		lower.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
			}
		});
		vPosition.addView(lower);

		TextView amountOfMoveText = new TextView(mainContext);
		LinearLayout.LayoutParams amountOfMoveTextParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		amountOfMoveTextParams.setMargins((int)(0.02*displayWidth), (int)(0.007*displayHeight), (int)(0.02*displayWidth), (int)(0.007*displayHeight));
		amountOfMoveText.setLayoutParams(amountOfMoveTextParams);
		amountOfMoveText.setTextAppearance(mainContext, android.R.style.TextAppearance_Small);
		amountOfMoveText.setText(R.string.L_ICON_AMOUNT_OF_MOVE);
		position.addView(amountOfMoveText);

		LinearLayout amountOfMoveEditLayout = new LinearLayout(mainContext);
		LinearLayout.LayoutParams amountOfMoveEditLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		amountOfMoveEditLayout.setLayoutParams(amountOfMoveEditLayoutParams);
		amountOfMoveEditLayout.setOrientation(LinearLayout.HORIZONTAL);
		position.addView(amountOfMoveEditLayout);

		amountOfMoveSeek = new SeekBar(mainContext);
		LinearLayout.LayoutParams amountOfMoveSeekLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		amountOfMoveSeekLayout.weight = 1;
		amountOfMoveSeekLayout.gravity = Gravity.CENTER_VERTICAL;
		amountOfMoveSeek.setLayoutParams(amountOfMoveSeekLayout);
		// Progress runs from 0 to 100 in tenths of a metre, so the bar covers 0.0 to 10.0 m. The
		// listener below raises 0 to 1.
		amountOfMoveSeek.setMax(100);
		amountOfMoveSeek.setProgress(amountOfChange);
		amountOfMoveSeek.setPadding((int)(0.025*displayWidth), 0, (int)(0.025*displayWidth), 0);
		amountOfMoveEditLayout.addView(amountOfMoveSeek);

		amountOfMoveDisplay = new TextView(mainContext);
		LinearLayout.LayoutParams amountOfMoveDisplayLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		amountOfMoveDisplayLayout.gravity = Gravity.CENTER_VERTICAL;
		amountOfMoveDisplayLayout.setMargins(0, 0, (int)(0.02*displayWidth), 0);
		amountOfMoveDisplay.setLayoutParams(amountOfMoveDisplayLayout);
		amountOfMoveDisplay.setGravity(Gravity.RIGHT);
		amountOfMoveDisplay.setTextAppearance(mainContext,
				android.R.style.TextAppearance_Medium);
		// 10 / 10f is 1.0, so the label starts as "1.0 m". Float division keeps the tenths, for
		// example 25 becomes "2.5 m".
		amountOfMoveDisplay.setText(String.valueOf(amountOfChange / 10f) + " m");
		amountOfMoveEditLayout.addView(amountOfMoveDisplay);
		
		FrameLayout buttonLayout = new FrameLayout(mainContext);
		FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Bottom gravity inside the position panel; reset sits at the bottom-left and the
		// move-to-front group at the bottom-right of this frame.
		buttonLayoutParams.gravity = Gravity.BOTTOM;
		buttonLayout.setLayoutParams(buttonLayoutParams);
		position.addView(buttonLayout);
		
		Button reset = new Button(mainContext);
		FrameLayout.LayoutParams resetButtonLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		resetButtonLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
		reset.setLayoutParams(resetButtonLayoutParams);
		reset.setText(R.string.L_RESET);
		reset.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
			}
		});
		buttonLayout.addView(reset);
		
		LinearLayout moveFrontLayout = new LinearLayout(mainContext);
		FrameLayout.LayoutParams moveFrontLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		moveFrontLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		moveFrontLayoutParams.setMargins(0, 0, (int)(0.02*displayWidth), 0);
		moveFrontLayout.setLayoutParams(moveFrontLayoutParams);
		moveFrontLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.addView(moveFrontLayout);
		
		Button moveFront = new Button(mainContext);
		FrameLayout.LayoutParams moveFrontButtonLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		moveFront.setLayoutParams(moveFrontButtonLayoutParams);
		moveFront.setText(R.string.L_ICON_MOVE_TO_FRONT);
		moveFront.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
			}
		});
		moveFrontLayout.addView(moveFront);
		
		followIconCheck = new CheckBox(mainContext);
		FrameLayout.LayoutParams followIconCheckLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		followIconCheck.setLayoutParams(followIconCheckLayoutParams);
		followIconCheck.setTextAppearance(mainContext, android.R.style.TextAppearance_Small);
		followIconCheck.setText(R.string.L_ICON_MOVE_TO_FRONT_FOLLOW);
		followIconCheck.setChecked(false);
		moveFrontLayout.addView(followIconCheck);
		
		passCheck = new CheckBox(mainContext);
		passCheck.setLayoutParams(textsLayout);
		passCheck.setTextAppearance(mainContext,
				android.R.style.TextAppearance_Small);
		passCheck.setText(R.string.L_PARTICIPATE_PASSWORD);
		menuPanelLinear.addView(passCheck);

		passEdit = new EditText(mainContext);
		LinearLayout.LayoutParams passEditLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		passEdit.setLayoutParams(passEditLayout);
		passEdit.setGravity(Gravity.TOP | Gravity.LEFT);
		// The password variation masks the typed characters.
		passEdit.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		menuPanelLinear.addView(passEdit);

		// Holds the right and left step buttons. changeStatus replaces its layout parameters on
		// every step to decide how much height it takes.
		buttonFrame = new FrameLayout(mainContext);
		menuPanelLinear.addView(buttonFrame);

		rightButton = new Button(mainContext);
		FrameLayout.LayoutParams rightButtonLayout = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		rightButtonLayout.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		rightButton.setLayoutParams(rightButtonLayout);
		buttonFrame.addView(rightButton);

		leftButton = new Button(mainContext);
		FrameLayout.LayoutParams leftButtonLayout = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		leftButtonLayout.gravity = Gravity.BOTTOM | Gravity.LEFT;
		leftButton.setLayoutParams(leftButtonLayout);
		buttonFrame.addView(leftButton);

		// 共通設定
		changeStatus();
		
		// Recording mode titles the panel as a save, and any other mode as an edit. Both modes
		// prefill the subject field.
		if(mainActivity.getMovieHandler().getMovieMode() == MovieHandler.MOVIE_STATUS_TAKING_A_MOVIE){
			titleText.setText(R.string.L_MOVIE_SAVE);
			subjectEdit.setText(subject);
		} else {
			titleText.setText(R.string.L_MOVIE_EDIT);
			subjectEdit.setText(subject);
			mainActivity.getMovieHandler().getMovieSelectedBy();
			// passCheck has not been clicked yet, so the password field starts disabled here until
			// the box is ticked.
			passEdit.setEnabled(passCheck.isChecked());
			if(passCheck.isChecked()){
				passEdit.requestFocus();
			}
		}

		// Forward button. Each press moves one step on, and in the password step it sends the
		// data. In recording mode the colour step jumps straight to the password step, because the
		// position step applies only to editing.
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(inputStatus == EDIT_SUBJECT){
					inputStatus = EDIT_COLOR;
					changeStatus();
				} else if(inputStatus == EDIT_COLOR){
					// If the mode is neither recording nor editing, inputStatus stays at the
					// colour step and changeStatus only redraws it.
					if(mainActivity.getMovieHandler().getMovieMode() == MovieHandler.MOVIE_STATUS_TAKING_A_MOVIE){
						inputStatus = EDIT_PASSWORD;
					} else if(mainActivity.getMovieHandler().getMovieMode() == MovieHandler.MOVIE_STATUS_EDITING_MOVIE){
						inputStatus = EDIT_POSITION;
					}
					changeStatus();
				} else if(inputStatus == EDIT_POSITION){
					inputStatus = EDIT_PASSWORD;
					changeStatus();
				} else if(inputStatus == EDIT_PASSWORD){
					// An unticked box always sends an empty password, whatever text remains in
					// passEdit.
					if(passCheck.isChecked()){
						password = passEdit.getText().toString();
					} else {
						password = "";
					}
					// The subject and password are stored on the handler first, because sendMovie
					// and sendEditedData are called with no arguments.
					mainActivity.getMovieHandler().setCreateMovieInfo(subjectEdit.getText().toString(), password);
					try {
						if(mainActivity.getMovieHandler().getMovieMode() == MovieHandler.MOVIE_STATUS_TAKING_A_MOVIE){
							mainActivity.getMovieHandler().sendMovie();
						} else if(mainActivity.getMovieHandler().getMovieMode() == MovieHandler.MOVIE_STATUS_EDITING_MOVIE){
							mainActivity.getMovieHandler().sendEditedData();
						}
					} catch (IOException e) {
						Log.e(TAG, "IOException @ PhotoSender");
					}
				}
				// Runs after every forward press, including the final send, so the soft keyboard
				// never stays open over the next step.
				final InputMethodManager inputMethodManager = (InputMethodManager) mainActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(
						v.getWindowToken(), 0);
			}
		});
		// Back button. In the first step it cancels and asks the activity to remove the movie
		// sender. In the password step it returns to the colour step when recording and to the
		// position step when editing, which mirrors the forward path.
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(inputStatus == EDIT_SUBJECT){
					final InputMethodManager inputMethodManager = (InputMethodManager) mainActivity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(
							v.getWindowToken(), 0);
					mainActivity.deleteMovieSender();
				} else if(inputStatus == EDIT_COLOR){
					inputStatus = EDIT_SUBJECT;
					changeStatus();
				} else if(inputStatus == EDIT_POSITION){
					inputStatus = EDIT_COLOR;
					changeStatus();
				} else if(inputStatus == EDIT_PASSWORD){
					if(mainActivity.getMovieHandler().getMovieMode() == MovieHandler.MOVIE_STATUS_TAKING_A_MOVIE){
						inputStatus = EDIT_COLOR;
					} else if(mainActivity.getMovieHandler().getMovieMode() == MovieHandler.MOVIE_STATUS_EDITING_MOVIE){
						inputStatus = EDIT_POSITION;
					}
					final InputMethodManager inputMethodManager = (InputMethodManager) mainActivity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(
							v.getWindowToken(), 0);
					changeStatus();
				}
			}
		});

		amountOfMoveSeek
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public synchronized void onProgressChanged(
							SeekBar seekBar, int progress, boolean fromUser) {
						if (seekBar != null && fromUser && progress <= 100 && progress >= 0) {
							// 移動量は最低1にする
							if(progress <= 0){
								amountOfChange = 1;
								// A programmatic setProgress reports fromUser as false, so this
								// call does not run the clamp a second time.
								amountOfMoveSeek.setProgress(1);	
							} else {
								amountOfChange = progress;
							}
							amountOfMoveDisplay.setText(String
									.valueOf(amountOfChange / 10.0f)
									+ " m");
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						Log.v("onStopTrackingTouch()",
								String.valueOf(seekBar.getProgress()));
						// Applies the same floor of 1 again when the drag ends, so both the bar
						// and the stored value finish at 1 or more; the label is then refreshed.
						if (seekBar.getProgress() <= 0) {
							seekBar.setProgress(1);
						}
						if (amountOfChange <= 0) {
							amountOfChange = 1;
						}
						amountOfMoveDisplay.setText(String
								.valueOf(amountOfChange / 10.0f)
								+ " m");
					}
				});

		// Ties the password field's enabled state to the box. Clearing focus and then requesting
		// it again moves the focus onto passEdit even if it already held focus; unticking only
		// clears the focus.
		passCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				passEdit.setEnabled(passCheck.isChecked());
				if(passCheck.isChecked()){
					passEdit.clearFocus();
					passEdit.requestFocus();
				} else {
					passEdit.clearFocus();
				}
			}
		});

		return menuFrame;
	}
	
	/**
	 * Shows exactly one input group for the current step and hides the others. It also sets the
	 * title and the button labels and resizes the button frame. The title shows the typed subject
	 * only after the subject step, so it always reflects the latest text.
	 */
	public void changeStatus(){
		switch (inputStatus) {
		case EDIT_SUBJECT:
			subjectText.setVisibility(View.VISIBLE);
			subjectEdit.setVisibility(View.VISIBLE);
			colorText.setVisibility(View.GONE);
			colorPalette.setVisibility(View.GONE);
			colorPalette2.setVisibility(View.GONE);	
			positionText.setVisibility(View.GONE);
			position.setVisibility(View.GONE);
			passCheck.setVisibility(View.GONE);
			passEdit.setVisibility(View.GONE);
			if(mainActivity.getMovieHandler().getMovieMode() == MovieHandler.MOVIE_STATUS_TAKING_A_MOVIE){
				titleText.setText(R.string.L_MOVIE_SAVE);
			} else if(mainActivity.getMovieHandler().getMovieMode() == MovieHandler.MOVIE_STATUS_EDITING_MOVIE){
				titleText.setText(R.string.L_MOVIE_EDIT);
			}
			rightButton.setText(R.string.L_NEXT);
			leftButton.setText(R.string.L_CANCEL);
			// バッファを下側にして全ボタンを表示
			LinearLayout.LayoutParams buttonFrameLayoutSubject = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			buttonFrameLayoutSubject.gravity = Gravity.BOTTOM;
			buttonFrame.setLayoutParams(buttonFrameLayoutSubject);
			break;
		case EDIT_COLOR:
			subjectText.setVisibility(View.GONE);
			subjectEdit.setVisibility(View.GONE);
			colorText.setVisibility(View.VISIBLE);
			colorPalette.setVisibility(View.VISIBLE);
			colorPalette2.setVisibility(View.VISIBLE);	
			mainActivity.getMovieHandler().getMovieMode();
			positionText.setVisibility(View.GONE);
			position.setVisibility(View.GONE);
			passCheck.setVisibility(View.GONE);
			passEdit.setVisibility(View.GONE);
			if(mainActivity.getMovieHandler().getMovieMode() == MovieHandler.MOVIE_STATUS_TAKING_A_MOVIE){
				titleText.setText(mainActivity.getString(R.string.L_MOVIE_SAVE) + ": " + subjectEdit.getText().toString());
			} else if(mainActivity.getMovieHandler().getMovieMode() == MovieHandler.MOVIE_STATUS_EDITING_MOVIE){
				titleText.setText(mainActivity.getString(R.string.L_MOVIE_EDIT) + ": " + subjectEdit.getText().toString());
			}
			rightButton.setText(R.string.L_NEXT);
			leftButton.setText(R.string.L_BACK);
			// バッファを上側にして全ボタンを表示
			LinearLayout.LayoutParams buttonFrameLayoutColor = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			buttonFrameLayoutColor.gravity = Gravity.BOTTOM;
			buttonFrameLayoutColor.weight = 1;
			buttonFrame.setLayoutParams(buttonFrameLayoutColor);
			// Moves focus off the password field so that onKeyboardShown, which checks focus, no
			// longer shrinks the panel for it.
			passEdit.clearFocus();
			colorText.requestFocus();
			break;
		case EDIT_POSITION:
			subjectText.setVisibility(View.GONE);
			subjectEdit.setVisibility(View.GONE);
			colorText.setVisibility(View.GONE);
			colorPalette.setVisibility(View.GONE);
			colorPalette2.setVisibility(View.GONE);	
			positionText.setVisibility(View.VISIBLE);
			position.setVisibility(View.VISIBLE);
			passCheck.setVisibility(View.GONE);
			passEdit.setVisibility(View.GONE);
			// Uses the edit title without a mode check, because only the editing path leads to
			// this step.
			titleText.setText(mainActivity.getString(R.string.L_MOVIE_EDIT) + ": " + subjectEdit.getText().toString());
			rightButton.setText(R.string.L_NEXT);
			leftButton.setText(R.string.L_BACK);
			// 位置パネル用に大きさ変更
			LinearLayout.LayoutParams buttonFrameLayoutPosition = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			buttonFrameLayoutPosition.gravity = Gravity.BOTTOM;
			buttonFrame.setLayoutParams(buttonFrameLayoutPosition);
			break;
		case EDIT_PASSWORD:
			subjectText.setVisibility(View.GONE);
			subjectEdit.setVisibility(View.GONE);
			colorText.setVisibility(View.GONE);
			colorPalette.setVisibility(View.GONE);
			colorPalette2.setVisibility(View.GONE);	
			positionText.setVisibility(View.GONE);
			position.setVisibility(View.GONE);
			passCheck.setVisibility(View.VISIBLE);
			passEdit.setVisibility(View.VISIBLE);
			if(mainActivity.getMovieHandler().getMovieMode() == MovieHandler.MOVIE_STATUS_TAKING_A_MOVIE){
				titleText.setText(mainActivity.getString(R.string.L_MOVIE_SAVE) + ": " + subjectEdit.getText().toString());
			} else if(mainActivity.getMovieHandler().getMovieMode() == MovieHandler.MOVIE_STATUS_EDITING_MOVIE){
				titleText.setText(mainActivity.getString(R.string.L_MOVIE_EDIT) + ": " + subjectEdit.getText().toString());
			}
			rightButton.setText(R.string.L_SAVE);
			leftButton.setText(R.string.L_BACK);
			// バッファを上側にして全ボタンを表示
			LinearLayout.LayoutParams buttonFrameLayoutPass = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			buttonFrameLayoutPass.gravity = Gravity.BOTTOM;
			buttonFrameLayoutPass.weight = 1;
			buttonFrame.setLayoutParams(buttonFrameLayoutPass);
			passCheck.requestFocus();
			break;
		default:
			break;
		}
	}

	/**
	 * Creates one toggle per packed colour, each 10% of the display width wide and half that high.
	 * For example, a 1280 px width gives 128 x 64 toggles. The first half of the list goes in the
	 * first row and the rest in the second; with seven colours, 7 / 2 = 3, so indices 0 to 2 go up
	 * top and 3 to 6 below.
	 */
	public void setColors(){
		final int versionCode = Build.VERSION.SDK_INT;
		colors = mainActivity.getPhotoHandler().getIconColors();
		final int buttonSize = (int)(display.getWidth()*0.1);
		float density = mainActivity.getResources().getDisplayMetrics().density;
		// Swatch unit outside phone mode: 1% of the width scaled by density and rounded. With
		// width 1280 and density 2, 12.8 * 2 + 0.5 = 26.1 becomes 26, giving bounds of 0, 26, 208,
		// 78.
		int colorSizeBase = (int)((display.getWidth()*0.01)*density + 0.5f);
		for (int i = 0; i < colors.length; i++) {
			ToggleButton tmpToggle = new ToggleButton(mainContext);
			LinearLayout.LayoutParams tbLayout = new LinearLayout.LayoutParams(
					buttonSize, buttonSize/2);
			tmpToggle.setLayoutParams(tbLayout);
			tmpToggle.setText("");
			tmpToggle.setTextOn("");
			tmpToggle.setTextOff("");
			ShapeDrawable colorSign = new ShapeDrawable(new RectShape());
			colorSign
					.getPaint()
					.setColor(
							Color.argb(200, colors[i] & 0xff,
									(colors[i] >>> 8) & 0xff,
									(colors[i] >>> 16) & 0xff));
			if(isPhoneMode){
				// Phone mode replaces the unit with a tenth of the button size. With 128 px
				// buttons this is 12, so on newer systems the bounds are 0, 3, 72, 20.
				colorSizeBase = (int)(buttonSize*0.1);
				// On SDK level 10 and below a white outline strip is drawn as the bottom compound
				// drawable under the colour strip. With unit 12 the colour strip spans 24 to 36
				// and the outline spans 36 to 48.
				if(versionCode <= 10){
					ShapeDrawable colorSignBorder = new ShapeDrawable(new RectShape());
					colorSignBorder
					.getPaint()
					.setColor(
							Color.argb(200, 255, 255, 255));
					colorSignBorder.getPaint().setStyle(Paint.Style.STROKE);
					colorSignBorder.getPaint().setStrokeJoin(Paint.Join.ROUND);
					colorSignBorder.setBounds(0, colorSizeBase*3, colorSizeBase*8, colorSizeBase*4);
					colorSign.setBounds(0, colorSizeBase*2, colorSizeBase*8, colorSizeBase*3);
					tmpToggle.setCompoundDrawables(null, colorSign, null, colorSignBorder);
				} else {
					colorSign.setBounds(0, (int)(colorSizeBase*0.3), colorSizeBase*6, (int)(colorSizeBase*1.7));
					tmpToggle.setCompoundDrawables(null, colorSign, null, null);
				}
			} else {
				colorSign.setBounds(0, colorSizeBase, colorSizeBase*8, colorSizeBase*3);
				tmpToggle.setCompoundDrawables(null, colorSign, null, null);
			}
			if(i < colors.length / 2){
				colorPalette.addView(tmpToggle);
			} else {
				colorPalette2.addView(tmpToggle);
			}
			
			// Each toggle gets its own listener that carries its index, so a check can report
			// which colour was picked.
			tmpToggle.setOnCheckedChangeListener(colorCheckedChangeCallback(i));
		}
	}

	/**
	 * Writes the index to settingColorId and builds a listener whose field initializer copies it
	 * back immediately. Each listener therefore keeps the index it was created with, even after
	 * the next call overwrites the shared field.
	 */
	public OnCheckedChangeListener colorCheckedChangeCallback(final int id) {
		settingColorId = id;
		return new OnCheckedChangeListener() {
			int id = settingColorId;
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checking reports the index to the photo handler and then sets every toggle in
				// both rows so that only the one matching the index stays checked.
				if(isChecked){
					mainActivity.getPhotoHandler().setEditedPointColor(id);
					// Child i of the first row stands for color i; child i of the second row is
					// checked only when id equals i + colors.length / 2, so with ten colors the
					// rows cover 0 to 4 and 5 to 9. The toggle that was checked before gets unchecked and is
					// re-enabled through the else branch.
					for(int i = 0; i < colors.length / 2; i++){
						ToggleButton tg = (ToggleButton)colorPalette.getChildAt(i);
						tg.setChecked(i == id);
					}
					for(int i = 0; i < colorPalette2.getChildCount(); i++){
						ToggleButton tg = (ToggleButton)colorPalette2.getChildAt(i);
						tg.setChecked(i == id - colors.length / 2);
					}
					// Disabling the checked toggle stops the user from tapping it off, so one
					// colour always stays selected.
					buttonView.setEnabled(false);
				} else {
					buttonView.setEnabled(true);
				}
			}
		};
	}

	/**
	 * Clearing and then requesting focus makes subjectEdit the focused view even if it already
	 * held focus. Flag 0 asks for the keyboard with no extra options.
	 */
	public void showKeyboard(){
		subjectEdit.clearFocus();
		subjectEdit.requestFocus();
		final InputMethodManager inputMethodManager = (InputMethodManager) mainActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(subjectEdit, 0);
	}
	
	
	/**
	 * Called from outside with the keyboard state and the visible height in pixels. The panel
	 * shrinks only while the keyboard is up and one of the two text fields has focus. For example,
	 * a visible height of 400 gives a 380 px tall panel, which stays half the display wide.
	 */
	public void onKeyboardShown(boolean shown, int visibleHeight){
		android.widget.FrameLayout.LayoutParams menuFrameLayout;
		if(shown){
			if(subjectEdit.isFocused() || passEdit.isFocused()){
				menuFrameLayout = new FrameLayout.LayoutParams(
						display.getWidth() / 2, visibleHeight - 20);
			} else {
				menuFrameLayout = new FrameLayout.LayoutParams(
						display.getWidth() / 2, ViewGroup.LayoutParams.MATCH_PARENT);
			}
		} else {
			menuFrameLayout = new FrameLayout.LayoutParams(
					display.getWidth() / 2, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		menuFrameLayout.gravity = Gravity.LEFT | Gravity.TOP;
		menuFrame.setLayoutParams(menuFrameLayout);
	}
	
	/**
	 * Clears the entered values, empties the frame and detaches it from the given parent.
	 * menuFrame is null afterwards, so createLayout must build a new panel before onKeyboardShown
	 * is called again.
	 */
	public void deleteMovieEditDialog(ViewGroup parentView){
		subject = "";
		password = "";
		menuFrame.removeAllViews();
		parentView.removeView(menuFrame);
		menuFrame = null;
	}

}
