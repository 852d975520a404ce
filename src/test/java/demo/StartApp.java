package demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import stub.SdkServerStub;

/**
 * Starts the app as a user would, with Robolectric as Android's stand-in host and the stand-in
 * server from stubs/: runs the main looper, advances the clock and launches each activity that
 * the app starts, printing the app's log, until the privacy page is reached.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        SdkServerStub server = new SdkServerStub();
        try {
            System.out.println("[android] launching demo.MainActivity");
            Robolectric.buildActivity(MainActivity.class).setup();
            for (int i = 0; i < 200; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null) {
                    String name = next.getComponent().getClassName();
                    System.out.println("[android] launching " + name + " " + next.getExtras());
                    Activity a = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next).setup().get();
                    if (name.endsWith("PrivacyActivity")) {
                        System.out.println("[android] privacy page loads "
                                + shadowOf(AppTestBase.findWebView(a.getWindow().getDecorView())).getLastLoadedUrl());
                        return;
                    }
                }
                Thread.sleep(20);
            }
            System.out.println("[android] the privacy page was not reached");
        } finally {
            server.stop();
        }
    }
}
