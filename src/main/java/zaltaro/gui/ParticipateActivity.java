/*
 * Runs the participation menu and the item lists it opens. showParticipateDialog builds a list
 * dialog whose entries depend on the user's rights and on what the project holds. A click on an
 * entry stores currentDialogType and opens the matching list through ParticipateItemListLayer:
 * discussions, local opinions, annotations, photos or recorded movies. The Jump, Fly, Open, Sort
 * and Show buttons then read currentDialogType to choose which project getters and server commands
 * apply. A selected row reaches this class as the layer's item id, which getItemIndexFromID maps
 * back to a project index; movie rows use currentChoiceIndex instead, and dismissList closes the
 * list and refetches every list whose update flag is set.
 */
package zaltaro.gui;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;

import belsato.client.R;

import zaltaro.A3sBlob;
import zaltaro.InfoMsgManager;
import zaltaro.MainActivity;
import zaltaro.Permission;
import zaltaro.Utils;

/**
 * Participation Activity class for ZaltaRo
 */
public class ParticipateActivity extends Activity {

	/**
	 * Tag used by every Log.e call in this class.
	 */
	public static final String TAG = "ParticipateActivity.java";
	/**
	 * Dialog type codes.
	 */
	private static final byte PARTICIPATE_DIALOG = 0;
	/**
	 * These codes are the values held in currentDialogType and the type handed to ListDialog;
	 * because PARTICIPATE_DIALOG is 0, a new instance starts on the main menu type.
	 */
	private static final byte VIEW_FORUM_DIALOG = 1; 
	private static final byte VIEW_SLIDE_DIALOG = 2; 
	private static final byte VIEW_PHOTO_DIALOG = 3;
	private static final byte VIEW_MOVIE_DIALOG = 4; 
	private static final byte VIEW_LOCAL_OPINIONS_DIALOG = 5; 
	
	/**
	 * Source of the project data, permissions, handlers and listing flags; every menu and list is
	 * built from its getters at call time, so nothing here caches project contents.
	 */
	private MainActivity clientActivity;
	/**
	 * One layer, created in the constructor, is reused by every content list; each open fills it
	 * again and each dismiss clears it through dismissItemList.
	 */
	private ParticipateItemListLayer itemListLayer;
	/**
	 * Holds the main menu only; null until showParticipateDialog first runs, which is why
	 * isDialogShowing and CloseDialog check it.
	 */
	private ListDialog dialog;
	private Context context;
	/**
	 * Only the main menu click handler sets it; the content callbacks, getItemIndexFromID and
	 * MakeSortList branch on it, so it must name the list currently on screen.
	 */
	private byte currentDialogType;
	/**
	 * Row chosen in the movie list, or -1 after showParticipateDialog; the movie Show, Delete and
	 * Edit buttons do nothing while it is negative, and showPhotoClickCallback and viewPhotoChange
	 * read it as a photo index.
	 */
	private int currentChoiceIndex;
	/**
	 * Last sort code applied to the open list; getSortType toggles relative to it, and it is -1
	 * when a list gets no default sort.
	 */
	private int currentSortType;
	
	//List Button
	private boolean forumPermission = false;
	/**
	 * These flags are rebuilt by CheckPermissionsForList on each menu build and read by
	 * MakeItemList straight after, so they only describe the menu most recently built.
	 */
	private boolean forumViewPermission = false;
	private boolean forumOpinionsPermission = false;
	private boolean forumViewOpinionsPermission = false;
	private boolean slideViewPermission = false;
	private boolean photoPermission = false;
	private boolean photoViewPermission = false;
	/**
	 * True while a content list is on screen; showParticipateContentDialog sets it and dismissList
	 * clears it.
	 */
	private boolean listingItem = false;
	
	/**
	 * Builds the shared list layer once, with the same context and main activity the callbacks
	 * later use.
	 */
	ParticipateActivity(Context c, MainActivity m){
	    clientActivity = m;
	    context = c;
	    itemListLayer = new ParticipateItemListLayer(c, m);
	}
	
	// Dialog
	public boolean isDialogShowing(){
		// Reports false before any menu has been built, rather than touching a null dialog.
		if(dialog != null)
			return dialog.isShowing();
		else
			return false;
	}
	
	/**
	 * Reflects listingItem only, not whether the main menu dialog is up.
	 */
	public boolean isListShowing(){
		return listingItem;
	}
	
	/**
	 * Does nothing before the first showParticipateDialog call.
	 */
	public void CloseDialog() throws IOException {
		if(dialog != null)
			dialog.dismissDialog();
	}
	
	/**
	 * Closes the content list, then for each of discussions, slides and photos whose update flag
	 * is 1, refetches that list and resets the flag to 0, so one flag change triggers exactly one
	 * refetch.
	 */
	public void dismissList() throws IOException {
		listingItem = false;
		itemListLayer.dismissItemList();
		
			
		if(clientActivity.getUpdateDiscussionInfo() == 1){
			MainActivity.retrieveDiscussionList();
			clientActivity.changeUpdateDiscussionInfo(0);
		}
		if(clientActivity.getUpdateSlideInfo() == 1){
			MainActivity.retrieveSlideList();
			clientActivity.changeUpdateSlideInfo(0);
		}
		if(clientActivity.getUpdatePhotoInfo() == 1){
			MainActivity.retrievePhotoList();
			clientActivity.changeUpdatePhotoInfo(0);
		}
	}
	
	/**
	 * Clears every flag so no entry from an earlier menu build survives when a right or an item
	 * count has gone away.
	 */
	private void initPermissions(){
		forumPermission = false;
        forumViewPermission = false;
        forumOpinionsPermission = false;
        forumViewOpinionsPermission = false;
        slideViewPermission = false;
        photoPermission = false;
        photoViewPermission = false;
	}
	
