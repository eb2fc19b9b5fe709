/*
 * Drives the WebView's client directly, as the WebView would, then checks what the activity and
 * WebView did in response. openApp starts new servers and launches a new activity before each
 * test, so no state carries from one test to the next. Page-event tests call onPageStarted,
 * onPageFinished or onReceivedError and read the shadow's last loaded URL or last evaluated
 * script. Link tests go through follow, which requires shouldOverrideUrlLoading to claim the URL
 * and returns the next intent the activity started. Timeouts are reached by moving the shadow
 * clock and idling the main looper, not by sleeping.
 */
package info.lansato.chat;

import static info.lansato.chat.TestSupport.await;
import static info.lansato.chat.TestSupport.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import common.util.ActionHandler;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServers;

/** The WebViewClient, called as the WebView calls it: page events and the links the page follows. */
@RunWith(RobolectricTestRunner.class)
public class ChatWebViewClientTest {
    /**
     * The asset page the client loads in place of a page that failed or took too long. Tests
     * compare it with the shadow's last loaded URL.
     */
    private static final String ERROR_PAGE = "file:///android_asset/error.html";
    private StandInServers servers;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    /**
     * TestSupport.launch has already waited for the timeline and the ad configuration, so every
     * client call below meets a fully started activity.
     */
    @Before
    public void openApp() throws Exception {
        servers = StandInServers.start();
        activity = launch(servers).get();
        webView = activity.webView;
        // This is the client MainActivity installed on its WebView. Taking it from the shadow lets
        // the tests call it exactly as the WebView would.
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void pageStillLoadingAfter40SecondsIsReplacedByErrorPage() {
        // Starting a load shows the progress bar and, as the next step proves, arms a timer that
        // has fired by the time 41 seconds have passed.
        client.onPageStarted(webView, "https://webapp.example/talk.php", null);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());

        // No onPageFinished arrives, so the timer swaps in the error page and hides the progress
        // bar.
        wait41Seconds();
        assertEquals(ERROR_PAGE, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
    }

    @Test
    public void finishedPageHidesProgressAndGetsItsBanner() throws Exception {
        client.onPageStarted(webView, "https://webapp.example/talk.php", null);
        // Finishing the page hides the progress bar and requests a banner from the server. The
        // banner reply reaches the page as evaluated JavaScript.
        client.onPageFinished(webView, "https://webapp.example/talk.php");
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());

        // The banner request runs off the main thread, so await keeps idling the main looper until
        // the banner's script has been evaluated.
        await(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("Lansato Chat Premium"));
        // The request carries three things: the finished page's URL, form-encoded; the advertising
        // id saved under gps_adid in the user preferences; and the app version.
        assertTrue(servers.requests.contains("GET https://webapp.example/ad/banner.php?url=https%3A%2F%2Fwebapp.example%2Ftalk.php&ad="
                + activity.getSharedPreferences("user", Context.MODE_PRIVATE).getString("gps_adid", "") + "&appver=1.0"));

        // After a finished page, the same 41 seconds lead to the timeline rather than to the error
        // page.
        wait41Seconds();
        assertEquals(TestSupport.TIMELINE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void welcomePageFetchesAndStoresTheLoginToken() throws Exception {
        // Finishing the welcome page starts a token fetch. Its result is written to the token
        // preferences off the main thread, hence the await.
        client.onPageFinished(webView, "https://webapp.example/welcome.php");
        await(() -> !activity.getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "").isEmpty());
        // The stored token must be non-empty lowercase hex.
        assertTrue(activity.getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "").matches("[0-9a-f]+"));
    }

