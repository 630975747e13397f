/*
 * Drives slides, pushed info messages, the discussion list and the photo and movie flows of a
 * controlled session, with stubs.DeviceCamera shadows for the camera, surfaces and recorder.
 * Surfaces are brought up by calling every registered SurfaceHolder callback by hand, and a
 * background-and-return is mimicked by destroying them and creating them again. Menus of the photo
 * viewer and movie player are reached by tapping up the title bar's chain of parents. Photos are
 * seeded into the server's PhotoStore and read back from it; movies are checked as files under
 * external storage.
 */
package zaltaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import belsato.client.R;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.DeviceCamera;
import stubs.PhotoStore;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { DeviceCamera.Jpeg.class, DeviceCamera.Surface.class, DeviceCamera.GLSurface.class, DeviceCamera.Recorder.class })
public class SlidesPhotosTest extends AppTestBase {

    private boolean menuOffers(int entry) throws Exception {
        // Opens the top menu, reads whether the entry is shown, and clicks Menu again to close it,
        // so the caller finds the screen as it was.
        click(string(R.string.L_MENU));
        boolean offered = shows(string(entry));
        click(string(R.string.L_MENU));
        return offered;
    }

    @Test
    public void slidesAreListedOpenedClosedJumpedToAndFlownAround() throws Exception {
        withControl();
        participate(R.string.L_VIEW_USER_ANNOTATION);
        assertTrue(showsPart("Platform view") && showsPart("Bus terminal"));
        click("Bus terminal");
        click(string(R.string.L_FLY_AROUND));
        // lastView holds the view command the server received; choosing Bus terminal gives 'fly 2
        // 2' here.
        assertTrue(waitFor(() -> host.server.lastView.equals("fly 2 2")));
        // Jumping to a slide selects it, and the app shows it.
        click(string(R.string.L_JUMP_TO));
        assertTrue(waitFor(() -> host.server.lastView.equals("jump 2 2") && host.server.selectedSlide == 2));
        assertTrue(menuOffers(R.string.L_CLOSE));
        menu(R.string.L_CLOSE);
        // Closing sets the server's selected slide to -1, after which the menu no longer offers
        // Close.
        assertTrue(waitFor(() -> host.server.selectedSlide == -1));
        assertFalse(menuOffers(R.string.L_CLOSE));
    }

    @Test
    public void pushedInfoMessageShowsAndOkClosesIt() throws Exception {
        withControl();
        host.server.info(InfoMsgManager.INFO_MSG_FORUM_SELECT_FAIL);
        assertTrue(waitFor(() -> shows(string(R.string.L_INFO_MSG_FORUM_SELECT_FAIL))));
        click(string(R.string.L_OK));
        // Checked without waiting, because OK removes the message at once.
        assertFalse(shows(string(R.string.L_INFO_MSG_FORUM_SELECT_FAIL)));
    }

    @Test
    public void failedDiscussionListShowsItsDialog() throws Exception {
        withControl();
        host.server.stop();
        // Once the dropped link has torn the session down, the list cannot be had.
        assertTrue(waitFor(() -> shows(String.format(string(R.string.L_DISCONNECTED), host.a3sUrl()))));
        // Requested after the session has dropped, so the retrieval fails and its error dialog
        // shows.
        MainActivity.retrieveDiscussionList();
        assertTrue(waitFor(() -> shows(string(R.string.L_DISCUSSION_RETRIEVE_DISCUSSION_ERROR))));
        click(string(R.string.L_OK));
        assertFalse(shows(string(R.string.L_DISCUSSION_RETRIEVE_DISCUSSION_ERROR)));
    }

    @Test
    public void deviceWithoutCameraIsTold() throws Exception {
        withControl();
        // Without addBackCamera, taking a photo reports a device with no camera, leaves photo mode
        // at 0 and stores nothing.
        participate(R.string.L_PHOTO_TAKE);
        assertTrue(waitFor(() -> shows(string(R.string.L_CAMERA_NOTIFY_DVICE_HAS_NO_CAMERA))));
        click(string(R.string.L_CLOSE));
        assertEquals(0, MainActivity.getPhotoMode());
        assertTrue(host.server.photos.photos.isEmpty());
    }

