/*
 * Sends one HTTP request off the UI thread and hands the response body to a ResponseListener on
 * the UI thread. The constructor fixes the URL, method, extra headers and timeouts. doInBackground
 * runs sendRequest, which builds and sends the request and reads the reply, and onPostExecute
 * passes the resulting string to the listener. The result is null when no 200 response is read.
 */
package info.lansato.chat;

import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public final class HttpRequestTask extends AsyncTask {

	private HttpURLConnection connection = null;
	private ResponseListener listener = null;
	private URL url = null;
	/**
	 * Only the keys "Cookie", "parama" (the request body) and "user_agent" are read; other keys
	 * are ignored, and an empty map adds no headers.
	 */
	private HashMap<String, ?> headers = null;
	private String method;
	private int readTimeout;
	private int connectTimeout;
	private String body;
	private int slot = 0;

	@Override
	protected final Object doInBackground(Object[] param) {
		return sendRequest();
	}

	@Override
	protected final void onPostExecute(Object result) {
		// Null when no 200 reply was read; the listener receives it unchanged.
		String response = (String) result;
		if (this.listener != null) {
			this.listener.onResult(response);
		}
		super.onPostExecute(result);
	}

	@SuppressWarnings("unchecked")
	public HttpRequestTask(URL url, String method, ResponseListener listener,
			HashMap headers, int slot) {
		this.url = url;
		this.method = method;
		// Both timeouts are 60000 ms, one minute. The body stays empty unless the headers carry
		// "parama".
		this.readTimeout = 60000;
		this.connectTimeout = 60000;
		this.headers = headers;
		this.listener = listener;
		this.body = "";
		this.slot = slot;
	}

	private String sendRequest() {

		BufferedReader reader = null;
		String output = null;

		StringBuffer buffer = null;

		InputStream in = null;
		DataOutputStream dataStream = null;
		try {
			this.connection = (HttpURLConnection) this.url.openConnection();
			this.connection.setDoInput(true);
			this.connection.setRequestMethod(this.method);
			if (this.method.equals("POST")) {
				this.connection.setDoOutput(true);
			}

			// Holds only for API levels 14 through 18, that is above HONEYCOMB_MR2 and below
			// KITKAT.
			if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
					&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)) {
				this.connection.setRequestProperty("Connection", "close");
			}
			this.connection.setRequestProperty("Accept-Language", "ja");

			this.connection.setReadTimeout(this.readTimeout);
			this.connection.setConnectTimeout(this.connectTimeout);

			if (!this.headers.isEmpty()) {
				if (this.headers.containsKey("Cookie")) {
					String cookie = String.valueOf(this.headers.get("Cookie"));
					this.connection.setRequestProperty("Cookie", cookie);
				}
				if (this.headers.containsKey("parama")) {
					this.body = String.valueOf(this.headers.get("parama"));

					// Counted in UTF-8 bytes, the same bytes written later: "a=あ" is 3 characters
					// but 5 bytes (1+1+3).
					int length = this.body.getBytes("UTF-8").length;

					this.connection.setRequestProperty("Content-Length",
							String.valueOf(length));
				}

				if (this.headers.containsKey("user_agent")) {
					this.connection.setRequestProperty("User-Agent",
							String.valueOf(this.headers.get("user_agent")));
				}

			}

			this.connection.connect();

			// The body is written after connect, even when it is empty.
			dataStream = new DataOutputStream(this.connection.getOutputStream());
			dataStream.write(this.body.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// 送信に失敗しても応答は読みに行く。
			try {
				if (dataStream != null) {
					dataStream.flush();
					dataStream.close();
				}

				// The reply is read only for 200; any other code leaves buffer null, so the method
				// returns null.
				if (this.connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					in = this.connection.getInputStream();
					reader = new BufferedReader(new InputStreamReader(in));
					buffer = new StringBuffer();
					String line = "";

					while ((line = reader.readLine()) != null) {
						// readLine strips line endings, so lines are joined with no separator:
						// "{\n}" becomes "{}".
						buffer.append(line);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (this.connection != null) {
					this.connection.disconnect();
				}
			}
		}

		if (buffer != null) {
			output = String.valueOf(buffer);
		}

		return output;
	}
}
