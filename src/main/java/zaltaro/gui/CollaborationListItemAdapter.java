/*
 * Binds CollaborationListItem rows to an inflated single-choice layout, tracking one checked row
 * both by selectedPosition and by each item's selected flag. selectItem sets the flags, getView
 * reconciles the position with them and draws the title, author with date, and rating, and
 * getSelectedItem maps the position to an item id.
 */
package zaltaro.gui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.TimeZone;

import belsato.client.R;

public class CollaborationListItemAdapter extends ArrayAdapter<CollaborationListItem>{

	private LayoutInflater mInflater;
	private int selectedPosition = -1;
	
	public CollaborationListItemAdapter(Context context, int textViewResourceId){
		super(context, textViewResourceId);	
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Repeating the current position does nothing. An out-of-range position is stored but leaves
	 * the flags unchanged; selecting 2 in a 5-item list sets only item 2's flag.
	 */
	public void selectItem(int position){
		if( position != selectedPosition ){
			selectedPosition = position;
			if( position>=0 && position < getCount() ){
				for(int i=0;i<getCount();i++){
					if( i == position )
						getItem(i).selected = true;
					else
						getItem(i).selected = false;
				}
			}
		}
	}
	/**
	 * Returns the selected item's id, or -1 when the stored position is outside the list.
	 */
	public int getSelectedItem(){
		if( selectedPosition>=0 && selectedPosition<getCount() )
			return getItem(selectedPosition).id;
		else
			return -1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CollaborationListItem listItem = null;
		
		// An empty adapter leaves listItem null, so the inflated row is returned unfilled.
		if(getCount()>0)
			listItem = getItem(position);

		if(null == convertView)
			convertView = mInflater.inflate(R.layout.collaboration_list_single_choice, parent , false);

		if(listItem != null)
		{
			listItem.titleText = (CheckedTextView) convertView.findViewById(R.id.titleText);
			listItem.authorText = (TextView) convertView.findViewById(R.id.authorText);
			listItem.starRatings = (RatingBar) convertView.findViewById(R.id.opinionRatingBar);
			
				// 項目の選択状態を選択位置に反映する
			if( listItem.selected && position != selectedPosition)
				selectedPosition = position;
			
			if(listItem.titleText != null)
			{
				listItem.titleText.setText(listItem.title);
				// An item whose flag is set first moves selectedPosition to itself, so the check
				// mark follows the flags.
				listItem.titleText.setChecked(position == selectedPosition);
			}
			
			if(listItem.authorText != null)
			{
				listItem.authorText.setText(listItem.author);
				
		        // The daylight-saving check only logs and leaves the text unchanged.
		        if( TimeZone.getDefault().inDaylightTime(listItem.date) ) {
		        	Log.i("TimeZone", "inDaylight saving");

		        }
		        else {
		        	Log.i("TimeZone", " not inDaylight saving");
		        }
		 
				listItem.authorText.setText(listItem.author+"\n[ "+listItem.dateformat.format(listItem.date)+" ]");
			}
			
			if(listItem.starRatings != null)
			{
				// A zero or negative rating hides the bar; a positive rating shows it read-only.
				if(listItem.rateValue>0){
					listItem.starRatings.setVisibility(View.VISIBLE);
					listItem.starRatings.setRating(listItem.rateValue);
					listItem.starRatings.setFocusable(false);
					listItem.starRatings.setEnabled(false);
				}
				else
				{
					listItem.starRatings.setVisibility(View.GONE);
				}
			}
		}
		
		return convertView;
	}
}
