/*
 * Builds the left-half panel that shows the activity's current forum discussion: a title row, a
 * rating row hidden until the rate is positive, a comment list and a button row. createLayout must
 * run first, since it stores the activity and builds the views the other methods use.
 * setCurrentDiscussion flattens the comment tree into commentDataListArray, each entry tagged with
 * its depth, and hands it to a ForumContentsAdapter. The Edit button and a touch on the stars both
 * lead to EditDiscussion, which hands control to the discussion object either to ask for a
 * password or to start editing.
 */
package zaltaro.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import belsato.client.R;

import zaltaro.Discussion;
import zaltaro.ForumComment;
import zaltaro.ForumDiscussion;
import zaltaro.MainActivity;

public class DiscussionViewerLayer{

    private MainActivity clientActivity;
	private ForumDiscussion currentDiscussion;
    private Display display;
    private FrameLayout menuFrame;
    /**
     * Kept so setCurrentDiscussion can build the list adapter with the same context the views were
     * made with.
     */
    protected Context myCtx;
    private LinearLayout menuPanelLinear;
    private TextView titleText;
    private FrameLayout buttonFrame;
    private ImageView menuPanelImage;
    private LinearLayout titleLinear;
    private Button editButton;
    private Button backButton;
	private ListView commentsList;
	/**
	 * The flattened comments in display order. It is rebuilt from scratch on each
	 * setCurrentDiscussion call, so refreshes never pile up old entries.
	 */
	ArrayList<ForumComment> commentDataListArray;
	private HorizontalScrollView titleScroll;
	private Button washerButton;
	private TextView rateText;
	private LinearLayout rateSettingLinear;
	private RatingBar starRating;
	private boolean rateBarClicked = false;
    
	
	/**
	 * The activity arrives here rather than in a constructor, so no other method of this class
	 * works until this has run.
	 */
	public FrameLayout createLayout(Context ctx,MainActivity mA){
  	  clientActivity = mA;
        //declare variables
        display = clientActivity.getWindowManager().getDefaultDisplay();
        menuFrame = new FrameLayout(ctx);
        menuPanelLinear = new LinearLayout(ctx);
        
        menuPanelImage = new ImageView(ctx);
        titleLinear = new LinearLayout(ctx);
    	commentsList = new ListView(ctx);
    	buttonFrame = new FrameLayout(ctx);
    	editButton = new Button(ctx);
    	washerButton = new Button(ctx);
    	myCtx = ctx;
    	
        //setup basic attribute
        menuPanelLinear.setOrientation(LinearLayout.VERTICAL);
        titleLinear.setOrientation(LinearLayout.HORIZONTAL);
        

        //Setup layout paramaters
        FrameLayout.LayoutParams menuFrameLayout = new FrameLayout.LayoutParams(display.getWidth()/2,
				 LayoutParams.MATCH_PARENT);
        // Half the display width, full height, pinned top-left: 640 pixels wide on a 1280-pixel
        // display.
        menuFrameLayout.gravity = Gravity.LEFT |Gravity.TOP;
        menuFrame.setLayoutParams(menuFrameLayout);
        //consume touches so they don't reach the views behind the panel
        menuFrame.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}});
        
        FrameLayout.LayoutParams menuPanelImageLayout = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		menuPanelImageLayout.gravity = Gravity.FILL|Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL;
		menuPanelImage.setLayoutParams(menuPanelImageLayout);
		menuPanelImage.setScaleType(ScaleType.CENTER_CROP);
		// The int setAlpha takes 0 to 255, so 100 draws the background at about 39% opacity.
		menuPanelImage.setAlpha(100);

        FrameLayout.LayoutParams menuPanelLinearLayout = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        menuPanelLinearLayout.gravity = Gravity.CENTER;
        menuPanelLinear.setLayoutParams(menuPanelLinearLayout);
        
        LinearLayout.LayoutParams titleLinearLayout = 
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        titleLinearLayout.gravity = Gravity.CENTER;
		// Alpha 122 of 255 gives a roughly 48% black band behind the title.
		titleLinear.setBackgroundColor(Color.argb(122, 0, 0, 0));
        titleLinear.setLayoutParams(titleLinearLayout);
        
		titleScroll = new HorizontalScrollView(ctx);
		LinearLayout.LayoutParams titleScrollLayout = 
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		titleScrollLayout.gravity = Gravity.CENTER_VERTICAL;
		titleScroll.setLayoutParams(titleScrollLayout);
		titleScroll.setFadingEdgeLength(display.getWidth()/10);
		titleLinear.addView(titleScroll);
		
        //setup the title text
        titleText = new TextView(ctx);
        FrameLayout.LayoutParams titletextLayout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        titletextLayout.gravity = Gravity.CENTER_VERTICAL;
        titleText.setLayoutParams(titletextLayout);
        titleText.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
        titleText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		if(clientActivity.getPermission().getIsAdmin() == 1){
			titleText.setTextColor(Color.RED);
		}
        titleText.setSingleLine();
		titleScroll.addView(titleText);
		
		//setup comment list
		LinearLayout.LayoutParams commentsListLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// As the only weighted child of the vertical panel, the list takes all the height the
		// other rows leave, so the button row stays at the bottom.
		commentsListLayout.weight = 2;
		commentsListLayout.gravity = Gravity.TOP;
		commentsList.setLayoutParams(commentsListLayout);
		commentsList.setScrollingCacheEnabled(false);
		
		//setup button
		LinearLayout.LayoutParams buttonFrameLayout = 
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		buttonFrame.setLayoutParams(buttonFrameLayout);
		FrameLayout.LayoutParams editButtonLayout = 
				new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		editButtonLayout.gravity = Gravity.RIGHT;
		editButton.setLayoutParams(editButtonLayout);
		editButton.setText(R.string.L_EDIT);
		LinearLayout.LayoutParams washerLayout = 
				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		washerButton.setLayoutParams(washerLayout);
		washerButton.setVisibility(Button.INVISIBLE);


		//Setup rating bar
		rateText = new TextView(ctx);
		LinearLayout.LayoutParams textsLayout = 
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		textsLayout.gravity = Gravity.CENTER_VERTICAL;
		rateText.setLayoutParams(textsLayout);
		rateText.setText(R.string.L_RATE);
		// The rate label and star row start GONE and take no space until setCurrentDiscussion
		// finds a rate above zero.
		rateText.setVisibility(TextView.GONE);

		rateSettingLinear = new LinearLayout(ctx);
		LinearLayout.LayoutParams rateSettingLinearLayout = 
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		rateSettingLinear.setLayoutParams(rateSettingLinearLayout);
		rateSettingLinear.setOrientation(LinearLayout.HORIZONTAL);
		rateSettingLinear.setPadding(0, 0, 0, 0);

		starRating = new RatingBar(ctx);
		starRating.setStepSize(1);
		starRating.setNumStars(5);
		// The listener returns true for every touch, so the stars never change from user input
		// here. rateBarClicked is only ever set to true. Once EditDiscussion has run, by touch or
		// by the Edit button, touching the stars does nothing, as it does while Edit is disabled.
		starRating.setOnTouchListener(EditDiscussionTouch());
		rateSettingLinear.addView(starRating);
		rateSettingLinear.setVisibility(Button.GONE);
		
		

        //Setup components texts and attributes
		menuPanelImage.setImageResource(R.drawable.toppanel);
		currentDiscussion = clientActivity.getDiscussion().getCurrentDiscussion();
		setCurrentDiscussion();
        
		commentsList.setEnabled(true);
		
		//Put views
        menuFrame.addView(menuPanelImage);
        menuFrame.addView(menuPanelLinear);

        menuPanelLinear.addView(titleLinear);
        menuPanelLinear.addView(rateText);
        menuPanelLinear.addView(rateSettingLinear);
        // Child order sets the vertical order: title, rate label, stars, comments, buttons.
        menuPanelLinear.addView(commentsList);
       menuPanelLinear.addView(buttonFrame);
  
       
       // Added after the scroll view, so it sits at the right end of the title row and keeps its
       // space while INVISIBLE.
       titleLinear.addView(washerButton);