	/**
	 * Returns the size of the menu array, and it must equal the number of entries MakeItemList
	 * writes: a larger count leaves null slots and a smaller one overruns the array. Example with
	 * every right and opinions enabled, 2 discussions, 1 local opinion, 1 slide and 1 photo: 1 + 1
	 * + 1 + 2 for forums, 1 for the slide, 1 + 3 for photos, giving 10.
	 */
	private int CheckPermissionsForList(){
		int permissionsCount = 0;
		
		initPermissions();
		
		// Discussion entries need the forums permission and a discussion object. Without the
		// discussion object, none of the discussion or local opinion entries appear, even if there
		// are items to view.
		if(clientActivity.getPermission().permissionsCheck(Permission.PERMISSION_FORUMS) == 1 && clientActivity.getDiscussion() != null){
			if (clientActivity.getProject().getDiscussionCount() > 0) {
                forumViewPermission = true;
                permissionsCount++;
			}
			if (clientActivity.getProject().getLocalOpinionCount() > 0) {
                forumViewOpinionsPermission = true;
                permissionsCount++;
			}
            if (clientActivity.getDiscussion().getOpinionEnabled()) {
                forumOpinionsPermission = true;
                permissionsCount++;
            }
			forumPermission = true;
            permissionsCount += 2;
        }
        // The annotate right only yields a viewing entry, and only when the project has at least
        // one slide.
        if (clientActivity.getPermission().permissionsCheck(Permission.PERMISSION_ANNOTATE) == 1 
        		&& clientActivity.getProject().getSlideCount() > 0) {
             slideViewPermission = true;
             permissionsCount++;
        }
        if (clientActivity.getPermission().permissionsCheck(Permission.PERMISSION_PHOTOS) == 1
        		&& clientActivity.getPhotoHandler() != null) {
        	if (clientActivity.getProject().getPhotoCount() > 0) {
                photoViewPermission = true;
                permissionsCount++;
        	}
            // Taking a photo, taking a movie and viewing movies are offered whenever the photo
            // right and handler exist. Viewing photos needs at least one photo as well.
            photoPermission = true;
            permissionsCount += 3;
        }
        
        return permissionsCount;
	}

    /**
     * Fills the sortable list layer for the forum, slide, photo and local opinion dialogs. Every
     * row falls back to the anonymous label when its author is null or empty. The fourth argument is the rating: 0 for everything except local opinions.
     */
    private void MakeLayoutItemList(byte dialogType){
		
		// Any other type, such as the main menu or movies, adds no rows.
		switch (dialogType){
		case VIEW_FORUM_DIALOG:
			for (int i = 0; i < clientActivity.getProject().getDiscussionCount(); i++) {
				
				String author = clientActivity.getProject().getDiscussionAuthor(i); 
				if(author == null || author.length() == 0)
					author = clientActivity.getString(R.string.L_ANONYMOUS);
				
				// The last argument becomes the row id that the layer hands back through
				// getItemListID; getItemIndexFromID searches the same id getter to recover the
				// project index.
				itemListLayer.addToLayoutItemList(clientActivity.getProject().getDiscussionName(i), 
						author, clientActivity.getProject().getDiscussionDate(i), (byte)0, clientActivity.getProject().getDiscussionId(i));
				}
			break;
		case VIEW_SLIDE_DIALOG:
			for (int i = 0; i < clientActivity.getProject().getSlideCount(); i++) {
				
				String author = clientActivity.getProject().getSlideAuthor(i); 
				if(author == null || author.length() == 0)
					author = clientActivity.getString(R.string.L_ANONYMOUS);
				
				itemListLayer.addToLayoutItemList(clientActivity.getProject().getSlideName(i), 
						author, clientActivity.getProject().getSlideDate(i), (byte)0, clientActivity.getProject().getSlideId(i));
				}
			break;
		case VIEW_PHOTO_DIALOG:
			for (int i = 0; i < clientActivity.getProject().getPhotoCount(); i++) {
				
				String author = clientActivity.getProject().getPhotoAuthor(i); 
				if(author == null || author.length() == 0)
					author = clientActivity.getString(R.string.L_ANONYMOUS);
				
				itemListLayer.addToLayoutItemList(clientActivity.getProject().getPhotoName(i), 
						author, clientActivity.getProject().getPhotoDate(i), (byte)0, clientActivity.getProject().getPhotoId(i));
				}
			break;
		case VIEW_LOCAL_OPINIONS_DIALOG:
			for (int i = 0; i < clientActivity.getProject().getLocalOpinionCount(); i++) {
				
				String author = clientActivity.getProject().getLocalOpinionAuthor(i); 
				if(author == null || author.length() == 0)
					author = clientActivity.getString(R.string.L_ANONYMOUS);
				
				// Local opinion rows are keyed by point id rather than opinion id, and
				// getItemIndexFromID matches them through getLocalOpinionPointId to stay
				// consistent with this.
				itemListLayer.addToLayoutItemList(clientActivity.getProject().getLocalOpinionName(i), 
						author, clientActivity.getProject().getLocalOpinionDate(i), clientActivity.getProject().getLocalOpinionRate(i), 
						clientActivity.getProject().getLocalOpinionPointId(i));
				}
			break;
		}
    }
	
	/**
	 * The position of each entry is what getSortType receives: 0 title, 1 author, 2 date, and 3
	 * rating, which is added only when the open list is local opinions.
	 */
	private String[] MakeSortList(){
		
		int numItems = 3;
		
		if(currentDialogType == VIEW_LOCAL_OPINIONS_DIALOG)
			numItems = 4;
		
		String [] list = new String [numItems];
		
		list[0] = clientActivity.getString(R.string.L_LIST_SORT_TITLE);
		list[1] = clientActivity.getString(R.string.L_LIST_SORT_AUTH);
		list[2] = clientActivity.getString(R.string.L_LIST_SORT_DATE);
		
		if(numItems == 4)
			list[3] = clientActivity.getString(R.string.L_LIST_SORT_RATE);
		
		
		return list;
	}
	
