/*
 * Hands out read-only SQLite databases by asset name. initManager must run once with a Context
 * before getManager returns anything but null. getDatabase copies the asset into the app's
 * database path only when no file exists there, then opens it read-only and caches the handle by
 * name.
 */
package com.zendatro.whealthService.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens databases shipped as assets: the first request for a name copies the asset into the
 * app's database folder, opens it, and keeps it open for later requests.
 */
public class AssetsDatabaseManager {
	private static final String TAG = "AssetsDatabaseManager";

	private static AssetsDatabaseManager mInstance = null;

	private Context context;
	private Map<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();

	private AssetsDatabaseManager(Context context) {
		this.context = context;
	}

	public static void initManager(Context context) {
		// Only the first Context is kept; later calls change nothing.
		if (mInstance == null) {
			mInstance = new AssetsDatabaseManager(context);
		}
	}

	public static AssetsDatabaseManager getManager() {
		return mInstance;
	}

	/**
	 * Returns null when the asset cannot be copied.
	 */
	public SQLiteDatabase getDatabase(String dbfile) {
		SQLiteDatabase db = databases.get(dbfile);
		// A cached handle is reused only while it is open. After it is closed, the existing file
		// is reopened and the map entry replaced.
		if (db != null && db.isOpen()) {
			return db;
		}
		File file = context.getDatabasePath(dbfile);
		// An existing file is never copied again, so a changed asset does not replace it.
		if (!file.exists() && !copyAssetsToFilesystem(dbfile, file)) {
			Log.e(TAG, "copy " + dbfile + " failed");
			return null;
		}
		db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		databases.put(dbfile, db);
		return db;
	}

	private boolean copyAssetsToFilesystem(String assetsSrc, File des) {
		// The parent folder is created so that FileOutputStream can create the file.
		des.getParentFile().mkdirs();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(assetsSrc);
			out = new FileOutputStream(des);
			byte[] buffer = new byte[4096];
			int length;
			// read returns -1 at the end of the asset, which ends the loop.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			// The partial file is removed; otherwise the exists check would skip the copy next
			// time and open a truncated database.
			des.delete();
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
