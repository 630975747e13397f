/*
 * Drives the forum editor of a session through taps and clicks, then checks both the screen and
 * the ForumStore held by host.server.forum. The tests cover discussions, areas and local opinions,
 * listing and sorting, replies, edits and deletes, passwords and the read-only setting. tap, fill,
 * describe and create chain the editor's steps in the order its screens ask for them, and each
 * creation is confirmed by the server's point count. rows and commentButton read the shown
 * ListView by building each row anew through its adapter. The helpers use the field main, so every
 * test calls withControl first.
 */
package zaltaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import belsato.client.R;

import org.junit.Test;

import stubs.ForumStore;

public class ForumTest extends AppTestBase {

    /**
     * Down and up 50 ms apart at one point make a tap. idleFor then advances the looper clock by
     * 400 ms, so work posted with a delay up to that long runs, and the extra 300 ms wait covers
     * the server round trip.
     */
    private void tap(int x, int y) throws Exception {
        long time = SystemClock.uptimeMillis();
        main.display.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        main.display.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        host.waitFor(() -> false, 300);
    }

    /** Types into the field that the editor shows, then goes on. */
    private void fill(String text, int button) throws Exception {
        EditText field = SessionTest.findEditText(main.getMainFrame());
        field.setText(text);
        // The button is clicked only after the text is set, so the step reads the new text.
        click(string(button));
    }

    /** Places a new discussion at the tapped place and fills in its texts, up to the colour step. */
    private void describe(int x, int y, String author, String subject, String message) throws Exception {
        // Follows the editor's order: the menu entry, then a tap that places the point, then
        // author, subject and message, each followed by Next.
        participate(R.string.L_CREATE_NEW_DISCUSSION);
        tap(x, y);
        fill(author, R.string.L_NEXT);
        fill(subject, R.string.L_NEXT);
        fill(message, R.string.L_NEXT);
    }

    /** Creates a discussion at the tapped place through the editor's steps. */
    private void create(int x, int y, String author, String subject, String message, String password) throws Exception {
        describe(x, y, author, subject, message);
        // One more Next passes the colour step and keeps its default choice.
        click(string(R.string.L_NEXT));
        if (password != null) {
            // When a password is given, the protection button is clicked and the field it shows
            // receives the password before saving.
            click(string(R.string.L_PARTICIPATE_PASSWORD));
            SessionTest.findEditText(main.getMainFrame()).setText(password);
        }
        // The count is taken just before saving, so the wait checks for exactly one new point.
        int before = host.server.forum.points.size();
        click(string(R.string.L_SAVE));
        assertTrue(waitFor(() -> host.server.forum.points.size() == before + 1));
    }

    private void opened(String subject) throws Exception {
        // The title is the title label joined with the subject, as in the title label followed by
        // "Fountain"; on failure the message lists the shown texts.
        assertTrue(host.visibleTexts().toString(), waitFor(() -> shows(string(R.string.L_DISCUSSION_TITLE) + subject)));
    }

    /** The list that the screen shows. */
    private android.widget.ListView shownList() {
        // The last shown ListView in preorder wins; the result is null when none shows, and rows()
        // then returns an empty list.
        android.widget.ListView list = null;
        for (android.view.View view : ControlsTest.allViews(main.getMainFrame()))
            if (view instanceof android.widget.ListView && view.isShown())
                list = (android.widget.ListView) view;
        return list;
    }

