/*
 * Serves every table and view under one content authority from a single SQLite database: the URI's
 * last path segment names the table, and projections, selections and values pass to SQLite
 * unchanged. Each write notifies observers on the URI it was given. Each query cursor watches
 * ROOT, which also hears changes to URIs below it, so a write to any table refreshes every open
 * cursor, including those on the views.
 */
package com.evdebex.chitchat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * content://chitchatprovider/TABLE on SQLite: fb_friends (the contacts of both accounts, one row per uid: storing
 * a known uid again leaves its row as it is), fchat (the chat lines), bloxids, and the read-only conversation
 * views fcon, gcon and con.
 */
public class ChitchatProvider extends ContentProvider {

	static final Uri ROOT = Uri.parse("content://chitchatprovider");
	/**
	 * Keeps one row per fuid, its line with the latest date, ties going to the higher _id: lines
	 * at date 2000 with _id 5 and 7 yield only 7. The LEFT JOIN keeps lines whose fuid has no
	 * friend row, with name and avatar null.
	 */
	private static final String NEWEST = "SELECT c._id AS _id, c.fuid AS fuid, c.fblabla AS fblabla, c.date AS date,"
			+ " c.type AS type, c.lu AS lu, f.name AS name, f.avatar AS avatar FROM fchat c"
			+ " LEFT JOIN fb_friends f ON f.uid = c.fuid"
			+ " WHERE c._id = (SELECT d._id FROM fchat d WHERE d.fuid = c.fuid ORDER BY d.date DESC, d._id DESC LIMIT 1)";
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "chitchat.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE fb_friends (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
						+ " uid TEXT UNIQUE ON CONFLICT IGNORE, status INTEGER, avatar BLOB,"
						+ " type_cpt INTEGER DEFAULT 1, bonus INTEGER)");
				db.execSQL("CREATE TABLE fchat (_id INTEGER PRIMARY KEY AUTOINCREMENT, fuid TEXT, fblabla TEXT,"
						+ " sens INTEGER, date INTEGER, type INTEGER, lu INTEGER, myid TEXT, chemin TEXT, etat INTEGER)");
				db.execSQL("CREATE TABLE bloxids (_id INTEGER PRIMARY KEY AUTOINCREMENT, buid TEXT)");
				db.execSQL("CREATE VIEW con AS " + NEWEST);
				// The type test is added after the newest line is picked, so a fuid shows in fcon
				// only when its newest line of any type has type 1.
				db.execSQL("CREATE VIEW fcon AS " + NEWEST + " AND c.type = 1");
				db.execSQL("CREATE VIEW gcon AS " + NEWEST + " AND c.type = 2");
			}

			// Empty, so a schema change in onCreate reaches only new databases unless the version
			// number rises and this method migrates.
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String table(Uri uri) {
		return uri.getLastPathSegment();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		// Views whose names end in con default to newest first; a caller's sortOrder wins.
		if (sortOrder == null && table.endsWith("con")) {
			sortOrder = "date DESC";
		}
		Cursor c = helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), ROOT);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLite's insert gives -1 on error; that id is appended all the same and observers are
		// still notified.
		long id = helper.getWritableDatabase().insert(table(uri), null, values);
		changed(uri);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
		changed(uri);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
		changed(uri);
		return n;
	}

	private void changed(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