    /**
     * Returns plain strings for the list dialog types. showParticipateDialog uses the main menu
     * case and the movie list uses the movie case; the lists shown in this file through the layer
     * are filled by MakeLayoutItemList instead.
     */
    private String[] MakeItemList(byte dialogType){
		
		String [] list = null;
		
		switch (dialogType){
		case PARTICIPATE_DIALOG:
		default:
			// The entries below are added in this fixed order, and this order is the menu order.
			// Each flag adds one entry, except forumPermission, which adds two, and photoPermission,
			// which adds three (photo and movie entries). For example, with
			// discussion rights, 3 discussions, no local opinions, opinions enabled and nothing
			// else, the count is 1 + 1 + 2 = 4.
			list = new String [CheckPermissionsForList()];

			// When the flags and the count agree, index ends equal to the array length.
			int index = 0;
			if (forumViewPermission){
				list[index] = clientActivity.getString(R.string.L_VIEW_USER_DISCUSSION);
				index++;
			}
			if (forumPermission){
				list[index] = clientActivity.getString(R.string.L_CREATE_NEW_DISCUSSION);
				index++;
				list[index] = clientActivity.getString(R.string.L_CREATE_NEW_DISCUSSION_AREA);
				index++;
			}
			
			if (forumViewOpinionsPermission){
				list[index] = clientActivity.getString(R.string.L_VIEW_USER_LOCAL_OPINIONS);
				index++;
			}
			if (forumOpinionsPermission){
				list[index] = clientActivity.getString(R.string.L_CREATE_NEW_LOCAL_OPINION);
				index++;
			}
			
			if (slideViewPermission){
				list[index] = clientActivity.getString(R.string.L_VIEW_USER_ANNOTATION);
				index++;
			}
			if (photoViewPermission){
				list[index] = clientActivity.getString(R.string.L_PHOTO_VIEW_USER_PHOTO);
				index++;
			}
			if (photoPermission){
				list[index] = clientActivity.getString(R.string.L_PHOTO_TAKE);
				index++;
				list[index] = clientActivity.getString(R.string.L_MOVIE_TAKE);
				index++;
				list[index] = clientActivity.getString(R.string.L_MOVIE_VIEW_USER_MOVIE);
				index++;
			}
			break;
		case VIEW_FORUM_DIALOG:
			list = new String [clientActivity.getProject().getDiscussionCount()];
			for (int i = 0; i < clientActivity.getProject().getDiscussionCount(); i++) {
				list[i] = clientActivity.getProject().getDiscussionName(i);
				}
			break;
		case VIEW_SLIDE_DIALOG:
			list = new String [clientActivity.getProject().getSlideCount()];
			for (int i = 0; i < clientActivity.getProject().getSlideCount(); i++) {
				list[i] = clientActivity.getProject().getSlideName(i);
				}
			break;
		case VIEW_PHOTO_DIALOG: 
			list = new String [clientActivity.getProject().getPhotoCount()];
			for (int i = 0; i < clientActivity.getProject().getPhotoCount(); i++) {
				// Each photo row reads as name, a slash, then the author, or the anonymous label
				// when the author is empty.
				if(!clientActivity.getProject().getPhotoAuthor(i).equals(""))
					list[i] = clientActivity.getProject().getPhotoName(i) + " / " + clientActivity.getProject().getPhotoAuthor(i);
				else
					list[i] = clientActivity.getProject().getPhotoName(i) + " / " + clientActivity.getString(R.string.L_ANONYMOUS);
				}
			break;
			
		case VIEW_LOCAL_OPINIONS_DIALOG:
			list = new String [clientActivity.getProject().getLocalOpinionCount()];
			for (int i = 0; i < clientActivity.getProject().getLocalOpinionCount(); i++) {
				list[i] = clientActivity.getProject().getLocalOpinionName(i);
				}
			break;
			
		case VIEW_MOVIE_DIALOG:
			// Movie rows are the file names in the MovieTest folder under external storage, in the
			// order listFiles gives them; a row's position becomes currentChoiceIndex when
			// clicked.
			File recordingsFolder = new File(Environment.getExternalStorageDirectory(), "MovieTest");
			File files[] = recordingsFolder.listFiles();
			// listFiles() returns null when the folder is missing or unreadable
			if (files == null)
				files = new File[0];
			list = new String[files.length];
			for (int i = 0; i < files.length; i++) {
			    list[i] = files[i].getName();
			}
			
			break;
		}
		
		return list;
	}
	 
	 /**
	  * Rebuilds the menu on every call, so rights or item counts changed since the last call are
	  * picked up, and replaces the dialog field with the new ListDialog.
	  */
	 public void showParticipateDialog(){
		 
		 currentChoiceIndex = -1;
		 
		 String itemList[] = MakeItemList(PARTICIPATE_DIALOG);
		 
		 dialog = new ListDialog(context, clientActivity, clientActivity.getString(R.string.L_PARTICIPATE), PARTICIPATE_DIALOG, itemList, participateItemClickCallback());
	     dialog.showDialog();
	 }
	 
