package info.lansato.chat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import info.lansato.chat.fcm.FcmRegisterService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServers;

/** Waits on the main looper, and launches the app the way the start does. */
public final class TestSupport {
    /**
     * Pages are matched against this whole string, so a launch that ends on a page with any other
     * address or query keeps await() waiting.
     */
    public static final String TIMELINE = "https://webapp.example/timeline.php";

    private TestSupport() {
    }

    /** Runs the main looper, where background work posts its results, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with a 20 ms sleep each give the 10 s that the failure names, plus whatever
        // the idle() calls take.
        for (int i = 0; i < 500; i++) {
            // Under Robolectric, work posted to the main looper runs only when the test calls
            // idle(), so results from background threads land only here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in 10 s");
    }

    /** Runs the main looper for a while, for what must not happen. */
    public static void settle(long millis) throws InterruptedException {
        // This always waits in whole 20 ms steps: 50 ms gives three rounds, which is 60 ms.
        for (long waited = 0; waited < millis; waited += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * A logged-in member opens the app: MainActivity starts, the registration service runs as
     * Android would, the timeline loads and the ad configuration is applied.
     */
    public static ActivityController<MainActivity> launch(StandInServers servers) throws Exception {
        // The session cookie is set before the activity is built, so the first requests the app
        // makes already carry it.
        CookieManager.getInstance().setCookie("https://webapp.example/", "sess=" + servers.openSession("member"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Robolectric only records the service that onCreate starts; building and running it here
        // does what Android would do.
        Intent registration = shadowOf(activity).getNextStartedService();
        Robolectric.buildIntentService(FcmRegisterService.class, registration).create().handleIntent();
        await(() -> TIMELINE.equals(shadowOf(activity.webView).getLastLoadedUrl()));
        // The ad configuration has come; its measurement opened the notice address.
        await(() -> !activity.videoAdConfig.isEmpty());
        // This drops the notice address opened during launch, so a test sees only the activities
        // it causes itself.
        shadowOf(activity).clearNextStartedActivities();
        return controller;
    }
}
