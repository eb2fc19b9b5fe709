/*
 * Marks the measurement as finished by writing a single measure_status row with status 1. The
 * caller opens the store before insertStatusIfAbsent and closes it afterwards.
 */
package jp.co.belvevo.android.zucksmeasure.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import jp.co.belvevo.android.zucksmeasure.util.MeasureUtils;

public final class MeasureStatusStore extends MeasureDatabase {

	/**
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 */
	public MeasureStatusStore(Context context) {
		super(context);
	}

	/**
	 * Any existing row counts as present, whatever its status: in that case the method only logs
	 * code 1002 and writes nothing. Otherwise it inserts id 1, status 1 and the current epoch
	 * milliseconds.
	 */
	public final void insertStatusIfAbsent() {
		SQLiteDatabase db = getDatabase();
		String[] column = { "status" };
		Cursor cursor = db.query("measure_status", column, null, null, null,
				null, null);
		
		if (cursor.getCount() > 0) {
			MeasureUtils.logCode(this.context, "jp.zo.belvevo.android.zucksmeasure", "1002");
			cursor.close();
		} else {
			cursor.close();
			
			ContentValues values = new ContentValues();
			values.put("id", 1);
			values.put("status", 1);
			values.put("timestamp", (new Date()).getTime());
			db.insert("measure_status", null, values);
		}
	}
}
