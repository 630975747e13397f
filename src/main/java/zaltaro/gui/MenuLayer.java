/*
 * Shows a half-transparent list of menu labels over the main screen and runs the action for
 * whichever label is tapped. setVisibleButtons fills the list from a bitmask of optional entries
 * and then appends four entries that are always present. showMenu makes the list visible and first
 * closes any discussion, photo or camera UI that is open, and the click handler then matches the
 * tapped label's text to an action. The three dialog helpers made in the constructor handle the
 * navigate, participate and configure choices. The list only reaches the screen after addMenuTo
 * attaches it to a parent.
 */
package zaltaro.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.io.IOException;

import belsato.client.R;

import zaltaro.Discussion;
import zaltaro.MainActivity;
import zaltaro.Utils;

/**
 * MENU（特定の地点を選択した時に表示される選択肢）を管理するレイヤクラス
 */
public class MenuLayer extends FrameLayout {

  /**
   * Each ID is a distinct single bit, so callers combine them with OR; for example 0x01 | 0x20 =
   * 0x21 shows the take-control and close entries.
   */
  public static final int MENU_TAKE_CONTROL_ID = 0x01;

  public static final int MENU_SELECT_NAVIGATE_ID = 0x02;
  
  public static final int MENU_SELECT_PARTICIPATE_ID = 0x04;
  
  public static final int MENU_SELECT_CONFIGURE_ID = 0x08;
  
  public static final int MENU_NAVIGATION_FREE_ID = 0x10;

  public static final int MENU_CANCEL_ID = 0x20;

  /**
   * 制御リリース のIDを表す定数。
   */
  public static final int MENU_LOSE_CONTROL_ID = 0x80;

  /**
   * 親画面となるMainActivity。
   */
  private MainActivity clientActivity;

  /**
   * MENUのリストViewオブジェクト。
   */
  private ListView menuList;

  /**
   * MenuListのAdapterオブジェクト。
   */
  ArrayAdapter<String> menuListAdapter;
  
  /**
   * Helper dialogs built once in the constructor; their dialog state feeds isDialogShowing and
   * CloseDialogs.
   */
  private NavigateActivity navigateActivity;
  
  private ParticipateActivity participateActivity;
  
  private ConfigureActivity configureActivity;

  /**
   * MENUレイヤのコンストラクタ。必要なメンバ変数を初期化する。
   * 
   * @param mAct
   *          親画面となるMainActivity
   * @param ctx
   *          このカスタムViewを表示させるアクティビティ
   * @param parent
   *          親となるViewGroup
   */
  public MenuLayer(MainActivity mAct, Context ctx, ViewGroup parent) {
    super(ctx);

    clientActivity = mAct;

    // The list is built here but joins a view hierarchy only through addMenuTo.
    menuList = new ListView(ctx);
    FrameLayout.LayoutParams menuListLayout = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.FILL_PARENT,// width
        FrameLayout.LayoutParams.FILL_PARENT);

    // Leaves a 10-pixel gap on every side between the list and its parent.
    menuListLayout.setMargins(10, 10, 10, 10);

    menuList.setLayoutParams(menuListLayout);
    menuList.setScrollingCacheEnabled(false);

    menuListAdapter = new ArrayAdapter<String>(ctx,
        R.layout.centering_string_list);
    menuList.setAdapter(menuListAdapter);

    menuList.setChoiceMode(ListView.CHOICE_MODE_NONE);
    menuList.setOnItemClickListener(itemClickCallback());
    // Alpha 127 of 255 gives a roughly half-transparent black backdrop.
    menuList.setBackgroundColor(Color.argb(127, 0, 0, 0));
    // GONE keeps the hidden menu out of layout until showMenu makes it visible.
    menuList.setVisibility(View.GONE);
    
