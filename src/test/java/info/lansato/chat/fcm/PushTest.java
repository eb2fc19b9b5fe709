/*
 * Feeds data-only messages to FcmReceiverService, then checks the notification it posts, the
 * intent that notification carries, and the vibration pattern. A further test checks how a token
 * refresh starts registration. deliver builds the message map from alternating key and value
 * arguments and hands it to a freshly created service. Before each test, the notification sound is
 * registered with the media player shadow so that playing it can succeed.
 */
package info.lansato.chat.fcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Vibrator;

import com.google.firebase.messaging.RemoteMessage;

import info.lansato.chat.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void registerNotificationSound() {
        // Gives the default notification sound a 500 ms duration and no preparation delay, so the
        // media player shadow can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /**
     * Arguments alternate between key and value, so an odd count fails on the missing last value.
     */
    private static void deliver(String... data) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < data.length; i += 2) {
            map.put(data[i], data[i + 1]);
        }
        Robolectric.buildService(FcmReceiverService.class).create().get().onMessageReceived(new RemoteMessage(map));
    }

    @Test
    public void messagePostsANotificationThatOpensItsUrl() {
        deliver("title", "新着メッセージ", "message", "ゆうきさんからメッセージ", "url", "https://webapp.example/talk.php?id=9");

        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("新着メッセージ", shadowOf(notification).getContentTitle().toString());
        assertEquals("ゆうきさんからメッセージ", shadowOf(notification).getContentText().toString());
        // The notification removes itself when tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Tapping opens MainActivity with the url and a positive timestamp, which is what
        // MainActivity uses to open each notification only once.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("https://webapp.example/talk.php?id=9", opens.getStringExtra("url"));
        assertTrue(opens.getLongExtra("timestamp", 0) > 0);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The vibrator pattern alternates off and on, so this is four rounds of a 100 ms pause
        // followed by 500 ms of vibration.
        assertArrayEquals(new long[] {100, 500, 100, 500, 100, 500, 100, 500}, shadowOf(vibrator).getPattern());
    }

    @Test
    public void flagsTurnSoundAndVibrationOffAndTitleDefaultsToAppName() {
        // Setting sound and vib to 0 turns both off. With no title given, the app name is used as
        // the title.
        deliver("message", "hello", "sound", "0", "vib", "0");
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Lansato Chat", shadowOf(notification).getContentTitle().toString());
        // No pattern means the vibrator was never asked to vibrate.
        assertNull(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
    }

    @Test
    public void emptyMessagePostsNone() {
        // An empty message posts nothing, even when a title is present.
        deliver("title", "新着", "message", "");
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void tokenRefreshStartsRegistration() {
        // onTokenRefresh starts FcmRegisterService. The test only checks that the service was
        // started, not that it ran.
        Robolectric.buildService(FcmInstanceIDListenerService.class).create().get().onTokenRefresh();
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(FcmRegisterService.class.getName(), started.getComponent().getClassName());
    }
}
