package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part that Android plays for the app, under Robolectric: it starts the stand-ins
 * beside the app (the 3D-scene server and a static HTTP server for the content list, both on
 * loopback), launches an activity, follows each activity that the app starts, lets the main
 * looper run until the app settles, and reads what the screen shows.
 */
public class AppHost {

    public A3sServer server;
    public StaticHttpServer http;
    public ActivityController<? extends Activity> current;

    /** Starts both stand-ins on the given ports (0 picks free ones). */
    public void startServers(int a3sPort, int httpPort) throws IOException {
        server = new A3sServer(a3sPort, new File("stubs/project.properties"));
        Map<String, String> hosts = new HashMap<>();
        http = new StaticHttpServer(httpPort, new File("stubs/www"), hosts);
        hosts.put("@A3S@", "127.0.0.1:" + server.getPort());
        hosts.put("@HTTP@", "127.0.0.1:" + http.getPort());
    }

    public void stopServers() throws IOException {
        if (server != null)
            server.stop();
        if (http != null)
            http.stop();
    }

    public String a3sUrl() {
        return "a3s://127.0.0.1:" + server.getPort() + "/square";
    }

    public String listUrl() {
        return "a3slist://127.0.0.1:" + http.getPort() + "/BelsaToContentsList.xml";
    }

    /** An intent as Android builds it: the launcher's, or a VIEW intent for the URI. */
    public static Intent launchIntent(String uri) {
        Intent intent = new Intent(uri == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW);
        if (uri != null)
            intent.setData(android.net.Uri.parse(uri));
        return intent;
    }

    public <T extends Activity> T launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        current = controller;
        return controller.get();
    }

    public Activity activity() {
        return current.get();
    }

    /**
     * Builds the activity that the current one started, as Android would, and stops the current
     * one if it is finishing.
     * @return false when nothing was started
     */
    @SuppressWarnings("unchecked")
    public boolean followNext() throws Exception {
        Intent next = shadowOf(current.get()).getNextStartedActivity();
        if (next == null)
            return false;
        ActivityController<? extends Activity> previous = current;
        Class<? extends Activity> target = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        current = Robolectric.buildActivity(target, next).setup();
        if (previous.get().isFinishing())
            previous.pause().stop().destroy();
        return true;
    }

    /**
     * Runs the main looper and follows started activities until nothing new happens for
     * quietMillis, or until timeoutMillis.
     */
    public void settle(long quietMillis, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (followNext()) {
                quietSince = System.currentTimeMillis();
                continue;
            }
            if (System.currentTimeMillis() - quietSince > quietMillis)
                return;
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the condition holds; false at the timeout. */
    public boolean waitFor(java.util.function.BooleanSupplier condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** The texts that show on the current activity and on the dialog in front of it. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        collect(current.get().getWindow().getDecorView(), texts);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Draws the current activity's window into a PNG file. */
    public void screenshot(File file) throws IOException {
        View root = current.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
