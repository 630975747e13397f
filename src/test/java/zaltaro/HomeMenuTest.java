/*
 * Starts the app from the contents-list URL or the session URL and checks the home menu: the
 * served list and its measured figures, choosing an entry, typed URLs, history and favourites kept
 * for the next launch, an unreachable list, and the back key. openHome asserts that the menu shows
 * before a test acts on it. StoreData's static lists and figures are read directly to check what
 * the app stored.
 */
package zaltaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import belsato.client.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import zaltaro.gui.HomeMenu;

public class HomeMenuTest extends AppTestBase {

    private MainActivity openHome() throws Exception {
        MainActivity main = open(host.listUrl());
        assertTrue(HomeMenu.isHomeMenuShowing());
        return main;
    }

    @Test
    public void launchListsTheServedContentsWithMeasuredFigures() throws Exception {
        openHome();
        assertEquals(2, StoreData.getA3SListServer().size());
        assertTrue(StoreData.getMbps() > 0);
        assertTrue(showsPart("Station Square"));
        // A response time is shown, and the failed-measure text is absent.
        assertTrue(showsPart("Response time: ") && !shows(string(R.string.L_MENU_COMMUNICATION_RESPONSE_MEASURE_FAILED)));
        // The full list shows the entry that the first view does not.
        click(string(R.string.L_MENU_FULL_LIST));
        assertTrue(showsPart("River Park"));
    }

    @Test
    public void choosingAnEntryAndConnectConnects() throws Exception {
        MainActivity main = openHome();
        // A row's text is the title, a newline and the formatted release date, and click matches
        // it exactly through the list adapter.
        click("Station Square\n" + String.format(string(R.string.L_MENU_RELEASE_DATE), "2026/12/01"));
        assertTrue(showsPart("The square in front of the station"));
        click(string(R.string.L_MENU_CONNECT));
        assertTrue(waitFor(() -> main.display.getVisibility() == View.VISIBLE));
        assertTrue(!HomeMenu.isHomeMenuShowing());
    }

    @Test
    public void typedUrlConnectsAndBadOnesAreRefused() throws Exception {
        MainActivity main = openHome();
        click(string(R.string.L_MENU_INPUT_FROM_URL));
        // A URL containing a space is refused as invalid.
        SessionTest.findEditText(main.getMainFrame()).setText("a b");
        click(string(R.string.L_MENU_CONNECT));
        assertTrue(waitFor(() -> showsPart(string(R.string.L_INVALID_URL))));

        main = openHome();
        click(string(R.string.L_MENU_INPUT_FROM_URL));
        // An empty URL gives the cannot-connect message formatted with an empty argument.
        SessionTest.findEditText(main.getMainFrame()).setText("");
        click(string(R.string.L_MENU_CONNECT));
        assertTrue(waitFor(() -> shows(String.format(string(R.string.L_CANNOT_CONNECT_TO_SERVER), ""))));

        // A new variable is needed because main was reassigned, so it cannot be used inside the
        // lambda below.
        MainActivity typed = openHome();
        click(string(R.string.L_MENU_INPUT_FROM_URL));
        SessionTest.findEditText(typed.getMainFrame()).setText(host.a3sUrl());
        click(string(R.string.L_MENU_CONNECT));
        assertTrue(waitFor(() -> typed.display.getVisibility() == View.VISIBLE));
    }

    @Test
    public void historyAndFavouritesStayForTheNextLaunch() throws Exception {
        connect();
        // Connecting puts the session at the head of the history with its title and URL.
        assertEquals("Station Square", StoreData.getA3SListHistory().get(0).getTitle());
        assertEquals(host.a3sUrl(), StoreData.getA3SListHistory().get(0).getURL());
        menu(R.string.L_MENU_ADD_FAVORITE);
        assertEquals(string(R.string.L_LOCAL_INFO_ADD_FAVORITE_SUCCESS), ShadowToast.getTextOfLatestToast());

        openHome();
        click(string(R.string.L_MENU_FAVORITE));
        // The date argument is empty and the match uses part of the text only, so the check does
        // not depend on the stored date.
        assertTrue(showsPart("Station Square\n" + String.format(string(R.string.L_MENU_FAVORITE_DATE), "")));
        click(string(R.string.L_MENU_HISTORY));
        assertTrue(showsPart("Station Square\n" + String.format(string(R.string.L_MENU_HISTORY_DATE), "")));
    }

    @Test
    public void unreachableListStillReachesTheHomeMenu() throws Exception {
        int port = host.http.getPort();
        // Stopping the list server keeps its port, so the URL points at a closed port; the app
        // still reaches the home menu with an empty list.
        host.http.stop();
        open("a3slist://127.0.0.1:" + port + "/BelsaToContentsList.xml");
        assertEquals(0, StoreData.getA3SListServer().size());
        assertTrue(HomeMenu.isHomeMenuShowing());
    }

    @Test
    public void backKeyInASessionReturnsToTheHomeMenu() throws Exception {
        MainActivity main = openHome();
        click("Station Square\n" + String.format(string(R.string.L_MENU_RELEASE_DATE), "2026/12/01"));
        click(string(R.string.L_MENU_CONNECT));
        assertTrue(waitFor(() -> main.display.getVisibility() == View.VISIBLE));
        // The back key is sent straight to onKeyDown, and the session view must then be gone.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(waitFor(HomeMenu::isHomeMenuShowing));
        assertTrue(main.display.getVisibility() == View.GONE);
    }
}
