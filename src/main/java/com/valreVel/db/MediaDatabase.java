/*
 * Room database for the media library, reached through a synchronized singleton that
 * Companion.getDatabase builds with MediaDatabaseCallback and the migrations from version 20 to
 * 27. The migrations add columns, recompute signatures, convert text timestamps to epoch
 * milliseconds and derive file names. Companion also seeds three smart collections when the
 * database is created. Through runUploadRatings it copies positive ratings and play counts to
 * Firestore until a saved flag is set. The Companion helpers reach the database through
 * getDatabase, so the static instance field is the shared state.
 */
package com.valreVel.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.util.SQLiteUtils;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.FirebaseFirestore;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.AlbumDao;
import unnamed.ArtistDao;
import unnamed.ArtworkDao;
import unnamed.BytesCipher;
import unnamed.ComposerDao;
import unnamed.GenreDao;
import unnamed.MediaDao;
import unnamed.FolderDao;
import unnamed.MediaEntryDao;
import unnamed.PlaylistDao;
import unnamed.PremiumUtils;
import unnamed.QueryDao;
import unnamed.RatingRow;
import unnamed.SearchDao;
import unnamed.SettingsStore;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class MediaDatabase extends RoomDatabase {
	public static final String TAG = MediaDatabase.class.getSimpleName();

	/**
	 * getDatabase sets this when it is null, and setInstance can replace it. getInstance() returns
	 * null until one of them has run.
	 */
	public static MediaDatabase instance;

	public static final MediaDatabase getInstance() { return instance; }

	public static final void setInstance(MediaDatabase instance) { MediaDatabase.instance = instance; }

	/** The process-wide database (Companion.getDatabase), for callers that reach it through the class. */
	public static MediaDatabase getDatabase(Context context) { return Companion.getDatabase(context); }

	public static MediaDatabase getInstance(Context context) { return Companion.getDatabase(context); }

	public static final Migration MIGRATION_20_21 = new Migration(20, 21) {
		@Override
		public void migrate(SupportSQLiteDatabase db) {
			SQLiteUtils.addColumn(db, "Media", "RemotePath", "TEXT");
		}
	};

	public static final Migration MIGRATION_21_22 = new Migration(21, 22) {
		@Override
		public void migrate(SupportSQLiteDatabase db) {
			SQLiteUtils.addColumn(db, "Collections", "RemoteId", "TEXT");
		}
	};

	public static final Migration MIGRATION_22_23 = new Migration(22, 23) {
		@Override
		public void migrate(SupportSQLiteDatabase db) {
			// Signatures are recomputed only when not in the classic build; the classic build
			// keeps its existing values.
			if (!App.isClassicBuild) {
				Companion.migrateSignatures(Companion, db);
			}
		}
	};

	public static final Migration MIGRATION_23_24 = new Migration(23, 24) {
		@Override
		public void migrate(SupportSQLiteDatabase db) {
			HashMap<String, String[]> updates = MapsKt.hashMapOf(
					TuplesKt.to("Media", new String[]{"DateAdded", "LastPlayDate"}),
					TuplesKt.to("Albums", new String[]{"DateAdded", "ArtworkLocalSearchDate", "ArtworkOnlineSearchDate"}),
					TuplesKt.to("Artists", new String[]{"DateAdded", "ArtworkSearchDate", "BiographySearchDate"}),
					TuplesKt.to("Composers", new String[]{"DateAdded"}),
					TuplesKt.to("Genres", new String[]{"DateAdded"}),
					TuplesKt.to("Artwork", new String[]{"DateModified"})
			);
			long now = System.currentTimeMillis();
			for (String table : updates.keySet()) {
				String[] columns = updates.get(table);
				assert columns != null;
				for (String column : columns) {
					// strftime('%s', value, 'utc') gives seconds, which are multiplied by 1000. A
					// value SQLite cannot parse gives NULL, which IFNULL replaces with the time
					// captured before the loop. Cells that are already NULL are left untouched.
					db.execSQL("UPDATE " + table + " SET " + column + "=IFNULL(strftime('%s'," + column + ",'utc')*1000,"
							+ now + ") WHERE " + column + " IS NOT NULL;");
				}
			}
			db.execSQL("PRAGMA writable_schema = 1;");
			// Writing sqlite_master directly changes the declared types, DATETIME to INTEGER in
			// every table and RemoteId to TEXT in Collections, without rebuilding any table.
			// writable_schema is on only while these two updates run.
			db.execSQL("UPDATE sqlite_master SET sql = replace(sql, 'DATETIME', 'INTEGER') WHERE type = 'table' AND sql LIKE '%DATETIME%';");
			db.execSQL("UPDATE sqlite_master SET sql = replace(sql, 'RemoteId INTEGER', 'RemoteId TEXT') WHERE type = 'table' AND name = 'Collections' AND sql LIKE '%RemoteId INTEGER%';");
			db.execSQL("PRAGMA writable_schema = 0;");
			// finish the migration transaction so VACUUM can run outside of it, then open a new one
			db.setTransactionSuccessful();
			db.endTransaction();
			try {
				db.execSQL("VACUUM;");
			} finally {
				// A transaction is opened again even if VACUUM throws, so one is still open for
				// the migration framework to end after migrate returns.
				db.beginTransaction();
			}
		}
	};

	public static final Migration MIGRATION_24_25 = new Migration(24, 25) {
		@Override
		public void migrate(SupportSQLiteDatabase db) {
			db.execSQL("ALTER TABLE Media ADD COLUMN FileName TEXT");
			// FileName is the text after the last slash of RemotePath, or of LocalPath when
			// RemotePath is NULL. "/music/a/b.mp3" gives "b.mp3", and a path without a slash is
			// used whole; rows with no path keep FileName NULL.
			Cursor c = db.query("SELECT _id,IFNULL(RemotePath,LocalPath) FROM Media");
			while (c.moveToNext()) {
				String path = c.getString(1);
				if (path == null) continue;
				int slash = path.lastIndexOf('/');
				ContentValues cv = new ContentValues();
				String name = path.substring(slash == -1 ? 0 : slash + 1);
				cv.put("FileName", name);
				db.update("Media", 0, cv, "_id=?", new Long[]{c.getLong(0)});
			}
			c.close();
		}
	};

	public static final Migration MIGRATION_25_26 = new Migration(25, 26) {
		@Override
		public void migrate(SupportSQLiteDatabase db) {
			db.execSQL("ALTER TABLE Artwork ADD COLUMN Signature TEXT");
			db.execSQL("CREATE INDEX ArtworkSignatureIndex ON Artwork(Signature)");
		}
	};

	public static final Migration MIGRATION_26_27 = new Migration(26, 27) {
		@Override
		public void migrate(SupportSQLiteDatabase db) {
			db.execSQL("ALTER TABLE Media ADD COLUMN Flags INTEGER");
			db.execSQL("ALTER TABLE Albums ADD COLUMN Flags INTEGER");
			db.execSQL("ALTER TABLE Artists ADD COLUMN Flags INTEGER");
		}
	};

	public abstract MediaEntryDao getMediaDao();
	public abstract ArtistDao getArtistDao();
	public abstract AlbumDao getAlbumDao();
	public abstract QueryDao getCollectionDao();
	public abstract ComposerDao getComposerDao();
	public abstract GenreDao getGenreDao();
	public abstract ArtworkDao getArtworkDao();
	public abstract PlaylistDao getPlaylistDao();
	public abstract SearchDao getSearchDao();
	public abstract MediaDao getRatingDao();
	public abstract FolderDao getFolderDao();


	public static final class Companion {

		public Companion() { }

		public Companion(DefaultConstructorMarker marker) {
			this();
		}

		public static final void migrateSignatures(Companion companion, SupportSQLiteDatabase db) {
			companion.updateSignatures(db);
		}

		public static final void runUploadRatings(Companion companion, Context context) {
			companion.uploadRatings(context);
		}

		/**
		 * Synchronized on the Companion so concurrent first calls build only one database. Later
		 * calls return the cached instance whatever context they pass.
		 */
		public final synchronized MediaDatabase getDatabase(Context context) {
			if (instance == null) {
				Context applicationContext = context.getApplicationContext();
				Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
				RoomDatabase.Builder<MediaDatabase> builder = Room.databaseBuilder(applicationContext, MediaDatabase.class, "MediaDatabase.sqlite")
						.addCallback(new MediaDatabaseCallback(context))
						.addMigrations(MediaDatabase.getMigration20To21(), MediaDatabase.getMigration21To22(),
								MediaDatabase.getMigration22To23(), MediaDatabase.getMigration23To24(),
								MediaDatabase.getMigration24To25(), MediaDatabase.getMigration25To26(),
								MediaDatabase.getMigration26To27()
						);
				instance = (MediaDatabase) builder.build();
			}
			return instance;
		}
		/**
		 * Called from MediaDatabaseCallback.onCreate. Ids are paired by index with the name
		 * resources, so both arrays must stay the same length, and SortName is a space plus the
		 * id, such as " -2". If an insert throws, the error is logged and the transaction ends
		 * without being marked successful.
		 */
		public final void insertSmartCollections(Context context, SupportSQLiteDatabase db) {
			db.beginTransaction();
			try {
				long now = System.currentTimeMillis();
				for (int i = 0, n = getSmartCollectionIds().length; i < n; ++i) {
					long id = getSmartCollectionIds()[i];
					ContentValues cv = new ContentValues();
					cv.put("_id", id);
					cv.put("Name", context.getString(getSmartCollectionNames()[i]));
					cv.put("SortName", " " + id);
					cv.put("Type", Integer.valueOf(NGMediaStore.PlaylistType.Smart.getValue()));
					cv.put("DateAdded", now);
					cv.put("DateModified", now);
					db.insert("Collections", 0, cv);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e(getTag(), "error inserting smart collections", e);
			} finally {
				db.endTransaction();
			}
		}

		public final void updateSignatures(SupportSQLiteDatabase db) {
			Cursor c = db.query(SupportSQLiteQueryBuilder.builder("MediaInfo")
					.columns(new String[]{"_id", "Signature", "Title", "ArtistName", "AlbumName", "TrackNumber"})
					.selection("Type=" + NGMediaStore.MediaType.Audio.getValue(), null)
					.create()
			);
			while (c.moveToNext()) {
				long id = c.getLong(0);
				String signature = c.getString(1);
				String title = c.getString(2);
				String artist = c.getString(3);
				String album = c.getString(4);
				// The track number is reduced modulo 1000, so 2003 becomes 3, and a NULL track
				// becomes 0.
				long trackNumber = c.isNull(5) ? 0 : (c.getLong(5) % 1000);
				// The text is A|title|artist|album|track, lowercased, with an empty or NULL artist
				// or album replaced by <unknown>. BytesCipher.encode turns its UTF-8 bytes into
				// the signature.
				StringBuilder builder = new StringBuilder("A|")
						.append(title.toLowerCase()).append("|")
						.append(TextUtils.isEmpty(artist) ? "<unknown>" : artist.toLowerCase()).append("|")
						.append(TextUtils.isEmpty(album) ? "<unknown>" : album.toLowerCase()).append("|")
						.append(String.valueOf(trackNumber));
				String newSignature;
				try {
					byte[] bytes = builder.toString().getBytes(StandardCharsets.UTF_8);
					newSignature = BytesCipher.encode(bytes);
				} catch (Exception e) {
					Log.d(getTag(), "encoding error", e);
					// A row that fails to encode keeps its old signature, and the loop moves on.
					continue;
				}
				if (Intrinsics.areEqual(newSignature, signature)) continue;
				ContentValues cv = new ContentValues();
				cv.put("Signature", newSignature);
				try {
					db.update("Media", 0, cv, "_id=?", new Long[]{id});
					// Collection_Media rows are matched by the old signature, so collection
					// entries follow the track to its new value. A constraint failure is logged,
					// and the loop goes on with the next row.
					db.update("Collection_Media", 0, cv, "Signature=?", new String[]{signature});
				} catch (SQLiteConstraintException e) {
					Log.e(getTag(), "error updating signature", e);
				}
			}
			c.close();
		}
		public final void uploadRatings(Context context) {
			// Returns early unless hasTwistPass holds, the saved flag is unset and a Firebase user
			// is signed in.
			if (!PremiumUtils.hasTwistPass(context)) return;
			if (SettingsStore.getBoolean(context, RATINGS_SAVED_KEY, false)) return;
			FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
			if (user == null) return;
			try {
				List<RatingRow> ratings = getDatabase(context).getRatingDao().listPlaylists();
				// Each row is written to users/<uid>/media/<key> under the signed-in user's uid.
				CollectionReference ratingsCollection = FirebaseFirestore.getInstance().collection("users").document(user.getUid()).collection("media");
				Intrinsics.checkNotNullExpressionValue(ratingsCollection, "collection(...)");
				for (RatingRow rating : ratings) {
					// Rows with neither a rating nor a play count are skipped. Only positive
					// fields go into the map, so the merge write leaves other fields of that
					// remote document as they are.
					if (rating.getRating() == 0 && rating.getPlayCount() == 0) continue;
					Map<String, Object> rating1 = new LinkedHashMap<>();
					if (rating.getRating() > 0) rating1.put("r", Integer.valueOf(rating.getRating()));
					if (rating.getPlayCount() > 0) rating1.put("pc", Long.valueOf(rating.getPlayCount()));
					//noinspection ConstantConditions
					ratingsCollection.document(rating.getKey()).set(rating1, SetOptions.merge()).addOnCompleteListener((Task<Void> task) -> onRatingUploaded(task));
				}
				// The flag is set once the writes are queued, not when they finish, so a failed
				// write is only logged by onRatingUploaded. An exception before this line leaves
				// the flag unset, so a later call tries again.
				SettingsStore.setBoolean(context, RATINGS_SAVED_KEY, true);
			} catch (Exception e) {
				Log.e(getTag(), "error uploading ratings", e);
			}
		}

		public static final void onRatingUploaded(Task<Void> task) {
			Intrinsics.checkNotNullParameter(task, "task");
			if (!task.isSuccessful()) {
				Log.e(TAG, "error saving rating", task.getException());
			}
		}
	}

	public static final Migration getMigration20To21() { return MIGRATION_20_21; }

	public static final Migration getMigration21To22() { return MIGRATION_21_22; }

	public static final Migration getMigration22To23() { return MIGRATION_22_23; }

	public static final Migration getMigration23To24() { return MIGRATION_23_24; }

	public static final Migration getMigration24To25() { return MIGRATION_24_25; }

	public static final Migration getMigration25To26() { return MIGRATION_25_26; }

	public static final Migration getMigration26To27() { return MIGRATION_26_27; }

	public static final Companion Companion = new Companion(null);

	public static final String getTag() {
		return TAG;
	}

	public static final String getRatingsSavedKey() {
		return RATINGS_SAVED_KEY;
	}

	public static final long[] getSmartCollectionIds() {
		return SMART_COLLECTION_IDS;
	}

	public static final int[] getSmartCollectionNames() {
		return SMART_COLLECTION_NAMES;
	}

	/**
	 * Settings key for the flag that stops uploadRatings after one pass has queued its writes.
	 */
	public static final String RATINGS_SAVED_KEY = "UserRatingsSaved2";

	/**
	 * Negative ids, paired by index with SMART_COLLECTION_NAMES in insertSmartCollections.
	 */
	public static final long[] SMART_COLLECTION_IDS = new long[]{
			-2L,
			-3L,
			-4L
	};

	public static final int[] SMART_COLLECTION_NAMES = new int[]{
			R.string.recently_added,
			R.string.most_played,
			R.string.top_rated
	};
}
