package info.lansato.chat;

import static info.lansato.chat.TestSupport.await;
import static info.lansato.chat.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class PageEventsTest {
    private static final String ERROR_PAGE = "file:///android_asset/error.html";
    private StandInServers servers;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void openApp() throws Exception {
        servers = StandInServers.start();
        activity = launch(servers).get();
        webView = activity.webView;
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void pageStillLoadingAfter40SecondsIsReplacedByErrorPage() {
        client.onPageStarted(webView, "https://webapp.example/talk.php", null);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());

        wait41Seconds();
        assertEquals(ERROR_PAGE, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
    }

    @Test
    public void finishedPageHidesProgressAndGetsItsBanner() throws Exception {
        client.onPageStarted(webView, "https://webapp.example/talk.php", null);
        client.onPageFinished(webView, "https://webapp.example/talk.php");
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());

        await(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("Lansato Chat Premium"));
        assertTrue(servers.requests.contains("GET https://webapp.example/ad/banner.php?url=https://webapp.example/talk.php&ad="
                + activity.getSharedPreferences("user", Context.MODE_PRIVATE).getString("gps_adid", "") + "&appver=1.0"));

        wait41Seconds();
        assertEquals(TestSupport.TIMELINE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void welcomePageFetchesAndStoresTheLoginToken() throws Exception {
        client.onPageFinished(webView, "https://webapp.example/welcome.php");
        await(() -> !activity.getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "").isEmpty());
        assertTrue(activity.getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "").matches("[0-9a-f]+"));
    }

    /** 41 s pass, then the main looper runs what has come due. */
    private static void wait41Seconds() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(41));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadErrorShowsErrorPage() {
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", "https://webapp.example/talk.php");
        assertEquals(ERROR_PAGE, shadowOf(webView).getLastLoadedUrl());
    }
}