    /** 41 s pass, then the main looper runs what has come due. */
    private static void wait41Seconds() {
        // Advancing the shadow clock makes delayed main-looper messages due, and idle then runs
        // them. This makes timeouts fire without any real waiting.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(41));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadErrorShowsErrorPage() {
        // A load error switches to the error page immediately, with no timer involved.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", "https://webapp.example/talk.php");
        assertEquals(ERROR_PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Asserts that the client claimed the URL by returning true. It then returns the next intent
     * the activity started, which is null when none was started.
     */
    private Intent follow(String url) {
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void appLinksStayInTheWebView() {
        follow("local://help.html");
        assertEquals("file:///android_asset/help.html", shadowOf(webView).getLastLoadedUrl());
        follow("reload:");
        assertEquals(TestSupport.TIMELINE, shadowOf(webView).getLastLoadedUrl());
        // An ordinary page on the web app's host is left to the WebView, so the client returns
        // false.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://webapp.example/talk.php?id=3"));
    }

    @Test
    public void outsideLinksOpenOtherApps() {
        Intent browser = follow("browser://https//news.example/today");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://news.example/today", browser.getDataString());

        Intent dial = follow("tel:0312345678");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0312345678", dial.getDataString());

        // mailto: comes wrapped in a chooser, so the real intent is the EXTRA_INTENT. Its address,
        // subject and body are percent-decoded: %40 becomes @ and %20 becomes a space.
        Intent mail = follow("mailto:info%40lansato.example?subject=%E8%B3%AA%E5%95%8F&body=Hello%20there").getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"info@lansato.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("質問", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello there", mail.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals("market://details?id=com.example.game", follow("market://details?id=com.example.game").getDataString());
        assertEquals("market://details?id=com.example.app",
                follow("https://play.google.com/store/apps/details?id=com.example.app").getDataString());

        // A YouTube results URL becomes a search intent aimed at the YouTube app, with the decoded
        // q value as the query. A watch URL is instead opened unchanged by a VIEW intent.
        Intent search = follow("https://www.youtube.com/results?q=%E7%8C%AB&sp=1");
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("com.google.android.youtube", search.getPackage());
        assertEquals("猫", search.getStringExtra("query"));
        Intent video = follow("https://www.youtube.com/watch?v=abc123");
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/watch?v=abc123", video.getDataString());
    }

    @Test
    public void clipboardLinkCopiesAndSaysSo() {
        // The text after the question mark is percent-decoded and copied to the clipboard. A toast
        // then repeats it, followed by a fixed suffix on a new line.
        follow("clipboard://copy?%E6%8B%9B%E5%BE%85%E3%82%B3%E3%83%BC%E3%83%89%20A1B2");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("招待コード A1B2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("招待コード A1B2\nをコピーしました。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dataPreparingLinkRunsTheFormScript() {
        // pageUrl is set by hand so the test can check that it is copied into formActionUrl.
        activity.pageUrl = "https://webapp.example/post.php";
        // With dataPreparing set, the client runs ActionHandler's preparing script for the button
        // named in the link. It also records the current page as the form's action.
        follow("datasend://?dataPreparing=1&button=send");
        assertEquals(ActionHandler.buildDataPreparingScript("send"), shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals("https://webapp.example/post.php", activity.formActionUrl);
    }

    @Test
    public void formIsPostedWithSessionAndItsActionLoaded() throws Exception {
        // posts may already hold entries from the launch, so the new post is located by its index
        // after those.
        int before = servers.posts.size();
        // The link's query becomes the form. actionUrl picks the target, repeated b[] keys become
        // indexed keys b[0] and b[1], and escapes are decoded, so c=1%262%3D3 arrives as 1&2=3.
        follow("datasend://?actionUrl=https://webapp.example/post.php&a=1&b[]=x&b[]=y"
                + "&text=%E3%81%93%E3%82%93%E3%81%AB%E3%81%A1%E3%81%AF&c=1%262%3D3");

        // Sent over HTTPS, with a body of its declared length, on a connection the client closes.
        await(() -> "https://webapp.example/post.php".equals(shadowOf(webView).getLastLoadedUrl()));
        // The post goes to the action URL and carries the session cookie set at launch. The action
        // page then loads in the WebView.
        assertTrue(servers.requests.contains("POST https://webapp.example/post.php"));
        Map<String, String> post = servers.posts.get(before);
        assertEquals("/post.php", post.get("action"));
        assertEquals("1", post.get("a"));
        assertEquals("x", post.get("b[0]"));
        assertEquals("y", post.get("b[1]"));
        assertEquals("こんにちは", post.get("text"));
        assertEquals("1&2=3", post.get("c"));
        assertTrue(post.get("cookie").startsWith("sess="));
    }

    @Test
    public void cookiesWithoutValueOrWithEqualsSignsAreSaved() {
        // When a page finishes, cookies set on the web app's origin are copied into the session
        // preferences.
        CookieManager.getInstance().setCookie("https://webapp.example/", "theme=");
        CookieManager.getInstance().setCookie("https://webapp.example/", "pref=a=b");
        client.onPageFinished(webView, TestSupport.TIMELINE);
        SharedPreferences session = activity.getSharedPreferences("session", Context.MODE_PRIVATE);
        // An empty value is stored as an empty string. A value containing equals signs keeps
        // everything after the first one.
        assertEquals("", session.getString("theme", null));
        assertEquals("a=b", session.getString("pref", null));
    }
}
