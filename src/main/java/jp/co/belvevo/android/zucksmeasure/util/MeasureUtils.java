/*
 * Static helpers behind the measurement flow. requestNotice sends the publisher code, a hash, a
 * timestamp and version values as query parameters, and parseResponse reads the JSON status and
 * noticeUrl, storing the finished row when the status is END. Log text is looked up by numeric
 * code from a locale-specific properties asset, loaded into one shared Properties object.
 */
package jp.co.belvevo.android.zucksmeasure.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import jp.co.belvevo.android.zucksmeasure.database.MeasureStatusStore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public final class MeasureUtils {

	/**
	 * This object is shared by all calls and reloaded from the asset on every lookup. Keys loaded
	 * from one locale's file stay until the other file overwrites them.
	 */
	private static Properties messages = new Properties();

	/**
	 * ネットワークに接続されているかどうか
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		
		// Both no active network and an active network that is not connected report false.
		return (networkInfo != null && networkInfo.isConnected());
	}

	/**
	 * URL open
	 * 
	 * @param context
	 * @param url
	 */
	public static void openUrl(Context context, String url) {
		logWithLabel(context, "jp.zo.belvevo.android.zucksmeasure", "open URL", url);

		Uri uri = Uri.parse(url);
		Intent browserIntent = new Intent();
		browserIntent.setAction(Intent.ACTION_VIEW);
		browserIntent.setData(uri);

		// setFlags replaces any existing flags, leaving only NO_HISTORY, so the viewer is not kept
		// in the back stack.
		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		context.startActivity(browserIntent);
	}

	public static String requestNotice(Context context, String publisherCode, String secretKey) {
		// The result stays empty when the request throws or the response has no entity, and
		// callers treat that as no URL to open.
		String noticeUrl = "";

		long sec = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
		String t = String.valueOf(sec);
		// This hash covers only the publisher code and the secret key, while t is sent as a
		// separate parameter.
		String hs = sha256Hex(publisherCode + secretKey);

		DefaultHttpClient httpClient = new DefaultHttpClient();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pc", publisherCode));
		params.add(new BasicNameValuePair("hs", hs));
		params.add(new BasicNameValuePair("t", t));
		params.add(new BasicNameValuePair("sv", "2.0.0"));
		params.add(new BasicNameValuePair("ov", Build.VERSION.RELEASE));
		params.add(new BasicNameValuePair("av", MeasureUtils.getAppVersion(context)));
		// Each name and value is URL-encoded as UTF-8, and the pairs are joined with & in the
		// order added.
		String queryStr = URLEncodedUtils.format(params, "UTF-8");
		
		String url = "https://get.mobu.jp/zm/b/?" + queryStr;
		HttpGet httpReq = new HttpGet(url);

		HttpParams httpParameters = new BasicHttpParams();
		// The connect and read timeouts are each 3000 ms, longer than MeasureStarter's 1000 ms
		// wait, so the request can finish after the starter has returned.
		int timeoutConnection = 3000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 3000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		httpClient.setParams(httpParameters);

		try {
			HttpResponse httpResponse = httpClient.execute(httpReq);
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				noticeUrl = parseResponse(context, entity);
			}
		} catch (Exception e) {
			// Exceptions from the request or from reading the body are logged with message 3002,
			// and the result stays empty.
			String msg = loadLogMessage(context, "3002");
			MeasureLog.error("jp.zo.belvevo.android.zucksmeasure", msg + ":" + e.toString() + ":" + e.getMessage());
		} finally {
			// The connection manager is shut down on both success and failure, which releases the
			// client's connections.
			httpClient.getConnectionManager().shutdown();
		}
		return noticeUrl;
	}

	private static String parseResponse(Context context, HttpEntity entity) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeTo(out);
		// The body is decoded with the platform default charset.
		String jsonString = out.toString();

		String status = "";
		String noticeUrl = "";
		// If status is missing or the JSON is invalid, both fields stay empty. If only noticeUrl
		// is missing, status keeps its parsed value.
		try {
			JSONObject json = new JSONObject(jsonString);
			status = json.getString("status");
			noticeUrl = json.getString("noticeUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		logWithLabel(context, "jp.zo.belvevo.android.zucksmeasure", "Response Status", status);
		
		// Only status OK returns the URL. END also stores the finished row, and any other status,
		// including the empty one left by a parse failure, logs 4004 and returns empty.
		if (status.equals("OK")) {
			logCode(context, "jp.zo.belvevo.android.zucksmeasure", "4003");
			logWithLabel(context, "jp.zo.belvevo.android.zucksmeasure", "noticeUrl", noticeUrl);
			if (noticeUrl == null || noticeUrl.equals("")) {
				logCode(context, "jp.zo.belvevo.android.zucksmeasure", "3003");
			}
		} else {
			if (status.equals("END")) {
				MeasureStatusStore measureStatusStore = new MeasureStatusStore(context);
				measureStatusStore.open();
				measureStatusStore.insertStatusIfAbsent();
				measureStatusStore.close();
			}
			logCode(context, "jp.zo.belvevo.android.zucksmeasure", "4004");
			noticeUrl = "";
		}
		
		return noticeUrl;
	}

	public static String sha256Hex(String src) {
			 String hex = "";
		StringBuffer hexStr = new StringBuffer();

		try {
			MessageDigest md;
			md = MessageDigest.getInstance("SHA-256");
			// getBytes encodes the source with the platform default charset before hashing.
			md.update(src.getBytes());
			byte[] hash = md.digest();

			for (int i = 0; i < hash.length; i++) {
				// Masking with 0xFF maps the signed byte to 0..255, and values below 16 get a
				// leading zero. For example, byte 0x0A becomes 0a and byte -1 becomes ff, so the
				// output is always 64 lowercase hex characters.
				hex = Integer.toHexString(hash[i] & 0xFF);
				if (hex.length() == 1) {
					hexStr.append('0');
				}
				hexStr.append(hex);
			}
			return hexStr.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// This is reached only when SHA-256 is unavailable, and hex is still empty then.
		return hex;
	}

	/**
	 * アプリのバージョンを取得します
	 */
	public static String getAppVersion(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String version = "";

		try {
			// Looks up this app's own package, and a lookup failure leaves the version empty.
			version = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}
	
	public static void logCode(Context context, String tag, String code) {
		String msg = loadLogMessage(context, code);
		if (msg != null) {
			MeasureLog.info(tag, msg);
		}
	}
	
	private static void logWithLabel(Context context, String tag, String labelCode, String value) {
		String label = loadLogMessage(context, labelCode);
		MeasureLog.info(tag, label + ":" + value);
	}
	
	private static String loadLogMessage(Context context, String code) {
		try {
			Locale currentLocale = Locale.getDefault();
	
			// Only the exact ja_JP locale selects the Japanese file, and every other locale, plain
			// ja included, uses the English one.
			if (currentLocale.equals(Locale.JAPAN)) {
				try (InputStream in = context.getResources().getAssets().open("belvevo_measure_log_message_jp.properties")) {
					MeasureUtils.messages.load(in);
				}
			} else {
				try (InputStream in = context.getResources().getAssets().open("belvevo_measure_log_message_en.properties")) {
					MeasureUtils.messages.load(in);
				}
			}
			
			String defaultMsg = "";
			// An unknown code yields only the bracketed code, so code 9999 gives [9999].
			String msgBody =  MeasureUtils.messages.getProperty(code) != null ? MeasureUtils.messages.getProperty(code) : defaultMsg;
	
			return "[" + code + "]" + msgBody;
		} catch(Exception e) {
			MeasureLog.errorWithThrowable("jp.zo.belvevo.android.zucksmeasure", "2001", e);
		}
		return "";
	}
}
