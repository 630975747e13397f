/*
 * Lays out a horizontal bar holding a menu button and a help toggle, both hidden at start and
 * wired to listeners the caller supplies. Hiding the menu button also disables, unchecks and hides
 * the help toggle. The help toggle becomes visible only while it is enabled, and disabling it
 * unchecks it first.
 */
package zaltaro.gui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import belsato.client.R;

import zaltaro.MainActivity;

/**
 * The bar above the main frame: the menu button and the help toggle.
 */
public class TopMenu extends LinearLayout {

	private Button menuButton;
	private ToggleButton helpButton;

	public TopMenu(MainActivity mAct, Context ctx, View.OnClickListener menuListener, CompoundButton.OnCheckedChangeListener helpListener){
		super(ctx);
		setOrientation(LinearLayout.HORIZONTAL);
		setBackgroundResource(R.drawable.toppanel);

		menuButton = new Button(ctx);
		menuButton.setText(R.string.L_MENU);
		menuButton.setOnClickListener(menuListener);
		// INVISIBLE rather than GONE, so the button keeps its space and the toggle does not shift
		// when the button appears.
		menuButton.setVisibility(View.INVISIBLE);
		addView(menuButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		helpButton = new ToggleButton(ctx);
		helpButton.setTextOn(ctx.getString(R.string.L_HELP_ON));
		helpButton.setTextOff(ctx.getString(R.string.L_HELP_OFF));
		// Unchecked and disabled at start, so help stays off until setHelpButtonEnabled(true) is
		// called.
		helpButton.setChecked(false);
		helpButton.setOnCheckedChangeListener(helpListener);
		helpButton.setEnabled(false);
		helpButton.setVisibility(View.INVISIBLE);
		addView(helpButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public void showMenuButton(){
		menuButton.setVisibility(View.VISIBLE);
	}

	public void hideMenuButton(){
		menuButton.setVisibility(View.INVISIBLE);
		// Hiding the menu button also turns the help off.
		setHelpButtonEnabled(false);
	}

	/** True while the menu button shows. */
	public boolean isShowing(){
		return menuButton.getVisibility() == View.VISIBLE;
	}

	public void setHelpButtonEnabled(boolean enabled){
		// Unchecking a checked toggle fires helpListener, so the caller learns that help went off
		// before the toggle is disabled.
		if(!enabled)
			helpButton.setChecked(false);
		helpButton.setEnabled(enabled);
		helpButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
	}

	public boolean isHelpButtonEnabled(){
		return helpButton.isEnabled();
	}

	/** True while the help toggle is on. */
	public boolean isHelpShowing(){
		return helpButton.isChecked();
	}

	public void setMenuButtonsCheck(boolean checked){
		// Sets the toggle whether or not it is enabled; a change of state fires helpListener.
		helpButton.setChecked(checked);
	}
}
