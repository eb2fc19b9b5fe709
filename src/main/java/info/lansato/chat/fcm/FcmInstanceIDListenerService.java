/*
 * When the instance ID token is refreshed, this starts FcmRegisterService, which fetches the new
 * token, stores it as the unique ID and broadcasts it.
 */
package info.lansato.chat.fcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class FcmInstanceIDListenerService extends FirebaseInstanceIdService{

    @Override
    public final void onTokenRefresh() {
        super.onTokenRefresh();
        Intent intent = new Intent(this, FcmRegisterService.class);
        startService(intent);
    }
}
