/*
 * Builds a half-screen list panel over the main activity's frame, filled either from a string
 * array through an ArrayAdapter or from collaboration items queued with addToLayoutItemList. A
 * caller first runs one of the two create methods, which record the caption, choice type and click
 * callback and then build the frame, the list and the bottom bar, in that order. addButton and
 * addCheckBox add to that bottom bar, so they must come after a create call. showItemList attaches
 * the frame to the main frame and hides help. dismissItemList detaches and drops the frame,
 * empties the adapters and sends stop-spin commands through the client.
 */
package zaltaro.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.IOException;
import java.util.Date;

import belsato.client.R;

import zaltaro.MainActivity;
import zaltaro.Utils;

public class ParticipateItemListLayer {
	
    /**
     * Lies outside the framework's ListView choice modes; createListView swaps it for single
     * choice, while fillListViewWithStrings uses it to pick the multi-line single-choice row
     * layout.
     */
    public static final byte CHOICE_MODE_SINGLE_MULTIPLE_LINES = 50;
	
	private FrameLayout menuFrame;
	private ImageView menuPanelImage;
	private LinearLayout menuPanelLinear;
	private LinearLayout titleLinear;
	private TextView titleText;
	private Button washerButton;
	private ListView itemList;
	private LinearLayout menuBottomLinear;
	
	private MainActivity clientActivity;
	private Display display;
	
	private String dialogCaption;
	private int listChoiceType;
		
	private String[] stringItems;
	private ArrayAdapter<String> stringItemListAdapter;
	/**
	 * Created lazily by addToLayoutItemList and only cleared, never nulled, on dismiss, so it
	 * carries over from one panel to the next.
	 */
	private CollaborationListItemAdapter layoutItemListAdapter;
	
	private OnItemClickListener dialogItemClickCallback;
	
	private PopupWindow popupMenu;
	
	private Context myCtx;
	
	public ParticipateItemListLayer(Context ctx, MainActivity mAct) {
		myCtx = ctx;
		clientActivity = mAct;
	}
	
	/**
	 * listItems must be non-null, because fillListViewWithStrings reads its length.
	 * updateStringItemList runs before the new adapter exists, so it only stores the array or
	 * refills an adapter left from an earlier panel; the fresh adapter is then filled from
	 * stringItems.
	 */
	public FrameLayout createStringListLayout(String caption, int choiceType, String[] listItems, OnItemClickListener itemClickCallback) {
		display = clientActivity.getWindowManager().getDefaultDisplay();
		dialogCaption = caption;
		listChoiceType = choiceType;
		updateStringItemList(listItems);
		dialogItemClickCallback = itemClickCallback;
		
    	// createLayout must run first because it creates menuPanelLinear, which the other two add
    	// to; adding the list before the bar stacks title, list and bar from top to bottom.
    	createLayout();
    	createListView(true);
    	createMenuBottomLinear();
    	
    	return menuFrame;
	}
	
	/**
	 * Items must already be added with addToLayoutItemList, otherwise the list gets a null adapter
	 * and shows no rows.
	 */
	public FrameLayout createLayoutListLayout(String caption, int choiceType, OnItemClickListener itemClickCallback) {
		display = clientActivity.getWindowManager().getDefaultDisplay();
		dialogCaption = caption;
		listChoiceType = choiceType;
		dialogItemClickCallback = itemClickCallback;
		
    	createLayout();
    	createListView(false);
    	createMenuBottomLinear();
    	
    	return menuFrame;
	}
	