	 /**
	  * Builds the layer for the requested list, adds its buttons, shows it, applies a default sort
	  * and raises the matching listing flag on the main activity. The main menu type does nothing
	  * here, and movies get no sort and no listing flag, so currentSortType stays -1 for them.
	  */
	 public void showParticipateContentDialog(byte dialogType){
		 
		 currentSortType = -1;
		 
		 switch (dialogType){
		 	case PARTICIPATE_DIALOG: // MAIN MENU LIST
		 		break;
		 	case VIEW_FORUM_DIALOG: //VIEW FORUMS LIST
		 	case VIEW_LOCAL_OPINIONS_DIALOG:
			 	
			 	// The layer is filled with rows before its layout is created.
			 	MakeLayoutItemList(dialogType);
			 	
		 		// Forums and local opinions share buttons and flags; only the title and default
		 		// sort differ.
		 		if(dialogType == VIEW_FORUM_DIALOG){
		 			itemListLayer.createLayoutListLayout(clientActivity.getString(R.string.L_VIEW_USER_DISCUSSION), 1, participateContentItemClickCallback());
		 			currentSortType = Utils.LIST_SORT_DATE_RECENT;
		 		} else {
		 			itemListLayer.createLayoutListLayout(clientActivity.getString(R.string.L_VIEW_USER_LOCAL_OPINIONS), 1, participateContentItemClickCallback());
		 			// Local opinions start on the best rating, the first code of the rating pair.
		 			// The other lists start on the most recent date, the first of the date pair.
		 			currentSortType = Utils.LIST_SORT_RATE_BEST;
		 		}
				
			 	itemListLayer.addButton(clientActivity.getString(R.string.L_JUMP_TO), participateContentItemClickJumpCallback(), 0.0f, 3);
				itemListLayer.addButton(clientActivity.getString(R.string.L_FLY_AROUND), participateContentItemClickFlyCallback(), 0.0f, 3);
				itemListLayer.addButton(clientActivity.getString(R.string.L_OPEN), participateContentOpenClickCallback(), 0.0f, 3);
				itemListLayer.addButton(clientActivity.getString(R.string.L_SORT), participateContentShowPopupCallback(), 0.0f, 5);
				itemListLayer.showItemList();
				
				// The sort runs after the list is shown, and currentSortType records it so the
				// first Sort choice toggles from this default.
				itemListLayer.sortListBy(currentSortType);
				
		 		// The discussion listing flag covers both forum and local opinion lists.
		 		clientActivity.changeListingDiscussion(1);
				listingItem = true;
		 		break;
		 	case VIEW_SLIDE_DIALOG: // VIEW SLIDE LIST
		 		
		 		MakeLayoutItemList(dialogType);
		 		
		 		itemListLayer.createLayoutListLayout(clientActivity.getString(R.string.L_VIEW_USER_ANNOTATION), 1, participateContentItemClickCallback());
		 		itemListLayer.addButton(clientActivity.getString(R.string.L_JUMP_TO), participateContentItemClickJumpCallback(), 0.0f, 3);
		 		itemListLayer.addButton(clientActivity.getString(R.string.L_FLY_AROUND), participateContentItemClickFlyCallback(), 0.0f, 3);
		 		itemListLayer.addButton(clientActivity.getString(R.string.L_SORT), participateContentShowPopupCallback(), 0.0f, 5);
		 		itemListLayer.showItemList();
		 		
		 		currentSortType = Utils.LIST_SORT_DATE_RECENT;
				itemListLayer.sortListBy(currentSortType);
		 		
		 		clientActivity.changeListingSlide(1);
				listingItem = true;
		 		break;
		 	case VIEW_PHOTO_DIALOG: // VIEW PHOTO LIST
		 		
		 		MakeLayoutItemList(dialogType);
		 		
		 		itemListLayer.createLayoutListLayout(clientActivity.getString(R.string.L_PHOTO_VIEW_USER_PHOTO), 50, participateContentItemClickCallback());
				itemListLayer.addButton(clientActivity.getString(R.string.L_JUMP_TO), participateContentItemClickJumpCallback(), 0.0f, 3);
				itemListLayer.addButton(clientActivity.getString(R.string.L_FLY_AROUND), participateContentItemClickFlyCallback(), 0.0f, 3);
				itemListLayer.addButton(clientActivity.getString(R.string.L_OPEN), participateContentOpenClickCallback(), 0.0f, 3);
				itemListLayer.addButton(clientActivity.getString(R.string.L_SORT), participateContentShowPopupCallback(), 0.0f, 5);
				itemListLayer.showItemList();
					
		       
				currentSortType = Utils.LIST_SORT_DATE_RECENT;
				itemListLayer.sortListBy(currentSortType);
				
				clientActivity.changeListingPhoto(1);
				listingItem = true;
				
		 		break;
		 	case VIEW_MOVIE_DIALOG: // VIEW MOVIE LIST
		 		
		 		// The movie list is a plain string list with a single Show button, so it has no
		 		// Jump, Fly, Open or Sort.
		 		String stringItemList[] = MakeItemList(dialogType);
		 		
				itemListLayer.createStringListLayout(clientActivity.getString(R.string.L_MOVIE_VIEW_USER_MOVIE), 50, stringItemList, participateContentItemClickCallback());
				itemListLayer.addButton(clientActivity.getString(R.string.L_SHOW), showMovieClickCallback(), 1.0f, 3);
				itemListLayer.showItemList();
					
		       
				listingItem = true;
		 		break;
		 }
	 }
	 
