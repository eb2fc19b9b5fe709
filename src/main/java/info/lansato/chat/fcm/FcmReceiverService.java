/*
 * Turns an incoming push data payload into a status-bar notification that opens MainActivity with
 * the payload's url, then may play the default notification sound and vibrate. The payload keys
 * read are title, message, url, sound and vib, and a payload without a non-empty message produces
 * nothing. All of this runs inside onMessageReceived on the messaging service's thread, and the
 * sound path blocks that thread for two seconds.
 */
package info.lansato.chat.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import info.lansato.chat.MainActivity;
import info.lansato.chat.R;

import java.util.Map;

public class FcmReceiverService extends FirebaseMessagingService {
    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String,String> data = remoteMessage.getData();
        if(data!=null){
            // the type is parsed but its value is not used
            if (data.containsKey("type")) {
                Integer.parseInt(data.get("type"));
            }
            String title = data.containsKey("title") ? data.get("title") : "";
            String message = data.containsKey("message") ? data.get("message") : "";
            String url = data.containsKey("url") ? data.get("url") : "";
            // sound and vib default to 1 (on) when absent, and any other number turns them off. A
            // non-numeric value makes parseInt throw NumberFormatException out of this method
            // before any notification is shown, and the same holds for type above.
            int sound = data.containsKey("sound") ? Integer.parseInt(data.get("sound")) : 1;
            int vibrate = data.containsKey("vib") ? Integer.parseInt(data.get("vib")) : 1;

            // A payload with an empty or missing message is dropped without a notification, even
            // if it has a title.
            if (!TextUtils.isEmpty(message)) {

                // A missing or empty title falls back to the app_name string resource.
                if (TextUtils.isEmpty(title)) {
                    title = this.getString(R.string.app_name);
                }

                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("timestamp", System.currentTimeMillis());
                // NO_HISTORY keeps the opened activity out of the back stack once the user leaves
                // it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                PendingIntent pendingIntent;
                // The current time, truncated to int, serves as the request code on KitKat and
                // below, so each notification gets its own PendingIntent. From Lollipop on,
                // request code 0 is reused, and FLAG_UPDATE_CURRENT replaces the extras of the
                // earlier PendingIntent with this message's url and timestamp.
                int requestID = (int) System.currentTimeMillis();

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    pendingIntent = PendingIntent.getActivity(this, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                int smallIcon = R.drawable.logo;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    smallIcon = R.drawable.logo_b;
                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                builder.setContentIntent(pendingIntent);
                builder.setSmallIcon(smallIcon);
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
                builder.setTicker(title);
                builder.setContentTitle(title);
                builder.setContentText(message);
                builder.setWhen(System.currentTimeMillis());
                builder.setAutoCancel(true);

                NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                // With a fixed ID, each new notification replaces the previous one instead of
                // stacking.
                int NOTIFICATION_ID = 1;

                notificationManager.notify(NOTIFICATION_ID, builder.build());


                if (sound == 1) {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(this, notification);
                    r.setStreamType(AudioManager.STREAM_NOTIFICATION);
                    r.play();
                    // The ringtone plays for two seconds while this thread sleeps, then it is
                    // stopped, whatever the tone's own length.
                    SystemClock.sleep(2000);
                    r.stop();
                }
                if (vibrate == 1) {
                    // The durations alternate between off and on in milliseconds, starting with a
                    // 100 ms delay. That gives four 500 ms pulses, 2400 ms in total, and repeat
                    // index -1 plays the pattern once.
                    long[] pattern = {100, 500, 100, 500, 100, 500, 100, 500};
                    Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(pattern, -1);
                }
            }
        }
    }
}
