/*
 * Worker started by the token-refresh listener. It fetches a messaging token for the sender ID in
 * the gcm_id resource, passes it to UniqueIdManager.refreshUniqueId, and then broadcasts it with
 * the action FCM_FINISHED and a token extra. IntentService runs onHandleIntent on a worker thread,
 * which permits the blocking getToken call.
 */
package info.lansato.chat.fcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import info.lansato.chat.R;
import info.lansato.chat.UniqueIdManager;

import java.io.IOException;

public class FcmRegisterService extends IntentService {
	public FcmRegisterService(){
		super("Registration service");
	}
	
	@Override
	protected void onHandleIntent(Intent rIntent) {
		String token = "";
		InstanceID instanceID = InstanceID.getInstance(this);
		try {
			token = instanceID.getToken(this.getString(R.string.gcm_id), "GCM", null);
		} catch (IOException e) { }
		UniqueIdManager uidManager = new UniqueIdManager(this);
		uidManager.refreshUniqueId(token);
		Intent intent = new Intent();
		intent.putExtra("token", token);
		intent.setAction("FCM_FINISHED");
		getBaseContext().sendBroadcast(intent);
	}
}
