/*
 * Drives the Navigate and Configure menus of a controlled session through the AppTestBase helpers
 * and checks what the local server records for each choice. Menu paths are clicked by their
 * visible labels. List dialogs are inspected by walking the latest dialog's views for its
 * ListView. Location fixes are injected through the shadow LocationManager after the main looper
 * has been advanced, and the admin tests type into the first shown field that
 * SessionTest.findEditText finds.
 */
package zaltaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import belsato.client.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class NavigateConfigureTest extends AppTestBase {

    /**
     * Opens Navigate, then clicks each label in order, so the arguments spell a path through the
     * nested choice dialogs.
     */
    private void navigate(String... choices) throws Exception {
        menu(R.string.L_NAVIGATE);
        for (String choice : choices)
            click(choice);
    }

    /**
     * Waits for the server's mode and the status text, then stops and waits for the free-control
     * status, so each navigation ends in the state the next one starts from.
     */
    private void expectMode(int mode, int status) throws Exception {
        assertTrue(waitFor(() -> host.server.navigationMode == mode));
        assertTrue(waitFor(() -> showsPart(string(status))));
        menu(R.string.L_STOP);
        // The free-control status is a format string, so only the text before its first '%' is
        // matched, whatever remaining time is filled in.
        assertTrue(waitFor(() -> showsPart(string(R.string.L_CONTROL_REMAINING_TIME_FREE).split("%")[0])));
    }

    @Test
    public void eachNavigationStartsAndStopReturnsToFree() throws Exception {
        withControl();
        // The three picks after the road entry give the server's navigation array three values;
        // the drive and script paths take one pick each and give one value.
        navigate(string(R.string.L_TRAVEL_ON_ROAD), "Harbour Road", string(R.string.L_TRAVEL_END_TO_START), "Bus");
        expectMode(6, R.string.L_TRAVEL_IN_PROGRESS);
        assertArrayEquals(new int[] { 1, 1, 1 }, host.server.navigation);

        navigate(string(R.string.L_TRAVEL_ON_FLYPATH), "City Tour");
        expectMode(7, R.string.L_FLY_IN_PROGRESS);

        navigate(string(R.string.L_DRIVE_AROUND), "Field Track");
        expectMode(8, R.string.L_DRIVING_IN_PROGRESS);
        assertArrayEquals(new int[] { 2 }, host.server.navigation);

        navigate(string(R.string.L_WALK_AROUND));
        expectMode(9, R.string.L_WALKING_IN_PROGRESS);

        navigate(string(R.string.L_EXECUTE_SCRIPT), "Crane");
        expectMode(10, R.string.L_SCRIPT_EXECUTION_IN_PROGRESS);
        assertArrayEquals(new int[] { 7 }, host.server.navigation);

        // The jump is checked only through the server's camera value, with no Stop step after it.
        navigate(string(R.string.L_JUMP_TO_POSITION), "Tower");
        assertTrue(waitFor(() -> host.server.camera == 1));
    }

    @Test
    public void missingRoadsOrPermissionsHideTheirEntries() throws Exception {
        // Empty roads, plus 4095 with the value 2 cleared (4093) as permissions; the three entries
        // are checked together.
        serveProject("roads", "", "permissions", String.valueOf(4095 & ~2));
        withControl();
        menu(R.string.L_NAVIGATE);
        assertFalse(listed(string(R.string.L_TRAVEL_ON_ROAD)));
        assertFalse(listed(string(R.string.L_DRIVE_AROUND)));
        assertFalse(listed(string(R.string.L_TRAVEL_ON_FLYPATH)));
        assertTrue(listed(string(R.string.L_WALK_AROUND)));
    }

    private void fix(MainActivity main, double latitude, double longitude) {
        // Updates come at most once a second.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Builds a GPS fix at altitude 5, stamped with the current elapsed-realtime clock, and
        // hands it to the shadow LocationManager; the final idle runs the listeners posted to the
        // main looper before the caller goes on.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(5);
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void jumpToTheGpsPositionAndItsNotices() throws Exception {
        MainActivity main = withControl();
        // A latitude of 36.0 brings the not-in-range notice and no jump; 35.05 then jumps, and
        // index 2 of the sent position carries that latitude.
        fix(main, 36.0, 139.05);
        navigate(string(R.string.L_JUMP_TO_CURRENT_POSITION));
        assertTrue(waitFor(() -> shows(string(R.string.L_GPS_NOT_IN_RANGE))));
        click(string(R.string.L_CLOSE));
        assertNull(host.server.jumpPosition);

        fix(main, 35.05, 139.05);
        navigate(string(R.string.L_JUMP_TO_CURRENT_POSITION));
        assertTrue(waitFor(() -> host.server.jumpPosition != null));
        assertEquals(35.05, host.server.jumpPosition[2], 0.01);

        // Once the 'off' entry has been picked, the list offers the 'on' label, and a new fix
        // alone moves the jump position to 35.02.
        navigate(string(R.string.L_AUTOMATIC_JUMP_OFF));
        assertTrue(listed(string(R.string.L_AUTOMATIC_JUMP_ON)));
        fix(main, 35.02, 139.03);
        assertTrue(waitFor(() -> Math.abs(host.server.jumpPosition[2] - 35.02) < 0.001));
    }

    private ListView dialogList() {
        // Each call walks the latest dialog's view tree again.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private boolean listed(String text) {
        // Each adapter item is compared with the label by equals, so items must be the plain label
        // strings.
        for (int i = 0; i < dialogList().getCount(); i++)
            if (text.equals(dialogList().getItemAtPosition(i)))
                return true;
        return false;
    }

    /**
     * Returns the first ListView in depth-first, child-index order, or null when the tree holds
     * none.
     */
    private static ListView find(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void configureEntriesChangeTheServerAndShowIt() throws Exception {
        withControl();
        menu(R.string.L_CONFIGURE);
        // Item 0 starts unchecked; after traffic is enabled, it reads checked the next time the
        // list opens.
        assertFalse(dialogList().isItemChecked(0));
        click(string(R.string.L_ENABLE_TRAFFIC));
        assertTrue(waitFor(() -> host.server.traffic));
        menu(R.string.L_CONFIGURE);
        assertTrue(waitFor(() -> dialogList().isItemChecked(0)));
        click(string(R.string.L_ENABLE_ENVIRONMENT));
        assertTrue(waitFor(() -> host.server.environment));

        menu(R.string.L_CONFIGURE);
        click(string(R.string.L_CHANGE_CONTEXT));
        click("Winter");
        assertTrue(waitFor(() -> host.server.currentContext == 1));

        menu(R.string.L_CONFIGURE);
        click(string(R.string.L_CHANGE_VISIBILITY));
        click("Buildings only");
        // The choice must reach both the server and the project's current visibility list as index
        // 1; reopening the list then shows item 1 checked.
        assertTrue(waitFor(() -> host.server.currentVisibility == 1 && ((MainActivity) host.activity()).getProject().getCurrentVisibilityList() == 1));
        menu(R.string.L_CONFIGURE);
        click(string(R.string.L_CHANGE_VISIBILITY));
        assertTrue(dialogList().isItemChecked(1));

        menu(R.string.L_CONFIGURE);
        click(string(R.string.L_CHANGE_SCENARIO));
        click(string(R.string.L_START_NEW_SCENARIO));
        click("Evening");
        assertTrue(waitFor(() -> host.server.runningScenarios.equals(Arrays.asList(1))));
        menu(R.string.L_CONFIGURE);
        click(string(R.string.L_CHANGE_SCENARIO));
        click(string(R.string.L_CURRENT_SCENARIO));
        assertTrue(listed("Evening"));
        menu(R.string.L_CONFIGURE);
        click(string(R.string.L_CHANGE_SCENARIO));
        click(string(R.string.L_STOP_ALL_SCENARIOS));
        assertTrue(waitFor(() -> host.server.runningScenarios.isEmpty()));
    }

    /**
     * Configure, then Admin mode; types the password into the first shown EditText of the main
     * frame and confirms, leaving the outcome for the caller to check.
     */
    private void enterAdminPassword(MainActivity main, String password) throws Exception {
        menu(R.string.L_CONFIGURE);
        click(string(R.string.L_ADMIN_MODE));
        SessionTest.findEditText(main.getMainFrame()).setText(password);
        click(string(R.string.L_OK));
    }

    @Test
    public void adminModeNeedsTheRightPassword() throws Exception {
        serveProject("permissions", "0");
        MainActivity main = withControl();
        // A wrong password shows the invalid notice and leaves admin mode off, and its OK must be
        // clicked before the next attempt.
        enterAdminPassword(main, "guess");
        assertTrue(shows(string(R.string.L_INVALID_PASSWORD)));
        assertFalse(main.getPermission().adminCheck());
        click(string(R.string.L_OK));

        enterAdminPassword(main, "admin");
        assertTrue(main.getPermission().adminCheck());
        // Menu is clicked again on each poll until Navigate appears.
        assertTrue(waitFor(() -> { click0(R.string.L_MENU); return shows(string(R.string.L_NAVIGATE)); }));
        click(string(R.string.L_CONFIGURE));
        click(string(R.string.L_LEAVE_ADMINISTRATOR_MODE));
        assertFalse(main.getPermission().adminCheck());
    }

    /**
     * Wraps the checked exceptions of click in RuntimeException so that it can run inside a
     * waitFor lambda.
     */
    private void click0(int id) {
        try {
            click(string(id));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void configureIsNotOfferedWithNothingInIt() throws Exception {
        // 1632 (512|64|1024|32) is cleared from 4095, which leaves 2463, and the admin password is
        // empty; with that, the top menu offers Navigate but not Configure.
        serveProject("permissions", String.valueOf(4095 & ~(512 | 64 | 1024 | 32)), "adminPassword", "");
        withControl();
        click(string(R.string.L_MENU));
        assertTrue(shows(string(R.string.L_NAVIGATE)));
        assertFalse(shows(string(R.string.L_CONFIGURE)));
    }
}