    /** Clicks a button of the comment row that shows the text. */
    private void commentButton(String content, int button) throws Exception {
        // Lets the list refresh after the previous step before it is read.
        host.waitFor(() -> false, 300);
        android.widget.ListView list = shownList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built anew with getView(i, null, list), so the button that gets clicked
            // belongs to this fresh row view and not to one on screen.
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (ControlsTest.allTexts(row).toString().contains(content)) {
                for (android.view.View view : ControlsTest.allViews(row))
                    if (view instanceof android.widget.Button && ((android.widget.Button) view).getText().toString().equals(string(button).toUpperCase())) {
                        view.performClick();
                        host.waitFor(() -> false, 300);
                        return;
                    }
            }
        }
        // Reached when no row shows the text, or when no matching row has a button with that
        // label.
        throw new AssertionError("no row shows " + content);
    }

    /** Answers a comment row with a comment, protected by a password when one is given. */
    private void reply(String to, String author, String message, String password) throws Exception {
        // A reply's steps are author, then message, then the optional password, then Save; there
        // is no subject step.
        commentButton(to, R.string.L_REPLY);
        fill(author, R.string.L_NEXT);
        fill(message, R.string.L_NEXT);
        if (password != null) {
            click(string(R.string.L_PARTICIPATE_PASSWORD));
            SessionTest.findEditText(main.getMainFrame()).setText(password);
        }
        click(string(R.string.L_SAVE));
        // The new text is searched through all comments and nested replies of the first point's
        // first topic; the further 500 ms lets the screen list the reply before it is replied to
        // or edited.
        assertTrue(waitFor(() -> stored(topic(0).comments, message)));
        host.waitFor(() -> false, 500);
    }

    /**
     * Searches depth-first and returns true on the first exact match at any depth of replies.
     */
    private static boolean stored(java.util.List<ForumStore.Comment> comments, String content) {
        for (ForumStore.Comment comment : comments)
            if (comment.content.equals(content) || stored(comment.replies, content))
                return true;
        return false;
    }

    /**
     * Takes the first topic of the point at that index, in the order of the server's list.
     */
    private ForumStore.Topic topic(int point) {
        return host.server.forum.points.get(point).topics.get(0);
    }

    @Test
    public void paletteDrawsTheProjectColoursAndKeepsTheChosenOne() throws Exception {
        withControl();
        // Stops at the colour step, where the palette toggles are shown.
        describe(160, 200, "Anna", "Bench", "A bench here");
        java.util.List<android.widget.ToggleButton> swatches = new java.util.ArrayList<>();
        for (android.view.View view : ControlsTest.allViews(main.getMainFrame()))
            if (view instanceof android.widget.ToggleButton && view.isShown()
                    && ((android.widget.ToggleButton) view).getCompoundDrawables()[1] instanceof android.graphics.drawable.ShapeDrawable)
                swatches.add((android.widget.ToggleButton) view);
        assertEquals(10, swatches.size());
        // stubs/project.properties gives red first, then green and blue.
        assertEquals(android.graphics.Color.argb(200, 255, 0, 0),
                ((android.graphics.drawable.ShapeDrawable) swatches.get(0).getCompoundDrawables()[1]).getPaint().getColor());
        // The third swatch is chosen, and the saved point then has red 0 and blue 255.
        swatches.get(2).performClick();
        click(string(R.string.L_NEXT));
        click(string(R.string.L_SAVE));
        assertTrue(waitFor(() -> host.server.forum.points.size() == 1));
        ForumStore.Point point = host.server.forum.points.get(0);
        assertEquals(0, point.red);
        assertEquals(255, point.blue);
    }

    @Test
    public void createdDiscussionsAreListedOpenedJumpedToAndFlownAround() throws Exception {
        withControl();
        create(160, 200, "Anna", "Bench", "A bench here", null);
        create(60, 400, "Carl", "Fountain", "Water here", "pw");
        // The second creation's password is stored on the second point's topic.
        assertEquals("pw", topic(1).password);
        participate(R.string.L_VIEW_USER_DISCUSSION);
        assertTrue(showsPart("Bench") && showsPart("Fountain"));
        click("Fountain");
        // The point id comes from the server, and each view command is expected to end with that
        // id.
        int fountain = host.server.forum.points.get(1).id;
        click(string(R.string.L_JUMP_TO));
        assertTrue(waitFor(() -> host.server.lastView.equals("jump 1 " + fountain)));
        click(string(R.string.L_FLY_AROUND));
        assertTrue(waitFor(() -> host.server.lastView.equals("fly 1 " + fountain)));
        // Open shows the discussion with its messages.
        click(string(R.string.L_OPEN));
        opened("Fountain");
        assertTrue(showsPart("Water here"));
    }

    /** The texts of the shown list's rows, in order. */
    private java.util.List<String> rows() {
        // Each entry is List.toString of one row's texts, so a contains() check matches any text
        // in the row.
        java.util.List<String> texts = new java.util.ArrayList<>();
        android.widget.ListView list = shownList();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
            texts.add(ControlsTest.allTexts(list.getAdapter().getView(i, null, list)).toString());
        return texts;
    }

    /**
     * Sort opens a popup window, and every item of its ListView that equals the entry's string is
     * clicked.
     */
    private void sortBy(int entry) throws Exception {
        click(string(R.string.L_SORT));
        android.view.View popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (android.view.View view : ControlsTest.allViews(popup))
            if (view instanceof android.widget.ListView) {
                android.widget.ListView list = (android.widget.ListView) view;
                for (int i = 0; i < list.getAdapter().getCount(); i++)
                    if (string(entry).equals(list.getAdapter().getItem(i)))
                        list.performItemClick(null, i, i);
            }
        host.waitFor(() -> false, 300);
    }

    @Test
    public void listSortsByTitleUpThenDownAndShowsDatesAsRead() throws Exception {
        // The default zone is saved and then restored in the finally block, so other tests keep
        // their zone.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // A zone in daylight time in December
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Australia/Sydney"));
        try {
            // Made after the zone change, so the formatter prints dates in that zone, the same way
            // the row texts are compared.
            java.text.DateFormat format = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.LONG, java.text.DateFormat.MEDIUM);
            withControl();
            create(160, 200, "Anna", "Fountain", "Water here", null);
            create(60, 400, "Carl", "Bench", "A bench here", null);
            participate(R.string.L_VIEW_USER_DISCUSSION);
            // The first title sort puts Bench before Fountain, and the second sort on the same
            // entry reverses the order.
            sortBy(R.string.L_LIST_SORT_TITLE);
            assertTrue(rows().toString(), rows().get(0).contains("Bench"));
            // The expected date comes from the app's own second discussion (Bench), so the check
            // does not depend on the clock, and it is wrapped in "[ " and " ]" the way the row
            // shows it.
            String listed = format.format(main.getProject().getDiscussion(1).getDate());
            assertTrue(rows().toString(), rows().get(0).contains("[ " + listed + " ]"));
            sortBy(R.string.L_LIST_SORT_TITLE);
            assertTrue(rows().toString(), rows().get(0).contains("Fountain"));
            click("Fountain");
            click(string(R.string.L_OPEN));
            opened("Fountain");
            // Inside the opened discussion, the first row shows the date of its comments in the
            // same bracketed form.
            String commented = format.format(main.getDiscussion().getCurrentDiscussion().getComments().getDate());
            assertTrue(rows().toString(), rows().get(0).contains("[ " + commented + " ]"));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    public void readOnlyForumKeepsTheStarsFromEditing() throws Exception {
        // The read-only project must be served before withControl connects.
        serveProject("forumReadOnly", "1");
        ForumStore.Point point = new ForumStore.Point();
        point.id = 90;
        point.position = new float[] { 920, 0, 1140, 0 };
        point.rate = 3;
        ForumStore.Topic topic = new ForumStore.Topic();
        topic.id = 91;
        topic.subject = "Quiet corner";
        topic.author = "Dora";
        topic.password = "";
        ForumStore.Comment message = new ForumStore.Comment();
        message.id = 92;
        message.author = "Dora";
        message.content = "Calm here";
        message.password = "";
        topic.comments.add(message);
        point.topics.add(topic);
        // The point is put straight into the server's store before connecting, so the app receives
        // it with the project.
        host.server.forum.points.add(point);
        withControl();
        participate(R.string.L_VIEW_USER_LOCAL_OPINIONS);
        click("Quiet corner");
        click(string(R.string.L_OPEN));
        opened("Quiet corner");
        // Every shown rating bar gets a down touch near its corner; the discussion has to stay in
        // viewing mode afterwards.
        for (android.view.View view : ControlsTest.allViews(main.getMainFrame()))
            if (view instanceof android.widget.RatingBar && view.isShown()) {
                long time = SystemClock.uptimeMillis();
                view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
            }
        host.waitFor(() -> false, 500);
        assertEquals(Discussion.FORUM_STATUS_VIEWING_DISCUSSION, main.getDiscussion().getDiscussionMode());
    }

    @Test
    public void tappedDiscussionTakesCommentsRepliesEditsAndDeletes() throws Exception {
        withControl();
        create(160, 200, "Anna", "Bench", "A bench here", null);
        // A tap at the place where the discussion was created opens it.
        tap(160, 200);
        opened("Bench");
        reply("A bench here", "Ben", "Nice spot", null);
        // A reply to a reply is nested as comments[0].replies[0].replies[0] in the store.
        reply("Nice spot", "Anna", "Agreed", null);
        // Later waits read this same object, so they rely on the server changing it in place.
        ForumStore.Comment comment = topic(0).comments.get(0).replies.get(0);
        assertEquals("Agreed", comment.replies.get(0).content);

        commentButton("Nice spot", R.string.L_EDIT);
        // Editing starts on a step that is passed with Next before the message field.
        click(string(R.string.L_NEXT));
        fill("Very nice spot", R.string.L_NEXT);
        click(string(R.string.L_SAVE));
        assertTrue(waitFor(() -> comment.content.equals("Very nice spot")));

        commentButton("Agreed", R.string.L_DELETE);
        // Delete asks for confirmation first; OK then removes the reply from its parent.
        assertTrue(shows(string(R.string.L_DISCUSSION_CONFIRM_DELETE_COMMENT)));
        click(string(R.string.L_OK));
        assertTrue(waitFor(() -> comment.replies.isEmpty()));
    }

    @Test
    public void protectedCommentAsksForItsPassword() throws Exception {
        withControl();
        create(160, 200, "Anna", "Bench", "A bench here", null);
        tap(160, 200);
        opened("Bench");
        reply("A bench here", "Ben", "Secret note", "pw");
        commentButton("Secret note", R.string.L_EDIT);
        // The protected comment asks for its password before editing, and the right password leads
        // to the edit screen.
        assertTrue(shows(string(R.string.L_PARTICIPATE_PROTECTION_CHECK)));
        SessionTest.findEditText(main.getMainFrame()).setText("pw");
        click(string(R.string.L_OK));
        assertTrue(waitFor(() -> shows(string(R.string.L_DISCUSSION_EDIT_COMMENT))));
    }

    @Test
    public void deletingTheMessageDeletesTheDiscussion() throws Exception {
        withControl();
        create(160, 200, "Anna", "Bench", "A bench here", null);
        tap(160, 200);
        opened("Bench");
        // Deleting the discussion's only message removes the whole point on the server and the
        // discussion in the app.
        commentButton("A bench here", R.string.L_DELETE);
        click(string(R.string.L_OK));
        assertTrue(waitFor(() -> host.server.forum.points.isEmpty() && main.getProject().getDiscussionCount() == 0));
    }

    @Test
    public void readOnlyForumRefusesCreation() throws Exception {
        serveProject("forumReadOnly", "1");
        withControl();
        participate(R.string.L_CREATE_NEW_DISCUSSION);
        assertTrue(waitFor(() -> shows(string(R.string.L_INFO_MSG_FORUM_READ_ONLY))));
        // The app's creation state stays at 0 when the read-only message shows.
        assertEquals(0, main.getCreatingDiscussion());
    }

    @Test
    public void tapWhereNoDiscussionStandsChangesNothing() throws Exception {
        withControl();
        create(160, 200, "Anna", "Bench", "A bench here", null);
        // A tap far from the point at (160, 200) neither opens a discussion nor shows a title.
        tap(300, 40);
        assertEquals(0, main.getViewingDiscussion());
        assertTrue(!showsPart(string(R.string.L_DISCUSSION_TITLE)));
    }

    @Test
    public void emptySubjectIsShownAndNothingSent() throws Exception {
        withControl();
        participate(R.string.L_CREATE_NEW_DISCUSSION);
        tap(160, 200);
        fill("Anna", R.string.L_NEXT);
        // Next with an empty subject keeps the editor open, shows the subject prompt and stores
        // nothing.
        click(string(R.string.L_NEXT));
        assertTrue(waitFor(() -> shows(string(R.string.L_INPUT_SUBJECT))));
        assertTrue(host.server.forum.points.isEmpty());
    }

    @Test
    public void areaTakesASubdiscussion() throws Exception {
        withControl();
        participate(R.string.L_CREATE_NEW_DISCUSSION_AREA);
        tap(160, 200);
        fill("Anna", R.string.L_NEXT);
        fill("Park", R.string.L_NEXT);
        fill("The park", R.string.L_NEXT);
        click(string(R.string.L_NEXT));
        click(string(R.string.L_SAVE));
        assertTrue(waitFor(() -> host.server.forum.points.size() == 1));
        // The area is saved with a diameter of 10.
        assertEquals(10, host.server.forum.points.get(0).diameter);
        // A tap 2 px off the area's centre still lands inside it, and the app asks what to do with
        // the area.
        tap(162, 198);
        assertTrue(waitFor(() -> shows(string(R.string.L_DISCUSSION_AREA_SELECT))));
        click(string(R.string.L_DISCUSSION_ADD_SUBDISCUSSION));
        fill("Ben", R.string.L_NEXT);
        // The same title as the area's own discussion
        fill("Park", R.string.L_NEXT);
        fill("By the lake", R.string.L_NEXT);
        click(string(R.string.L_SAVE));
        assertTrue(waitFor(() -> host.server.forum.points.get(0).topics.size() == 2));
        assertTrue(waitFor(() -> main.getProject().getDiscussionCount() == 2));
        assertTrue(waitFor(() -> rows().size() == 2));
        // Row 1 is the subdiscussion, which also shows the title Park but holds the message By the
        // lake.
        shownList().performItemClick(null, 1, 1);
        opened("Park");
        assertTrue(showsPart("By the lake"));
    }

    /**
     * An opinion's steps are author, a rating on the shown RatingBar, subject, message and one
     * last Next before Save; no tap is needed.
     */
    private void createOpinion(String author, int rate, String subject) throws Exception {
        participate(R.string.L_CREATE_NEW_LOCAL_OPINION);
        assertTrue(waitFor(() -> shows(string(R.string.L_CREATE_NEW_LOCAL_OPINION))));
        fill(author, R.string.L_NEXT);
        for (android.view.View view : ControlsTest.allViews(main.getMainFrame()))
            if (view instanceof android.widget.RatingBar && view.isShown())
                ((android.widget.RatingBar) view).setRating(rate);
        click(string(R.string.L_NEXT));
        fill(subject, R.string.L_NEXT);
        fill("Opinion on " + subject, R.string.L_NEXT);
        click(string(R.string.L_NEXT));
        int before = host.server.forum.points.size();
        click(string(R.string.L_SAVE));
        assertTrue(waitFor(() -> host.server.forum.points.size() == before + 1));
    }

    @Test
    public void localOpinionsAreListedByRate() throws Exception {
        withControl();
        createOpinion("Anna", 2, "Too dark");
        createOpinion("Ben", 5, "Great view");
        // The second opinion created is stored with the rate the test set, 5.
        assertEquals(5, host.server.forum.points.get(1).rate);
        assertTrue(waitFor(() -> main.getProject().getLocalOpinionCount() == 2));
        participate(R.string.L_VIEW_USER_LOCAL_OPINIONS);
        java.util.List<String> texts = host.visibleTexts();
        // Great view must come before Too dark in the shown texts, so the higher rate is listed
        // first.
        assertTrue(texts.toString(), texts.indexOf("Great view") >= 0 && texts.indexOf("Great view") < texts.indexOf("Too dark"));
    }

    @Test
    public void softKeyboardMovesTheEditor() throws Exception {
        withControl();
        participate(R.string.L_CREATE_NEW_DISCUSSION);
        tap(160, 200);
        EditText field = SessionTest.findEditText(main.getMainFrame());
        field.requestFocus();
        zaltaro.gui.DetectableKeyboardLinearLayout detector = null;
        for (android.view.View view : ControlsTest.allViews(main.getMainFrame()))
            if (view instanceof zaltaro.gui.DetectableKeyboardLinearLayout)
                detector = (zaltaro.gui.DetectableKeyboardLinearLayout) view;
        // A keyboard is imitated by laying the detector out 150 px shorter; the editor is expected
        // to shrink to that height minus 20.
        int keyboardUp = detector.getHeight() - 150;
        detector.layout(detector.getLeft(), detector.getTop(), detector.getRight(), detector.getTop() + keyboardUp);
        android.view.View editor = field;
        // Climbs from the field until a view has that height or the main frame's child is reached;
        // the assertion then fails if none matched.
        while (editor.getLayoutParams().height != keyboardUp - 20 && editor.getParent() != main.getMainFrame())
            editor = (android.view.View) editor.getParent();
        assertEquals(keyboardUp - 20, editor.getLayoutParams().height);
    }
}
