/*
 * Builds a half-screen overlay panel that takes the user through writing or editing a discussion
 * comment in three steps: author, message, then an optional password. createLayout creates every
 * view, fills the fields from the current comment when the discussion is in an editing mode,
 * attaches the listeners and returns the root frame. The other methods use the fields it sets, so
 * it has to run first. The inputStatus field picks the step, and changeStatus shows only that
 * step's widgets, relabels the two buttons and moves focus and the soft keyboard. Save on the last
 * step passes author, message and password to the Discussion and asks it to persist them; cancel
 * on the first step asks it to close the editor.
 */
package zaltaro.gui;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import belsato.client.R;

import zaltaro.Discussion;
import zaltaro.MainActivity;

public class DiscCommentEditorLayer {	

    private MainActivity clientActivity;
    private Display display;
    private TextView authorText;
    private EditText authorEdit;
    private TextView commentText;
    private EditText commentEdit;
    private Button saveButton;
    private Button cancelButton;
    private CheckBox passCheck;
    private EditText passEdit;
    private Button washerButton;
    private Button passWasherButton;

    private FrameLayout menuFrame;
    private ImageView menuPanelImage;
    private LinearLayout menuPanelLinear;

    private TextView titleText;
    private FrameLayout buttonFrame;
    private LinearLayout titleLinear;
    
    /**
     * Current wizard step. Only the save and cancel listeners change it, and each change is
     * followed by changeStatus so the visible widgets match the step.
     */
    private byte inputStatus = EDIT_AUTHOR;
    /**
     * Step values checked by the switch in changeStatus, which has no default branch, so any other
     * value leaves every view as it was.
     */
    private final static byte EDIT_AUTHOR=0;
    private final static byte EDIT_MESSAGE=1;
    private final static byte EDIT_PASSWORD=2;