    @Test
    public void readOnlyPhotosRefuseTaking() throws Exception {
        serveProject("photoReadOnly", "1");
        withControl();
        participate(R.string.L_PHOTO_TAKE);
        assertTrue(waitFor(() -> shows(string(R.string.L_INFO_MSG_PHOTO_READ_ONLY))));
    }

    /** A photo that the stand-in keeps, as if the app had sent it earlier. */
    private PhotoStore.Photo seedPhoto(String name, String password, float x, float z) throws Exception {
        PhotoStore.Photo photo = new PhotoStore.Photo();
        // Ids follow the store's size from 40, so two seeds get 40 and 41.
        photo.id = 40 + host.server.photos.photos.size();
        photo.name = name;
        photo.author = "Dora";
        photo.password = password;
        // The image is read from a path relative to the working directory.
        photo.image = java.nio.file.Files.readAllBytes(new java.io.File("stubs/www/square.png").toPath());
        photo.x = x;
        photo.z = z;
        host.server.photos.photos.add(photo);
        return photo;
    }

    private void touchFrame(android.view.View view) {
        // A tap: down, then up 50 ms later, at (5, 5) near the view's top-left corner.
        long time = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void photosOpenFromTheListAndByTheirIconAreEditedAndDeleted() throws Exception {
        seedPhoto("Harbour", "", 920, 1140);
        PhotoStore.Photo tower = seedPhoto("Tower top", "pw", 870, 1040);
        withControl();
        participate(R.string.L_PHOTO_VIEW_USER_PHOTO);
        // Harbour has no password and opens straight from the list.
        click("Harbour");
        click(string(R.string.L_OPEN));
        assertTrue(waitFor(() -> shows("Harbour")));
        titleBarMenu("Harbour", R.string.L_PHOTO_MENU_TITLE);
        click(string(R.string.L_EDIT));
        // The editor pages are passed with Next; the name is typed on the second page and the
        // other pages are left as they are.
        click(string(R.string.L_NEXT));
        SessionTest.findEditText(main.getMainFrame()).setText("Old harbour");
        click(string(R.string.L_NEXT));
        click(string(R.string.L_NEXT));
        click(string(R.string.L_SAVE));
        assertTrue(waitFor(() -> host.server.photos.photos.get(0).name.equals("Old harbour")));
        titleBarMenu("Old harbour", R.string.L_PHOTO_MENU_TITLE);
        click(string(R.string.L_PHOTO_CLOSE));
        // Closing the viewer resets both the viewed photo and the photo mode to 0.
        assertTrue(waitFor(() -> main.getViewingPhoto() == 0 && MainActivity.getPhotoMode() == 0));

        long time = android.os.SystemClock.uptimeMillis();
        // A tap at (60, 400) on the video display lands on the Tower top icon, which opens that
        // photo.
        main.display.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, 60, 400, 0));
        main.display.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 50, android.view.MotionEvent.ACTION_UP, 60, 400, 0));
        assertTrue(waitFor(() -> shows("Tower top")));
        titleBarMenu("Tower top", R.string.L_PHOTO_MENU_TITLE);
        click(string(R.string.L_DELETE));
        // Tower top has a password, so deleting asks for it before the confirmation.
        assertTrue(waitFor(() -> shows(string(R.string.L_PARTICIPATE_PROTECTION_CHECK))));
        SessionTest.findEditText(main.getMainFrame()).setText("pw");
        click(string(R.string.L_OK));
        assertTrue(waitFor(() -> shows(string(R.string.L_PHOTO_CONFIRM_DELETE))));
        click(string(R.string.L_OK));
        assertTrue(waitFor(() -> !host.server.photos.photos.contains(tower)));
        // Both the server store and the project's count drop to one photo.
        assertTrue(waitFor(() -> main.getProject().getPhotoCount() == 1));
    }

    /** Touches the title bar of the photo viewer or movie player, which opens its menu. */
    private void titleBarMenu(String title, int menuTitle) throws Exception {
        android.view.View view = null;
        // Keeps the last TextView in view order whose text ends with the title, so some text may
        // come before the title.
        for (android.view.View candidate : ControlsTest.allViews(main.getMainFrame()))
            if (candidate instanceof android.widget.TextView && ((android.widget.TextView) candidate).getText().toString().endsWith(title))
                view = candidate;
        // Climbs one parent at a time, tapping each and pausing 200, until the menu title appears
        // or the next parent would be the main frame.
        while (!shows(string(menuTitle)) && view.getParent() != main.getMainFrame()) {
            view = (android.view.View) view.getParent();
            touchFrame(view);
            host.waitFor(() -> false, 200);
        }
        assertTrue(shows(string(menuTitle)));
    }

    /** Opens the photo camera, with or without GPS, past its instructions. */
    private static void addBackCamera() {
        // Registers camera id 0 as back-facing with the Camera shadow, so the app has a camera to
        // open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** Opens the movie camera without GPS, on a device that has a camera. */
    private void openMovieCamera() throws Exception {
        // Declares the camera feature on the package manager; the GPS question is then answered
        // with not using GPS, and the instructions are confirmed.
        org.robolectric.Shadows.shadowOf(main.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        participate(R.string.L_MOVIE_TAKE);
        click(string(R.string.L_CAMERA_NOT_USING_GPS));
        click(string(R.string.L_OK));
    }

    // Participate, then Take photo; answers the GPS question, waits for the how-to instructions
    // and confirms them.
    private void openPhotoCamera(boolean atGps) throws Exception {
        participate(R.string.L_PHOTO_TAKE);
        click(string(atGps ? R.string.L_YES : R.string.L_CAMERA_NOT_USING_GPS));
        assertTrue(waitFor(() -> shows(string(R.string.L_PHOTO_INFORM_HOW_TO_USE))));
        click(string(R.string.L_OK));
    }

    /** Takes a photo with the device camera and saves it through the photo editor, in the colour at that index (-1 keeps the first). */
    private void takePhoto(boolean atGps, String name, String password, int color) throws Exception {
        openPhotoCamera(atGps);
        SurfaceView preview = showSurface();
        assertTrue(waitFor(() -> shows(string(R.string.L_CLOSE))));
        // A background-and-return right after the preview shows, followed by a 300 pause before
        // the tap that takes the photo.
        goesAndComesBack(preview);
        host.waitFor(() -> false, 300);
        touchFrame(preview);
        // The save screen's title is the save label, ': ' and the camera layout's photo title.
        assertTrue(waitFor(() -> shows(string(R.string.L_PHOTO_SAVE) + ": " + main.getCameraLayout().getPhotoTitle())));
        click(string(R.string.L_NEXT));
        SessionTest.findEditText(main.getMainFrame()).setText(name);
        click(string(R.string.L_NEXT));
        if (color >= 0) {
            // The colour buttons are the shown ToggleButtons in view order; with the seven-colour
            // list below, index 5 picks 128;0;192.
            java.util.List<android.view.View> palette = new java.util.ArrayList<>();
            for (android.view.View view : ControlsTest.allViews(main.getMainFrame()))
                if (view instanceof android.widget.ToggleButton && view.isShown())
                    palette.add(view);
            palette.get(color).performClick();
        }
        click(string(R.string.L_NEXT));
        if (password != null) {
            click(string(R.string.L_PARTICIPATE_PASSWORD));
            SessionTest.findEditText(main.getMainFrame()).setText(password);
        }
        // Counts the stored photos before saving, so the wait sees exactly one new entry.
        int before = host.server.photos.photos.size();
        click(string(R.string.L_SAVE));
        assertTrue(waitFor(() -> host.server.photos.photos.size() == before + 1));
    }

    @Test
    public void photosAreTakenNamedPlacedAndListed() throws Exception {
        addBackCamera();
        // Seven colours: three in the upper row, four in the lower.
        serveProject("photoColors", "255;0;0|0;160;0|0;0;255|255;220;0|255;128;0|128;0;192|0;200;220");
        withControl();
        takePhoto(false, "Square", null, -1);
        PhotoStore.Photo square = host.server.photos.photos.get(0);
        assertTrue(square.image.length > 0 && square.password.isEmpty());
        // Without GPS, the photo is placed at the eye position, with x within 1 of the server's
        // eyeX.
        assertEquals(host.server.eyeX, square.x, 1);

        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.05);
        fix.setLongitude(139.02);
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // The fix is injected before the second photo so that the GPS answer has a position, and
        // 35.05 comes back in gps[2].
        org.robolectric.Shadows.shadowOf((android.location.LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        takePhoto(true, "Corner", "pw", 5);
        PhotoStore.Photo corner = host.server.photos.photos.get(1);
        assertEquals("pw", corner.password);
        // Palette index 5 is the sixth colour, 128;0;192, and the saved photo carries those
        // components.
        assertEquals(128, corner.red);
        assertEquals(0, corner.green);
        assertEquals(192, corner.blue);
        assertEquals(35.05, corner.gps[2], 0.001);

        participate(R.string.L_PHOTO_VIEW_USER_PHOTO);
        assertTrue(waitFor(() -> showsPart("Square") && showsPart("Corner")));
    }

    /** The device shows the surface of the shown surface view other than the video. */
    private SurfaceView showSurface() {
        // Takes the last shown SurfaceView that is not the VideoDisplay, then calls surfaceCreated
        // and surfaceChanged at 320x240 on every callback registered with its DeviceCamera.Surface
        // shadow.
        SurfaceView surface = null;
        for (android.view.View view : ControlsTest.allViews(main.getMainFrame()))
            if (view instanceof SurfaceView && !(view instanceof VideoDisplay) && view.isShown())
                surface = (SurfaceView) view;
        for (SurfaceHolder.Callback callback : ((DeviceCamera.Surface) org.robolectric.shadow.api.Shadow.extract(surface)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
            callback.surfaceChanged(surface.getHolder(), 0, 320, 240);
        }
        return surface;
    }

    /** The app goes to the background and back: the surface goes and comes again. */
    private void goesAndComesBack(SurfaceView surface) {
        // Calls surfaceDestroyed on every callback, then showSurface, which looks the surface up
        // again before creating it anew.
        for (SurfaceHolder.Callback callback : ((DeviceCamera.Surface) org.robolectric.shadow.api.Shadow.extract(surface)).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceDestroyed(surface.getHolder());
        showSurface();
    }

    /** A camera whose preview surface cannot be had. */
    @Implements(Camera.class)
    public static class NoPreviewSurface extends DeviceCamera.Jpeg {
        @Implementation
        @Override
        protected void setPreviewDisplay(SurfaceHolder holder) {
            // Camera.setPreviewDisplay declares IOException but this override declares none; fail,
            // with E inferred as RuntimeException, throws the IOException unchecked.
            NoPreviewSurface.<RuntimeException>fail(new java.io.IOException("no surface"));
        }

        @SuppressWarnings("unchecked")
        private static <E extends Throwable> void fail(Throwable e) throws E {
            // The cast to E is unchecked and erased, so the original Throwable is thrown as it is.
            throw (E) e;
        }
    }

    // Adds NoPreviewSurface, so setting the preview display fails for both the photo camera and
    // the movie camera.
    @Test
    @Config(shadows = NoPreviewSurface.class)
    public void previewWithoutItsSurfaceIsReportedAndClosed() throws Exception {
        addBackCamera();
        withControl();
        openPhotoCamera(false);
        showSurface();
        assertTrue(waitFor(() -> shows(string(R.string.L_CAMERA_NOTIFY_LAUNCH_FAILED))));
        click(string(R.string.L_CLOSE));
        // After Close, the camera layout is gone and photo mode is back to 0; the movie side is
        // checked the same way below.
        assertTrue(main.getCameraLayout() == null && MainActivity.getPhotoMode() == 0);

        openMovieCamera();
        showSurface();
        assertTrue(waitFor(() -> shows(string(R.string.L_CAMERA_NOTIFY_LAUNCH_FAILED))));
        click(string(R.string.L_CLOSE));
        assertTrue(main.getMovieCameraLayout() == null && main.getMovieHandler().getMovieMode() == 0);
    }

    @Test
    public void surfaceGoneBeforeThePreviewStartsThenBack() throws Exception {
        addBackCamera();
        withControl();
        java.util.List<Runnable> starts = new java.util.ArrayList<>();
        // AsyncTask work is queued in starts instead of running, so the test decides when each
        // preview start executes.
        ShadowPausedAsyncTask.overrideExecutor(starts::add);
        openPhotoCamera(false);
        SurfaceView preview = showSurface();
        // The app goes to the background before the preview has started; the start runs then.
        for (SurfaceHolder.Callback callback : ((DeviceCamera.Surface) org.robolectric.shadow.api.Shadow.extract(preview)).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceDestroyed(preview.getHolder());
        // Runs the oldest queued task while the surface is destroyed, then recreates the surface
        // and runs the next one; the camera still reaches its Close button and takes a photo.
        starts.remove(0).run();
        showSurface();
        starts.remove(0).run();
        assertTrue(waitFor(() -> shows(string(R.string.L_CLOSE))));
        touchFrame(preview);
        assertTrue(waitFor(() -> shows(string(R.string.L_PHOTO_SAVE) + ": " + main.getCameraLayout().getPhotoTitle())));
    }

    @Test
    public void movieIsTakenListedPlayedRenamedAndDeleted() throws Exception {
        addBackCamera();
        withControl();
        openMovieCamera();
        SurfaceView preview = showSurface();
        goesAndComesBack(preview);
        // Two taps on the preview come before the movie save screen appears.
        touchFrame(preview);
        touchFrame(preview);
        assertTrue(waitFor(() -> shows(string(R.string.L_MOVIE_SAVE))));
        click(string(R.string.L_NEXT));
        click(string(R.string.L_NEXT));
        click(string(R.string.L_SAVE));
        // The saved movie is looked for as a file in MovieTest under external storage, and exactly
        // one is expected.
        java.io.File[] movies = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "MovieTest").listFiles();
        assertEquals(1, movies.length);
        String name = movies[0].getName();

        participate(R.string.L_MOVIE_VIEW_USER_MOVIE);
        click(name);
        click(string(R.string.L_SHOW));
        assertTrue(waitFor(() -> showsPart(name)));
        // Registers a duration of 2000 and no preparation delay for the file, so the shadow
        // MediaPlayer can play it.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(main, android.net.Uri.parse(movies[0].getPath())),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
        showSurface();
        titleBarMenu(name, R.string.L_MOVIE_MENU_TITLE);
        click(string(R.string.L_EDIT));
        SessionTest.findEditText(main.getMainFrame()).setText("Evening walk");
        // Clicks Next at most five times, stopping once Save is shown.
        for (int step = 0; step < 5 && !shows(string(R.string.L_SAVE)); step++)
            click(string(R.string.L_NEXT));
        click(string(R.string.L_PARTICIPATE_PASSWORD));
        SessionTest.findEditText(main.getMainFrame()).setText("pw");
        click(string(R.string.L_SAVE));
        assertTrue(waitFor(() -> shows("Evening walk")));
        titleBarMenu("Evening walk", R.string.L_MOVIE_MENU_TITLE);
        click(string(R.string.L_DELETE));
        // The movie's own password, not a photo's
        assertTrue(waitFor(() -> shows(string(R.string.L_PARTICIPATE_PROTECTION_CHECK))));
        SessionTest.findEditText(main.getMainFrame()).setText("pw");
        click(string(R.string.L_OK));
        click(string(R.string.L_OK));
        // Deleting removes the movie file itself.
        assertTrue(waitFor(() -> !movies[0].exists()));
    }
}