    // The main activity is passed twice, once as the owner and once as the Context.
    navigateActivity = new NavigateActivity(clientActivity, clientActivity);
    participateActivity = new ParticipateActivity(clientActivity, clientActivity);
    configureActivity = new ConfigureActivity(clientActivity, clientActivity);
  }
  
  public synchronized void ToggleTraffic(boolean value)
  {
    configureActivity.setTraffic(value);
  }
  
  public synchronized void ToggleEnvironment(boolean value)
  {
    configureActivity.setEnvironment(value);
  }
  
  public synchronized void autoJump(){
    navigateActivity.automaticNavigate();
  }
  

  /**
   * Reports true if the main activity or any of the three helpers has a dialog open; closeMenu
   * uses this to decide whether to bring help back.
   */
  public boolean isDialogShowing() {
    return clientActivity.isDialogShowing() || navigateActivity.isDialogShowing() || participateActivity.isDialogShowing() || configureActivity.isDialogShowing();
  }

  public boolean isMenuShowing() {
    // Only VISIBLE counts as showing, so both GONE and INVISIBLE return false.
    return (menuList.getVisibility() == ListView.VISIBLE);
  }

  public boolean isItemListShowing() {
    return participateActivity.isListShowing();
  }

  /**
   * Asks each of the three helpers in turn to close its dialog; an IOException from one stops the
   * calls that follow.
   */
  public void CloseDialogs() throws IOException {
    navigateActivity.CloseDialog();
    participateActivity.CloseDialog();
    configureActivity.CloseDialog();
  }

  public void dismissList() throws IOException {
    participateActivity.dismissList();
  }

  /**
   * The adapter is cleared first so that repeated calls replace the entries and do not pile up;
   * the order of the adds below is the order on screen.
   */
  public synchronized void setVisibleButtons(int visibleButtons) {

    menuListAdapter.clear();

    // テイクコントロール・ボタン
    if ((visibleButtons & MENU_TAKE_CONTROL_ID) == MENU_TAKE_CONTROL_ID) {
      menuListAdapter.add(clientActivity.getString(R.string.L_TAKE_CONTROL));
    }

    if ((visibleButtons & MENU_SELECT_NAVIGATE_ID) == MENU_SELECT_NAVIGATE_ID) {
      menuListAdapter.add(clientActivity.getString(R.string.L_NAVIGATE));
    }
    
    if ((visibleButtons & MENU_SELECT_PARTICIPATE_ID) == MENU_SELECT_PARTICIPATE_ID) {
      menuListAdapter.add(clientActivity.getString(R.string.L_PARTICIPATE));
    }
    
    if ((visibleButtons & MENU_SELECT_CONFIGURE_ID) == MENU_SELECT_CONFIGURE_ID) {
      menuListAdapter.add(clientActivity.getString(R.string.L_CONFIGURE));
    }

    if ((visibleButtons & MENU_NAVIGATION_FREE_ID) == MENU_NAVIGATION_FREE_ID) {
      menuListAdapter.add(clientActivity.getString(R.string.L_STOP));
    }

    if ((visibleButtons & MENU_CANCEL_ID) == MENU_CANCEL_ID) {
      // Closeボタン
      menuListAdapter.add(clientActivity.getString(R.string.L_CLOSE));
    }

    // リリースコントロール・ボタン
    if ((visibleButtons & MENU_LOSE_CONTROL_ID) == MENU_LOSE_CONTROL_ID) {
      menuListAdapter
          .add(clientActivity.getString(R.string.L_RELEASE_CONTROL));
    }

    // 以下のボタンは常にMENUに表示する
    // お気に入りに登録ボタン
    menuListAdapter.add(clientActivity.getString(R.string.L_MENU_ADD_FAVORITE));

    // ビデオサイズ変更ボタン
    menuListAdapter.add(clientActivity.getString(R.string.L_VIDEOSIZE));

    // セッションをクローズしてホームメニューに戻るボタン
    menuListAdapter.add(clientActivity
        .getString(R.string.L_DISCONNECT_AND_RETURN_TO_HOME));

    // システムをシャットダウンするボタン
    menuListAdapter.add(clientActivity
        .getString(R.string.L_DISCONNECT_AND_CLOSE));
  }

  /**
   * With a null parent nothing is attached and the menu can never appear.
   */
  public void addMenuTo(ViewGroup parent) {
    if (parent != null) parent.addView(menuList);
  }

  /**
   * The list is made visible before the cleanup below, so the menu shows even if a later step
   * throws an IOException.
   */
  public void showMenu() throws IOException {
    menuList.setVisibility(View.VISIBLE);
    
    if (clientActivity.getDiscussion() != null)
    {
    	// In area-editing mode the edit is cancelled before the discussion frames are torn down.
    	if(clientActivity.getDiscussion().getDiscussionMode() == Discussion.FORUM_STATUS_EDITING_AREA)
    		clientActivity.getDiscussion().getAreaViewerLayer().clickCancel();
    	
    	clientActivity.getDiscussion().destroyDiscussionViewerFrame();
    	clientActivity.getDiscussion().destroyDiscAreaViewerFrame();
    	clientActivity.getDiscussion().destroyDiscussionEditorFrame();
    	clientActivity.getDiscussion().destroyCommentEditorFrame();
    	clientActivity.getDiscussion().destroyDiscPassFrame();
    	clientActivity.getDiscussion().destroyForumWaitFrame();
    	clientActivity.getDiscussion().forumEditorClosed();
		dismissList();
    }
    
    // Either the camera layout or the photo edit dialog being present is enough to remove the
    // photo sender.
    if ((clientActivity.getCameraLayout() != null) || (clientActivity.getPhotoEditDialog() != null))
    {
      clientActivity.deletePhotoSender();
      dismissList();
    }
    
    if (clientActivity.getPhotoHandler() != null)
    {
      // Returns the photo handler to its free state before its password layer and photo frame are
      // removed.
      clientActivity.getPhotoHandler().setPhotoMode(PhotoHandler.PHOTO_STATUS_FREE);
      
      if (clientActivity.getPhotoHandler().getDiscussionPasswordLayer() != null)
        clientActivity.getPhotoHandler().dismissPasswordLayer();
      
      clientActivity.getPhotoHandler().removePhotoFrame();
      dismissList();

    }

    // Hides any soft keyboard still open from the views torn down above.
    InputMethodManager inputMethodManager = (InputMethodManager)clientActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(menuList.getWindowToken(),0);
  }

  public void closeMenu() {
    menuList.setVisibility(View.GONE);
    // Help comes back only if the top menu has it marked as showing and no dialog is open.
    if (clientActivity.getTopMenu().isHelpShowing()
        && isDialogShowing() == false) {
      clientActivity.getHelp().setVisibility(true);
    }
  }

  /**
   * {@link ListView}にてアイテムをクリックした時の処理を定義する。
   * 
   * @return AdapterView.OnItemClickListener OnItemClickListenerインスタンス
   */
  public AdapterView.OnItemClickListener itemClickCallback() {
    return new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {

        // Actions are chosen by comparing the tapped label with the localized strings, so each
        // label must be distinct; a label that matches nothing still closes the menu.
        ListView list = (ListView) parent;
        list.clearFocus();
        String item = (String) list.getItemAtPosition(position);

        if (item.equals(clientActivity.getString(R.string.L_TAKE_CONTROL))) {
          clientActivity
              .ChangeUserControl(Utils.UCW_COMMAND_TAKE_CONTROL);

        } else if (item.equals(clientActivity.getString(R.string.L_NAVIGATE))) {
          navigateActivity.showNavigationDialog();

        } else if (item.equals(clientActivity.getString(R.string.L_PARTICIPATE))) {
          participateActivity.showParticipateDialog();
          
        } else if (item.equals(clientActivity.getString(R.string.L_CONFIGURE))) {
          configureActivity.showConfigureDialog();

        } else if (item.equals(clientActivity.getString(R.string.L_STOP))) {
          clientActivity
              .ChangeNavigationMode(Utils.UCW_COMMAND_FREE_MODE);

        } 
        else if (item.equals(clientActivity.getString(R.string.L_CLOSE))) {
          // Both discussion states are reset to 0 before the slide is unselected; an IOException
          // there is only printed, and the GUI is refreshed either way.
          clientActivity.changeCreatingDiscussion(0);
          clientActivity.changeViewingDiscussion(0);
          try {
            MainActivity.slideUnselect();
          } catch (IOException e) {
            e.printStackTrace();
          }
          MainActivity.updateGUI();
        }

        else if (item.equals(clientActivity
            .getString(R.string.L_RELEASE_CONTROL))) {
          clientActivity
              .ChangeUserControl(Utils.UCW_COMMAND_LOSE_CONTROL);

        } else if (item.equals(clientActivity
            .getString(R.string.L_MENU_ADD_FAVORITE))) {
          // お気に入りに登録
          clientActivity.AddBookmarkOrHistory(3);

        } else if (item.equals(clientActivity.getString(R.string.L_VIDEOSIZE))) {
          clientActivity.showVideoSizeDialog();

        } else if (item
            .equals(clientActivity
                .getString(R.string.L_DISCONNECT_AND_RETURN_TO_HOME))) {
          // セッションのクローズ
          MainActivity.resetHomeMenu();

        } else if (item.equals(clientActivity
            .getString(R.string.L_DISCONNECT_AND_CLOSE))) {
          // システムの終了
          clientActivity.finish();

        }

        // Runs after every branch, including the one that has just called finish.
        closeMenu();

      }

    };

  }

}
