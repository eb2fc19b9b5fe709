/*
 * SQLiteOpenHelper for the measure database file at schema version 1. On the first open of the
 * file, onCreate builds a single measure_status table with an int primary key id, an integer
 * status and a bigint millisecond timestamp.
 */
package jp.co.belvevo.android.zucksmeasure.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class MeasureDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "belvevo_measure_sdk.sqlite";
	private static final int VERSION = 1;

	/**
	 * SQLiteOpenHelper
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 */
	public MeasureDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		StringBuffer sql = new StringBuffer();
		sql.append("create table measure_status(");
		sql.append("id int primary key,");
		sql.append("status int,");
		sql.append("timestamp bigint)");

		db.execSQL(sql.toString());
	}

	/**
	 * This runs only when VERSION exceeds the version stored in the file. With VERSION at 1 it has
	 * nothing to do, and its body is empty.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
