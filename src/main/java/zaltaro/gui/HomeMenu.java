/*
 * Builds the home menu into a given frame as a translucent vertical panel: two network figures
 * from StoreData, a horizontally scrolling row of tabs, and a content frame that fills the rest of
 * the height. Each tab rebuilds only the content frame, as either a URL field or a list of A3SList
 * items; choosing a row swaps the list for that item's details. Both kinds of Connect button take
 * the panel out of its parent and pass the URL to MainActivity.ConnectTo. The chosen tab is kept
 * in currentFlag, so a later showHomeMenu on the same object opens on it, and a static field lets
 * isHomeMenuShowing ask the last instance shown.
 */
package zaltaro.gui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import belsato.client.R;

import zaltaro.A3SList;
import zaltaro.MainActivity;
import zaltaro.StoreData;
import zaltaro.Utils;

/**
 * The home menu in MainActivity's main frame: the new contents, the full server list, the
 * favourites, the history and a URL field, with the network figures that the splash screen
 * measured. Choosing an entry shows its details; Connect hides the menu and connects.
 */
public class HomeMenu {

	/** The home menu shown last; it counts only while it stands in the current main frame. */
	private static HomeMenu lastShown = null;

	private MainActivity clientActivity;
	private LinearLayout homeLayout;
	private FrameLayout contentFrame;
	/**
	 * Starts on the new-contents tab. It is overwritten by every tab click and is never reset, so
	 * it outlives the panel that set it.
	 */
	private int currentFlag = Utils.FLAG_SCROLL_LIST;

	public HomeMenu(MainActivity mAct){
		clientActivity = mAct;
	}

	public static boolean isHomeMenuShowing(){
		// False before any menu was shown, and false once the last shown panel has been removed by
		// Connect.
		return lastShown != null && lastShown.isShowing();
	}

	public boolean isShowing(){
		// homeLayout stays null until showHomeMenu runs. The parent must be the activity's current
		// main frame itself, so a panel that was added to some other frame counts as not showing.
		return homeLayout != null && homeLayout.getParent() == clientActivity.getMainFrame();
	}

