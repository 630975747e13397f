/*
 * Supplies one row per forum comment to a list view: it inflates a row layout, fills its text with
 * author, date and content, indents it by depth, and wires add, edit and delete buttons. Rows with
 * negative depth act on the discussion itself; other rows act on the comment at that position.
 * Each button passes through the activity's discussion object, setting viewer status, current
 * comment and position before starting the matching mode. An item with a non-empty password opens
 * a password frame unless the permission check returns 1. Buttons are then enabled, hidden or
 * disabled from the forum's read-only flag, admin rights and whether the comment has replies.
 */
package zaltaro.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import belsato.client.R;

import zaltaro.Discussion;
import zaltaro.ForumComment;
import zaltaro.MainActivity;

public class ForumContentsAdapter extends ArrayAdapter<ForumComment> {
	private LayoutInflater inflater;
	private ArrayList<ForumComment> comments;
	private MainActivity mClient;
	/**
	 * Position of the row currently being built. Each listener copies it into its own field when
	 * created, so later getView calls that overwrite it do not change which row an existing
	 * listener acts on.
	 */
	private int posi;
	public ForumContentsAdapter(Context context, ArrayList<ForumComment> items, MainActivity client) {
		// Resource id 0 is passed because getView inflates its own row layout instead of using
		// ArrayAdapter's default view creation.
		super(context, 0, items);
		// The adapter indexes this same list object, so changes the caller makes to it show up on
		// the next getView.
		this.comments = items; 
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mClient = client;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		posi = position;

		View v = convertView;
		// A recycled row keeps its old views, so text and click listeners are assigned again below
		// for each position.
		if(v == null){	
	
			v = inflater.inflate(R.layout.discussion_comment_inflater, null);	
		}
        
		// get views
		TextView commentText = (TextView) v.findViewById(R.id.discussion_comment_text);
		Button addButton = (Button) v.findViewById(R.id.discussion_comment_add_button);
		Button editButton = (Button) v.findViewById(R.id.discussion_comment_edit_button);
		Button deleteButton = (Button) v.findViewById(R.id.discussion_comment_delete_button);
		TextView space1 = (TextView) v.findViewById(R.id.space1);
		TextView space2 = (TextView) v.findViewById(R.id.space2);
		// Long date with medium time, in the default locale and time zone.
		DateFormat dateformat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM, Locale.getDefault());
		dateformat.setTimeZone(TimeZone.getDefault());
        String author = comments.get(position).getAuthor();
        // A null or empty author falls back to the localized anonymous label.
        if(author == null || author.length() == 0)
        {
        	author = mClient.getString(R.string.L_ANONYMOUS); // In case if user doesn't assign name.
        }
        // set the values of the comment to TextView.
        commentText.setText((author + "\n[ " 
        						+ dateformat.format(comments.get(position).getDate()) + " ]" + ":\n" 
        						+ comments.get(position).getContent()));
       // Depth becomes left padding in pixels; see indent for the values.
       int leftMargin = indent(comments.get(position).getDepth());
	       
       v.setPadding(leftMargin, 0, 0, 0);
	       
