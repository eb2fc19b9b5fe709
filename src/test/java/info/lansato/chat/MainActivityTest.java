package info.lansato.chat;

import static info.lansato.chat.TestSupport.await;
import static info.lansato.chat.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StandInServers servers;

    @Before
    public void startServers() throws Exception {
        servers = StandInServers.start();
    }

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
        assertEquals("0123abcdef456789", storedAndroidId("0123abcdef456789"));
        assertNull(storedAndroidId("9774D56D682E549C"));
        assertNull(storedAndroidId("android_id"));
        assertNull(storedAndroidId("0123-abcd-ef45"));
    }

    private static String storedAndroidId(String androidId) {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        Robolectric.buildActivity(MainActivity.class).create();
        return context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("android_id", null);
    }

    @Test
    public void adConfigurationTurnsOnVideoAdsMeasurementAndBanner() throws Exception {
        MainActivity activity = launch(servers).get();

        await(() -> activity.isAdTypeActive("unity"));
        assertEquals("3", activity.videoAdConfig.get("page"));
        LinearLayout bannerLayout = activity.findViewById(R.id.bannerLayout);
        assertEquals(1, bannerLayout.getChildCount());
        assertTrue(servers.requests.stream().anyMatch(r -> r.startsWith("GET http://get.mobu.jp/zm/b/?pc=PUB-1001&")));
    }

    @Test
    public void adConfigurationThatDoesNotDecryptLeavesVideoAdsOff() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        activity.onResult("00112233445566778899aabbccddeeff");
        activity.onResult("not hex");
        assertFalse(activity.isAdTypeActive("unity"));
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.bannerLayout)).getChildCount());
    }
}
