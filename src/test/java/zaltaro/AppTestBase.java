/*
 * Gives each Robolectric test a new app run against local servers held by an AppHost, and drives
 * the screen by the texts it shows. startServers and stopServers bracket every test. open launches
 * SplashActivity with a VIEW intent and follows the activities until MainActivity is reached.
 * click, menu, participate and withControl build on one another, so tests can name entries by
 * their string resources. The host, the server it holds and the static MainActivity.client are
 * shared by these helpers and by subclasses, and serveProject must run before open or connect so
 * that the app reads the changed project.
 */
package zaltaro;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import belsato.client.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Properties;

import stubs.A3sServer;
import stubs.AppHost;

/**
 * Runs the app with the stand-ins on loopback and acts on its screen as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own host.
     */
    protected AppHost host = new AppHost();
    /**
     * Only withControl sets this field; subclasses read it after calling withControl.
     */
    protected MainActivity main;

    @Before
    public void startServers() throws Exception {
        // Each test starts as a new process: no video surface yet.
        NativeA3sClient.OpenGLOnSurfaceChanged(0, 0);
        host.startServers(0, 0);
    }

    @After
    public void stopServers() throws Exception {
        // The link's last callbacks belong to this test, not to the next one.
        if (MainActivity.client != null)
            MainActivity.client.Disconnect();
        // A condition that never holds turns waitFor into a plain 300 ms wait, so the disconnect's
        // callbacks can run before the servers are stopped.
        host.waitFor(() -> false, 300);
        host.stopServers();
    }

    /** Serves the example project with some of its values changed (key, value, ...). */
    protected void serveProject(String... changes) throws Exception {
        // The running server is stopped before host.server is replaced, so the old server no
        // longer answers when the app connects.
        host.server.stop();
        Properties data = A3sServer.load(new File("stubs/project.properties"));
        // Changes are read as (key, value) pairs, so serveProject("forumReadOnly", "1") sets one
        // property; an odd count makes changes[i + 1] throw.
        for (int i = 0; i < changes.length; i += 2)
            data.setProperty(changes[i], changes[i + 1]);
        host.server = new A3sServer(0, data, new File("stubs"));
    }

    /** Opens the URL from a VIEW intent, as a link does, and waits for MainActivity. */
    protected MainActivity open(String url) throws Exception {
        host.launch(SplashActivity.class, AppHost.launchIntent(url));
        // followNext is retried until it returns true or 20 s pass, and the test fails on timeout;
        // checked exceptions are wrapped because a BooleanSupplier cannot throw them.
        assertTrue(host.waitFor(() -> {
            try {
                return host.followNext();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 20000));
        // A further 300 ms lets MainActivity's first callbacks run before it is returned.
        host.waitFor(() -> false, 300);
        return (MainActivity) host.activity();
    }

    protected MainActivity connect() throws Exception {
        return open(host.a3sUrl());
    }

    protected boolean waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        // Ten seconds is the default limit for test conditions; the result is false on timeout.
        return host.waitFor(condition, 10000);
    }

    protected boolean shows(String text) {
        // Needs an exact match with a whole shown text, while showsPart accepts any substring.
        return host.visibleTexts().contains(text);
    }

    protected boolean showsPart(String part) {
        for (String text : host.visibleTexts())
            if (text.contains(part))
                return true;
        return false;
    }

    protected String string(int id) {
        return host.activity().getString(id);
    }

    /** Clicks the shown view or list row that carries the text, on a dialog first. */
    protected void click(String text) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is searched only while it shows; when there is none, or nothing in it
        // matches, the activity's own window is searched instead.
        boolean clicked = (dialog != null && dialog.isShowing() && click(dialog.getWindow().getDecorView(), text))
                || click(host.activity().getWindow().getDecorView(), text);
        assertTrue("nothing shows " + text + " in " + host.visibleTexts(), clicked);
        // Gives the click's effects 200 ms to settle before the test goes on.
        host.waitFor(() -> false, 200);
    }

    /**
     * Searches depth-first and skips hidden views together with all their children. A list matches
     * a row either by the item's toString or by any TextView in the row that its adapter builds,
     * and the click goes through performItemClick with the row index as both position and id. A
     * TextView matches only on its exact text and only if it has a click listener or is a
     * CompoundButton, so plain labels with the same text are passed over.
     */
    private boolean click(View view, String text) {
        if (!view.isShown())
            return false;
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++)
                if (text.equals(String.valueOf(adapter.getItem(i))) || hasText(adapter.getView(i, null, list), text)) {
                    list.performItemClick(null, i, i);
                    return true;
                }
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && (view.hasOnClickListeners() || view instanceof android.widget.CompoundButton)) {
            view.performClick();
            return true;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (click(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /**
     * Visibility is not checked here because rows built by getView are never attached to a window.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** Connects and takes control from the menu. */
    protected MainActivity withControl() throws Exception {
        main = connect();
        menu(R.string.L_TAKE_CONTROL);
        // Fails the test unless getUserControl reports 3 within ten seconds of the menu choice.
        assertTrue(waitFor(() -> MainActivity.getUserControl() == 3));
        return main;
    }

    protected void participate(int entry) throws Exception {
        menu(R.string.L_PARTICIPATE);
        click(string(entry));
    }

    /** Opens the session menu and chooses an entry. */
    protected void menu(int entry) throws Exception {
        // The menu is opened by its own label, and then the entry is looked up among what it
        // shows.
        click(string(R.string.L_MENU));
        click(string(entry));
    }
}