       //create buttons
       if(comments.get(position).getDepth() < 0)
       {

	       addButton.setText(mClient.getString(R.string.L_DISCUSSION_ADD_COMMENT).toUpperCase());
	       editButton.setText(mClient.getString(R.string.L_EDIT).toUpperCase());
	       deleteButton.setText(mClient.getString(R.string.L_DELETE).toUpperCase());
	       addButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					mClient.getDiscussion().setCurrentCommentPosition(0);
					mClient.getDiscussion().initCommentingMode();
				}
	    	   
	       });
	       editButton.setOnClickListener(new View.OnClickListener(){
	       
	    	   // The initializer runs when the listener is built inside this getView call, so it
	    	   // captures this row's position.
	    	   int itemPosition = posi;
	    	   
				@Override
				public void onClick(View v) {
					mClient.getDiscussion().setViewerStatus(Discussion.DISC_STATUS_EDIT_DISCUSSION);
					mClient.getDiscussion().setCurrentComment(null);
					// An empty password goes straight to the mode; otherwise
					// permissionsCheckPassword must return 1, or the password frame opens instead.
					if(comments.get(itemPosition).getPassword().equals(""))
					{
						mClient.getDiscussion().initEditingDiscussionMode();
					}
					else
					{
						if(mClient.getPermission().permissionsCheckPassword(comments.get(itemPosition).getPassword())!= 1)
						{
							mClient.getDiscussion().createDiscPassFrame();
						}
						else
						{
							mClient.getDiscussion().initEditingDiscussionMode();
						}
					}	    	   
				}
	    	   
	       }); 
	       
	       deleteButton.setOnClickListener(new View.OnClickListener(){

	    	   int itemPosition = posi;
	    	   
				@Override
				public void onClick(View v) {
					mClient.getDiscussion().setViewerStatus(Discussion.DISC_STATUS_DELETE_DISCUSSION);
					mClient.getDiscussion().setCurrentComment(null);
					if(comments.get(itemPosition).getPassword().equals(""))
					{	
						mClient.getDiscussion().initDeletingDiscussionMode();
					}
					else
					{
						if(mClient.getPermission().permissionsCheckPassword(comments.get(itemPosition).getPassword())!= 1)
						{	
							mClient.getDiscussion().createDiscPassFrame();
						}
						else
						{
							mClient.getDiscussion().initDeletingDiscussionMode();
						}
					}
				}
	    	   
	       }); 
       }
       else
       {

    	   addButton.setText(mClient.getString(R.string.L_REPLY).toUpperCase());
    	   editButton.setText(mClient.getString(R.string.L_EDIT).toUpperCase());
    	   deleteButton.setText(mClient.getString(R.string.L_DELETE).toUpperCase());
	       addButton.setOnClickListener(new View.OnClickListener(){

	    	   int itemPosition = posi;
	    	   
				@Override
				public void onClick(View v) {
					// Reply records both the comment and its position in the discussion before
					// commenting mode starts.
					mClient.getDiscussion().setCurrentComment(comments.get(itemPosition));
					mClient.getDiscussion().setCurrentCommentPosition(itemPosition);

					mClient.getDiscussion().initCommentingMode();
				}
	    	   
	       });
	       editButton.setOnClickListener(new View.OnClickListener(){
	       
	    	   int itemPosition = posi;
	    	   
				@Override
				public void onClick(View v) {
					mClient.getDiscussion().setViewerStatus(Discussion.DISC_STATUS_EDIT_COMMENT);
					mClient.getDiscussion().setCurrentComment(comments.get(itemPosition));
					mClient.getDiscussion().setCurrentCommentPosition(itemPosition);
					if(comments.get(itemPosition).getPassword().equals(""))
					{
						mClient.getDiscussion().initEditingCommentMode();
					}
					else
					{
						if(mClient.getPermission().permissionsCheckPassword(comments.get(itemPosition).getPassword())!= 1)
						{
							mClient.getDiscussion().createDiscPassFrame();
						}
						else
						{
							mClient.getDiscussion().initEditingCommentMode();
						}
					}
				}
	    	   
	       }); 
	       
	       deleteButton.setOnClickListener(new View.OnClickListener(){

	    	   int itemPosition = posi;
	    	   
				@Override
				public void onClick(View v) {
					mClient.getDiscussion().setViewerStatus(Discussion.DISC_STATUS_DELETE_COMMENT);
					mClient.getDiscussion().setCurrentComment(comments.get(itemPosition));
					mClient.getDiscussion().setCurrentCommentPosition(itemPosition);

					if(comments.get(itemPosition).getPassword().equals(""))
					{
						mClient.getDiscussion().initDeletingCommentMode();
					}
					else
					{
						if(mClient.getPermission().permissionsCheckPassword(comments.get(itemPosition).getPassword())!= 1)
						{
							mClient.getDiscussion().createDiscPassFrame();
						}
						else
						{
							mClient.getDiscussion().initDeletingCommentMode();
						}	
					}
				}
	    	   
	       });
       }
       // Buttons are usable when the forum is not read-only (flag 0) or the user is an admin;
       // otherwise all three are disabled. The discussion row hides edit and delete with
       // INVISIBLE, which keeps their space in the row.
       if(mClient.getProject().getForumReadOnly() == 0 || mClient.getPermission().adminCheck())
       {
    	   addButton.setEnabled(true);
	       if(comments.get(position).getDepth() < 0)
	       {
	    	   editButton.setVisibility(View.INVISIBLE);
	    	   deleteButton.setVisibility(View.INVISIBLE);
	       }
	       else
	       {

		       space1.setText(" - ");
		       space2.setText(" - ");
    	   	   editButton.setVisibility(View.VISIBLE);
    	   	   deleteButton.setVisibility(View.VISIBLE);
    	   	   editButton.setEnabled(true);
    	   	   deleteButton.setEnabled(true);
	       }
       }
       else
       {
    	   addButton.setEnabled(false);
    	   editButton.setEnabled(false);
    	   deleteButton.setEnabled(false);
       }
       // Non-admins cannot delete a comment that has replies, nor a depth-0 comment that has a
       // next comment, even when the forum is writable.
       if(((comments.get(position).getComments() != null) || (comments.get(position).getNextComment() != null && comments.get(position).getDepth() == 0)) && (mClient.getPermission().adminCheck() == false))
       {
    	   deleteButton.setEnabled(false);
       }
		return v;
	}
	public int getCount() {
		return comments.size();
	}
	public ForumComment getItem(int position) {
		return comments.get(position);
	}
	
	public long getItemId(int position) {
		// The id is just the position, so ids shift when items are inserted or removed before a
		// row.
		return position;
	}
	
	/**
	 * Each level up to 10 adds 3 × (10 − level index) pixels, so steps shrink as nesting deepens:
	 * depth 1 gives 30, depth 3 gives 30 + 27 + 24 = 81, and depth 10 gives 3 × 55 = 165. Depth
	 * above 10 is capped at that same 165, and zero or negative depth gives 0.
	 */
	public int indent(int depth){
		int value = 0;
		
		if(depth > 10){
			value = 165;
		}else{
			for(int i = 0; i < depth; i++){
				value += (10-i) * 3;
			}
		}
		return value;
	}
}