    /**
     * Builds the panel from ctx and reads the display, permission and discussion from mA; the
     * caller must add the returned frame to a view hierarchy before it is shown.
     */
    public FrameLayout createLayout(Context ctx, MainActivity mA) {

        clientActivity = mA;
        display = clientActivity.getWindowManager().getDefaultDisplay();

        menuFrame = new FrameLayout(ctx);
        menuPanelLinear = new LinearLayout(ctx);
        menuPanelImage = new ImageView(ctx);

        titleLinear = new LinearLayout(ctx);
        titleText = new TextView(ctx);

        authorText = new TextView(ctx);
        authorEdit = new EditText(ctx);
        commentText = new TextView(ctx);
        commentEdit = new EditText(ctx);

        passEdit = new EditText(ctx);

        buttonFrame = new FrameLayout(ctx);
        saveButton = new Button(ctx);
        cancelButton = new Button(ctx);
        passCheck = new CheckBox(ctx);
        washerButton = new Button(ctx);
        passWasherButton = new Button(ctx);

        titleLinear.setOrientation(LinearLayout.HORIZONTAL);
        menuPanelLinear.setOrientation(LinearLayout.VERTICAL);

        authorEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        commentEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        passEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // The panel is half the display width and full height, pinned top-left; a 1280 px wide
        // display gives a 640 px panel.
        FrameLayout.LayoutParams menuFrameLayout = new FrameLayout.LayoutParams
                (display.getWidth()/2, LayoutParams.MATCH_PARENT);
        menuFrameLayout.gravity = Gravity.TOP | Gravity.LEFT ;
        menuFrame.setLayoutParams(menuFrameLayout);
        menuFrame.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Consume all touches on the panel.
                return true;
            }
        });

        FrameLayout.LayoutParams menuPanelImageLayout = new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        menuPanelImageLayout.gravity =  Gravity.FILL;
        menuPanelImage.setLayoutParams(menuPanelImageLayout);
        menuPanelImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // This ImageView alpha uses a 0–255 scale, so 100 draws the background picture at about 39
        // percent opacity behind the form.
        menuPanelImage.setAlpha(100);

        FrameLayout.LayoutParams menuPanelLinearLayout = new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        menuPanelLinearLayout.gravity = Gravity.CENTER;
        menuPanelLinear.setLayoutParams(menuPanelLinearLayout);

        LinearLayout.LayoutParams titleLinearLayout = new LinearLayout.LayoutParams
                (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        titleLinear.setLayoutParams(titleLinearLayout);
        // Alpha 122 out of 255 gives a roughly half-transparent black strip behind the title row.
        titleLinear.setBackgroundColor(Color.argb(122, 0, 0, 0));

        android.widget.HorizontalScrollView titleScroll = new HorizontalScrollView(ctx);
        LinearLayout.LayoutParams titleScrollLayout = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        titleScrollLayout.gravity = Gravity.CENTER_VERTICAL;
        titleScroll.setLayoutParams(titleScrollLayout);
        // The fade edge is a tenth of the display width, for example 128 px on a 1280 px display,
        // and shows when a long title is scrolled sideways.
        titleScroll.setFadingEdgeLength(display.getWidth() / 10);

        titleText = new TextView(ctx);
        FrameLayout.LayoutParams titletextLayout = new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        titletextLayout.gravity = Gravity.CENTER_VERTICAL;
        titleText.setLayoutParams(titletextLayout);
        titleText.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
        titleText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // A single line keeps a long title on one row, so it scrolls inside titleScroll instead of
        // wrapping.
        titleText.setSingleLine();
        // Admin users, those whose getIsAdmin() returns 1, get a red title.
        if(clientActivity.getPermission().getIsAdmin() == 1)
            titleText.setTextColor(Color.RED);

        titleScroll.addView(titleText);

        // This one params object is shared by passCheck, authorText and commentText, so editing it
        // later changes all three.
        LinearLayout.LayoutParams textsLayout = new LinearLayout.LayoutParams
                (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textsLayout.gravity = Gravity.CENTER_VERTICAL;

        passCheck.setLayoutParams(textsLayout);
        passCheck.setTextAppearance(ctx, android.R.style.TextAppearance_Small);
        passCheck.setChecked(false);

        LinearLayout.LayoutParams passEditLayout = new LinearLayout.LayoutParams
                (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        passEdit.setLayoutParams(passEditLayout);
        // The password stays empty unless one of the editing modes below fills it from the stored
        // comment.
        passEdit.setText("");


        authorText.setLayoutParams(textsLayout);
        authorText.setText(R.string.L_DISCUSSION_AUTHOR);
        LinearLayout.LayoutParams authorEditLayout = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        authorEdit.setLayoutParams(authorEditLayout);
        // The weight is set after setLayoutParams and still takes effect, because the view holds
        // this same params object. A weight of 1 lets the author field take the panel's spare
        // height during its step.
        authorEditLayout.weight = 1;
        authorEdit.setGravity(Gravity.TOP | Gravity.LEFT);
        authorEdit.setText("");

        commentText.setLayoutParams(textsLayout);
        commentText.setText(R.string.L_DISCUSSION_MESSAGE);
        LinearLayout.LayoutParams messageEditLayout = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        commentEdit.setLayoutParams(messageEditLayout);
        messageEditLayout.weight = 1;
        commentEdit.setGravity(Gravity.TOP | Gravity.LEFT);
        commentEdit.setText("");


        buttonFrame = new FrameLayout(ctx);

        saveButton = new Button(ctx);
        FrameLayout.LayoutParams saveButtonLayout = new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Inside buttonFrame, save sits bottom-right and cancel bottom-left, so the two can
        // overlap only on a very narrow panel.
        saveButtonLayout.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        saveButton.setLayoutParams(saveButtonLayout);
        cancelButton = new Button(ctx);
        FrameLayout.LayoutParams backButtonLayout = new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        backButtonLayout.gravity = Gravity.LEFT | Gravity.BOTTOM;
        cancelButton.setLayoutParams(backButtonLayout);

        LinearLayout.LayoutParams washerButtonLayout = new LinearLayout.LayoutParams
                (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        washerButtonLayout.weight = 1;
        washerButton.setLayoutParams(washerButtonLayout);
        // INVISIBLE keeps the button's space in the title row, while passWasherButton below uses
        // GONE and takes no space.
        washerButton.setVisibility(View.INVISIBLE);

        LinearLayout.LayoutParams passWasherButtonLayout = new LinearLayout.LayoutParams
                (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        passWasherButtonLayout.weight = 1;
        passWasherButton.setLayoutParams(passWasherButtonLayout);
        passWasherButton.setVisibility(View.GONE);

        menuPanelImage.setImageResource(R.drawable.toppanel);

        // adding modes
        if(clientActivity.getDiscussion().getDiscussionMode()==Discussion.FORUM_STATUS_COMMENTING_DISCUSSION||
                clientActivity.getDiscussion().getDiscussionMode()==Discussion.FORUM_STATUS_COMMENTING_AREA){
            titleText.setText(R.string.L_DISCUSSION_ADD_COMMENT);
            passCheck.setChecked(false);
            passEdit.setEnabled(false);
        }
        // editing modes
        if(clientActivity.getDiscussion().getDiscussionMode()==Discussion.FORUM_STATUS_EDITING_DISCUSSION_COMMENT||
                clientActivity.getDiscussion().getDiscussionMode()==Discussion.FORUM_STATUS_EDITING_AREA_COMMENT){
            titleText.setText(R.string.L_DISCUSSION_EDIT_COMMENT);
            authorEdit.setText(clientActivity.getDiscussion().getCurrentComment().getAuthor());
            commentEdit.setText(clientActivity.getDiscussion().getCurrentComment().getContent());
            passEdit.setText(clientActivity.getDiscussion().getCurrentComment().getPassword());
            // A stored empty password means the comment is not protected, so the box is ticked
            // only when some password exists.
            passCheck.setChecked(!(clientActivity.getDiscussion().getCurrentComment().getPassword().equals("")));
            passEdit.setEnabled(passCheck.isChecked());
            if(passCheck.isChecked()) passEdit.requestFocus();
        }

        passCheck.setText(R.string.L_PARTICIPATE_PASSWORD);
        saveButton.setText(R.string.L_NEXT);
        cancelButton.setText(R.string.L_CANCEL);

        menuFrame.addView(menuPanelImage);
        menuFrame.addView(menuPanelLinear);
        menuPanelLinear.addView(titleLinear);

        menuPanelLinear.addView(authorText);
        menuPanelLinear.addView(authorEdit);
        menuPanelLinear.addView(commentText);
        menuPanelLinear.addView(commentEdit);

        menuPanelLinear.addView(passCheck);
        menuPanelLinear.addView(passEdit);
        menuPanelLinear.addView(passWasherButton);

        menuPanelLinear.addView(buttonFrame);

        titleLinear.addView(titleScroll);

        titleLinear.addView(washerButton);

        buttonFrame.addView(saveButton);
        buttonFrame.addView(cancelButton);

        passCheck.setVisibility(View.GONE);
        passEdit.setVisibility(View.GONE);

        // Applies the current step before the panel is returned. inputStatus is an instance field,
        // so a second createLayout call on the same object resumes at the step last reached, not
        // at the author step.
        changeStatus();

        saveButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save moves forward one step. An empty author is accepted, but the message must
                // have at least one character; a message of spaces only counts as filled.
                if(inputStatus==EDIT_AUTHOR){
                    inputStatus = EDIT_MESSAGE; changeStatus();
                }
                else if(inputStatus==EDIT_MESSAGE){
                    if(commentEdit.getText().toString().length() != 0){
                        inputStatus = EDIT_PASSWORD; changeStatus();
                    }
                    else{
                        // The blank-message error leaves inputStatus unchanged, so the user stays
                        // on the message step.
                        fillBlankDialog(clientActivity.getString(R.string.L_INPUT_MESSAGE));
                    }
                }
                else if(inputStatus==EDIT_PASSWORD){
                    // The password is sent only while the box is ticked. If the user types a
                    // password and then unticks the box, an empty string is saved.
                    if(passCheck.isChecked())
                        clientActivity.getDiscussion().setSaveCommentInfo(
                                authorEdit.getText().toString(), commentEdit.getText().toString(),
                                passEdit.getText().toString());
                    else
                        clientActivity.getDiscussion().setSaveCommentInfo(
                                authorEdit.getText().toString(), commentEdit.getText().toString(), "");
                    // An IOException from saving is only printed. The keyboard is still hidden and
                    // inputStatus stays at the password step, so Save can be pressed again.
                    try {
                        clientActivity.getDiscussion().saveCommentEditor();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    InputMethodManager inputMethodManager = (InputMethodManager)
                            clientActivity.getSystemService(Service.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden through the tapped button's window token, which is
                    // the panel's window.
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                }
            }
        });

        cancelButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel on the first step closes the editor through the discussion. On later
                // steps it goes back one step, and the text already typed is kept.
                if(inputStatus==EDIT_AUTHOR){
                    clientActivity.getDiscussion().cancelCommentEditor();
                    InputMethodManager inputMethodManager = (InputMethodManager)
                            clientActivity.getSystemService(Service.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                else if(inputStatus==EDIT_MESSAGE){
                    inputStatus = EDIT_AUTHOR; changeStatus();
                }
                else if(inputStatus==EDIT_PASSWORD){
                    inputStatus = EDIT_MESSAGE; changeStatus();
                }
            }
        });

        // Ticking the box enables the password field and brings up the keyboard for it; unticking
        // disables the field, drops its focus and hides the keyboard.
        passCheck.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) clientActivity.getSystemService(Service.INPUT_METHOD_SERVICE);
                passEdit.setEnabled(passCheck.isChecked());
                if(passCheck.isChecked()) {
                    passEdit.requestFocus();
                    inputMethodManager.showSoftInput(passEdit, 0);
                }
                else{
                    passEdit.clearFocus();
                    inputMethodManager.hideSoftInputFromWindow(passEdit.getWindowToken(), 0);
                }
            }
        });

        return menuFrame;
    }

    /**
     * For the active step, shows that step's label and field and hides the rest. It sets the
     * buttons to Next/Cancel, Next/Back or Save/Back and gives that step's field the focus and
     * keyboard. The title row is never hidden.
     */
    public void changeStatus(){
        InputMethodManager inputMethodManager =
                (InputMethodManager) clientActivity.getSystemService(Service.INPUT_METHOD_SERVICE);
        switch(inputStatus) {
            case EDIT_AUTHOR:
                authorText.setVisibility(View.VISIBLE);
                authorEdit.setVisibility(View.VISIBLE);
                commentText.setVisibility(View.GONE);
                commentEdit.setVisibility(View.GONE);
                passCheck.setVisibility(View.GONE);
                passEdit.setVisibility(View.GONE);
                saveButton.setText(R.string.L_NEXT);
                cancelButton.setText(R.string.L_CANCEL);
                // In the author and message steps the edit field carries the spare height, so the
                // button frame only wraps its buttons at the bottom. Each case builds a fresh
                // params object because setLayoutParams replaces the frame's previous one.
                LinearLayout.LayoutParams buttonFrameLayoutAuthor = new LinearLayout.LayoutParams
                        (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                buttonFrameLayoutAuthor.gravity = Gravity.BOTTOM;
                buttonFrame.setLayoutParams(buttonFrameLayoutAuthor);
                authorEdit.requestFocus();
                inputMethodManager.showSoftInput(authorEdit, 0);
                break;
            case EDIT_MESSAGE:
                authorText.setVisibility(View.GONE);
                authorEdit.setVisibility(View.GONE);
                commentText.setVisibility(View.VISIBLE);
                commentEdit.setVisibility(View.VISIBLE);
                passCheck.setVisibility(View.GONE);
                passEdit.setVisibility(View.GONE);
                saveButton.setText(R.string.L_NEXT);
                cancelButton.setText(R.string.L_BACK);
                LinearLayout.LayoutParams buttonFrameLayoutComment = new LinearLayout.LayoutParams
                        (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                buttonFrameLayoutComment.gravity = Gravity.BOTTOM;
                buttonFrame.setLayoutParams(buttonFrameLayoutComment);
                commentEdit.requestFocus();
                inputMethodManager.showSoftInput(commentEdit, 0);
                break;
            case EDIT_PASSWORD:
                authorText.setVisibility(View.GONE);
                authorEdit.setVisibility(View.GONE);
                commentText.setVisibility(View.GONE);
                commentEdit.setVisibility(View.GONE);
                passCheck.setVisibility(View.VISIBLE);
                passEdit.setVisibility(View.VISIBLE);
                saveButton.setText(R.string.L_SAVE);
                cancelButton.setText(R.string.L_BACK);
                // The password widgets have no weight, so in this step the button frame takes
                // weight 1 and full height. That fills the leftover space and pushes its
                // bottom-aligned buttons to the panel's bottom edge.
                LinearLayout.LayoutParams buttonFrameLayoutPass = new LinearLayout.LayoutParams
                        (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                buttonFrameLayoutPass.gravity = Gravity.BOTTOM;
                buttonFrameLayoutPass.weight = 1;
                buttonFrame.setLayoutParams(buttonFrameLayoutPass);
                // The keyboard opens on the password step only if a password is wanted; otherwise
                // it is closed so it does not cover the Save button.
                if(passCheck.isChecked()) {
                    passEdit.requestFocus();
                    inputMethodManager.showSoftInput(passEdit, 0);
                }
                else{
                    passEdit.clearFocus();
                    inputMethodManager.hideSoftInputFromWindow(passEdit.getWindowToken(), 0);
                }
                break;
        }
    }

    /**
     * Clearing and then requesting focus forces a real focus change even if the author field
     * already has focus. The keyboard is shown for the author field whatever the current step is.
     */
    public void showKeyboard(){
        authorEdit.clearFocus();
        authorEdit.requestFocus();
        InputMethodManager inputMethodManager =
                (InputMethodManager) clientActivity.getSystemService(Service.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(authorEdit, 0);
    }

    /**
     * While the keyboard is up and one of the three edit fields has focus, the panel height
     * becomes the visible height minus 20 px, so 700 px gives 680 px. In every other case the
     * panel returns to full height. The width is always half the display.
     */
    public void onKeyboardShown(boolean shown, int visibleHeight){
        FrameLayout.LayoutParams menuFrameLayout;
        if(shown){
            if(authorEdit.isFocused() || commentEdit.isFocused() || passEdit.isFocused())
                menuFrameLayout = new FrameLayout.LayoutParams(display.getWidth() / 2,
                        visibleHeight - 20);
            else
                menuFrameLayout = new FrameLayout.LayoutParams(display.getWidth() / 2,
                        FrameLayout.LayoutParams.MATCH_PARENT);
        }
        else menuFrameLayout = new FrameLayout.LayoutParams(display.getWidth() / 2,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Gravity has to be set again because each branch builds a new params object that defaults
        // to no gravity.
        menuFrameLayout.gravity = Gravity.TOP | Gravity.LEFT ;
        menuFrame.setLayoutParams(menuFrameLayout);
    }

    /**
     * Posts the dialog work to MainActivity.handler, so the dialog is built on the thread that
     * handler runs on. The synchronized modifier only covers posting the task, not the later
     * display.
     */
    private synchronized void fillBlankDialog(final String caption){
        MainActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                TextView alertCaptionText = new TextView(clientActivity);
                LinearLayout.LayoutParams alertTextLayout = new LinearLayout.LayoutParams
                        (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                alertTextLayout.gravity = Gravity.TOP;
                alertCaptionText.setLayoutParams(alertTextLayout);
                alertCaptionText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                alertCaptionText.setTextAppearance(clientActivity, android.R.style.TextAppearance_Large);

                // The caption TextView is the dialog's whole content, under a fixed error title.
                AlertDialog.Builder builder = new AlertDialog.Builder(clientActivity).setView(alertCaptionText);
                final AlertDialog alert = builder.create();
                alert.setTitle(R.string.L_ERROR_MESSAGE);

                // The caption can be set after create() because the dialog holds this same
                // TextView.
                alertCaptionText.setText(caption);
                // The only button is Back, which just dismisses the dialog; the editor's state is
                // not touched.
                alert.setButton(clientActivity.getString(R.string.L_BACK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Touches outside the dialog do not close it, so the user must press Back.
                alert.setCanceledOnTouchOutside(false);
                alert.show();
            }
        });
    }
}
