/*
 * Stores download rows in a SQLite table keyed by file name. findByFileName, insert and the
 * single-column updates all go through the helper's readable or writable database. Building an
 * instance has a side effect: the constructor replaces DownloadRegistry's dao, so every later
 * progress write from the registry lands in the newest instance.
 */
package com.tordenix.screen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The download store: one row per file name. The newest store is the one that DownloadRegistry
 * writes the running downloads' progress into.
 */
public class DownloadDao extends SQLiteOpenHelper {

	public DownloadDao(Context context) {
		// Version 1 of the database file; SQLiteOpenHelper calls onCreate only when the file is
		// first created, and onUpgrade only when this number goes up.
		super(context, "tordenix_download.db", null, 1);
		DownloadRegistry.getInstance().dao = this;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// fileName is the primary key, so inserting a name that is already present is rejected:
		// SQLiteDatabase.insert returns -1 and leaves the existing row as it was.
		db.execSQL("CREATE TABLE download (fileName TEXT PRIMARY KEY, url TEXT, appName TEXT,"
				+ " adType INTEGER, status INTEGER, fileSize INTEGER, downloadedSize INTEGER,"
				+ " savePath TEXT, notificationId INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns null when no row has that name. notificationId is not read, because DownloadRecord
	 * has no field for it.
	 */
	public DownloadRecord findByFileName(String fileName) {
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT url, appName, adType, status, fileSize, downloadedSize, savePath"
						+ " FROM download WHERE fileName = ?",
				new String[] { fileName });
		// The finally block closes the cursor on both the found and the not-found return.
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			DownloadRecord record = new DownloadRecord();
			record.fileName = fileName;
			record.url = cursor.getString(0);
			record.appName = cursor.getString(1);
			record.adType = cursor.getInt(2);
			record.status = cursor.getLong(3);
			record.fileSize = cursor.getLong(4);
			record.downloadedSize = cursor.getLong(5);
			record.savePath = cursor.getString(6);
			return record;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The record carries no notification id, so a new row keeps that column NULL until
	 * updateNotificationId sets it.
	 */
	public void insert(DownloadRecord record) {
		ContentValues values = new ContentValues();
		values.put("fileName", record.fileName);
		values.put("url", record.url);
		values.put("appName", record.appName);
		values.put("adType", record.adType);
		values.put("status", record.status);
		values.put("fileSize", record.fileSize);
		values.put("downloadedSize", record.downloadedSize);
		values.put("savePath", record.savePath);
		getWritableDatabase().insert("download", null, values);
	}

	public void updateStatus(String fileName, long status) {
		update(fileName, "status", status);
	}

	public void updateNotificationId(String fileName, int notificationId) {
		update(fileName, "notificationId", notificationId);
	}

	/**
	 * Every value is stored as its String.valueOf text, so 1024L is written as "1024". SQLite's
	 * INTEGER column affinity turns numeric text back into an integer, which getLong can still
	 * read. A file name with no row updates nothing.
	 */
	void update(String fileName, String column, Object value) {
		ContentValues values = new ContentValues();
		values.put(column, String.valueOf(value));
		getWritableDatabase().update("download", values, "fileName = ?",
				new String[] { fileName });
	}
}
