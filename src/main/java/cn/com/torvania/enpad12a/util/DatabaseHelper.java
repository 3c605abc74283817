package cn.com.torvania.enpad12a.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import cn.com.torvania.enpad12a.value.GreatValue;

/**
 * Opens the song database that HttpDownloader saves as shine/torvania.db on external storage.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final int VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, Environment.getExternalStorageDirectory() + "/shine" + GreatValue.KTV_DB, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// the tables come with the downloaded file
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
