/*
 * Holds one writable SQLite handle for the measure database. Callers run open before getDatabase
 * and close when finished, and open creates the schema on first use through MeasureDatabaseHelper.
 * getDatabase returns null until open has run.
 */
package jp.co.belvevo.android.zucksmeasure.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class MeasureDatabase {

	private SQLiteDatabase database;
	
	protected Context context;

	/**
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 */
	public MeasureDatabase(Context context) {
		this.context = context;
	}

	/**
	 * database{@link SQLiteDatabase}を生成する。
	 */
	public final void open() {
		MeasureDatabaseHelper measureDatabaseHelper = new MeasureDatabaseHelper(
				this.context);
		this.database = measureDatabaseHelper.getWritableDatabase();
	}

	/**
	 * databaseをcloseする。
	 */
	public final void close() {
		// The null check lets close run from a finally block even when open threw before assigning
		// the handle.
		if (this.database != null) {
			this.database.close();
		}
	}

	/**
	 * databaseを返す。
	 * 
	 * @return databaseインスタンス
	 */
	public final SQLiteDatabase getDatabase() {
		return this.database;
	}
}