	private void createLayout() {
        /* MENU FRAME */
		menuFrame = new FrameLayout(myCtx);
		// Half the display width, so an 800px-wide screen gives a 400px panel, pinned top-left at
		// full height.
		FrameLayout.LayoutParams menuFrameLayout = new FrameLayout.LayoutParams(display.getWidth()/2, LayoutParams.FILL_PARENT);
		menuFrameLayout.gravity = Gravity.TOP | Gravity.LEFT;
		menuFrame.setLayoutParams(menuFrameLayout);
		menuFrame.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true; //block the touch event to proceed to the background layer(s)
			}
		});
		
		/* MENU PANEL IMAGE */
		menuPanelImage = new ImageView(myCtx);
		FrameLayout.LayoutParams menuPanelImageLayout = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		menuPanelImageLayout.gravity = Gravity.FILL;
		menuPanelImage.setLayoutParams(menuPanelImageLayout);
		menuPanelImage.setScaleType(ScaleType.CENTER_CROP);
		// The int alpha runs 0 to 255, so 100 leaves the background image partly see-through.
		menuPanelImage.setAlpha(100);
		menuPanelImage.setImageResource(R.drawable.toppanel);
		menuFrame.addView(menuPanelImage);
		
		/* MENU PANEL */
		menuPanelLinear = new LinearLayout(myCtx);
		FrameLayout.LayoutParams menuPanelLinearLayout = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		menuPanelLinearLayout.gravity = Gravity.CENTER;
		menuPanelLinear.setLayoutParams(menuPanelLinearLayout);
		menuPanelLinear.setOrientation(LinearLayout.VERTICAL);
		menuFrame.addView(menuPanelLinear);
		
		// The panel starts hidden and is made visible only by showItemList.
		menuFrame.setVisibility(View.GONE);
		
		/* TITLE LINEAR */
		titleLinear = new LinearLayout(myCtx);
		LinearLayout.LayoutParams titleLinearLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		titleLinear.setLayoutParams(titleLinearLayout);
		// Alpha 122 of 255 gives a roughly half-transparent black strip behind the caption.
		titleLinear.setBackgroundColor(Color.argb(122, 0, 0, 0));
		titleLinear.setOrientation(LinearLayout.HORIZONTAL);
		menuPanelLinear.addView(titleLinear);
		
        /* CONTENT TITLE SCROLL */
		HorizontalScrollView titleScroll = new HorizontalScrollView(myCtx);
	    LinearLayout.LayoutParams titleScrollLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	    titleScrollLayout.gravity = Gravity.CENTER_VERTICAL;
	    titleScroll.setLayoutParams(titleScrollLayout);
	    // On an 800px display the fade at each edge of the scrolling caption is 80px.
	    titleScroll.setFadingEdgeLength(display.getWidth()/10);
	    titleLinear.addView(titleScroll);
		
		/* CONTENT TITLE TEXT */
		titleText = new TextView(myCtx);
		// FrameLayout params are used because HorizontalScrollView is a FrameLayout subclass.
		FrameLayout.LayoutParams titletextLayout = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		titletextLayout.gravity = Gravity.CENTER_VERTICAL;
		titleText.setLayoutParams(titletextLayout);
	    titleText.setTextAppearance(myCtx, android.R.style.TextAppearance_Medium);
	    titleText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
	    // An admin permission value of 1 draws the caption in red.
	    if(clientActivity.getPermission().getIsAdmin() == 1) {
        	titleText.setTextColor(Color.RED);
        }
	    // Keeps a long caption on one line so it scrolls sideways inside titleScroll instead of
	    // wrapping.
	    titleText.setSingleLine();
	    titleText.setText(dialogCaption);
	    titleScroll.addView(titleText);
	    
		/* TOPMENU ITEM WASHER BUTTON */
		washerButton = new Button(myCtx);
		LinearLayout.LayoutParams washerButtonLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		washerButton.setLayoutParams(washerButtonLayout);
		// INVISIBLE rather than GONE, so the button still takes its space in the title strip.
		washerButton.setVisibility(View.INVISIBLE);
		titleLinear.addView(washerButton);
	}
	
	private void createListView(boolean isStringList) {
		itemList = new ListView(myCtx);
	    LinearLayout.LayoutParams itemListLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    // Weight 1 lets the list take the height left between the title and the bottom bar, so the
	    // bar stays on screen however many rows there are.
	    itemListLayout.weight = 1.0f;
	    itemListLayout.leftMargin = 16;
	    itemListLayout.topMargin = 8;
	    itemListLayout.rightMargin = 16;
	    itemListLayout.bottomMargin = 8;
	    itemList.setLayoutParams(itemListLayout);
	    itemList.setScrollingCacheEnabled(false);
	    
	    if(isStringList) {
	    	fillListViewWithStrings();
	    } else {
	    	fillListViewWithLayouts();
	    }
	    
	    // The raw type, which may be the custom 50, is set first and then replaced by single
	    // choice, so clicks select one row while the multi-line row layout chosen earlier stays.
	    itemList.setChoiceMode(listChoiceType);
	    if(listChoiceType == CHOICE_MODE_SINGLE_MULTIPLE_LINES) {
	    	itemList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    }
	    itemList.setOnItemClickListener(dialogItemClickCallback);
	    
	    menuPanelLinear.addView(itemList);
	}
	
	private void fillListViewWithStrings() {
	    // Any other value, including CHOICE_MODE_NONE, falls through to the row layout without a
	    // check mark.
	    if(listChoiceType == ListView.CHOICE_MODE_MULTIPLE) {
	    	stringItemListAdapter = new ArrayAdapter<String>(myCtx, R.layout.list_multiple_choice);
	    } else if(listChoiceType == ListView.CHOICE_MODE_SINGLE) {
	    	stringItemListAdapter = new ArrayAdapter<String>(myCtx, R.layout.list_single_choice);
	    } else if(listChoiceType == CHOICE_MODE_SINGLE_MULTIPLE_LINES) {
	    	stringItemListAdapter = new ArrayAdapter<String>(myCtx, R.layout.list_single_choice_multiple_lines);
	    } else {
	    	stringItemListAdapter = new ArrayAdapter<String>(myCtx, R.layout.list_no_choice);
	    }
	    // The adapter is attached before filling; each add notifies the list, so rows appear
	    // without a separate refresh.
	    itemList.setAdapter(stringItemListAdapter);
	    for(int i = 0; i < stringItems.length; i++) {
	    	stringItemListAdapter.add(stringItems[i]);
	    }
	}
	
	private void fillListViewWithLayouts() {
		itemList.setAdapter(layoutItemListAdapter);
	}
	
    private void createMenuBottomLinear() {
        /* MENU BOTTOM LINEAR */
		menuBottomLinear = new LinearLayout(myCtx);
		LinearLayout.LayoutParams menuViewerFrameLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		menuBottomLinear.setLayoutParams(menuViewerFrameLayout);
		menuPanelLinear.addView(menuBottomLinear);
    }
	
	public void addButton(String caption, View.OnClickListener clickCallback, float weightInLayout, int gravity) {
		Button button = new Button(myCtx);
		LinearLayout.LayoutParams itemLayoutParams;
		if(weightInLayout > 0.0f) {
			itemLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			itemLayoutParams.weight = weightInLayout;
		} else {
			itemLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		itemLayoutParams.gravity = Gravity.LEFT;
		button.setLayoutParams(itemLayoutParams);
		button.setText(caption);
		button.setOnClickListener(clickCallback);
		
		menuBottomLinear.addView(button);
	}
	
	public void addCheckBox(String caption, CompoundButton.OnCheckedChangeListener clickCallback, boolean defaultChecked, float weightInLayout) {
		CheckBox checkBox = new CheckBox(myCtx);
		LinearLayout.LayoutParams itemLayoutParams;
		if(weightInLayout > 0.0f) {
			itemLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			itemLayoutParams.weight = weightInLayout;
		} else {
			itemLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		itemLayoutParams.gravity = Gravity.LEFT;
		checkBox.setLayoutParams(itemLayoutParams);
		checkBox.setText(caption);
		checkBox.setOnCheckedChangeListener(clickCallback);
		checkBox.setChecked(defaultChecked);
		
		menuBottomLinear.addView(checkBox);
	}
	
	/**
	 * The list height is 49px per item, so three items give 147px. The popup is placed at
	 * parentView's screen x and its y minus that height, so it sits just above the anchor.
	 * menuBottomLinear supplies the window token, so a create method must have run first.
	 */
	public void showPopupMenu(String[] listItems, OnItemClickListener itemClickCallback, View parentView) {
		LinearLayout popupLinear = new LinearLayout(myCtx);
		FrameLayout.LayoutParams popupLinearLayout = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		popupLinear.setOrientation(LinearLayout.VERTICAL);
		popupLinear.setLayoutParams(popupLinearLayout);
		
		
		ListView popupList = new ListView(myCtx);
	    LinearLayout.LayoutParams itemListLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, listItems.length*49);
	    itemListLayout.weight = 1.0f;
	    itemListLayout.gravity = Gravity.CENTER;
	    popupList.setLayoutParams(itemListLayout);
	    
	    ArrayAdapter<String> itemListAdapter = new ArrayAdapter<String>(myCtx, R.layout.list_no_choice, listItems);
	    popupList.setChoiceMode(ListView.CHOICE_MODE_NONE);
	    popupList.setAdapter(itemListAdapter);
	    popupList.setOnItemClickListener(itemClickCallback);
	    
	    popupLinear.addView(popupList);
		
		popupMenu = new PopupWindow(myCtx);
		popupMenu.setTouchable(true);
		popupMenu.setFocusable(true);
		popupMenu.setOutsideTouchable(true);
		// A touch outside the popup dismisses it and is consumed; other touches pass on to the
		// list.
		popupMenu.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupMenu.dismiss();
					return true;
				}
				return false;
			}
		});
		popupMenu.setWidth(LayoutParams.WRAP_CONTENT);
		popupMenu.setHeight(LayoutParams.WRAP_CONTENT);
		popupMenu.setOutsideTouchable(false);
		
		popupMenu.setContentView(popupLinear);
		
		int[] xy = new int[2];
		parentView.getLocationOnScreen(xy);
		popupMenu.showAtLocation(menuBottomLinear, Gravity.NO_GRAVITY, xy[0], xy[1] - itemListLayout.height);
	}
	
	/**
	 * Needs an earlier showPopupMenu call, since popupMenu is set only there.
	 */
	public void hidePopupMenu() {
		popupMenu.dismiss();
	}
	
	/**
	 * With an adapter present, it clears and refills it so the shown list matches the new array;
	 * otherwise it only stores the array for the next fillListViewWithStrings.
	 */
	public void updateStringItemList(String[] newList) {
		stringItems = newList;
		if(stringItemListAdapter != null) {
			stringItemListAdapter.clear();
			for(int i = 0; i < stringItems.length; i++) {
		    	stringItemListAdapter.add(stringItems[i]);
		    }
		}
	}
	
	/**
	 * Each call appends one CollaborationListItem.
	 */
	public void addToLayoutItemList(String newTitle, String newAuthor, Date newDate, byte rate, int id) {
		if(layoutItemListAdapter == null) {
			layoutItemListAdapter = new CollaborationListItemAdapter(myCtx, R.layout.list_no_choice);
		}
		layoutItemListAdapter.add(new CollaborationListItem(newTitle, newAuthor, newDate, rate, id));
	}
	
	/**
	 * Does nothing until addToLayoutItemList has created the adapter.
	 */
	public void setItemListPosition(int position) {
		if(layoutItemListAdapter != null) {
			layoutItemListAdapter.selectItem(position);
		}
	}
	
	/**
	 * Returns -1 when no layout adapter exists yet, otherwise the adapter's getSelectedItem
	 * result.
	 */
	public int getItemListID() {
		return layoutItemListAdapter != null ? layoutItemListAdapter.getSelectedItem() : -1;
	}
	
	/**
	 * The sortType is passed to CollaborationListItemComparator; no adapter means nothing to sort.
	 */
	public void sortListBy(int sortType) {
		if(layoutItemListAdapter != null) {
			layoutItemListAdapter.sort(new CollaborationListItemComparator(sortType));
		}
	}
	
	public void showItemList() {
		// The visibility check stops the frame being added to the main frame twice, which Android
		// rejects for a view that already has a parent. A null frame, before any create call or
		// after dismiss, does nothing.
		if(menuFrame != null && menuFrame.getVisibility() != View.VISIBLE) {
			clientActivity.getMainFrame().addView(menuFrame);
			menuFrame.setVisibility(View.VISIBLE);
			clientActivity.getHelp().setVisibility(false);
		}
	}
	
	/**
	 * Selection is reset to -1 before the items are cleared. Nulling menuFrame makes a second
	 * dismiss and any later showItemList do nothing until a create method builds a new panel.
	 */
	public void dismissItemList() throws IOException {
		if(menuFrame != null) {
			clientActivity.getMainFrame().removeView(menuFrame);
			menuFrame.setVisibility(View.GONE);
			
			if(stringItemListAdapter != null) {
				stringItemListAdapter.clear();
			}
			
			if(layoutItemListAdapter != null) {
				layoutItemListAdapter.selectItem(-1);
				layoutItemListAdapter.clear();
			}
			
			menuFrame.removeAllViews();
			menuFrame = null;
			
			// The three stop-spin messages go out only while a client exists.
			if(MainActivity.client != null) {
				MainActivity.utils.inform(MainActivity.client, Utils.UCW_COMMAND_FORUM, Utils.UCW_COMMAND_STOPSPIN_DISCUSSION);
				MainActivity.utils.inform(MainActivity.client, Utils.UCW_COMMAND_SLIDE, (byte) Utils.UCW_COMMAND_STOPSPIN_SLIDE);
				MainActivity.utils.inform(MainActivity.client, Utils.UCW_COMMAND_PHOTO, (byte) Utils.UCW_COMMAND_STOPSPIN_PHOTO);
			}
				
			// Shows help again if the top menu has it on, undoing the hide done in showItemList.
			if(clientActivity.getTopMenu().isHelpShowing()) {
				clientActivity.showHelp();
			}
		}
	}
}
