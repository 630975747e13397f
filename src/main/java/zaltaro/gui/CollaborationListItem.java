/*
 * Holds one collaboration list row: the title, author, date, rating and id that
 * CollaborationListItemAdapter shows, its selection flag, and the row views the adapter binds it
 * to.
 */
package zaltaro.gui;

import android.widget.CheckedTextView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class CollaborationListItem {
	CheckedTextView titleText 		= null;
	TextView authorText 			= null;
	RatingBar starRatings			= null;
	
	String title 					= "";
	String author					= "";
	Date date;
	/**
	 * Long date and medium time in the default locale; the full constructor sets it to the default
	 * time zone.
	 */
	DateFormat dateformat 			= DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM, Locale.getDefault());
	int rateValue 					= 0;
	int id 							= -1;
	boolean selected				= false;

	public CollaborationListItem(){}
	
	public CollaborationListItem(String newTitle, String newAuthor, Date newDate, byte rate, int newID){
		title 	 = newTitle;
		author 	 = newAuthor;
		date	 = newDate;
		rateValue= rate;
		id		 = newID;
		dateformat.setTimeZone(TimeZone.getDefault());
	}
}
