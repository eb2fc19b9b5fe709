/*
 * Performs the measurement once. Unless a status 1 row exists or the network is down, it asks
 * requestNotice for a notice URL, fills the URL's placeholders with signed request values and
 * opens it in a browser. The store opened at the start is closed in finally on every return path.
 * The status 1 row is written through insertStatusIfAbsent, by EmptyActivity or by an END
 * response, and once it exists every later run returns at once.
 */
package jp.co.belvevo.android.zucksmeasure.reporting;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import java.util.concurrent.TimeUnit;

import jp.co.belvevo.android.zucksmeasure.database.MeasureStatusStore;
import jp.co.belvevo.android.zucksmeasure.util.MeasureUtils;

public final class MeasureThread extends Thread {
	private Context context;
	private String publisherCode;
	private String secretKey;
	
	public MeasureThread(Context context, String publisherCode, String secretKey) {
		this.context = context;
		this.publisherCode = publisherCode;
		this.secretKey = secretKey;
	}

	@Override
	public final void run() {
		MeasureStatusStore measureStatusStore = new MeasureStatusStore(context);
		try {
			measureStatusStore.open();
			
			String[] column = { "status" };
			Cursor cursor = measureStatusStore.getDatabase().query("measure_status", column, null, null, null,
					null, null);
				
			boolean hasEnded = false;
			// Only the first row is read, and an empty table leaves hasEnded false.
			if (cursor.moveToFirst()) {
				hasEnded = (cursor.getInt(cursor.getColumnIndex("status")) == 1);
			}
			cursor.close();
			
			if (hasEnded) {
				return;
			}
			
			MeasureUtils.logCode(context, "jp.zo.belvevo.android.zucksmeasure", "4001");
			
			if (!MeasureUtils.isNetworkAvailable(context)) {
				MeasureUtils.logCode(context, "jp.zo.belvevo.android.zucksmeasure", "3001");
				return;
			}
		
			String noticeUrl = MeasureUtils.requestNotice(context, publisherCode, secretKey);
			// An empty result covers both a failed request and a status other than OK, because
			// requestNotice returns an empty string for each.
			if (noticeUrl == null || noticeUrl.equals("")) {
				return;
			}
			
			long sec = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
			String t = String.valueOf(sec);
			// This hash covers the publisher code, the seconds timestamp and the secret key
			// together, unlike the one in requestNotice. For example, code A, t 100 and key K hash
			// the string A100K.
			String hs = MeasureUtils.sha256Hex(publisherCode + t + secretKey);
			
			String sv = "2.0.0";
			String ov = Build.VERSION.RELEASE;
			String av = MeasureUtils.getAppVersion(context);
			// Each %%name%% placeholder is replaced literally wherever it appears, and a
			// placeholder missing from noticeUrl leaves the URL unchanged.
			String urlString = noticeUrl.replace("%%pc%%", publisherCode).replace("%%hs%%", hs).replace("%%t%%", t).replace("%%sv%%", sv).replace("%%ov%%", ov).replace("%%av%%", av);
			MeasureUtils.openUrl(context, urlString);
			MeasureUtils.logCode(context, "jp.zo.belvevo.android.zucksmeasure", "4002");
		} finally {
			measureStatusStore.close();
		}
	}
}
