package zaltaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import belsato.client.R;

import org.junit.Test;

public class SlidesPhotosTest extends AppTestBase {

    private MainActivity main;

    private void withControl() throws Exception {
        main = connect();
        menu(R.string.L_TAKE_CONTROL);
        assertTrue(waitFor(() -> MainActivity.getUserControl() == 3));
    }

    private void participate(int entry) throws Exception {
        menu(R.string.L_PARTICIPATE);
        click(string(entry));
    }

    private boolean menuOffers(int entry) throws Exception {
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
        assertTrue(waitFor(() -> host.server.lastView.equals("fly 2 2")));
        // Jumping to a slide selects it, and the app shows it.
        click(string(R.string.L_JUMP_TO));
        assertTrue(waitFor(() -> host.server.lastView.equals("jump 2 2") && host.server.selectedSlide == 2));
        assertTrue(menuOffers(R.string.L_CLOSE));
        menu(R.string.L_CLOSE);
        assertTrue(waitFor(() -> host.server.selectedSlide == -1));
        assertFalse(menuOffers(R.string.L_CLOSE));
    }

    @Test
    public void pushedInfoMessageShowsAndOkClosesIt() throws Exception {
        withControl();
        host.server.info(InfoMsgManager.INFO_MSG_FORUM_SELECT_FAIL);
        assertTrue(waitFor(() -> shows(string(R.string.L_INFO_MSG_FORUM_SELECT_FAIL))));
        click(string(R.string.L_OK));
        assertFalse(shows(string(R.string.L_INFO_MSG_FORUM_SELECT_FAIL)));
    }

    @Test
    public void failedDiscussionListShowsItsDialog() throws Exception {
        withControl();
        host.server.stop();
        MainActivity.retrieveDiscussionList();
        assertTrue(waitFor(() -> shows(string(R.string.L_DISCUSSION_RETRIEVE_DISCUSSION_ERROR))));
        click(string(R.string.L_OK));
        assertFalse(shows(string(R.string.L_DISCUSSION_RETRIEVE_DISCUSSION_ERROR)));
    }

    @Test
    public void deviceWithoutCameraIsTold() throws Exception {
        withControl();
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
}
