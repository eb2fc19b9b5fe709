/*
 * Obtains or renews the unique id kept in the "user" preferences by posting app, segment and token
 * parameters to the logon API. refreshUniqueId drops a stored id that isHex rejects, sends the
 * request, and stores the first 40 characters of an accepted reply together with the token.
 */
package info.lansato.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;

public final class UniqueIdManager {
	private Context context = null;

	public UniqueIdManager(Context context) {
		this.context = context;
	}

	public final void refreshUniqueId(String token) {
		SharedPreferences preferences = this.context.getSharedPreferences(
				"user", Context.MODE_PRIVATE);
		String uniqueId = preferences.getString("uniqueId", "");
		HashMap<String, String> params = new HashMap<String, String>();

		String response = null;

		FormRequester formRequester = null;
		SharedPreferences.Editor editor = null;

		if (!com.adjust.sdk.AppUtil.isHex(uniqueId)) {

			uniqueId = "";

			editor = preferences.edit();
			editor.remove("uniqueId");
			editor.commit();
		}
		params.put("app_id", this.context.getString(R.string.app_id_value));
		params.put("protocol",
				this.context.getString(R.string.server_api_protocol));
		params.put("seg_id", "0");
		if (!TextUtils.isEmpty(token)) {
			params.put("token", token);
		}

		if (!TextUtils.isEmpty(uniqueId)) {
			params.put("unique_id", uniqueId);
		}

		try {
			formRequester = new FormRequester(this.context);
			response = formRequester.send(
					this.context.getString(R.string.logon_api_url), params);
		} catch (Exception e1) {
			response = null;
		}
		// A failed request and a reply rejected by isHex are both treated as no reply.
		if (!com.adjust.sdk.AppUtil.isHex(response)) {
			response = null;
		}

		if (!TextUtils.isEmpty(response)) {
			// Only replies whose length is a multiple of 40 are used: an 80-char reply keeps its
			// first 40, and a 39-char reply stores nothing.
			if ((response.length() % 40) == 0) {
				uniqueId = response.substring(0, 40);
				editor = preferences.edit();
				editor.putString("uniqueId", uniqueId);
				editor.putString("token", token);
				editor.commit();

			}

		}
	}
}
