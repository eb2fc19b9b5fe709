/*
 * Checks MainActivity's own behaviour end to end: what start-up stores, how the ad configuration
 * switches features on, how notification intents and the back key are handled, how a restart logs
 * in again with the saved token, and when the settings dialog and video ads appear. Before each
 * test, new servers are started. Most tests launch the activity through TestSupport.launch, which
 * waits for the timeline and the ad configuration. The Android id test and the
 * undecryptable-configuration test instead build a bare activity that never touches the servers.
 * Results produced off the main thread are waited for with await, and things that must not happen
 * are checked after settle has idled the looper for a fixed time.
 */
package info.lansato.chat;

import static info.lansato.chat.TestSupport.await;
import static info.lansato.chat.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StandInServers servers;

    @Before
    public void startServers() throws Exception {
        servers = StandInServers.start();
    }

    /**
     * Launch leaves a 40-digit lowercase hex unique id in the user preferences at once. The
     * advertising id arrives later, hence the await.
     */
    @Test
    public void startRegistersAndLoadsTimeline() throws Exception {
        MainActivity activity = launch(servers).get();

        SharedPreferences user = activity.getSharedPreferences("user", Context.MODE_PRIVATE);
        assertTrue(user.getString("uniqueId", "").matches("[0-9a-f]{40}"));
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        await(() -> adId.equals(user.getString("gps_adid", null)));
    }

    @Test
    public void androidIdIsStoredOnlyWhenItPassesTheChecks() {
        // The first value is kept. The other three are rejected and leave nothing stored: the
        // fixed value, the literal android_id, and a value with dashes.
        assertEquals("0123abcdef456789", storedAndroidId("0123abcdef456789"));
        assertNull(storedAndroidId("9774D56D682E549C"));
        assertNull(storedAndroidId("android_id"));
        assertNull(storedAndroidId("0123-abcd-ef45"));
    }

    /**
     * Puts the id into secure settings and creates a bare activity. It then returns whatever
     * onCreate saved under android_id, or null if nothing was saved.
     */
    private static String storedAndroidId(String androidId) {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        // create() runs onCreate alone, and that is enough for the id to be checked and stored.
        Robolectric.buildActivity(MainActivity.class).create();
        return context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("android_id", null);
    }

    @Test
    public void adConfigurationTurnsOnVideoAdsMeasurementAndBanner() throws Exception {
        MainActivity activity = launch(servers).get();

        // The configuration is applied off the main thread. Once the unity type is active, its
        // page value is 3, one banner view has been added, and the measurement request with the pc
        // parameter has gone out.
        await(() -> activity.isAdTypeActive("unity"));
        assertEquals("3", activity.videoAdConfig.get("page"));
        LinearLayout bannerLayout = activity.findViewById(R.id.bannerLayout);
        assertEquals(1, bannerLayout.getChildCount());
        assertTrue(servers.requests.stream().anyMatch(r -> r.startsWith("GET https://get.mobu.jp/zm/b/?pc=PUB-1001&")));
    }

    @Test
    public void adConfigurationThatDoesNotDecryptLeavesVideoAdsOff() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // onResult receives a hex string and then a non-hex one. Neither yields a usable
        // configuration, so no ad type turns on and no banner view is added.
        activity.onResult("00112233445566778899aabbccddeeff");
        activity.onResult("not hex");
        assertFalse(activity.isAdTypeActive("unity"));
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.bannerLayout)).getChildCount());
    }

    @Test
    public void notificationIntentOpensItsUrlOnce() throws Exception {
        MainActivity activity = launch(servers).get();
        String talk = "https://webapp.example/talk.php?id=7";

        // A notification intent whose url is on the web app loads that url in the WebView.
        activity.onNewIntent(new Intent().putExtra("url", talk).putExtra("timestamp", 1000L));
        assertEquals(talk, shadowOf(activity.webView).getLastLoadedUrl());

        // An outside url with a newer timestamp is handed to another app instead of the WebView.
        activity.onNewIntent(new Intent().putExtra("url", "https://news.example/7").putExtra("timestamp", 2000L));
        assertEquals("https://news.example/7", shadowOf(activity).getNextStartedActivity().getDataString());

        // A repeated timestamp is ignored: nothing starts and the WebView keeps the earlier page,
        // so a notification delivered twice opens only once.
        activity.onNewIntent(new Intent().putExtra("url", "https://news.example/8").putExtra("timestamp", 2000L));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(talk, shadowOf(activity.webView).getLastLoadedUrl());

        // A notification with other data and no url opens nothing.
        activity.onNewIntent(new Intent().putExtra("timestamp", 3000L).putExtra("badge", 2));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(talk, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void backWalksHistoryThenAsksToExit() throws Exception {
        MainActivity activity = launch(servers).get();
        // The same ACTION_DOWN back event is reused, and what it does is decided by canGoBack.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // With history available, back calls goBack once and shows no dialog.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Without history, back asks for confirmation. The activity finishes after the positive
        // button is clicked and the looper has run that click, and not before.
        shadowOf(activity.webView).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("アプリを終了しますか？", shadowOf(exit).getMessage().toString());
        assertFalse(activity.isFinishing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuExitFinishes() throws Exception {
        MainActivity activity = launch(servers).get();
        // The exit item is handled, returning true, and finishes the activity at once.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_exit));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restartLogsInWithTheSavedTokenAndKeepsThePage() throws Exception {
        ActivityController<MainActivity> controller = launch(servers);
        MainActivity activity = controller.get();
        SharedPreferences tokens = activity.getSharedPreferences("token", Context.MODE_PRIVATE);
        // Finishing the welcome page fetches the first token, just as in the client test.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://webapp.example/welcome.php");
        await(() -> !tokens.getString("token", "").isEmpty());
        String first = tokens.getString("token", "");
        // A later page is loaded so the test can check that the restart leaves it in place.
        activity.webView.loadUrl("https://webapp.example/talk.php?id=2");

        // The restart sends a token login POST, which renews the stored token without reloading
        // the current page.
        controller.pause().stop().restart().start().resume();
        await(() -> !tokens.getString("token", "").equals(first));
        String renewed = tokens.getString("token", "");
        assertTrue(renewed.matches("[0-9a-f]+"));
        assertTrue(servers.requests.contains("POST https://webapp.example/member/token_login.php"));
        assertEquals("https://webapp.example/talk.php?id=2", shadowOf(activity.webView).getLastLoadedUrl());

        // A token the server has already renewed gets an empty reply, and the saved one stays.
        tokens.edit().putString("token", first).commit();
        int logins = count("POST https://webapp.example/member/token_login.php");
        controller.pause().stop().restart().start().resume();
        await(() -> count("POST https://webapp.example/member/token_login.php") > logins);
        // settle idles for 200 ms so that whatever the reply triggers has run before the final
        // check.
        TestSupport.settle(200);
        assertEquals(first, tokens.getString("token", ""));
    }

    /**
     * Holds the list's monitor while streaming over it, so appends made while holding the same
     * monitor cannot interleave with the count.
     */
    private int count(String request) {
        synchronized (servers.requests) {
            return (int) servers.requests.stream().filter(request::equals).count();
        }
    }

    @Test
    public void dialogFromTheSettingsXml() throws Exception {
        MainActivity activity = launch(servers).get();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // The page reaches the app through the JavaScript interface registered as appLink. Loading
        // the dialog XML through it fills dialogConfig off the main thread.
        Object appLink = shadowOf(activity.webView).getJavascriptInterface("appLink");
        ((AppLinkInterface) appLink).loadDialogConfig("https://webapp.example/dialog.xml");
        await(() -> activity.dialogConfig.containsKey("repeat"));

        // Probability 2: every second page.
        client.onPageFinished(activity.webView, "https://webapp.example/talk.php");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        client.onPageFinished(activity.webView, "https://webapp.example/talk.php");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("アプリを評価していただけますか？\nご意見をお待ちしています。", shadowOf(dialog).getMessage().toString());

        // Accepting the dialog saves a flag in the pref preferences and opens the app's store
        // page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("review_2026", false));
        assertEquals("market://details?id=info.lansato.chat", shadowOf(activity).getNextStartedActivity().getDataString());

        // Accepted and not repeating: no more inside messages, but eval: still shows it.
        client.onPageFinished(activity.webView, "https://webapp.example/talk.php");
        client.onPageFinished(activity.webView, "https://webapp.example/talk.php");
        // The click dismissed this dialog, and the two further pages did not show it again.
        assertFalse(dialog.isShowing());
        client.shouldOverrideUrlLoading(activity.webView, "eval:");
        assertTrue(dialog.isShowing());
    }

    @Test
    public void unityVideosPlayAndCompletionsAreReported() throws Exception {
        MainActivity activity = launch(servers).get();
        await(() -> activity.isAdTypeActive("unity"));
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // The completion list may already hold earlier entries, so later counts are taken relative
        // to this one.
        int before = servers.videoCompletions.size();

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "showunity://"));
        await(() -> servers.videoCompletions.size() == before + 1);
        assertEquals("unity", servers.videoCompletions.get(before));

        // The configuration's page 3: every third finished page plays one.
        for (int page = 0; page < 3; page++) {
            client.onPageFinished(activity.webView, "https://webapp.example/talk.php");
        }
        // Three finished pages add exactly one more completion.
        await(() -> servers.videoCompletions.size() == before + 2);

        // No Tapjoy keys: nothing plays.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "showtapjoy://"));
        TestSupport.settle(500);
        assertEquals(before + 2, servers.videoCompletions.size());
        assertEquals(TestSupport.TIMELINE, shadowOf(activity.webView).getLastLoadedUrl());
    }
}
