package info.lansato.chat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import info.lansato.chat.fcm.FcmRegisterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServers;

/**
 * The start (not part of the test run): runs the app as a phone would, under Robolectric, against
 * the stand-in servers, and prints what it shows. Run with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        StandInServers servers = StandInServers.start();
        // The member's log-in on the page, which the WebView here can't load.
        CookieManager.getInstance().setCookie("https://webapp.example/", "sess=" + servers.openSession("member-1"));

        // The home screen launches the app; Android then runs the service that onCreate starts.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric only records the service that onCreate starts; building and running it here
        // does what Android would do.
        Intent registration = shadowOf(activity).getNextStartedService();
        Robolectric.buildIntentService(FcmRegisterService.class, registration).create().handleIntent();
        runMainLooper(3000);

        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("Page loaded in the WebView: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Video-ad configuration: " + activity.videoAdConfig);
        ViewGroup bannerLayout = activity.findViewById(R.id.bannerLayout);
        for (int i = 0; i < bannerLayout.getChildCount(); i++) {
            ViewGroup banner = (ViewGroup) bannerLayout.getChildAt(i);
            for (int j = 0; j < banner.getChildCount(); j++) {
                View ad = banner.getChildAt(j);
                if (ad.getVisibility() == View.VISIBLE && ad instanceof WebView) {
                    System.out.println("Banner shown: " + shadowOf((WebView) ad).getLastLoadDataWithBaseURL().data);
                }
            }
        }
        System.out.println("The servers received:");
        synchronized (servers.requests) {
            for (String request : servers.requests) {
                System.out.println("  " + request);
            }
        }
    }

    private static void runMainLooper(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
