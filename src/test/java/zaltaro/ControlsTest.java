/*
 * Checks the session screen while control is held, comparing touches on the pad zones and on the
 * video surface with what the server receives. Help texts, the control countdown and the GPS and
 * tilt readouts are read back from the views. Each touch is sent to main.display and the main
 * looper is idled, so that handlers run before the server's moving, looking and pointer fields are
 * awaited. allViews and allTexts walk the view tree and are reused by ForumTest.
 */
package zaltaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import belsato.client.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import zaltaro.gui.ImageViewButton;

public class ControlsTest extends AppTestBase {

    @Override
    protected MainActivity withControl() throws Exception {
        // super sets the field main, which this local then shadows; the extra wait is needed
        // because the base helper only waits for the control state, not for the controls to show.
        MainActivity main = super.withControl();
        assertTrue(waitFor(() -> main.getControls().Visible()));
        return main;
    }

    /**
     * Down time and event time are both the given time, so a sequence of calls must pass
     * increasing times to read as one gesture; idling the main looper runs the posted work right
     * away.
     */
    private void touch(MainActivity main, int action, int x, int y, long time) {
        main.display.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void padZonesSendMovesAndReleaseStopsThem() throws Exception {
        MainActivity main = withControl();
        ImageViewButton pad = main.getControls().leftController(main.getNavigationMode());
        // Pad bounds are relative to the controls layout, which sits inside the main frame, so
        // both tops are added to get the y at which the touch is sent.
        int offset = main.getMainFrame().getTop() + main.getControls().getControlsLayout().getTop();
        int x = (pad.getLeft() + pad.getRight()) / 2;
        // A point 5 px below the pad's top at its horizontal centre falls in the zone that the
        // test expects to send UCW_COMMAND_MOVE_IN.
        int y = offset + pad.getTop() + 5;
        long time = SystemClock.uptimeMillis();
        touch(main, MotionEvent.ACTION_DOWN, x, y, time);
        assertTrue(waitFor(() -> host.server.moving == Utils.UCW_COMMAND_MOVE_IN));
        // The controls record the same action in slot 0 that the server received.
        assertEquals(Utils.UCW_COMMAND_MOVE_IN, main.getControls().getCurrentActionsArray()[0]);

        touch(main, MotionEvent.ACTION_UP, x, y, time + 100);
        // After the release both the server and slot 0 report -1, meaning no move is in progress.
        assertTrue(waitFor(() -> host.server.moving == -1));
        assertEquals(-1, main.getControls().getCurrentActionsArray()[0]);

        ImageViewButton look = main.getControls().rightController();
        // A point 5 px from the look pad's left edge at its vertical centre falls in the look-left
        // zone.
        touch(main, MotionEvent.ACTION_DOWN, look.getLeft() + 5, offset + (look.getTop() + look.getBottom()) / 2, time + 200);
        assertTrue(waitFor(() -> host.server.looking == Utils.UCW_COMMAND_LOOK_LEFT));
        // The stop comes from outside the touch path, while the finger is still down.
        MainActivity.StopNavigationButtons();
        assertTrue(waitFor(() -> host.server.looking == -1));
        // After the stop the same zone starts again.
        touch(main, MotionEvent.ACTION_DOWN, look.getLeft() + 5, offset + (look.getTop() + look.getBottom()) / 2, time + 300);
        assertTrue(waitFor(() -> host.server.looking == Utils.UCW_COMMAND_LOOK_LEFT));
    }

    @Test
    public void dragOnTheVideoSendsMovesAndDoubleTapJumps() throws Exception {
        MainActivity main = withControl();
        long time = SystemClock.uptimeMillis();
        // A drag 20 px right and 20 px down should reach the server as a mouse move.
        touch(main, MotionEvent.ACTION_DOWN, 150, 100, time);
        touch(main, MotionEvent.ACTION_MOVE, 170, 120, time + 50);
        assertTrue(waitFor(() -> host.server.pointer[0] == Utils.UCW_COMMAND_MOUSE_MOVE));
        // The first element is compared with 27, the value the wait just matched; the other two
        // are the move's end point as converted by the client.
        assertArrayEquals(new int[] { 27, MainActivity.client.ConvertToServerCoordinateX(170), MainActivity.client.ConvertToServerCoordinateY(120) }, host.server.pointer);
        touch(main, MotionEvent.ACTION_UP, 170, 120, time + 100);

        time = SystemClock.uptimeMillis();
        // Two downs 80 ms apart at the same point, with an up in between, make a double tap; the
        // jump is awaited after the second down, with no up following it.
        touch(main, MotionEvent.ACTION_DOWN, 160, 90, time);
        touch(main, MotionEvent.ACTION_UP, 160, 90, time + 30);
        touch(main, MotionEvent.ACTION_DOWN, 160, 90, time + 80);
        assertTrue(waitFor(() -> host.server.pointer[0] == Utils.UCW_COMMAND_JUMP));
        assertEquals(MainActivity.client.ConvertToServerCoordinateX(160), host.server.pointer[1]);
    }

    @Test
    public void helpShowsTheStateAndFollowsTheMode() throws Exception {
        MainActivity main = withControl();
        click(string(R.string.L_HELP_OFF));
        // Clicking the help label makes the help texts of the current mode appear.
        assertTrue(waitFor(() -> shows(string(R.string.L_HELP_FREE_TOP)) && shows(string(R.string.L_HELP_FREE_LEFT))));
        // A choice in a list dialog brings back the help that the menu hid.
        menu(R.string.L_NAVIGATE);
        click(string(R.string.L_WALK_AROUND));
        assertTrue(waitFor(() -> shows(string(R.string.L_HELP_WALK_TOP))));
        // Stop ends the walk before the next navigation choice is made.
        menu(R.string.L_STOP);
        menu(R.string.L_NAVIGATE);
        click(string(R.string.L_EXECUTE_SCRIPT));
        // Picking the script row switches the mode to 10, which hides the controls while the
        // script help shows.
        click("Opening");
        assertTrue(waitFor(() -> main.getNavigationMode() == 10));
        assertTrue(waitFor(() -> shows(string(R.string.L_HELP_SCRIPT_TOP)) && !main.getControls().Visible()));
    }

    @Test
    public void helpShowsInALinkSessionWithoutControl() throws Exception {
        // Connects without taking control, so help shows the texts used when there is no control.
        connect();
        click(string(R.string.L_HELP_OFF));
        assertTrue(waitFor(() -> shows(string(R.string.L_HELP_NOCONTROL_TOP))));
    }

    @Test
    public void controlCountdownCountsDown() throws Exception {
        withControl();
        // Uses the format's text before its first '%' and appends the count and " s", so 300 s is
        // expected when control starts.
        String prefix = string(R.string.L_CONTROL_REMAINING_TIME_FREE).split("%")[0];
        assertTrue(waitFor(() -> shows(prefix + "300 s")));
        // The app's clock is the looper's: two ticks of the timer later, a whole second has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // On failure, the assertion message lists the texts that are shown.
        assertTrue(host.visibleTexts().toString(), shows(prefix + "299 s"));
    }

    @Test
    public void gpsFixAndTiltUpdateTheirTexts() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is added before the app starts, so it is already present when the app starts.
        shadowOf(sensors).addSensor(accelerometer);
        MainActivity main = connect();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.5);
        fix.setLongitude(139.25);
        fix.setAltitude(12);
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix);
        // Idling runs the location callback before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(allTexts(main.getMainFrame()).contains("35゜0.3"));
        assertTrue(allTexts(main.getMainFrame()).contains("12.0"));

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] { 0f, 0f, 9.8f }).build());
        assertTrue(allTexts(main.getMainFrame()).contains("-0.0 / 0.0") || allTexts(main.getMainFrame()).contains("0.0 / 0.0"));
    }

    /**
     * Preorder list that includes the root itself, with no visibility filter.
     */
    static List<View> allViews(View view) {
        List<View> views = new ArrayList<>();
        views.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                views.addAll(allViews(((ViewGroup) view).getChildAt(i)));
        return views;
    }

    /**
     * Collects texts in preorder; EditText and Button are TextViews too, so field contents and
     * button labels are included.
     */
    static List<String> allTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(allTexts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
