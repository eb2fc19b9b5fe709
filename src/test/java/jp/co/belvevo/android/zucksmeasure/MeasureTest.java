/*
 * Checks under Robolectric how repeated calls to MeasureStarter.startMeasure behave. The first run
 * sends exactly one GET to the measurement server's /zm/b/ path and starts a view intent for the
 * notice address, with its parameters filled in. Once that address has been fetched, a later run
 * starts no activity, and the run after it sends no /zm/b/ request. A second test shows that
 * creating EmptyActivity finishes it and leaves a later run sending and starting nothing.
 */
package jp.co.belvevo.android.zucksmeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.AppUtil;

import jp.co.belvevo.android.zucksmeasure.reporting.MeasureStarter;
import jp.co.belvevo.android.zucksmeasure.util.EmptyActivity;
import jp.co.belvevo.android.zucksmeasure.util.MeasureUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class MeasureTest {
    private static final String CODE = "PUB-1001";
    private static final String KEY = "measure-secret-1001";
    private StandInServers servers;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        servers = StandInServers.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Counts only the /zm/b/ GETs among everything the servers logged. The list's lock is held
     * because streaming a synchronized list is not covered by its own per-call locking.
     */
    private int requests() {
        synchronized (servers.requests) {
            return (int) servers.requests.stream().filter(r -> r.startsWith("GET https://get.mobu.jp/zm/b/")).count();
        }
    }

    @Test
    public void firstRunOpensTheNoticeThenEndMarksItFinished() throws Exception {
        // Compares against a baseline, so entries already in the shared request log do not upset
        // the count.
        int before = requests();
        MeasureStarter.startMeasure(activity, CODE, KEY);
        // The notice request carries the key's hash: it goes over HTTPS.
        assertEquals(before + 1, requests());
        Intent notice = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, notice.getAction());
        Uri url = notice.getData();
        assertEquals("get.mobu.jp", url.getHost());
        assertEquals(CODE, url.getQueryParameter("pc"));
        // hs must be the SHA-256 hex of the code, the t value and the key, joined in that order
        // with nothing between them. The server's /zm/n/ handler recomputes the hash in this
        // order.
        assertEquals(MeasureUtils.sha256Hex(CODE + url.getQueryParameter("t") + KEY), url.getQueryParameter("hs"));
        assertEquals("2.0.0", url.getQueryParameter("sv"));
        assertEquals("1.0", url.getQueryParameter("av"));
        // No "%%" left means every placeholder in the server's notice template was replaced.
        assertTrue(!notice.getDataString().contains("%%"));

        // The browser opens it; the server then answers END, which marks the measurement finished.
        AppUtil.httpGet(notice.getDataString());
        MeasureStarter.startMeasure(activity, CODE, KEY);
        // Fetching the notice address made the server answer END, so this run must open no notice.
        assertNull(shadowOf(activity).getNextStartedActivity());

        int asked = requests();
        MeasureStarter.startMeasure(activity, CODE, KEY);
        // A third run sends no /zm/b/ request, so the finished state is decided without asking the
        // server.
        assertEquals(asked, requests());
    }

    @Test
    public void emptyActivityMarksTheMeasurementFinished() {
        EmptyActivity empty = Robolectric.buildActivity(EmptyActivity.class).create().get();
        // Only create() was run, so the activity finished itself during onCreate.
        assertTrue(empty.isFinishing());
        int asked = requests();
        MeasureStarter.startMeasure(activity, CODE, KEY);
        assertEquals(asked, requests());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
