/*
 * Keeps a local SQLite table of purchases, one row per insert call. Each row holds the package
 * name, order id, token, pay id and status. Rows are removed by pay id and read back whole, sorted
 * by a chosen column.
 */
package com.dordetor.softstarsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// purchases that wait for the server's verification
public class DBHelper extends SQLiteOpenHelper {
	private static final String TABLE = "purchase";

	public DBHelper(Context context) {
		super(context, "softstarsdk.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// No column but _id is unique, so the same payid can be stored more than once, and delete
		// removes every matching row.
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, packagename TEXT, orderid TEXT, token TEXT, payid TEXT, status TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// only version 1 exists
	}

	public void insert(String packagename, String orderid, String token, String payid, String status) {
		ContentValues values = new ContentValues();
		values.put("packagename", packagename);
		values.put("orderid", orderid);
		values.put("token", token);
		values.put("payid", payid);
		values.put("status", status);
		getWritableDatabase().insert(TABLE, null, values);
	}

	public void delete(String payid) {
		getWritableDatabase().delete(TABLE, "payid = ?", new String[]{payid});
	}

	public Cursor select(String column) {
		// column becomes the ORDER BY clause, for example "payid DESC"; null leaves the order to
		// SQLite. The caller owns the returned cursor.
		return getReadableDatabase().query(TABLE, null, null, null, null, null, column);
	}
}
