/*
 * Builds a half-screen side panel that lists a chain of forum discussions and can swap that list
 * for a three-step area editor covering diameter, color and password. createLayout must run first:
 * it builds every view, fills the list by walking the linked discussions held by the activity's
 * Discussion object, and wires all listeners, and every other method reads the fields it sets.
 * Picking a row maps the row id back to its discussion and starts a download through
 * updateCurrentDiscussion. The editor's OK and Cancel buttons move the inputStatus field forward
 * or back, and changeStatus shows only the widgets of the current step. Edits reach the Discussion
 * object through setEditAreaInfo followed by updateAreaDiameter, saveAreaEditor or
 * cancelAreaEditor.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;

import belsato.client.R;

import zaltaro.Discussion;
import zaltaro.ForumDiscussion;
import zaltaro.MainActivity;

public class DiscussionAreaViewerLayer {
	private FrameLayout menuFrame;
	private ImageView menuPanelImage;
	private LinearLayout menuPanelLinear;
	private LinearLayout titleLinear;
	private TextView titleText;
	private Button washerButton;
	private ListView discussionList;
	private FrameLayout menuViewFrame;
	private Button addButton;
	private Button editButton;
	private Display display;
	/**
	 * Starts as the head of the participate chain. A row click points it at the chosen discussion,
	 * and after a download attempt it is replaced by whatever the Discussion object reports as
	 * current.
	 */
	private ForumDiscussion currentDiscussion;

	private Context myCtx;

	/**
	 * Icon colors loaded in setColors. The first colors.length / 2 entries (rounded down) get
	 * toggles in colorPalette and the rest in colorPalette2, so an index maps to a child of one
	 * row or the other.
	 */
	private int[] colors;
	/**
	 * Written only by colorCheckedChangeCallback, which stores the index here just before the new
	 * listener copies it into its own id field.
	 */
	private int settingColorId = -1;
	/**
	 * Diameter in seek bar units, shown with an " m" suffix. The seek bar allows 0 to 50, but the
	 * handlers raise 0 to 1.
	 */
	private int diameterValue = 10;
	private LinearLayout editorLinear;
	private LinearLayout colorPalette;
	private LinearLayout colorPalette2;
	private LinearLayout diameterEditLinear;
	private SeekBar diameterSeek;
	private CheckBox passCheck;
	private EditText passEdit;
	private TextView diameterText;
	private TextView diameterDisplay;
	private TextView colorText;
	protected Button saveButton;
	private Button cancelButton;
	private MainActivity clientActivity;
	private boolean isPhoneMode = false;

	/**
	 * Steps of the editor, held in inputStatus. OK moves diameter, then color, then password, then
	 * saves; Cancel moves back one step and leaves the editor from the diameter step.
	 */
	private static final byte EDIT_DIAMETER = 0;
	private static final byte EDIT_COLOR = 1;
	private static final byte EDIT_PASSWORD = 2;
	private byte inputStatus = EDIT_DIAMETER;
	/**
	 * Diameter captured when switchEdit opens the editor, and written back into diameterValue when
	 * the editor is cancelled from the diameter step.
	 */
	private int backupDiameterValue;

	private FrameLayout buttonsFrame;

	public ListView getDiscussionList() {
		return discussionList;
	}

	/**
	 * Resyncs the seek bar with diameterValue without changing the text beside it; diameterSeek
	 * exists only after createLayout.
	 */
	public void setSeekBarValue() {
		diameterSeek.setProgress(diameterValue);
	}

	/**
	 * setAlpha(int) on ImageView is deprecated, hence the suppression. clientActivity and every
	 * widget field are assigned only here, so this must run before any other method of the class.
	 */
	@SuppressWarnings("deprecation")
	public FrameLayout createLayout(final Context ctx, final MainActivity mA) {
		this.clientActivity = mA;
		
		WindowManager wm = clientActivity.getWindowManager();
		display = wm.getDefaultDisplay();
		currentDiscussion = null;
		myCtx = ctx;
		
		LinearLayout.LayoutParams tmpLayout;
		// Read before the seek bar is built so that setProgress below shows the stored diameter.
		diameterValue = clientActivity.getDiscussion().getAreaDiameter();

		currentDiscussion = clientActivity.getDiscussion()
				.getParticipateDiscussion();
		menuFrame = new FrameLayout(ctx);
		// Half the display width, full height, pinned top left; onKeyboardShown rebuilds params of
		// this same shape.
		FrameLayout.LayoutParams menuFrameLayout = new FrameLayout.LayoutParams(
				display.getWidth() / 2, LayoutParams.MATCH_PARENT);
		menuFrameLayout.gravity = Gravity.TOP | Gravity.LEFT;
		menuFrame.setLayoutParams(menuFrameLayout);
		// Returning true consumes every touch on the panel, so touches do not pass through to
		// views beneath it.
		menuFrame.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		menuPanelImage = new ImageView(ctx);
		FrameLayout.LayoutParams menuPanelImageLayout = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		menuPanelImageLayout.gravity = Gravity.BOTTOM | Gravity.FILL;
		menuPanelImage.setLayoutParams(menuPanelImageLayout);
		menuPanelImage.setImageResource(R.drawable.toppanel);
		menuPanelImage.setScaleType(ScaleType.CENTER_CROP);
		// On the 0 to 255 scale, 100 makes the background image translucent.
		menuPanelImage.setAlpha(100);
		menuFrame.addView(menuPanelImage);

		// 要素、FrameLayout
		menuPanelLinear = new LinearLayout(ctx);
		menuPanelLinear.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams menuPanelLinearLayout = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		menuPanelLinearLayout.gravity = Gravity.CENTER;
		menuPanelLinear.setLayoutParams(menuPanelLinearLayout);
		menuFrame.addView(menuPanelLinear);

		// タイトルのリニアレイアウト
		titleLinear = new LinearLayout(ctx);
		titleLinear.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams titleLinearLayout = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleLinear.setLayoutParams(titleLinearLayout);
		titleLinear.setBackgroundColor(Color.argb(122, 0, 0, 0));
		menuPanelLinear.addView(titleLinear);

		HorizontalScrollView titleScroll = new HorizontalScrollView(ctx);
		LinearLayout.LayoutParams titleScrollLayout = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		titleScrollLayout.gravity = Gravity.CENTER_VERTICAL;
		titleScroll.setLayoutParams(titleScrollLayout);
		// Fade edge of one tenth of the display width, so a long title fades at the ends while it
		// scrolls sideways.
		titleScroll.setFadingEdgeLength(display.getWidth() / 10);
		titleLinear.addView(titleScroll);

		titleText = new TextView(ctx);
		FrameLayout.LayoutParams titletextLayout = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titletextLayout.gravity = Gravity.CENTER_VERTICAL;
		titleText.setLayoutParams(titletextLayout);
		titleText.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
		titleText.setTypeface(Typeface
				.create(Typeface.DEFAULT, Typeface.BOLD));
		// Admins, those whose getIsAdmin() returns 1, see the title in red.
		if (clientActivity.getPermission().getIsAdmin() == 1)
			titleText.setTextColor(Color.RED);
		titleText.setSingleLine();
		titleText.setText(R.string.L_DISCUSSION_AREA_SELECT);
		titleScroll.addView(titleText);

		washerButton = new Button(ctx);
		LinearLayout.LayoutParams washerButtonLayout = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		washerButton.setLayoutParams(washerButtonLayout);
		// INVISIBLE rather than GONE, so the button still takes up its space in the title row.
		washerButton.setVisibility(View.INVISIBLE);
		titleLinear.addView(washerButton);

		discussionList = new ListView(ctx);
		LinearLayout.LayoutParams discussionListLayout = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Weight 2 lets the list take the spare height in menuPanelLinear ahead of the rows that
		// follow.
		discussionListLayout.weight = 2;
		discussionList.setLayoutParams(discussionListLayout);
		discussionList.setScrollingCacheEnabled(false);

		// Each discussion in the chain becomes one row, in chain order via getNextDiscussion. The
		// head therefore sits at position 0, which the click handler relies on for its root check.
		// A null head leaves the list empty.
		ForumDiscussion current = currentDiscussion;
		CollaborationListItemAdapter discussionDataListArray = new CollaborationListItemAdapter(ctx,
				R.layout.menu_row);
		while (current != null) {
			String author = current.getAuthor();
			// A null or empty author is shown as the localized anonymous label.
			if (author == null || author.length() == 0){
				author = clientActivity.getString(R.string.L_ANONYMOUS);
			}
			discussionDataListArray.add(new CollaborationListItem(current
					.getTitle(), author, current.getDate(),
					(byte) 0, current.getID()));
			current = current.getNextDiscussion();
		}
		discussionList.setAdapter(discussionDataListArray);
		menuPanelLinear.addView(discussionList);

		// フレーム2
		menuViewFrame = new FrameLayout(ctx);
		LinearLayout.LayoutParams menuViewerLinearLayout = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		menuViewFrame.setLayoutParams(menuViewerLinearLayout);
		menuPanelLinear.addView(menuViewFrame);
		// 左ボタン
		addButton = new Button(ctx);
		FrameLayout.LayoutParams leftButtonLayout = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		leftButtonLayout.gravity = Gravity.BOTTOM | Gravity.LEFT;
		addButton.setLayoutParams(leftButtonLayout);
		addButton.setText(R.string.L_DISCUSSION_ADD_SUBDISCUSSION);
		menuViewFrame.addView(addButton);

		// 右ボタン
		editButton = new Button(ctx);
		FrameLayout.LayoutParams rightButtonLayout = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rightButtonLayout.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		editButton.setText(R.string.L_DISCUSSION_EDIT_AREA);
		editButton.setLayoutParams(rightButtonLayout);
		menuViewFrame.addView(editButton);

		// 編集リニア
		editorLinear = new LinearLayout(ctx);
		editorLinear.setOrientation(LinearLayout.VERTICAL);
		tmpLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		editorLinear.setLayoutParams(tmpLayout);
		menuPanelLinear.addView(editorLinear);

		// 直径に関するテキスト
		diameterText = new TextView(ctx);
		LinearLayout.LayoutParams textsLayout = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textsLayout.gravity = Gravity.CENTER_VERTICAL;
		diameterText.setLayoutParams(textsLayout);
		diameterText.setTextAppearance(ctx,
				android.R.style.TextAppearance_Small);
		diameterText.setText(R.string.L_DISCUSSION_DIAMETER);
		editorLinear.addView(diameterText);

		// 直径のリニア
		diameterEditLinear = new LinearLayout(ctx);
		diameterEditLinear.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams diameterSettingLinearLayout = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		diameterEditLinear.setLayoutParams(diameterSettingLinearLayout);
		editorLinear.addView(diameterEditLinear);

		diameterSeek = new SeekBar(ctx);
		LinearLayout.LayoutParams diameterSeekLayout = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		diameterSeekLayout.weight = 1;
		diameterSeekLayout.gravity = Gravity.CENTER_VERTICAL;
		diameterSeek.setLayoutParams(diameterSeekLayout);
		// Max 50; with the clamping of 0 to 1 in the listener, user-chosen values end up between 1
		// and 50.
		diameterSeek.setMax(50);
		diameterSeek.setProgress(diameterValue);
		diameterSeek.setPadding(15, 0, 15, 0);
		diameterEditLinear.addView(diameterSeek);

		diameterDisplay = new TextView(ctx);
		// 64 dp converted to pixels with rounding: at density 2.0, 64 * 2.0 + 0.5 = 128.5, which
		// truncates to 128 px.
		LinearLayout.LayoutParams diameterTextLayout = new LinearLayout.LayoutParams(
				(int) (64 * clientActivity.getResources().getDisplayMetrics().density + 0.5f),
				LayoutParams.WRAP_CONTENT);
		diameterTextLayout.gravity = Gravity.CENTER_VERTICAL;
		diameterDisplay.setGravity(Gravity.RIGHT);
		diameterDisplay.setTextAppearance(ctx,
				android.R.style.TextAppearance_Medium);
		diameterDisplay.setLayoutParams(diameterTextLayout);
		diameterDisplay.setText(String.valueOf(diameterValue) + " m");
		diameterEditLinear.addView(diameterDisplay);

		colorText = new TextView(ctx);
		// The same LayoutParams object is shared by diameterText, colorText and passCheck, so
		// changing it affects all three.
		colorText.setLayoutParams(textsLayout);
		colorText.setTextAppearance(ctx,
				android.R.style.TextAppearance_Small);
		colorText.setText(R.string.L_DISCUSSION_COLOR);
		editorLinear.addView(colorText);

		// パレット
		colorPalette = new LinearLayout(ctx);
		LinearLayout.LayoutParams paletteLayout = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		colorPalette.setLayoutParams(paletteLayout);
		colorPalette.setOrientation(LinearLayout.HORIZONTAL);
		editorLinear.addView(colorPalette);

		colorPalette2 = new LinearLayout(ctx);
		colorPalette2.setLayoutParams(paletteLayout);
		colorPalette2.setOrientation(LinearLayout.HORIZONTAL);
		editorLinear.addView(colorPalette2);
		// Must run after both palette rows exist, because it appends one toggle per color to them.
		setColors();

		passCheck = new CheckBox(ctx);
		passCheck.setLayoutParams(textsLayout);
		passCheck.setTextAppearance(ctx,
				android.R.style.TextAppearance_Small);
		passCheck.setChecked(false);
		passCheck.setText(R.string.L_PARTICIPATE_PASSWORD);
		editorLinear.addView(passCheck);

		passEdit = new EditText(ctx);
		LinearLayout.LayoutParams passEditLayout = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		passEdit.setLayoutParams(passEditLayout);
		passEdit.setGravity(Gravity.TOP | Gravity.LEFT);
		// Starts disabled and holds the current point password; the checkbox listener and
		// switchEdit toggle its enabled state.
		passEdit.setEnabled(false);
		passEdit.setText(clientActivity.getDiscussion()
				.getPointPassword());
		passEdit.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		editorLinear.addView(passEdit);

		buttonsFrame = new FrameLayout(ctx);
		LinearLayout.LayoutParams buttonFrameLayout = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		buttonFrameLayout.gravity = Gravity.BOTTOM;
		// Weight 1 makes this frame fill the rest of the editor's height, so OK and Cancel sit at
		// the bottom.
		buttonFrameLayout.weight = 1;
		buttonsFrame.setLayoutParams(buttonFrameLayout);
		editorLinear.addView(buttonsFrame);

		// 右ボタン
		saveButton = new Button(ctx);
		// Reuses the LayoutParams objects of the edit and add buttons, so Save sits bottom right
		// and Cancel bottom left.
		saveButton.setLayoutParams(rightButtonLayout);
		saveButton.setText(R.string.L_OK);
		buttonsFrame.addView(saveButton);

		// 左ボタン
		cancelButton = new Button(ctx);
		cancelButton.setLayoutParams(leftButtonLayout);
		cancelButton.setText(R.string.L_CANCEL);
		buttonsFrame.addView(cancelButton);
		
		/*
		 * 書き込み許可済みか否かのチェック
		 */
		if (clientActivity.getProject().getForumReadOnly() == 0
				|| clientActivity.getPermission().adminCheck()) {
			// 書き込み許可済み
			addButton.setEnabled(true);
			editButton.setEnabled(true);
		} else {
			// 書き込み不可
			addButton.setEnabled(false);
			editButton.setEnabled(false);
		}
		editorLinear.setVisibility(View.GONE);

		discussionList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListView listView = (ListView) parent;
				listView.clearFocus();
				// The id comes from the row object itself, not from the position, so the lookup
				// below stays correct whatever order the adapter holds.
				int item = ((CollaborationListItem) listView
						.getItemAtPosition(position)).id;

				// The clicked row is matched by id to its discussion in the chain. If nothing
				// matches, currentDiscussion is left unchanged.
				ForumDiscussion search = clientActivity.getDiscussion().getParticipateDiscussion();

				while (search != null) {
					if (item == search.getID()) {
						currentDiscussion = search;
						break;
					}
					search = search.getNextDiscussion();
				}
				if (position == 0) {// フォームのルートディスカッションは0（画面上の１）番目に表示されるので 保存閲覧中のディスカッションがルートディスカッションならばtrueにする。
					clientActivity.getDiscussion().setRootCheck(true);
				} else {
					clientActivity.getDiscussion().setRootCheck(false);
				}

				// エリアビューアーフレームの破棄
				clientActivity.getDiscussion().getAreaViewerFrame()
						.setVisibility(View.INVISIBLE);
				clientActivity.getDiscussion().destroyDiscAreaViewerFrame();
				clientActivity.getDiscussion().createForumWaitFrame();
			
				clientActivity.getDiscussion().setDiscussionMode((byte) 17);
				updateCurrentDiscussion();
			}
		});

		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sets mode 10 and the add status before initAddingDiscussionMode.
				clientActivity.getDiscussion().setDiscussionMode((byte) 10);
				clientActivity.getDiscussion().setViewerStatus(Discussion.DISC_STATUS_ADD_DISCUSSION);
				clientActivity.getDiscussion().initAddingDiscussionMode();
			}
		});

		editButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clientActivity.getDiscussion().setViewerStatus(Discussion.DISC_STATUS_EDIT_DIAMETER);
				// The editor opens directly when the point has no password or
				// permissionsCheckPassword returns 1 for it; otherwise the password frame is
				// created instead of opening the editor.
				if (clientActivity.getDiscussion()
						.getPointPassword().equals("")
						|| clientActivity.getPermission()
								.permissionsCheckPassword(
										clientActivity.getDiscussion()
												.getPointPassword()) == 1) {
					switchEdit();
				} else {
					clientActivity.getDiscussion().createDiscPassFrame();
				}
			}
		});

		passCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field's enabled state follows the checkbox. When checked, focus moves to the
				// field and the soft keyboard is requested; when unchecked, focus is only cleared.
				passEdit.setEnabled(passCheck.isChecked());
				if (passCheck.isChecked()) {
					passEdit.clearFocus();
					passEdit.requestFocus();
					InputMethodManager inputMethodManager = (InputMethodManager) clientActivity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(passEdit, 0);
				} else {
					passEdit.clearFocus();
				}
			}
		});

		diameterSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Raising the flag lets exactly one of the handlers below send an update:
				// whichever finds the flag true clears it before sending.
				clientActivity.getDiscussion().setDiameterEditable(true);
			}

			@Override
			synchronized public void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromTouch) {
				if (seekBar != null) {
					// Only user drags within 0 to 50 are handled. A drag to 0 is stored and shown
					// as 1 ("1 m"), and the programmatic setProgress(1) comes back with fromTouch
					// false, so it is ignored.
					if (fromTouch && progress <= 50 && progress >= 0) {
						if (progress <= 0) {
							diameterValue = 1;
							diameterSeek.setProgress(1);
						} else {
							diameterValue = progress;
						}
						diameterDisplay.setText(String
								.valueOf(diameterValue) + " m");
						if (clientActivity.getDiscussion()
								.getDiameterEditable()) {
							clientActivity.getDiscussion()
									.setDiameterEditable(false);
							clientActivity
									.getDiscussion()
									.setDiscussionMode((byte) 6);
							// When the box is checked, the password sent is the stored point
							// password, not the text currently in passEdit.
							if (passCheck.isChecked()) {
								clientActivity.getDiscussion()
										.setEditAreaInfo(
												clientActivity.getDiscussion()
														.getPointPassword(),
												diameterValue);
							} else {
								clientActivity.getDiscussion()
										.setEditAreaInfo("", diameterValue);
							}
							// An IOException is only printed; the shown value stays changed.
							try {
								clientActivity.getDiscussion()
										.updateAreaDiameter();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.v("onStopTrackingTouch()",
						String.valueOf(seekBar.getProgress()));

				// Repeats the clamp to 1 and sends the update if the flag is still true, as after
				// a tap that produced no progress change.
				if (seekBar.getProgress() <= 0) {
					seekBar.setProgress(1);
				}
				if (diameterValue <= 0) {
					diameterValue = 1;
				}
				diameterDisplay.setText(String
						.valueOf(diameterValue) + " m");
				if (clientActivity.getDiscussion()
						.getDiameterEditable()) {
					clientActivity.getDiscussion()
							.setDiameterEditable(false);
					clientActivity
							.getDiscussion()
							.setDiscussionMode((byte) 6);
					if (passCheck.isChecked()) {
						clientActivity.getDiscussion()
								.setEditAreaInfo(
										clientActivity.getDiscussion()
												.getPointPassword(),
										diameterValue);
					} else {
						clientActivity.getDiscussion()
								.setEditAreaInfo("", diameterValue);
					}
					try {
						clientActivity.getDiscussion()
								.updateAreaDiameter();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});

		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK advances one step, and from the password step it saves.
				switch (inputStatus) {
				case EDIT_DIAMETER:
					inputStatus = EDIT_COLOR;
					changeStatus();
					break;
				case EDIT_COLOR:
					inputStatus = EDIT_PASSWORD;
					changeStatus();
					break;
				case EDIT_PASSWORD:
					clientActivity.getDiscussion().setViewerStatus(Discussion.DISC_STATUS_EDIT_DIAMETER);
					while (!clientActivity.getDiscussion()
							.getDiameterEditable())
						;
					clientActivity.getDiscussion()
							.setDiameterEditable(false);
					clientActivity
							.getDiscussion()
							.setDiscussionMode((byte) 6);

					// On save, the password sent is the typed text when the box is checked, and
					// the empty string otherwise.
					if (passCheck.isChecked()) {
						clientActivity.getDiscussion()
								.setEditAreaInfo(
										passEdit.getText().toString(),
										diameterValue);
					} else {
						clientActivity.getDiscussion()
								.setEditAreaInfo("", diameterValue);
					}
					try {
						clientActivity.getDiscussion()
								.saveAreaEditor();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Returns to the list view: editor hidden, list and buttons shown, title
					// reset, keyboard hidden, help refreshed. inputStatus stays at the password
					// step until switchEdit resets it.
					discussionList.setEnabled(true);
					titleText
							.setText(R.string.L_DISCUSSION_AREA_SELECT);
					editorLinear.setVisibility(View.GONE);
					discussionList.setVisibility(View.VISIBLE);
					menuViewFrame.setVisibility(View.VISIBLE);
					InputMethodManager inputMethodManager = (InputMethodManager) clientActivity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(
							v.getWindowToken(), 0);
					MainActivity.updateHELP();
					break;
				}
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// From the diameter step Cancel leaves the editor; from later steps it moves back
				// one step.
				switch (inputStatus) {
				case EDIT_DIAMETER:
					clientActivity.getDiscussion().setViewerStatus(Discussion.DISC_STATUS_EDIT_DIAMETER);
					while (!clientActivity.getDiscussion()
							.getDiameterEditable())
						;
					clientActivity.getDiscussion()
							.setDiameterEditable(false);
					clientActivity
							.getDiscussion()
							.setDiscussionMode((byte) 6);

					// The stored point password and the current diameterValue are sent before
					// cancelAreaEditor. diameterValue takes the backup only after that call
					// returns.
					clientActivity.getDiscussion()
							.setEditAreaInfo(
									clientActivity.getDiscussion()
											.getPointPassword(),
									diameterValue);
					try {
						clientActivity.getDiscussion()
								.cancelAreaEditor();
					} catch (IOException e) {
						e.printStackTrace();
						Log.e("[cancel]", "miss!!");
					}
					diameterValue = backupDiameterValue;
					discussionList.setEnabled(true);
					titleText
							.setText(R.string.L_DISCUSSION_AREA_SELECT);
					editorLinear.setVisibility(View.GONE);
					discussionList.setVisibility(View.VISIBLE);
					menuViewFrame.setVisibility(View.VISIBLE);
					InputMethodManager inputMethodManager = (InputMethodManager) clientActivity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(
							v.getWindowToken(), 0);
					MainActivity.updateHELP();
					break;
				case EDIT_COLOR:
					inputStatus = EDIT_DIAMETER;
					changeStatus();
					break;
				case EDIT_PASSWORD:
					inputStatus = EDIT_COLOR;
					changeStatus();
					break;
				default:
					break;
				}
			}
		});

		return menuFrame;
	}

	/**
	 * Opens the editor prefilled from the Discussion object and backs up the diameter for a later
	 * cancel. It needs the widgets and color toggles built by createLayout.
	 */
	public void switchEdit() {
		backupDiameterValue = diameterValue;
		// Toggles are visited in index order and each is set to whether its color equals the
		// current one, stopping at the first match. With ten colors, a match at index 7 is child 2
		// of the second row. Each change here fires that toggle's color listener.
		for (int i = 0; i < colors.length; i++) {
			if (i < colors.length / 2) {
				ToggleButton nowColor = (ToggleButton) colorPalette
						.getChildAt(i);
				nowColor.setChecked(colors[i] == clientActivity
						.getDiscussion().getCurrentColor());
				if (nowColor.isChecked()) {
					break;
				}
			} else {
				ToggleButton nowColor = (ToggleButton) colorPalette2
						.getChildAt(i - colors.length / 2);
				nowColor.setChecked(colors[i] == clientActivity
						.getDiscussion().getCurrentColor());
				if (nowColor.isChecked()) {
					break;
				}
			}
		}
		diameterValue = clientActivity.getDiscussion()
				.getAreaDiameter();
		diameterSeek.setProgress(diameterValue);
		diameterDisplay.setText(String.valueOf(diameterValue)
				+ " m");

		this.passEdit.setText(clientActivity.getDiscussion()
				.getPointPassword());
		// The box is checked exactly when the stored point password is non-empty.
		passCheck.setChecked(!clientActivity.getDiscussion()
				.getPointPassword().equals("") ? true : false);
		passEdit.setEnabled(passCheck.isChecked());

		clientActivity.getDiscussion().setDiscussionMode((byte) 6);

		discussionList.setEnabled(false);
		discussionList.setVisibility(View.GONE);
		menuViewFrame.setVisibility(View.GONE);
		editorLinear.setVisibility(View.VISIBLE);
		titleText
				.setText(R.string.L_DISCUSSION_EDIT_AREA);
		// The editor always opens at the diameter step.
		inputStatus = EDIT_DIAMETER;
		changeStatus();
		MainActivity.updateHELP();
	}

	/**
	 * Shows only the widgets of the current step and relabels the buttons: Next and Cancel for
	 * diameter, Next and Back for color, Save and Back for password. The keyboard is hidden in the
	 * first two steps and shown in the password step only when the box is checked.
	 */
	public void changeStatus() {
		InputMethodManager inputMethodManager = (InputMethodManager) clientActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		switch (inputStatus) {
		case EDIT_DIAMETER:
			diameterText.setVisibility(View.VISIBLE);
			diameterEditLinear.setVisibility(View.VISIBLE);
			colorText.setVisibility(View.GONE);
			colorPalette.setVisibility(View.GONE);
			colorPalette2.setVisibility(View.GONE);
			passCheck.setVisibility(View.GONE);
			passEdit.setVisibility(View.GONE);
			saveButton.setText(R.string.L_NEXT);
			cancelButton.setText(R.string.L_CANCEL);
			inputMethodManager.hideSoftInputFromWindow(
					diameterText.getWindowToken(), 0);
			break;
		case EDIT_COLOR:
			diameterText.setVisibility(View.GONE);
			diameterEditLinear.setVisibility(View.GONE);
			colorText.setVisibility(View.VISIBLE);
			colorPalette.setVisibility(View.VISIBLE);
			colorPalette2.setVisibility(View.VISIBLE);
			passCheck.setVisibility(View.GONE);
			passEdit.setVisibility(View.GONE);
			saveButton.setText(R.string.L_NEXT);
			cancelButton.setText(R.string.L_BACK);
			inputMethodManager.hideSoftInputFromWindow(
					colorText.getWindowToken(), 0);
			break;
		case EDIT_PASSWORD:
			diameterText.setVisibility(View.GONE);
			diameterEditLinear.setVisibility(View.GONE);
			colorText.setVisibility(View.GONE);
			colorPalette.setVisibility(View.GONE);
			colorPalette2.setVisibility(View.GONE);
			passCheck.setVisibility(View.VISIBLE);
			passEdit.setVisibility(View.VISIBLE);
			saveButton.setText(R.string.L_SAVE);
			cancelButton.setText(R.string.L_BACK);
			if (passCheck.isChecked()) {
				passEdit.requestFocus();

				InputMethodManager inputMethodManager2 = (InputMethodManager) clientActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager2.showSoftInput(passEdit, 0);
			}
			break;
		}
	}

	/**
	 * Forcing the diameter step makes the simulated click take the full cancel path, which leaves
	 * the editor and restores the backup diameter whatever step was showing.
	 */
	public void clickCancel() {
		inputStatus = EDIT_DIAMETER;
		cancelButton.performClick();
	}

	/**
	 * Appends one toggle per color to the palette rows. createLayout calls it once; calling it
	 * again would add a second set of toggles.
	 */
	public void setColors() {
		int tmpColor;
		int colorSizeBase;
		// Toggles are 10% of the display width wide and half that high; a 1280 px wide display
		// gives 128 by 64 px.
		int buttonSize = (int) (display.getWidth() * 0.1);
		int versionCode = Build.VERSION.SDK_INT;

		colors = clientActivity.getDiscussion().getIconColors();

		// Width times 0.01 times density, rounded: 1280 px at density 1.5 gives 19.2 + 0.5 = 19.7,
		// truncated to 19. The non-phone swatch is then 152 px wide, spanning 19 to 57 vertically.
		colorSizeBase = (int) (display.getWidth() * 0.01 * clientActivity.getResources().getDisplayMetrics().density + 0.5);

		for (int i = 0; i < colors.length; i++) {
			ToggleButton tmpToggle = new ToggleButton(myCtx);
			LinearLayout.LayoutParams rbLayout = new LinearLayout.LayoutParams(
					buttonSize, buttonSize / 2);
			tmpToggle.setLayoutParams(rbLayout);
			tmpToggle.setText("");
			tmpToggle.setTextOn("");
			tmpToggle.setTextOff("");
			ShapeDrawable colorSign = new ShapeDrawable(new RectShape());
			tmpColor = colors[i];
			// The stored int is unpacked with red in the lowest byte, green in the next and blue
			// in the third, at a fixed alpha of 200; 0x00FF8040 gives red 0x40, green 0x80 and
			// blue 0xFF.
			colorSign.getPaint().setColor(
					Color.argb(200, tmpColor & 0x000000FF,
							(tmpColor >>> 8) & 0x000000FF,
							(tmpColor >>> 16) & 0x000000FF));
			// In phone mode the base size becomes a tenth of the button size. On API level 10 and
			// below, a white stroked outline is also drawn as the bottom compound drawable.
			if (isPhoneMode) {
				colorSizeBase = (int) (buttonSize * 0.1);
				if (versionCode <= 10) {
					ShapeDrawable colorSignBorder = new ShapeDrawable(
							new RectShape());
					colorSignBorder.getPaint().setColor(
							Color.argb(200, 255, 255, 255));
					colorSignBorder.getPaint().setStyle(Paint.Style.STROKE);
					colorSignBorder.getPaint().setStrokeJoin(Paint.Join.ROUND);
					colorSignBorder.setBounds(0, colorSizeBase * 3,
							colorSizeBase * 8, colorSizeBase * 4);
					colorSign.setBounds(0, colorSizeBase * 2,
							colorSizeBase * 8, colorSizeBase * 3);

					tmpToggle.setCompoundDrawables(null, colorSign, null,
							colorSignBorder);
				} else {
					colorSign.setBounds(0, (int) (colorSizeBase * 0.3),
							colorSizeBase * 6, (int) (colorSizeBase * 1.7));

					tmpToggle.setCompoundDrawables(null, colorSign, null, null);
				}
			} else {
				colorSign.setBounds(0, colorSizeBase, colorSizeBase * 8,
						colorSizeBase * 3);

				tmpToggle.setCompoundDrawables(null, colorSign, null, null);
			}

			// Same half split as in switchEdit and the color listener, so index i and the child
			// looked up there stay in step.
			if (i < colors.length / 2) {
				colorPalette.addView(tmpToggle);
			} else {
				colorPalette2.addView(tmpToggle);
			}

			tmpToggle.setOnCheckedChangeListener(colorCheckedChangeCallback(i));
		}
	}

	/**
	 * The index goes through settingColorId and is copied into the listener's id field when the
	 * listener is built, so each listener keeps the index it was made for.
	 */
	public CompoundButton.OnCheckedChangeListener colorCheckedChangeCallback(
			final int ii) {
		settingColorId = ii;
		return new CompoundButton.OnCheckedChangeListener() {
			int id = settingColorId;

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					int i;
					// The index, not the color value, goes to setEditedPointColor. Then only the
					// chosen toggle in both rows is left checked, and each toggle that changes
					// state re-enters this listener.
					clientActivity.getDiscussion().setEditedPointColor(id);
					ToggleButton tg;

					for (i = 0; i < colors.length / 2; i++) {
						tg = (ToggleButton) colorPalette.getChildAt(i);
						tg.setChecked(i == id);
					}
					for (i = 0; i < colorPalette2.getChildCount(); i++) {
						tg = (ToggleButton) colorPalette2.getChildAt(i);
						// A second-row child i counts as selected when id == i + colors.length / 2.
						// For example, with ten colors id 7 checks child 2.
						tg.setChecked(i == (id - colors.length / 2));
					}

					// A checked toggle is disabled so tapping it again cannot uncheck it; it is
					// enabled again once another color's selection unchecks it.
					buttonView.setEnabled(false);
					// Same send as in the seek bar handler, except that the flag is set back to
					// true afterwards.
					if (clientActivity.getDiscussion()
							.getDiameterEditable()) {
						clientActivity.getDiscussion()
								.setDiameterEditable(false);
						clientActivity
								.getDiscussion()
								.setDiscussionMode((byte) 6);
						if (passCheck.isChecked()) {
							clientActivity.getDiscussion()
									.setEditAreaInfo(
											clientActivity.getDiscussion()
													.getPointPassword(),
											diameterValue);
						} else {
							clientActivity.getDiscussion()
									.setEditAreaInfo("", diameterValue);
						}
						clientActivity.getDiscussion()
								.setDiameterEditable(true);
					}
				} else {
					buttonView.setEnabled(true);
				}
			}
		};
	}

	/**
	 * Downloads the chosen discussion, then takes the Discussion object's current discussion as
	 * currentDiscussion. That reassignment happens even when the download throws an IOException.
	 */
	public void updateCurrentDiscussion() {
		clientActivity.getDiscussion().setViewerStatus(Discussion.DISC_STATUS_VIEW_AREA_SUB);
		try {
			clientActivity.getDiscussion().tryDownloadDiscussion(
					currentDiscussion);
		} catch (IOException e) {
			e.printStackTrace();
		}
		currentDiscussion = clientActivity.getDiscussion().getCurrentDiscussion();
	}

	/**
	 * The panel shrinks to visibleHeight - 20 px only while the keyboard is shown and the password
	 * field has focus; otherwise it is full height. For example, 600 visible pixels gives a 580 px
	 * panel. The width stays at half the display.
	 */
	public void onKeyboardShown(boolean shown, int visibleHeight) {
		FrameLayout.LayoutParams menuFrameLayout;
		if (!shown) {
			menuFrameLayout = new FrameLayout.LayoutParams(display.getWidth() / 2, LayoutParams.MATCH_PARENT);
		} else if (passEdit.isFocused()) {
			menuFrameLayout = new FrameLayout.LayoutParams(display.getWidth() / 2, visibleHeight - 20);
		} else {
			menuFrameLayout = new FrameLayout.LayoutParams(display.getWidth() / 2, LayoutParams.MATCH_PARENT);
		}
		menuFrameLayout.gravity = Gravity.TOP | Gravity.LEFT;
		menuFrame.setLayoutParams(menuFrameLayout);
	}
}
