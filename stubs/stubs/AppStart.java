package stubs;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app the way Android does, under Robolectric, its host here:
 * mvn -q test-compile exec:java [-Dexec.args=URI]. Without a URI SplashActivity starts as the
 * launcher does; a3s://HOST:PORT/STREAM or a3slist://HOST:PORT/PATH start it with a VIEW intent.
 * The 3D-scene server stand-in listens on a3s.port and the content list is served on http.port
 * (system properties, 0 for free ports). Prints the texts on the screen once the app settles and
 * writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        if (args.length > 0)
            System.setProperty("app.uri", args[0]);
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.startServers(Integer.getInteger("a3s.port", 0), Integer.getInteger("http.port", 0));
        System.out.println("3D-scene server stand-in: " + host.a3sUrl());
        System.out.println("content list: " + host.listUrl());
        host.launch(zaltaro.SplashActivity.class, AppHost.launchIntent(System.getProperty("app.uri")));
        host.settle(3000, 60000);
        System.out.println("Screen of " + host.activity().getClass().getSimpleName() + ":");
        for (String text : host.visibleTexts())
            System.out.println("  " + text.replace("\n", "\n  "));
        host.screenshot(new File("target/screenshot.png"));
        System.out.println("screenshot: target/screenshot.png");
        host.stopServers();
    }
}
