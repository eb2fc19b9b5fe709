/*
 * Activity that, on creation, marks the measurement finished by inserting the status row and then
 * finishes at once. Closing the store in finally releases the database handle even if open or the
 * insert throws.
 */
package jp.co.belvevo.android.zucksmeasure.util;

import android.app.Activity;
import android.os.Bundle;

import jp.co.belvevo.android.zucksmeasure.database.MeasureStatusStore;

public class EmptyActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MeasureLog.info("TEST", "=========Empty onCreate()========");
		
		MeasureStatusStore measureStatusStore = new MeasureStatusStore(this);
		try {
			measureStatusStore.open();
			measureStatusStore.insertStatusIfAbsent();
		} finally {
			measureStatusStore.close();
		}
		
		finish();
	}
}
