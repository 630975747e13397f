/*
 * Builds a centred, translucent, padded panel once in the constructor. It holds a large title, a
 * one-line text field that is masked when password is true, and an OK button wired to the caller's
 * listener. showDialog adds the panel to a frame and focuses the field, dismissDialog removes it,
 * and getInputText reads the current text, so one object can be shown again after it was
 * dismissed.
 */
package zaltaro.gui;

import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import belsato.client.R;

import zaltaro.MainActivity;

/**
 * A titled text field with an OK button, shown inside a frame of the main screen.
 */
public class InputDialog {

	private LinearLayout panel;
	private EditText input;

	public InputDialog(MainActivity mAct, String title, boolean password, View.OnClickListener okListener){
		panel = new LinearLayout(mAct);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(Color.argb(200, 0, 0, 0));
		panel.setPadding(10, 10, 10, 10);
		FrameLayout.LayoutParams panelLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The panel spans the full width and takes only the height its three rows need, centred in
		// the frame.
		panelLayout.gravity = Gravity.CENTER;
		panel.setLayoutParams(panelLayout);

		TextView titleText = new TextView(mAct);
		titleText.setTextAppearance(mAct, android.R.style.TextAppearance_Large);
		titleText.setText(title);
		panel.addView(titleText);

		input = new EditText(mAct);
		input.setSingleLine(true);
		if(password)
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		panel.addView(input);

		Button okButton = new Button(mAct);
		okButton.setText(R.string.L_OK);
		okButton.setOnClickListener(okListener);
		panel.addView(okButton);
	}

	public void setInputText(String text){
		input.setText(text);
	}

	public String getInputText(){
		return input.getText().toString();
	}

	public void showDialog(FrameLayout frame){
		// Adding a view that already has a parent throws, so the panel is added only when
		// detached. If it already sits in another frame, it stays there.
		if(panel.getParent() == null)
			frame.addView(panel);
		panel.setVisibility(View.VISIBLE);
		input.requestFocus();
	}

	public void dismissDialog(){
		if(panel.getParent() != null)
			((FrameLayout) panel.getParent()).removeView(panel);
	}
}