	 //ON CLICK CALLBACKS
	 public AdapterView.OnItemClickListener participateItemClickCallback() {
		 // Dispatches on the clicked entry's text by comparing it with the localized labels, so
		 // every menu label must stay distinct. When the forum or photos are read-only, an info
		 // message is shown and the menu stays open. MainActivity.updateHELP runs after every
		 // click.
		 return new AdapterView.OnItemClickListener() {
		     @Override
		     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	    	 
			    	ListView lv = (ListView)parent;
			    	lv.clearFocus();
				 	String item = (String)lv.getItemAtPosition(position);
				 	
				 	if(item.equals(clientActivity.getString(R.string.L_VIEW_USER_DISCUSSION))){
						currentDialogType = VIEW_FORUM_DIALOG;
						
						// The content list is opened before the menu is dismissed.
						showParticipateContentDialog(currentDialogType);
						dialog.dismissDialog();
					}
					if(item.equals(clientActivity.getString(R.string.L_CREATE_NEW_DISCUSSION))){
						if (clientActivity.getProject().getForumReadOnly() == 0) {
							clientActivity.changeCreatingDiscussion(Utils.FORUM_CREATION_DISCUSSION_START);
							dialog.dismissDialog();
						} else	{
							InfoMsgManager.addNewMessage(clientActivity, InfoMsgManager.INFO_MSG_FORUM_READ_ONLY, false, false);
						}
					}
					if(item.equals(clientActivity.getString(R.string.L_CREATE_NEW_DISCUSSION_AREA))){
						if (clientActivity.getProject().getForumReadOnly() == 0) {
							clientActivity.changeCreatingDiscussion(Utils.FORUM_CREATION_AREA_START);
							dialog.dismissDialog();
						} else	{
							InfoMsgManager.addNewMessage(clientActivity, InfoMsgManager.INFO_MSG_FORUM_READ_ONLY, false, false);
						}
					}
					if(item.equals(clientActivity.getString(R.string.L_VIEW_USER_LOCAL_OPINIONS))){
						currentDialogType = VIEW_LOCAL_OPINIONS_DIALOG;
						
						showParticipateContentDialog(currentDialogType);
						dialog.dismissDialog();
					}
					if(item.equals(clientActivity.getString(R.string.L_CREATE_NEW_LOCAL_OPINION))){
						if (clientActivity.getProject().getForumReadOnly() == 0) {
							dialog.dismissDialog();
							clientActivity.changeCreatingLocalOpinion(1);
						} else	{
							InfoMsgManager.addNewMessage(clientActivity, InfoMsgManager.INFO_MSG_FORUM_READ_ONLY, false, false);
						}
					}
					if(item.equals(clientActivity.getString(R.string.L_VIEW_USER_ANNOTATION))){
						currentDialogType = VIEW_SLIDE_DIALOG;
						
						showParticipateContentDialog(currentDialogType);
						dialog.dismissDialog();
					}
					if(item.equals(clientActivity.getString(R.string.L_PHOTO_VIEW_USER_PHOTO))){
						currentDialogType = VIEW_PHOTO_DIALOG;
						
						showParticipateContentDialog(currentDialogType);
						dialog.dismissDialog();
					}
					// Taking a photo needs a photo handler; without one the click does nothing.
					if(item.equals(clientActivity.getString(R.string.L_PHOTO_TAKE)) && clientActivity.getPhotoHandler() != null) {
						if (clientActivity.getPhotoHandler().getReadOnly() == 0) {
							clientActivity.getPhotoHandler().checkCamera();
							dialog.dismissDialog();
						} else {
        					InfoMsgManager.addNewMessage(clientActivity, InfoMsgManager.INFO_MSG_PHOTO_READ_ONLY, false, false);
						}
					}
					
					/** FOR MOVIES **/
					if(item.equals(clientActivity.getString(R.string.L_MOVIE_VIEW_USER_MOVIE))){
						currentDialogType = VIEW_MOVIE_DIALOG;
						
						showParticipateContentDialog(currentDialogType);
						dialog.dismissDialog();
					}
					// Opens the camera through the movie handler and closes the menu, with no
					// read-only check.
					if(item.equals(clientActivity.getString(R.string.L_MOVIE_TAKE))){
						
						clientActivity.getMovieHandler().checkCamera();
						dialog.dismissDialog();
					}
					/**************************/
					
		    		MainActivity.updateHELP();
		     }
		 };
	 }
	 
	 public AdapterView.OnItemClickListener participateContentItemClickCallback() {
		 // Saves the clicked row as the layer's selection, which getItemIndexFromID later reads;
		 // on the movie list it also sets currentChoiceIndex for the Show button.
		 return new AdapterView.OnItemClickListener() {
		     @Override
		     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	 
			    	ListView lv = (ListView)parent;
			    	lv.clearFocus();
					itemListLayer.setItemListPosition(position);
					if(currentDialogType == VIEW_MOVIE_DIALOG)
						currentChoiceIndex = position;

		    		MainActivity.updateGUI();
		     }
		 };
	 }
	 
	 public View.OnClickListener participateContentShowPopupCallback(){
		 // The sort menu is rebuilt on each press from currentDialogType, so the rating entry
		 // appears only on the local opinion list.
		 return new View.OnClickListener() {
         	 @Override
         	 public void onClick(View v) {
         		itemListLayer.showPopupMenu(MakeSortList(), participateContentItemSortCallback(), v);
         	 }
         };
	 }
	 
	 /**
	  * Maps a sort menu position to a sort code and stores it. Choosing the active field flips its
	  * direction, and any other field starts in its first direction. Example: from
	  * LIST_SORT_DATE_RECENT, position 2 gives LIST_SORT_DATE_OLD, and position 0 gives
	  * LIST_SORT_TITLE_AZ. Positions above 3 leave the code unchanged.
	  */
	 int getSortType(int position){
		 switch(position){
		 	case 0:
		 		if(currentSortType == Utils.LIST_SORT_TITLE_AZ){
	 				currentSortType = Utils.LIST_SORT_TITLE_ZA;
	 			} else {
	 				currentSortType = Utils.LIST_SORT_TITLE_AZ;
	 			}
		 		break;
		 	case 1:
		 		if(currentSortType == Utils.LIST_SORT_AUTH_AZ){
	 				currentSortType = Utils.LIST_SORT_AUTH_ZA;
	 			} else {
	 				currentSortType = Utils.LIST_SORT_AUTH_AZ;
	 			}
		 		break;
		 	case 2:
		 		if(currentSortType == Utils.LIST_SORT_DATE_RECENT){
	 				currentSortType = Utils.LIST_SORT_DATE_OLD;
	 			} else {
	 				currentSortType = Utils.LIST_SORT_DATE_RECENT;
	 			}
		 		break;
		 	case 3:
		 		if(currentSortType == Utils.LIST_SORT_RATE_BEST){
	 				currentSortType = Utils.LIST_SORT_RATE_WORST;
	 			} else {
	 				currentSortType = Utils.LIST_SORT_RATE_BEST;
	 			}
		 		break;
		 }
		 return currentSortType;
	 }
	 
	 public AdapterView.OnItemClickListener participateContentItemSortCallback() {
		 // The popup is hidden before the list is re-sorted.
		 return new AdapterView.OnItemClickListener() {
		     @Override
		     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	 
		    	 itemListLayer.hidePopupMenu();
		    	 itemListLayer.sortListBy(getSortType(position));
		     }
		 };	 
	 }
	 
	 public View.OnClickListener participateContentItemClickJumpCallback(){
		 // Sends a jump for the selected row. An IOException is only printed.
		 return new View.OnClickListener() {
         	@Override
         	public void onClick(View v) {

         		// A result of -1 means no row is selected or its id is no longer in the project;
         		// nothing is sent then.
         		int index = getItemIndexFromID();
         		
         		if(index >= 0) {
         			try {
         				switch(currentDialogType){
                		case VIEW_FORUM_DIALOG:
                			// Forums and local opinions both jump through the forum's jump command,
                			// using a point id. Slides go through the slide category with the slide id.
                			viewCollaborationJump(Utils.UCW_COMMAND_FORUM, Utils.UCW_COMMAND_JUMPTO_DISCUSSION, clientActivity.getProject().getDiscussionPointId(index), "Impossible to retrieve the current discussion.");
                			break;
                		case VIEW_SLIDE_DIALOG:
                			 viewCollaborationJump(Utils.UCW_COMMAND_SLIDE, Utils.UCW_COMMAND_CHANGE_ANNOTATION, clientActivity.getProject().getSlideId(index), "Impossible to retrieve the current annotation.");
                			break;
                		case VIEW_PHOTO_DIALOG:
                			viewCollaborationJump(Utils.UCW_COMMAND_PHOTO, Utils.UCW_COMMAND_JUMP_TO_PHOTO, clientActivity.getProject().getPhotoId(index), "Impossible to retrieve the current photo.");
                			break;
                		case VIEW_LOCAL_OPINIONS_DIALOG:
                			viewCollaborationJump(Utils.UCW_COMMAND_FORUM, Utils.UCW_COMMAND_JUMPTO_DISCUSSION, clientActivity.getProject().getLocalOpinionPointId(index), "Impossible to retrieve the current discussion.");
                			break;
                		}
         			} catch (IOException e) { e.printStackTrace(); } 
         		}
         	}
         };
	 }
	 
	 public View.OnClickListener participateContentItemClickFlyCallback(){
		 // Sends a fly-around for the selected row through viewCollaborationFly; with no selected
		 // row it does nothing, and an IOException is only printed.
		 return new View.OnClickListener() {
         	@Override
         	public void onClick(View v) {

         		int index = getItemIndexFromID();
         		
         		if(index >= 0) {
         			try {
         				switch(currentDialogType){
                		case VIEW_FORUM_DIALOG:
                			viewCollaborationFly(Utils.UCW_COMMAND_FORUM, (byte) Utils.UCW_COMMAND_FLYAROUND_DISCUSSION, clientActivity.getProject().getDiscussionPointId(index), "Impossible to retrieve the current discussion.");
                			break;
                		case VIEW_SLIDE_DIALOG:
                			viewCollaborationFly(Utils.UCW_COMMAND_SLIDE, (byte) Utils.UCW_COMMAND_FLYAROUND_SLIDE, clientActivity.getProject().getSlideId(index), "Impossible to retrieve the current annotation.");
                			break;
                		case VIEW_PHOTO_DIALOG:
                			viewCollaborationFly(Utils.UCW_COMMAND_PHOTO, (byte) Utils.UCW_COMMAND_FLYAROUND_PHOTO, clientActivity.getProject().getPhotoId(index), "Impossible to retrieve the current photo.");
                			break;
                		case VIEW_LOCAL_OPINIONS_DIALOG:
                			viewCollaborationFly(Utils.UCW_COMMAND_FORUM, (byte) Utils.UCW_COMMAND_FLYAROUND_DISCUSSION, clientActivity.getProject().getLocalOpinionPointId(index), "Impossible to retrieve the current discussion.");
                			break;
                		}
         			} catch (IOException e) { e.printStackTrace(); } 
         		}
         	}
         };
	 }
	 
	 public View.OnClickListener participateContentOpenClickCallback(){
		 // Opens the selected row in its viewer after telling the server to stop spinning for that
		 // module. On success it lowers the listing flag, raises the viewing flag, closes the list
		 // and refreshes the GUI.
		 return new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		
         		int index = getItemIndexFromID();
        		
        		if(index >= 0){
	        		try {
	        			switch(currentDialogType){
	            		case VIEW_FORUM_DIALOG:
	            		case VIEW_LOCAL_OPINIONS_DIALOG:
	            			MainActivity.utils.inform(MainActivity.client, Utils.UCW_COMMAND_FORUM, Utils.UCW_COMMAND_STOPSPIN_DISCUSSION);
	            			
	            			// Forums pass a rate of 0 and their area flag; local opinions pass
	            			// their rate and an area flag of 0.
	            			int discussionOpened = -1;
	            			
	            			if(currentDialogType == VIEW_FORUM_DIALOG){
	            				discussionOpened = clientActivity.getDiscussion().tryOpenDiscussion(
	            						clientActivity.getProject().getDiscussionId(index), clientActivity.getProject().getDiscussionPointId(index), (byte)0, 
	            						clientActivity.getProject().getDiscussionIsArea(index));
	            			} else {
	            				discussionOpened = clientActivity.getDiscussion().tryOpenDiscussion(
	            						clientActivity.getProject().getLocalOpinionId(index), clientActivity.getProject().getLocalOpinionPointId(index), 
	            						clientActivity.getProject().getLocalOpinionRate(index), (byte)0);
	            			}

	            			// The listing flag is lowered even when the open fails, yet the list
	            			// stays on screen; a negative result means the discussion did not
	            			// open.
	            			clientActivity.changeListingDiscussion(0);
	            			if(discussionOpened >= 0){
		            			clientActivity.changeViewingDiscussion(1);
		            			dismissList();
		            			MainActivity.updateGUI();
	            			}
	            			break;
	            		case VIEW_SLIDE_DIALOG:
	            			MainActivity.utils.inform(MainActivity.client, Utils.UCW_COMMAND_SLIDE, (byte) Utils.UCW_COMMAND_STOPSPIN_SLIDE);
	            			// The slide is selected by sending its id as the annotation change.
	            			MainActivity.utils.informInteger(MainActivity.client, Utils.UCW_COMMAND_SLIDE, Utils.UCW_COMMAND_CHANGE_ANNOTATION, clientActivity.getProject().getSlideId(index));
	            			
	            			clientActivity.changeListingSlide(0);
	            			clientActivity.changeViewingSlide(1);
	            			dismissList();
	            			MainActivity.updateGUI();
	            			break;
	            		case VIEW_PHOTO_DIALOG:
	            			MainActivity.utils.inform(MainActivity.client, Utils.UCW_COMMAND_PHOTO, (byte) Utils.UCW_COMMAND_STOPSPIN_PHOTO);
	            			
	            			// Without a photo handler nothing is selected and the list and flags
	            			// stay as they are.
	            			if(clientActivity.getPhotoHandler() != null){
	            			clientActivity.getPhotoHandler().selectPhotoFromList(index, PhotoHandler.GET_PHOTO_IMAGE);
	            			
	            			clientActivity.changeListingPhoto(0);
	            			clientActivity.changeViewingPhoto(1);
	            			dismissList();
	            			MainActivity.updateGUI();
	            			}
	            			break;
	            		}
	        		} catch (IOException e) {Log.e(TAG, "IOException @ participateContentOpenClickCallback");}
        		}
        	}
        };
	 }
	 
	 /**
	  * Maps the layer's selected row id back to a project index by a linear search. Example: with
	  * discussion ids 7, 3 and 9 and a selected id of 3, it returns 1. It returns -1 for a
	  * negative id, an id not found, or the main menu type.
	  */
	 private int getItemIndexFromID(){
		 
		 int itemID = itemListLayer.getItemListID();
		 
 		if(itemID >= 0) {
			switch(currentDialogType){
    		case VIEW_FORUM_DIALOG:
    			for(int i = 0; i < clientActivity.getProject().getDiscussionCount(); i++){
    				if(clientActivity.getProject().getDiscussionId(i) == itemID){
    					return i;
    				}
    			}
    			break;
    		case VIEW_SLIDE_DIALOG:
    			for(int i = 0; i < clientActivity.getProject().getSlideCount(); i++){
    				if(clientActivity.getProject().getSlideId(i) == itemID){
    					return i;
    				}
    			}
    			break;
    		case VIEW_PHOTO_DIALOG:
    			for(int i = 0; i < clientActivity.getProject().getPhotoCount(); i++){
    				if(clientActivity.getProject().getPhotoId(i) == itemID){
    					return i;
    				}
    			}
    			break;
    		case VIEW_LOCAL_OPINIONS_DIALOG:
    			for(int i = 0; i < clientActivity.getProject().getLocalOpinionCount(); i++){
    				if(clientActivity.getProject().getLocalOpinionPointId(i) == itemID){
    					return i;
    				}
    			}
    			break;
    		case PARTICIPATE_DIALOG:
    		default:
    			return -1;
    		}	
 		}
 		return -1;
	}
	 
	 /**
	  * Stops the spinning for the category, then asks the server to jump to the item. Categories
	  * other than slides send a blob. Slides use informInteger with the change-annotation command,
	  * so moduleCommand is not used for them.
	  */
	 public void viewCollaborationJump(byte moduleCategory, byte moduleCommand, int itemID, String warningMsg) throws IOException {
		 
		switch(moduleCategory){
		case Utils.UCW_COMMAND_FORUM:
			MainActivity.utils.inform(MainActivity.client, moduleCategory, Utils.UCW_COMMAND_STOPSPIN_DISCUSSION);
			break;
		case Utils.UCW_COMMAND_SLIDE:
			MainActivity.utils.inform(MainActivity.client, moduleCategory, (byte) Utils.UCW_COMMAND_STOPSPIN_SLIDE);
			break;
		case Utils.UCW_COMMAND_PHOTO:
			MainActivity.utils.inform(MainActivity.client, moduleCategory, (byte) Utils.UCW_COMMAND_STOPSPIN_PHOTO);
			break;
		}
		
        // Blob layout: category byte, command byte, then the item id as an int.
        if(moduleCategory != Utils.UCW_COMMAND_SLIDE){
        	// Create A3sBlob stream.
	    	A3sBlob blobIn = new A3sBlob();	
	        blobIn.WriteByte(moduleCategory);
	        blobIn.WriteByte(moduleCommand);
	        blobIn.WriteInt(itemID);
	    			    	
	    	//Send the command to the server
	    	int result = MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
	    	
	    	// A nonzero result is treated as failure and only logged with the caller's message.
	    	if(result != 0)
	    	{
	    		Log.e(TAG, warningMsg);
	    	}
	    	
	    	//Release blobIn
	    	blobIn.destroy();
        } else 
        	MainActivity.utils.informInteger(MainActivity.client, Utils.UCW_COMMAND_SLIDE, Utils.UCW_COMMAND_CHANGE_ANNOTATION, itemID);
	 }
	 
	 /**
	  * Sends the same layout as the jump blob with one more byte set to 1. Unlike
	  * viewCollaborationJump it sends no stop-spin message first and handles slides the same way
	  * as the other categories.
	  */
	 public void viewCollaborationFly(byte moduleCategory, byte moduleCommand, int itemID, String warningMsg) throws IOException {
		 	
			// Create A3sBlob stream.
			A3sBlob blobIn = new A3sBlob();	
			blobIn.WriteByte(moduleCategory);
			blobIn.WriteByte(moduleCommand);			  
			blobIn.WriteInt(itemID);
			blobIn.WriteByte((byte)1);
			
			//Send the command to the server
			int result = MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
			
			if(result != 0) {
				Log.e(TAG, warningMsg);
			}
			
			//Release blobIn
			blobIn.destroy();
	 }
	 
	 public View.OnClickListener showPhotoClickCallback(){
		 // Treats currentChoiceIndex as a photo index and opens that photo, then closes the list;
		 // it does nothing while the index is negative or no photo handler exists.
		 return new View.OnClickListener() {
       	@Override
       	public void onClick(View v) {
       		if(currentChoiceIndex >= 0){
	        		try {
	        			if(clientActivity.getPhotoHandler() != null){
	            			clientActivity.getPhotoHandler().selectPhotoFromList(currentChoiceIndex, PhotoHandler.GET_PHOTO_IMAGE);
	            			dismissList();
	            			MainActivity.updateGUI();
	            			}
	        		} catch (IOException e) {Log.e(TAG, "IOException @ showPhotoClickCallback");}
        		}
       	}
       };
	 }
	 
	 /**
	  * Asks the server to jump to the photo at currentChoiceIndex. The index must be a valid photo
	  * index, since it goes straight to getPhotoId.
	  */
	 public void viewPhotoChange() throws IOException {
		 	
			// Create A3sBlob stream.
			A3sBlob blobIn = new A3sBlob();	
			blobIn.WriteByte(Utils.UCW_COMMAND_PHOTO);
			blobIn.WriteByte(Utils.UCW_COMMAND_JUMP_TO_PHOTO);			  
			blobIn.WriteInt(clientActivity.getProject().getPhotoId(currentChoiceIndex));
			
			//Send the command to the server
			int result = MainActivity.client.SendCommandInform(blobIn.buffer, blobIn.buffer.length, 0);
			
			if(result != 0) {
				Log.e(TAG, "Impossible to retrieve the current photo.");
			}
			
			//Release blobIn
			blobIn.destroy();
	 }
	 
	 
	 /** FOR MOVIES **/
	 public View.OnClickListener showMovieClickCallback(){
		 // Opens the movie at currentChoiceIndex, the row position in the MovieTest file list,
		 // then closes the list and refreshes the GUI.
		 return new View.OnClickListener() {
       	@Override
       	public void onClick(View v) {
       		if(currentChoiceIndex >= 0){
	        		try {
	        			clientActivity.getMovieHandler().selectMovieFromList(currentChoiceIndex);
            			dismissList();
            			MainActivity.updateGUI();
	        		} catch (IOException e) {Log.e(TAG, "IOException @ showMovieClickCallback");}
        		}
       	}
       };
	 }
	 
	 public View.OnClickListener deleteMovieClickCallback(){
		 // Marks the selection as coming from the list before the movie handler opens its delete
		 // dialog for currentChoiceIndex, then closes the list.
		 return new View.OnClickListener() {
         	@Override
         	public void onClick(View v) {
         		if(currentChoiceIndex >= 0){
	        		try {
	        			clientActivity.getMovieHandler().setMovieSelectedBy(MovieHandler.MOVIE_SELECTED_FROM_LIST);
	        			clientActivity.getMovieHandler().deleteMovieDialog(currentChoiceIndex);
	            		dismissList();
         			MainActivity.updateGUI();
	        		} catch (IOException e) {Log.e(TAG, "IOException @ deleteMovieClickCallback");}
         		}
         	}
         };
	 }
	 
	 public View.OnClickListener editMovieClickCallback(){
		 // Puts the movie handler into editing mode and marks the selection as coming from the
		 // list before opening the edit dialog, so both are set when that dialog starts.
		 return new View.OnClickListener() {
         	@Override
         	public void onClick(View v) {
         		if(currentChoiceIndex >= 0){
	        		try {
	        			clientActivity.getMovieHandler().setMovieMode(MovieHandler.MOVIE_STATUS_EDITING_MOVIE);
	        			clientActivity.getMovieHandler().setMovieSelectedBy(MovieHandler.MOVIE_SELECTED_FROM_LIST);
	        			clientActivity.getMovieHandler().editMovieDialog(currentChoiceIndex);
	            		dismissList();
	            			MainActivity.updateGUI();
	        		} catch (IOException e) {Log.e(TAG, "IOException @ editMovieClickCallback");}
         		}
         	}
         };
	 }
	 
	 /**************************/
	 
}
