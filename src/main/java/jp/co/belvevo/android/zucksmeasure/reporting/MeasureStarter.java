/*
 * Runs MeasureThread's run on a new thread and waits up to 1000 ms for it. The caller then
 * continues even if the thread is still checking the database or waiting on the network.
 */
package jp.co.belvevo.android.zucksmeasure.reporting;

import android.content.Context;

public final class MeasureStarter {

	private static MeasureStarter instance = new MeasureStarter();

	private MeasureStarter() {
	}

	public static MeasureStarter getInstance() {
		return instance;
	}

	public static void startMeasure(Context context, String publisherCode, String secretKey) {
		MeasureThread measureThread = new MeasureThread(context, publisherCode, secretKey);
		Thread preThread = new Thread(measureThread);
		preThread.start();
		try {
			// 1000msec以内で終わってくれないと迎合しない
			preThread.join(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
