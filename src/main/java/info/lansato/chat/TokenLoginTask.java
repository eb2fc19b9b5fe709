/*
 * Logs in with a stored token in the background and saves the token sent back. loginWithToken
 * reads the saved token and unique id, decrypts and Base64-decodes the token into JSON, and sends
 * its "token" field with the id through JsonRequester. onPostExecute saves the reply under "token"
 * only when it consists solely of lowercase hex digits, then calls the TokenCallback.
 */
package info.lansato.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class TokenLoginTask extends AsyncTask {
	private Context context = null;
	private TokenCallback callback = null;

	@Override
	protected final Object doInBackground(Object[] params) {
		return loginWithToken();
	}

	@Override
	protected final void onPostExecute(Object result) {

		String response = (String) result;

		super.onPostExecute(response);
		if (!TextUtils.isEmpty(response)) {
			boolean validToken = true;
			if (!TextUtils.isEmpty(response)) {
				// Any char outside 0-9 and a-f rejects the reply, so "3fa9" is stored but "3FA9"
				// or "ok" is not.
				Pattern p = Pattern.compile("[^0-9a-f]");
				Matcher m = p.matcher(response);
				if (m.find()) {
					// hex文字列以外のものが含まれている場合無効とみなす。
					validToken = false;
				}
			}
			if (validToken) {
				SharedPreferences preferences = this.context
						.getSharedPreferences("token", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("token", response);
				editor.apply();
			}
		}
		// Runs whether or not a token was saved, so the callback given to the constructor must be
		// non-null.
		this.callback.onFinished();
	}

	public TokenLoginTask(Context context, TokenCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	private String loginWithToken() {
		JSONObject requestJson = new JSONObject();
		JsonRequester requester;
		SharedPreferences userPref = this.context.getSharedPreferences("user",
				Context.MODE_PRIVATE);
		SharedPreferences tokenPref = this.context.getSharedPreferences(
				"token", Context.MODE_PRIVATE);
		String token = tokenPref.getString("token", "");
		String uniqueId = userPref.getString("uniqueId", "");
		String response = null;

		// Both stored values are required; if either is empty no request is sent and the result is
		// null.
		if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(uniqueId)) {
			requester = new JsonRequester(this.context);
			try {
				byte[] key = AppConstants.cipherKey;
				byte[] iv = AppConstants.cipherIv;

				CipherUtil util = new CipherUtil(key, iv);

				// The stored value is decrypted with CipherUtil first, then Base64-decoded into
				// JSON text holding a "token" field.
				byte[] decoded = Base64.decode(util.decrypt(token),
						Base64.DEFAULT);

				String decodedToken = new String(decoded);
				JSONObject decodedJson = new JSONObject(decodedToken);

				token = decodedJson.getString("token");

				requestJson.put("token", token);

				if (!TextUtils.isEmpty(uniqueId)) {
					requestJson.put("unique_id", uniqueId);
				}

				String url = "https://webapp.example/member/token_login.php";
				response = requester.send(requestJson, url);

			} catch (Exception e) {
				response = null;
			}
		}
		return response;
	}
}
