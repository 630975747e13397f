/*
 * Connects to the local server through AppTestBase and checks the session screen, password
 * prompts, refused URLs, taking and releasing control, disconnecting, the video-size dialog and a
 * server that is too new. Outcomes are read from the visible texts, from MainActivity state and
 * from the server's fields. The last test round-trips values through A3sBlob with no server
 * involved. findEditText is shared with the other test classes for typing into dialogs.
 */
package zaltaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import belsato.client.R;

import org.junit.Test;

import zaltaro.gui.HomeMenu;

public class SessionTest extends AppTestBase {

    @Test
    public void connectingShowsTheSessionScreen() throws Exception {
        MainActivity main = connect();
        assertTrue(waitFor(() -> main.display.getVisibility() == View.VISIBLE));
        assertTrue(main.getTopMenu().isShowing());
        assertTrue(waitFor(() -> shows(string(R.string.L_NO_CONTROL))));
        assertEquals("Station Square", main.getProject().getTitle());
    }

    @Test
    public void passwordIsAskedAndThirdFailureEnds() throws Exception {
        serveProject("password", "secret");
        MainActivity main = connect();
        // The first two wrong passwords each show the invalid notice and need OK; the third ends
        // with the authentication-failed message, formatted with the server URL.
        for (int attempt = 1; attempt <= 2; attempt++) {
            assertTrue(shows(string(R.string.L_PASSWORD)));
            typePassword(main, "wrong");
            assertTrue(waitFor(() -> shows(string(R.string.L_INVALID_PASSWORD))));
            click(string(R.string.L_OK));
        }
        typePassword(main, "wrong");
        String failed = String.format(string(R.string.L_AUTHENTICATION_FAILED), host.a3sUrl());
        assertTrue(waitFor(() -> shows(failed)));
    }

    @Test
    public void rightPasswordConnects() throws Exception {
        serveProject("password", "secret");
        MainActivity main = connect();
        typePassword(main, "secret");
        assertTrue(waitFor(() -> main.display.getVisibility() == View.VISIBLE));
    }

    private void typePassword(MainActivity main, String password) throws Exception {
        EditText field = findEditText(main.getMainFrame());
        field.setText(password);
        click(string(R.string.L_OK));
    }

    static EditText findEditText(View view) {
        // Only shown fields count, so hidden EditTexts elsewhere in the main frame are skipped;
        // the search is depth-first and returns null if no field is shown.
        if (view instanceof EditText && view.isShown())
            return (EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void unreachableServerAndMissingPortAreRefused() throws Exception {
        // The port is read before stopping so that the same address is the one refused; a URL with
        // no port is then refused with the same message.
        int port = host.server.getPort();
        host.server.stop();
        open("a3s://127.0.0.1:" + port + "/square");
        String refused = String.format(string(R.string.L_CANNOT_CONNECT_TO_SERVER), "a3s://127.0.0.1:" + port + "/square");
        assertTrue(waitFor(() -> shows(refused)));

        open("a3s://127.0.0.1/square");
        String noPort = String.format(string(R.string.L_CANNOT_CONNECT_TO_SERVER), "a3s://127.0.0.1/square");
        assertTrue(waitFor(() -> shows(noPort)));
    }

    @Test
    public void takingAndReleasingControlChangeTheStatus() throws Exception {
        connect();
        menu(R.string.L_TAKE_CONTROL);
        // The failure message is the list of visible texts taken before the wait starts.
        assertTrue(host.visibleTexts().toString(), waitFor(() -> showsPart(string(R.string.L_CONTROL_REMAINING_TIME_FREE).split("%")[0])));
        menu(R.string.L_RELEASE_CONTROL);
        assertTrue(host.visibleTexts().toString(), waitFor(() -> shows(string(R.string.L_NO_CONTROL))));
    }

    @Test
    public void disconnectReturnsToTheHomeMenuAndFreesControl() throws Exception {
        withControl();
        menu(R.string.L_DISCONNECT_AND_RETURN_TO_HOME);
        host.settle(1000, 20000);
        assertTrue(host.activity() instanceof MainActivity);
        assertTrue(HomeMenu.isHomeMenuShowing());
        assertTrue(shows(string(R.string.L_MENU_FULL_LIST)));
        // The server took back the control that the session held.
        connect();
        assertTrue(waitFor(() -> shows(string(R.string.L_NO_CONTROL))));
        assertEquals(1, MainActivity.getUserControl());
    }

    @Test
    public void videoSizeDialogSendsItsMode() throws Exception {
        MainActivity main = connect();
        // Reports a 1280x480 surface before a mode is chosen; with Stretch, x 640 maps to server x
        // 320, and with Fit, x 320 maps to 0.
        NativeA3sClient.OpenGLOnSurfaceChanged(1280, 480);
        menu(R.string.L_VIDEOSIZE);
        assertTrue(shows(string(R.string.L_FIT)) && shows(string(R.string.L_ZOOM)) && shows(string(R.string.L_STRETCH)));
        click(string(R.string.L_STRETCH));
        assertEquals(320, MainActivity.client.ConvertToServerCoordinateX(640));
        menu(R.string.L_VIDEOSIZE);
        click(string(R.string.L_FIT));
        assertEquals(0, MainActivity.client.ConvertToServerCoordinateX(320));
        assertFalse(main.isDialogShowing());
    }

    @Test
    public void newerServerEndsTheConnectionWithItsMessage() throws Exception {
        // A server major version of 99 makes the client show the newer-server message.
        serveProject("serverMajor", "99");
        connect();
        assertTrue(waitFor(() -> shows(string(R.string.L_SERVER_IS_NEWER))));
    }

    @Test
    public void blobReadsBackWhatItWrote() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // Fixes the default zone for the date round-trip and restores it in finally, so later
        // tests keep their own zone.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Paris"));
        try {
            A3sBlob blob = new A3sBlob();
            // 0xE9 lies beyond seven-bit ASCII, and the float must come back exactly, as the zero
            // delta requires.
            blob.WriteChar((char) 0xE9);
            blob.WriteFloat(20000000f);
            // The deprecated Date constructor counts years from 1900 and months from zero; only
            // the hour and minute are checked after reading back.
            blob.WriteDateTime(new java.util.Date(126, 6, 1, 14, 30, 0));
            A3sBlob read = new A3sBlob(blob.buffer);
            assertEquals(0xE9, read.ReadChar());
            assertEquals(20000000f, read.ReadFloat(), 0f);
            java.util.Date date = read.ReadDateTime();
            assertEquals(14, date.getHours());
            assertEquals(30, date.getMinutes());
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }
}
