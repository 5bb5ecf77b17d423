package com.valreVel.db;

import android.content.Context;

import com.valreVel.cloudPlayer.DownloadService;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.util.SQLiteUtils;

import unnamed.AsyncUtils;
import unnamed.PermissionUtils;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import kotlin.Unit;

/**
 * If onCreate has run in this process, onOpen skips the rating upload and the offline cache, and the scan is
 * told the database is new.
 */
public final class MediaDatabaseCallback extends RoomDatabase.Callback {
	public final Context context;
	public boolean created = false;
	public MediaDatabaseCallback(Context context) {
		super();
		this.context = context;
	}
	@Override
	public void onCreate(SupportSQLiteDatabase db) {
		created = true;
		MediaDatabase.Companion.insertSmartCollections(context, db);
	}
	@Override
	public void onOpen(SupportSQLiteDatabase db) {
		// Runs the SQL asset every time onOpen is called, not only when the database is first created.
		SQLiteUtils.runSqlAsset(context, db, "sql/media_v1.sql");
		if (!created) {
			AsyncUtils.runAsync(() -> {
				MediaDatabase.Companion.runUploadRatings(MediaDatabase.Companion, context);
				return Unit.INSTANCE;
			});
			if (SettingsUtils.isAnyCloudLinked(context)) {
				DownloadService.startOfflineCache(context);
			}
		}
		// Scanning starts only with storage or media permission.
		if (PermissionUtils.hasStoragePermission(context) || PermissionUtils.hasMediaPermission(context)) {
			MediaLibraryService.library.startScan(context, created);
		}
	}
}
