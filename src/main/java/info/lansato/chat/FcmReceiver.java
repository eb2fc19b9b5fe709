package info.lansato.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives FcmRegisterService's "FCM_FINISHED" broadcast and loads the first page with its token.
 */
final class FcmReceiver extends BroadcastReceiver {
    private final MainActivity activity;

    FcmReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing "token" extra passes null on to loadPage.
        activity.loadPage(intent.getStringExtra("token"));
    }
}
