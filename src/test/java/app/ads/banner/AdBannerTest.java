/*
 * Drives AdBanner under Robolectric against the servers started in setUp and checks four things:
 * its state (IDLE, LOADING, LOADED, PAUSED), which of its two AdBannerViews is visible, what HTML
 * each was given, and which requests and impressions reached the servers. Each test gets a fresh
 * activity, and load attaches the banner to a laid-out screen before calling load(). await blocks
 * until its condition holds, so background fetches and main-thread posts can finish.
 */
package app.ads.banner;

import static info.lansato.chat.TestSupport.await;
import static info.lansato.chat.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import app.banner.AdBannerView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {
    private StandInServers servers;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        servers = StandInServers.start();
        // setup() takes the activity through create, start and resume, so it can host views.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A banner added to a laid-out screen, as MainActivity adds it, then loaded. */
    private AdBanner load(String frameId) {
        LinearLayout layout = new LinearLayout(activity);
        activity.setContentView(layout);
        AdBanner banner = new AdBanner(activity, frameId);
        layout.addView(banner);
        banner.load();
        return banner;
    }

    private static String shown(AdBannerView view) {
        // Robolectric's shadow records the last loadDataWithBaseURL call, so this is the HTML the
        // view was last given.
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void loadShowsTheAdSendsItsImpressionAndRefreshes() throws Exception {
        AdBanner banner = load("YOUR_BELVEVO_FRAME_ID");
        await(() -> banner.state == BannerState.LOADED);
        AdBannerView first = banner.currentBanner;
        assertEquals(View.VISIBLE, first.getVisibility());
        String firstImpression = first.getImpressionUrl().toString();
        // The page carries the impression URL JSON-escaped, with each / written as \/, so the raw
        // URL is escaped the same way before searching.
        assertTrue(shown(first).contains("\"impUrl\":\"" + firstImpression.replace("/", "\\/") + "\""));
        // Impressions are matched from the /imp path onwards, so the scheme and host are cut off
        // first.
        await(() -> servers.impressions.contains(firstImpression.substring(firstImpression.indexOf("/imp"))));

        // The next ad is fetched at once and swapped in after the 30 s interval.
        await(() -> banner.nextBanner.isAdLoaded());
        // Robolectric's main looper runs delayed tasks only when its clock moves; idleFor advances
        // it 30 s and runs everything that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNotSame(first, banner.currentBanner);
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(View.VISIBLE, banner.currentBanner.getVisibility());
        // Different HTML shows that a new ad was fetched rather than the first one being reshown.
        assertFalse(shown(banner.currentBanner).equals(shown(first)));
    }

    @Test
    public void noAdShowsTheFillerOrHidesWithoutOne() throws Exception {
        AdBanner filler = load("FRAME_FILLER_ONLY");
        await(() -> filler.state == BannerState.LOADED);
        assertEquals(View.VISIBLE, filler.currentBanner.getVisibility());
        assertTrue(shown(filler.currentBanner).contains("Lansato Chat"));
        // With no ad for this frame the filler still shows, and a /noad request reaches the
        // servers.
        await(() -> servers.impressions.contains("/noad?frame_id=FRAME_FILLER_ONLY"));

        AdBanner empty = load("FRAME_EMPTY");
        await(() -> empty.state == BannerState.LOADED);
        // Without a filler the banner still reaches LOADED but keeps its view hidden.
        assertEquals(View.GONE, empty.currentBanner.getVisibility());
    }

    @Test
    public void hiddenPausesAndShownAgainLoads() throws Exception {
        AdBanner banner = load("FRAME_FILLER_ONLY");
        await(() -> banner.state == BannerState.LOADED);
        banner.setVisibility(View.GONE);
        // No await is needed, so hiding switches to PAUSED synchronously inside setVisibility.
        assertEquals(BannerState.PAUSED, banner.state);

        // Counting requests first lets the check below look only at those made after the banner is
        // shown again.
        int configs = servers.requests.size();
        banner.setVisibility(View.VISIBLE);
        // Showing again moves straight to LOADING, and the config is fetched anew rather than the
        // old ad being reshown.
        assertEquals(BannerState.LOADING, banner.state);
        await(() -> banner.state == BannerState.LOADED);
        assertTrue(servers.requests.subList(configs, servers.requests.size())
                .contains("GET http://sdk.banner.example/config?frame_id=FRAME_FILLER_ONLY"));
    }

    @Test
    public void emptyFrameIdOrNoNetworkStaysIdle() throws Exception {
        AdBanner noFrame = load("");
        // Clearing the active network makes the device look offline only for the second banner;
        // the empty-frame banner was already loaded.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AdBanner offline = load("YOUR_BELVEVO_FRAME_ID");
        // Background work gets time to act here, so IDLE afterwards means neither banner began
        // loading.
        settle(300);
        assertEquals(BannerState.IDLE, noFrame.state);
        assertEquals(BannerState.IDLE, offline.state);
    }

    @Test
    public void configThatFailsReachesOnErrorAndLoadsNoAd() throws Exception {
        AdBanner banner = load("FRAME_UNKNOWN");
        await(() -> servers.requests.contains("GET http://sdk.banner.example/config?frame_id=FRAME_UNKNOWN"));
        settle(300);
        // A failed config leaves the banner in LOADING rather than back in IDLE, and no ad request
        // for the frame is ever made.
        assertEquals(BannerState.LOADING, banner.state);
        assertFalse(banner.currentBanner.isAdLoaded());
        assertFalse(servers.requests.stream().anyMatch(r -> r.contains("/ad?frame_id=FRAME_UNKNOWN")));
    }
}