//make buttons enabled or disabled
		buttonFrame.addView(editButton);

		// Edit is disabled only when the forum is read-only (a nonzero flag) and the user fails
		// adminCheck. Admins can always edit, and anyone can edit in a writable forum.
		if( (clientActivity.getProject().getForumReadOnly() != 0)&& 
		!clientActivity.getPermission().adminCheck() ){
			editButton.setEnabled(false);
		}else{
			editButton.setEnabled(true);
		}
		editButton.setOnClickListener(EditDiscussionClick());
		
 
		// Only a subdiscussion view gets a Back button, placed left opposite Edit; it asks the
		// discussion object to close viewing mode.
		if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_VIEWING_SUBDISCUSSION){

	        FrameLayout.LayoutParams backButtonLayout = 
					new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	        backButtonLayout.gravity = Gravity.LEFT;
	        backButton = new Button(ctx);
			backButton.setLayoutParams(backButtonLayout);
		   backButton.setText(R.string.L_BACK);
		   buttonFrame.addView(backButton);
			
		   backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				clientActivity.getDiscussion().closeViewingMode();
			}});
		}

		
		return menuFrame;
	}
	
	/**
	 * Re-reads the current discussion, which must not be null, then refreshes the title, rating
	 * and list. The rating row is only ever made visible here, never hidden again. If the
	 * discussion has no comments, the list is emptied.
	 */
	public void setCurrentDiscussion(){
		currentDiscussion = clientActivity.getDiscussion().getCurrentDiscussion();

		titleText.setText(clientActivity.getString(R.string.L_DISCUSSION_TITLE)+
				currentDiscussion.getTitle());
		
		// With whole-star steps out of five, a rate of 3 fills three stars. A rate of 0 or below
		// leaves the row as it was.
		if(clientActivity.getDiscussion().getCurrentRate() > 0){
			rateText.setVisibility(TextView.VISIBLE);
			rateSettingLinear.setVisibility(Button.VISIBLE);
			starRating.setRating(clientActivity.getDiscussion().getCurrentRate());
		}
		if(currentDiscussion.getComments() != null){
			ForumComment commentData = currentDiscussion.getComments();
			commentDataListArray = new ArrayList<ForumComment>();
			// Walks the top-level sibling chain, so each top-level comment goes in at depth 0,
			// followed by all its replies, before the next sibling.
			while(commentData != null){
				inputCommentList(commentData,0);
				commentData = commentData.getNextComment();
			}
			ForumContentsAdapter commentsListAdapter = new ForumContentsAdapter(
					myCtx, commentDataListArray,clientActivity);
				commentsList.setAdapter(commentsListAdapter);
			}else{
				// Clearing the adapter empties the list, so comments from a previously shown
				// discussion don't remain.
				commentsList.setAdapter(null);
			}
	}
	
	//flattens the comment tree depth-first, recording each comment's nesting depth
	public void inputCommentList(ForumComment comment, int depth){
		comment.setDepth(depth);
		commentDataListArray.add(comment);
		if(comment.getComments() != null){
			ForumComment commentNodeData = comment.getComments();
			while(commentNodeData != null){
				// Each child's subtree finishes before the next sibling: A with children B (which
				// has child C) and D yields A0, B1, C2, D1.
				inputCommentList(commentNodeData,depth+1);
				commentNodeData = commentNodeData.getNextComment();
			}
		}
	}


 private View.OnClickListener EditDiscussionClick(){
	 return new View.OnClickListener() {
		
		 @Override
		 public void onClick(View v) {
			 EditDiscussion();
		 }
	 };
 }
 
 private View.OnTouchListener EditDiscussionTouch(){
	 return new View.OnTouchListener() {
		 @Override
		public boolean onTouch(View v, MotionEvent event) {
			// The stars edit only where the Edit button may.
			if(rateBarClicked == false && editButton.isEnabled()){
				EditDiscussion();
			}
			return true;
		}
	 };
 }
 

 public void EditDiscussion(){
	 // Set before the null check, so the stars stop reacting even when getDiscussion returns null.
	 rateBarClicked = true;
	 if(clientActivity.getDiscussion() != null){
			clientActivity.getDiscussion().setViewerStatus(Discussion.DISC_STATUS_EDIT_DISCUSSION);
			clientActivity.getDiscussion().setCurrentComment(null);
			
			// A non-empty password that the permission check doesn't answer with 1 opens the
			// password frame. A discussion without a password, or one that passes the check, goes
			// straight to editing mode.
			if( !(currentDiscussion.getPassword().equals("")) && 
				(clientActivity.getPermission().permissionsCheckPassword(
				currentDiscussion.getPassword()) != 1) ){
				clientActivity.getDiscussion().createDiscPassFrame();
			}else{
				clientActivity.getDiscussion().initEditingDiscussionMode();
			}
		}

	}


 	public void updateCurrentDiscussion(){
 		// The list is detached while the download and refresh run, then reinserted below.
 		if(commentsList!=null)	menuPanelLinear.removeView(commentsList);
 		try {
			// A failed download is only printed; the refresh below still runs with whatever
			// discussion the activity then holds as current.
			clientActivity.getDiscussion().tryDownloadDiscussion(currentDiscussion);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		currentDiscussion = clientActivity.getDiscussion().getCurrentDiscussion();
		setCurrentDiscussion();
		// indexOfChild(buttonFrame) puts the list back just above the button row. With the title,
		// rate label, star row and buttons left, buttonFrame is at index 3, so the original order
		// is restored.
		if(commentsList!=null)	menuPanelLinear.addView(commentsList, menuPanelLinear.indexOfChild(buttonFrame));
	}
	
}
