/*
 * Launches SplashActivity with an intent for the list URL of the servers that AppHost starts
 * before each test and stops after it, and checks the hand-over to MainActivity. One test reads
 * the loaded list back from StoreData; the other puts the splash screen through a
 * background-and-return cycle during loading and requires exactly one activity start to follow.
 */
package zaltaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        host.startServers(0, 0);
    }

    @After
    public void tearDown() throws Exception {
        host.stopServers();
    }

    @Test
    public void contentListFromLoopbackHandsOverToMainActivity() throws Exception {
        SplashActivity splash = host.launch(SplashActivity.class, AppHost.launchIntent(host.listUrl()));
        // peekNextStartedActivity leaves the start queued, so the getNextStartedActivity call
        // below still returns it.
        assertTrue(host.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("a3slist://", StoreData.getIntent());
        assertEquals(2, StoreData.getA3SListServer().size());
        assertEquals("Station Square", StoreData.getA3SListServer().get(0).getTitle());
        assertNotNull(StoreData.getA3SListFavorite());
    }

    @Test
    public void comingBackDuringLoadingStartsMainActivityOnce() throws Exception {
        SplashActivity splash = host.launch(SplashActivity.class, AppHost.launchIntent(host.listUrl()));
        host.current.pause().stop().restart().start().resume();
        assertTrue(host.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000));
        // The condition is never true, so the whole 2000 passes, which gives any duplicate start
        // time to be queued.
        host.waitFor(() -> false, 2000);
        assertNotNull(shadowOf(splash).getNextStartedActivity());
        // getNextStartedActivity removes what it returns, so null here proves that only one start
        // was queued.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