	/**
	 * Each call builds a whole new panel and points homeLayout at it; a panel from an earlier call
	 * is not taken out of its frame here.
	 */
	public void showHomeMenu(FrameLayout frame){
		homeLayout = new LinearLayout(clientActivity);
		homeLayout.setOrientation(LinearLayout.VERTICAL);
		homeLayout.setBackgroundColor(Color.argb(200, 0, 0, 0));

		TextView response = new TextView(clientActivity);
		// A negative response time marks a failed measurement; any value of 0 or more is formatted
		// into the string.
		if(StoreData.getResponseTime() >= 0)
			response.setText(String.format(clientActivity.getString(R.string.L_MENU_COMMUNICATION_RESPONSE), StoreData.getResponseTime()));
		else
			response.setText(R.string.L_MENU_COMMUNICATION_RESPONSE_MEASURE_FAILED);
		homeLayout.addView(response);
		TextView speed = new TextView(clientActivity);
		if(StoreData.getMbps() >= 0)
			speed.setText(String.format(clientActivity.getString(R.string.L_MENU_COMMUNICATION_SPEED), StoreData.getMbps()));
		else
			speed.setText(R.string.L_MENU_COMMUNICATION_SPEED_MEASURE_FAILED);
		homeLayout.addView(speed);

		LinearLayout tabs = new LinearLayout(clientActivity);
		tabs.setOrientation(LinearLayout.HORIZONTAL);
		addTab(tabs, R.string.L_MENU_NEW_SAMPLE_DATA, Utils.FLAG_SCROLL_LIST);
		addTab(tabs, R.string.L_MENU_FULL_LIST, Utils.FLAG_FULLLIST);
		addTab(tabs, R.string.L_MENU_FAVORITE, Utils.FLAG_FAVORITE);
		addTab(tabs, R.string.L_MENU_HISTORY, Utils.FLAG_HISTORY);
		addTab(tabs, R.string.L_MENU_INPUT_FROM_URL, Utils.FLAG_INPUT);
		HorizontalScrollView tabScroll = new HorizontalScrollView(clientActivity);
		tabScroll.addView(tabs);
		homeLayout.addView(tabScroll);

		contentFrame = new FrameLayout(clientActivity);
		// A height of 0 with weight 1 makes the content frame take whatever height is left below
		// the figures and the tabs.
		homeLayout.addView(contentFrame, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		frame.addView(homeLayout, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Recorded before the content is built, so isHomeMenuShowing can see this instance from
		// here on.
		lastShown = this;
		showContents(currentFlag);
	}

	/**
	 * The flag is final so that each button's listener keeps its own tab value.
	 */
	private void addTab(LinearLayout tabs, int text, final int flag){
		Button tab = new Button(clientActivity);
		tab.setText(text);
		tab.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				showContents(flag);
			}
		});
		tabs.addView(tab);
	}

	/**
	 * Any flag other than favourite or history, including the new-contents and full-list tabs,
	 * reads the server list.
	 */
	private A3SList listFor(int flag){
		if(flag == Utils.FLAG_FAVORITE)
			return StoreData.getA3SListFavorite();
		if(flag == Utils.FLAG_HISTORY)
			return StoreData.getA3SListHistory();
		return StoreData.getA3SListServer();
	}

	private void showContents(int flag){
		currentFlag = flag;
		// Drops the previous tab's list or the detail view before the new content is added.
		contentFrame.removeAllViews();
		if(flag == Utils.FLAG_INPUT){
			final EditText urlEdit = new EditText(clientActivity);
			urlEdit.setHint(R.string.L_ENTER_URL);
			urlEdit.setSingleLine(true);
			// No URL is given, so the button reads the field's text only at the moment it is
			// clicked.
			contentFrame.addView(column(urlEdit, connectButton(null, urlEdit)));
			return;
		}
		final ArrayList<A3SList.A3SListItem> items = new ArrayList<A3SList.A3SListItem>();
		A3SList list = listFor(flag);
		// A null list yields an empty ListView. The new-contents tab keeps only items marked new;
		// every other tab keeps all of them. For example, a server list of 5 items with 2 new ones
		// gives 2 rows there and 5 rows under the full list.
		for(int i = 0; list != null && i < list.size(); i++)
			if(flag != Utils.FLAG_SCROLL_LIST || list.get(i).getIsNew())
				items.add(list.get(i));
		// The new-contents and full-list tabs both fall through to the release-date format.
		final int dateText = flag == Utils.FLAG_FAVORITE ? R.string.L_MENU_FAVORITE_DATE
				: (flag == Utils.FLAG_HISTORY ? R.string.L_MENU_HISTORY_DATE : R.string.L_MENU_RELEASE_DATE);

		ListView listView = new ListView(clientActivity);
		// The layout id is 0 because getView builds every row itself and ignores convertView, so a
		// new row is made on each call.
		listView.setAdapter(new ArrayAdapter<A3SList.A3SListItem>(clientActivity, 0, items){
			@Override
			public View getView(int position, View convertView, ViewGroup parent){
				A3SList.A3SListItem item = getItem(position);
				LinearLayout row = new LinearLayout(clientActivity);
				row.setOrientation(LinearLayout.HORIZONTAL);
				ImageView image = new ImageView(clientActivity);
				Bitmap bitmap = item.getBitmap();
				if(bitmap != null)
					image.setImageBitmap(bitmap);
				else
					image.setImageResource(R.drawable.noimage);
				// Items without a bitmap show the noimage drawable at the same 96 by 96 size.
				row.addView(image, new LinearLayout.LayoutParams(96, 96));
				if(item.getIsNew()){
					ImageView mark = new ImageView(clientActivity);
					mark.setImageResource(R.drawable.newcontent);
					row.addView(mark);
				}
				TextView text = new TextView(clientActivity);
				text.setTextAppearance(clientActivity, android.R.style.TextAppearance_Medium);
				text.setText(item.getTitle() + "\n" + String.format(clientActivity.getString(dateText), item.getDate()));
				row.addView(text);
				return row;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// items is the same filtered list the adapter shows, so the clicked position
				// indexes it directly.
				showDetail(items.get(position));
			}
		});
		contentFrame.addView(listView);
	}

	private void showDetail(A3SList.A3SListItem item){
		// The detail view replaces the list but leaves currentFlag unchanged, so clicking any tab
		// rebuilds a list.
		contentFrame.removeAllViews();
		TextView detail = new TextView(clientActivity);
		detail.setTextAppearance(clientActivity, android.R.style.TextAppearance_Medium);
		detail.setText(String.format(clientActivity.getString(R.string.L_MENU_DETAIL_DATA),
				item.getTitle(), item.getURL(), item.getDescription(), item.getCopyright(), item.getDate()));
		contentFrame.addView(column(detail, connectButton(item.getURL(), null)));
	}

	private LinearLayout column(View top, View bottom){
		LinearLayout column = new LinearLayout(clientActivity);
		column.setOrientation(LinearLayout.VERTICAL);
		column.addView(top);
		column.addView(bottom);
		return column;
	}

	/** Connect to the given URL, or to the one typed in the field. */
	private Button connectButton(final String url, final EditText urlEdit){
		Button connect = new Button(clientActivity);
		connect.setText(R.string.L_MENU_CONNECT);
		connect.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// When a field was passed, its text wins even if it is empty; otherwise the item's
				// URL is used.
				String target = (urlEdit != null) ? urlEdit.getText().toString() : url;
				((ViewGroup) homeLayout.getParent()).removeView(homeLayout);
				clientActivity.ConnectTo(target);
			}
		});
		return connect;
	}
}
