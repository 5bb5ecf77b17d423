/*
 * Serves the app's media library database as a content provider: each URI is matched to a table or
 * view, reads are built with SQLiteQueryBuilder, and Media writes first turn artist, album, genre,
 * composer and folder names into row ids through in-memory lookup caches, creating rows as needed.
 * Database opens, queries and writes are serialized on mDbLock, and the caches are built on the
 * first open. Slow work such as rescans, orphan cleanup, tag writing, cloud playlist sync and
 * batch applies is posted as message codes to a worker HandlerThread and runs under a partial wake
 * lock. When a user is signed in, Firebase listeners count the account's devices seen in the last
 * seven days; with several devices, playlists and media metadata stay in live sync, and with one
 * they are restored once. The classic build uses Firestore, the other build the Realtime Database,
 * and query, insert, bulkInsert, update, delete, applyBatch, getType and the file openers all run
 * verifyCaller first.
 */
package com.valreVel.providers;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.LongSparseArray;
import android.util.Pair;

import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.ArtworkService;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.cloudPlayer.DownloadService;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.cloudPlayer.ArtworkUtils;
import com.valreVel.db.MediaDatabase;
import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.media.TagEditor;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;

import org.greenrobot.eventbus.ThreadMode;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.BytesCipher;
import unnamed.CloudPlaylist;
import unnamed.CloudPlaylistItem;
import unnamed.CursorUtils;
import unnamed.FileUtils;
import unnamed.FileUtils2;
import unnamed.FormatUtils;
import unnamed.PremiumUtils;
import unnamed.QueryIds;
import unnamed.SettingsStore;

public class NGMediaProvider extends ContentProvider {

	public static final Logger logger = LoggerFactory.getLogger("NGMediaProvider");

	// COMPOSERS
	private static final int COMPOSERS = 300;  // List of composers (sorted list of all composers)
	private static final int COMPOSERS_ID = 301;  // A particular composer
	private static final int COMPOSERS_ID_ALBUMS = 302;  // List of albums for a particular composer

	// ALBUMS
	private static final int ALBUMS = 400;  // List of albums (sorted list of all albums)
	private static final int ALBUMS_ID = 401;  // A particular album
	private static final int ALBUMS_ID_ARTWORK = 402;  // Album artwork for a particular album

	// GENRES
	private static final int GENRES = 500;  // List of genre (sorted list of all genres)
	private static final int GENRES_ID = 501;  // A particular genre
	private static final int GENRES_ID_ALBUMS = 502;  // List of albums for a particular genre

	// ARTISTS
	private static final int ARTISTS = 200;  // List of artists (sorted list of all artists)
	private static final int ARTISTS_ID = 201;  // A particular artist
	private static final int ALBUMARTISTS = 202;  // List of all album artists

	// MEDIA
	private static final int MEDIA = 100;    // List of media (sorted list of all media)
	private static final int MEDIA_ID = 101;    // Particular media
	private static final int MEDIA_ID_ARTWORK = 102;  // Album artwork for particular media

	// ARTWORK
	private static final int ARTWORK = 600;  // List of album artwork (sorted list of all album artwork)
	private static final int ARTWORK_ID = 601;  // A particular album artwork

	// COLLECTIONS
	private static final int COLLECTIONS = 700;
	/**
	 * The collection patterns use a '*' segment rather than '#', so collection ids reach SQL as
	 * escaped strings, except where members are inserted, which parses the id as a long.
	 */
	private static final int COLLECTION_ID = 701;
	private static final int COLLECTION_MEMBERS = 702;
	private static final int COLLECTION_ARTWORK = 703;
	private static final int ALL_COLLECTION_MEMBERS = 704;

	// FOLDERS
	private static final int FOLDERS = 800;
	private static final int FOLDER_ID = 801;

	// SOURCES
	private static final int SOURCES = 900;
	private static final int SOURCE_ID = 901;

	// Message codes handled by mAsyncCallback
	private static final int MSG_CHECK_MEDIA_UPDATES = 1;
	private static final int MSG_REQUERY_MEDIA_DATA = 2;
	private static final int MSG_CLEANUP_ORPHANS = 4;
	private static final int MSG_RESET_DATABASE = 8;
	private static final int MSG_CACHE_OFFLINE_SONGS = 9;
	private static final int MSG_REFRESH_PLAYLIST = 10;
	private static final int MSG_WRITE_METADATA = 12;
	private static final int MSG_REMOVE_LOCAL_MEDIA = 14;
	private static final int MSG_SYNC_CLOUD_PLAYLIST = 15;
	private static final int MSG_SAVE_PLAYLISTS_TO_CLOUD = 16;
	private static final int MSG_UNLINK_CLOUD_PLAYLISTS = 17;
	private static final int MSG_REBUILD_PLAYLIST_WITH_PARCELABLE = 18;
	private static final int MSG_UPDATE_AUTH_STATE = 19;
	private static final int MSG_UPGRADE_SIGNATURES = 20;
	private static final int MSG_APPLY_OPS = 21;

	/**
	 * Written into the Flags column of each newly created album and artist row, except the
	 * '<unknown>' placeholder; artist rows reuse the album constant.
	 */
	private static final long STANDARD_ALBUM_FLAGS = 1L;

	/**
	 * Filled in the static block. Its codes drive buildQueryTarget, query, insertMediaRow and the
	 * branching in update and delete.
	 */
	public static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Number of account devices with a connection timestamp under seven days old. It stays null
	 * until a connections listener reports, and the non-classic sign-out sets it back to null,
	 * which updateUserConnectionsListener reads as not yet known.
	 */
	public Integer mUserDeviceCount;
	/**
	 * This process's uid, set in onCreate; verifyCaller lets calls from it through and compares
	 * other callers' signatures against it.
	 */
	public int mOwnUid;
	/**
	 * Set by onScanCompletedEvent and cleared by resetDatabase; cloud listeners are not armed
	 * until it is true.
	 */
	public boolean mMediaScannerHasRun;
	public Handler mMainHandler = null;
	public Handler mWorkerHandler = null;
	/**
	 * Case-insensitive lookup caches from names to row ids, built together by openDatabase. Each
	 * is locked on its own object by the getOrCreate methods. A null mAlbumIdsByKey means the
	 * caches must be rebuilt, which resetDatabase relies on. mAlbumIdsByKey uses 'name|artistId'
	 * keys, while mAlbumIdsByName uses the album name alone.
	 */
	public TreeMap<String, Long> mAlbumIdsByKey = null;
	public TreeMap<String, Long> mAlbumIdsByName = null;
	public TreeMap<String, Long> mArtistIds = null;
	public TreeMap<String, Long> mComposerIds = null;
	public TreeMap<String, Long> mGenreIds = null;
	/**
	 * Localized names loaded in onCreate, used only as the SortName of the '<unknown>' placeholder
	 * rows.
	 */
	public String mUnknownAlbum = null;
	public String mUnknownArtist = null;
	public String mUnknownComposer = null;
	public String mUnknownGenre = null;
	/**
	 * Lower-case values that count as missing when a name is resolved; any match, like an empty
	 * name, is filed under the single '<unknown>' row of that kind.
	 */
	public ArrayList<String> mUnknownAlbumAliases = null;
	public ArrayList<String> mUnknownGenreAliases = null;
	public ArrayList<String> mUnknownArtistAliases = null;
	public ArrayList<String> mUnknownComposerAliases = null;
	/**
	 * Maps album column names onto MediaInfo columns and aggregates. The composer and genre album
	 * lists group MediaInfo by AlbumId, and this map lets them return the same column names the
	 * album views use.
	 */
	public HashMap<String, String> mAlbumsProjectionMap = null;
	public LocalBroadcastManager mLocalBroadcastManager = null;
	/**
	 * Kept in step with FirebaseAuth by the listener registered in onCreate. Non-null means cloud
	 * references can be built from its uid.
	 */
	public FirebaseUser mCurrentUser = null;
	/**
	 * Holds one boxed Long per collection id. touchCollection passes that same object to
	 * removeMessages, which matches message objects by identity, so a pending upload for the
	 * collection can be cancelled and restarted.
	 */
	public LongSparseArray<Long> mCollectionSyncs = null;
	/**
	 * Realtime Database references, used only when App.isClassicBuild is false. updateAuthState
	 * creates them on sign-in and nulls them on sign-out.
	 */
	public DatabaseReference mRootRef = null;
	public DatabaseReference mConnectedRef = null;
	public DatabaseReference mConnectionsRef = null;
	public boolean mConnectionsListenerAttached = false;
	public Query mQuery = null;
	/**
	 * Set when cloud sync starts for a user. The first playlist snapshot that follows clears it
	 * and queues an upload of local playlists that have no RemoteId yet.
	 */
	public boolean mCloudActive = false;
	/**
	 * Firestore listener registrations. Each is removed and nulled on sign-out so a later sign-in
	 * registers fresh ones.
	 */
	public ListenerRegistration mConnectionsRegListener = null;
	public ListenerRegistration mQueriesListener = null;
	public ListenerRegistration mStationsRegListener = null;
	public ListenerRegistration mPodcastsRegListener = null;
	public CollectionReference mQueryRef = null;
	public NGPodcastProvider.CloudPodcastsListener mPodcastSync = null;
	/**
	 * The user's Firestore media collection, set on sign-in for premium users in either build.
	 * While it is non-null, metadata edits are mirrored to it, and documents from it are applied
	 * back to local rows.
	 */
	public CollectionReference mMediaQueryRef = null;
	public ListenerRegistration mMediaQueryListener = null;
	/**
	 * Counts the account's devices from the Firestore connections collection, then arms or
	 * restores playlist and media sync, syncs settings and starts cloud collections. Registered by
	 * updateAuthState only after this device's own timestamp write succeeds.
	 */
	public EventListener mUserConnectionsListener = new EventListener() {
		@Override
		public void onEvent(Object value, FirebaseFirestoreException ex) {
			handleSnapshot((QuerySnapshot) value, ex);
		}

		public void handleSnapshot(QuerySnapshot value, FirebaseFirestoreException ex) {
			if (ex != null) {
				logger.error("user connections onEvent error", ex);

				return;
			}

			// Snapshots raised by this device's own unacknowledged writes are skipped, so the
			// count comes only from data the server has confirmed.
			if (value.getMetadata().hasPendingWrites()) {
				return;
			}

			int count = 0;
			for (DocumentSnapshot doc : value.getDocuments()) {
				// stale or malformed device entry
				if (doc.getId().length() != 32) {
					// A device id of any other length is removed from the cloud rather than
					// counted, so the next snapshot no longer contains it.
					doc.getReference().delete();

					continue;
				}

				Date timestamp = doc.getDate("timestamp");
				// A device counts only if its timestamp is under seven days old. A timestamp in
				// the future gives a negative age, which Math.max clamps to 0, so it counts as
				// fresh. Example: a timestamp 8 days back gives 691,200,000 ms, which is at least
				// 604,800,000 ms (7 days), so it is skipped.
				if (timestamp == null || Math.max(0L, System.currentTimeMillis() - timestamp.getTime()) >= 7 * DateUtils.DAY_IN_MILLIS) {
					continue;
				}

				++count;
			}

			// Set before updateUserConnectionsListener and syncCloudCollections run, because both
			// choose between live sync (more than one device) and a one-time restore from this
			// value.
			mUserDeviceCount = count;
			updateUserConnectionsListener();

			final Context context = getContext();
			SettingsUtils.syncSettingsToCloud(context);

			syncCloudCollections(context);
		}
	};
	/**
	 * Receives the Realtime Database '.info/connected' state. updateConnectionState ignores
	 * repeated values.
	 */
	public ValueEventListener mConnectedListener = new ValueEventListener() {
		@Override
		public void onCancelled(DatabaseError error) {
			logger.error(".info/connected onCancelled", error.toException());
		}

		@Override
		public void onDataChange(DataSnapshot snapshot) {
			boolean connected = snapshot.getValue(Boolean.class);
			updateConnectionState(connected);
		}
	};
	public boolean mConnected = false;
	/**
	 * Realtime Database form of the device count. Each child of the connections node is a device
	 * key whose value is a server timestamp in milliseconds.
	 */
	public ValueEventListener mUserConnectionsListener2 = new ValueEventListener() {
		@Override
		public void onCancelled(DatabaseError error) {
			logger.error("userConnectionsListener onCancelled: ", error.toException());
		}

		@Override
		public void onDataChange(DataSnapshot snapshot) {
			int count = 0;
			for (DataSnapshot data : snapshot.getChildren()) {
				// stale or malformed device entry
				if (data.getKey().length() != 32) {
					data.getRef().removeValue();

					continue;
				}

				Object value = data.getValue();
				// Only Long timestamps younger than seven days count. A value of any other type is
				// neither counted nor deleted.
				if (value instanceof Long
					&& Math.max(0L, System.currentTimeMillis() - (Long) value) < 7 * DateUtils.DAY_IN_MILLIS) {
					++count;
				}
			}

			mUserDeviceCount = count;
			updateUserConnectionsListener();
			SettingsUtils.syncSettingsToCloud(getContext());
			syncCloudCollections(getContext());
		}
	};
	/**
	 * Last 'connected' extra seen in a USB_STATE broadcast. It lets the receiver react only when
	 * the state flips.
	 */
	public boolean mUsbConnected = false;
	/**
	 * Registered three times in onCreate: for the media scanner broadcast, for USB and MTP
	 * broadcasts in the classic build, and through LocalBroadcastManager for the reset and
	 * remove-local actions. Each action is turned into worker messages, so the receiver itself
	 * does no database work.
	 */
	public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			logger.info("onReceive: " + action);

			boolean stateChanged = false;
			if ("android.hardware.usb.action.USB_STATE".equals(action)) {
				boolean connected = intent.getBooleanExtra("connected", false);
				if (mUsbConnected != connected) {
					stateChanged = true;
				}

				mUsbConnected = connected;

				logger.info("ACTION_USB_STATE: usbConnected=" + connected + " | stateDidChange=" + stateChanged);

				// Only a change to disconnected posts the rebuild, and it posts it with a null
				// obj. Repeated disconnect broadcasts change nothing and post nothing.
				if (stateChanged && !connected && App.isClassicBuild) {
					mWorkerHandler.sendEmptyMessage(MSG_REBUILD_PLAYLIST_WITH_PARCELABLE);
				}
			} else if ("android.intent.action.MEDIA_SCANNER_FINISHED".equals(action)) {
				// Goes through the 2 s debounce, so several scanner broadcasts in a row lead to a
				// single rescan.
				scheduleMediaRefresh();
			} else if ("android.provider.action.MTP_SESSION_END".equals(action)) {
				// An MTP session end rescans at once, with delay 0, instead of waiting for the
				// debounce.
				requeryMediaData(0);

				if (App.isClassicBuild) {
					mWorkerHandler.sendEmptyMessage(MSG_REBUILD_PLAYLIST_WITH_PARCELABLE);
				}
			} else if ("com.valreVel.action.RESET_DATABASE".equals(action)) {
				mWorkerHandler.sendEmptyMessage(MSG_RESET_DATABASE);
			} else if ("com.valreVel.action.REMOVE_LOCAL_MEDIA".equals(action)) {
				mWorkerHandler.sendEmptyMessage(MSG_REMOVE_LOCAL_MEDIA);
			} else {
				logger.info("unhandled action: " + action);
			}
		}
	};
	// recently added, most played, top rated
	public long[] specialCollectionIds = {-2L, -3L, -4L};
	/**
	 * Single monitor for database opens, queries, transactions and the cache build in
	 * openDatabase. Code that holds it may also lock the name caches or mFolderIdCache inside it.
	 */
	public Object mDbLock = new Object();
	/**
	 * Dispatches each message code to one task; unknown codes return false so the Handler falls
	 * back to its own handling. Tasks run on the worker thread, except the codes sent to
	 * mMainHandler.
	 */
	public Handler.Callback mAsyncCallback = new Handler.Callback() {
		public final boolean dispatch(Message msg) {
			Context context = getContext();

			switch (msg.what) {
				case MSG_CHECK_MEDIA_UPDATES:
					// An arg1 of 1 is passed on as the sync flag; any other value passes false.
					MediaLibraryService.library.startWithSyncFlag(context, msg.arg1 == 1);
					break;
				case MSG_REQUERY_MEDIA_DATA:
					MediaLibraryService.library.start(context);
					break;
				case MSG_CLEANUP_ORPHANS:
					cleanupOrphans();
					break;
				case MSG_RESET_DATABASE:
					resetDatabase();
					break;
				case MSG_CACHE_OFFLINE_SONGS:
					DownloadService.startOfflineCache(context);
					break;
				case MSG_REFRESH_PLAYLIST: {
					// startWithMediaId is called even when obj is null; the parcel form follows
					// only for a non-null collection id.
					MediaLibraryService.library.startWithMediaId(context, (Long) msg.obj);
					if (msg.obj != null) {
						MediaLibraryService.library.startWithParcel(context, new MediaLibraryService.MediaIdParcelable((Long) msg.obj));
					}
					break;
				}
				case MSG_WRITE_METADATA:
					writeMetadataBatch(context, (UpdateRequest) msg.obj);
					break;
				case MSG_REMOVE_LOCAL_MEDIA:
					removeLocalMedia();
					break;
				case MSG_SYNC_CLOUD_PLAYLIST: {
					Pair<String, CloudPlaylist> pair = (Pair<String, CloudPlaylist>) msg.obj;
					syncCloudPlaylist(pair.first, pair.second);
					break;
				}
				case MSG_SAVE_PLAYLISTS_TO_CLOUD:
					saveLocalPlaylistsToCloud((Long) msg.obj);
					break;
				case MSG_UNLINK_CLOUD_PLAYLISTS:
					unlinkCloudPlaylists();
					break;
				case MSG_REBUILD_PLAYLIST_WITH_PARCELABLE:
					MediaLibraryService.library.startWithParcel(context, (Parcelable) msg.obj);
					break;
				case MSG_UPDATE_AUTH_STATE:
					updateAuthState(true);
					break;
				case MSG_UPGRADE_SIGNATURES:
					upgradeSignatures();
					break;
				case MSG_APPLY_OPS:
					try {
						// Sent through the ContentResolver, so the list re-enters this provider's
						// applyBatch and runs as one transaction there.
						context.getContentResolver().applyBatch(NGMediaStore.authority, (ArrayList<ContentProviderOperation>) msg.obj);
					} catch (Exception ex) {
						logger.error("apply ops error", ex);
					}
					break;
				default:
					return false;
			}

			return true;
		}

		@Override
		public boolean handleMessage(Message msg) {
			// A partial wake lock is held for exactly one message and released in finally, even
			// when the task throws. An exception is logged and the message is reported as not
			// handled.
			PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NGMediaProvider");
			wakeLock.acquire();
			try {
				return dispatch(msg);
			} catch (Exception ex) {
				logger.error("error handling background msg " + msg.what, ex);

				return false;
			} finally {
				wakeLock.release();
			}
		}
	};
	/**
	 * Maps lower-case, slash-joined folder paths without a leading slash to Folders row ids;
	 * example key 'music/rock'. It is cleared by resetDatabase and whenever delete removes folder
	 * rows, because cached ids could then point at missing rows.
	 */
	public HashMap<String, Long> mFolderIdCache = new HashMap<>();
	/**
	 * Watches the platform's external audio table. Its Handler is bound to the thread that creates
	 * the provider. Changes made by this observer's own process are not delivered to it, and each
	 * other change schedules a debounced rescan.
	 */
	public ContentObserver mMediaObserver = new ContentObserver(new Handler()) {
		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			logger.info("mMediaObserver onChange uri=" + uri);

			scheduleMediaRefresh();
		}
	};
	/**
	 * Makes registerMediaObserver a one-time call for the life of the provider.
	 */
	public boolean mMediaObserverRegistered = false;
	/**
	 * One-time read of the owner's playlists in the non-classic build. Each child is queued for
	 * syncCloudPlaylist, then the first read after sign-in queues the upload of unlinked local
	 * playlists right away.
	 */
	public ValueEventListener mPlaylistsValueListener = new ValueEventListener() {
		@Override
		public void onCancelled(DatabaseError error) {
			logger.warn("playlistsValueListener onCancelled: " + error);
		}

		@Override
		public void onDataChange(DataSnapshot snapshot) {
			for (DataSnapshot data : snapshot.getChildren()) {
				handleCloudEvent(data, "playlistsValueListener onDataChange");
			}

			// The upload is queued after the sync messages, so the worker links matching cloud
			// copies before it looks for playlists with no RemoteId.
			if (mCloudActive) {
				mCloudActive = false;
				mWorkerHandler.sendEmptyMessage(MSG_SAVE_PLAYLISTS_TO_CLOUD);
			}
		}
	};
	/**
	 * True while mPlaylistsChildListener is attached. deleteCloudPlaylistsFor uses it to choose
	 * between marking a cloud playlist trashed, which other devices see, and removing it outright.
	 */
	public boolean mAddedPlaylistsChildListener = false;
	/**
	 * Live playlist sync for the non-classic build, attached only when the account has several
	 * devices. Adds and changes are queued as syncs; removals and moves are only logged.
	 */
	public ChildEventListener mPlaylistsChildListener = new ChildEventListener() {
		@Override
		public void onCancelled(DatabaseError error) {
			logger.warn("playlistsChildListener onCancelled: " + error);
		}

		@Override
		public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
			handleCloudEvent(snapshot, "playlistsChildListener onChildChanged");
		}

		@Override
		public void onChildRemoved(DataSnapshot snapshot) {
			logger.info("playlistsChildListener onChildRemoved: " + snapshot);
		}

		@Override
		public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
			handleCloudEvent(snapshot, "playlistsChildListener onChildAdded");

			if (mCloudActive) {
				mCloudActive = false;
				// The upload of unlinked local playlists waits 5 s. Sync messages for other
				// children that arrive in that time reach the worker queue ahead of it.
				mWorkerHandler.sendEmptyMessageDelayed(MSG_SAVE_PLAYLISTS_TO_CLOUD, 5000);
			}
		}

		@Override
		public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
			logger.info("playlistsChildListener onChildMoved: " + snapshot);
		}
	};
	/**
	 * Firestore playlist listener for the classic build. It is used both as the live snapshot
	 * listener and, through onEvent, for the one-time restore in updateUserConnectionsListener.
	 */
	public EventListener mPlaylistsListener = new EventListener() {
		@Override
		public void onEvent(Object value, FirebaseFirestoreException ex) {
			handleSnapshot((QuerySnapshot) value, ex);
		}

		public void handleSnapshot(QuerySnapshot snapshots, FirebaseFirestoreException e) {
			if (e != null) {
				logger.error("playlists onEvent error", e);

				return;
			}

			// Skips snapshots caused by this device's own pending writes, so playlists this device
			// just uploaded are not synced back into it.
			if (snapshots.getMetadata().hasPendingWrites()) {
				return;
			}

			// Every change type, REMOVED included, is logged and then queued as a sync of the
			// document's current contents. A deletion therefore only affects local data through
			// the trashed flag.
			for (DocumentChange change : snapshots.getDocumentChanges()) {
				switch (change.getType()) {
					case ADDED:
						logger.info("New playlist: " + change.getDocument().getData());
						break;
					case MODIFIED:
						logger.info("Modified playlist: " + change.getDocument().getData());
						break;
					case REMOVED:
						logger.info("Removed playlist: " + change.getDocument().getData());
						break;
					default:
						break;
				}

				DocumentSnapshot documentSnapshot = change.getDocument();
				CloudPlaylist playlist = documentSnapshot.toObject(CloudPlaylist.class);
				if (playlist == null) {
					continue;
				}

				Message message = mWorkerHandler.obtainMessage(MSG_SYNC_CLOUD_PLAYLIST, new Pair<>(documentSnapshot.getId(), playlist));
				mWorkerHandler.sendMessage(message);
			}

			if (mCloudActive) {
				mCloudActive = false;
				mWorkerHandler.sendEmptyMessageDelayed(MSG_SAVE_PLAYLISTS_TO_CLOUD, 5000);
			}
		}
	};
	/**
	 * Turns documents of the user's cloud media collection, whose ids are track signatures, into
	 * Media updates. The short field names are the ones writeMetadataBatch writes.
	 */
	public EventListener mMediaListener = new EventListener() {
		@Override
		public void onEvent(Object value, FirebaseFirestoreException ex) {
			handleSnapshot((QuerySnapshot) value, ex);
		}

		public void handleSnapshot(QuerySnapshot snapshots, FirebaseFirestoreException e) {
			if (e != null) {
				logger.error("media onEvent error", e);

				return;
			}

			ArrayList<ContentProviderOperation> ops = new ArrayList<>();

			for (DocumentSnapshot documentSnapshot : snapshots) {
				ContentValues values = new ContentValues();

				// Only fields present in a document are copied, so a missing key leaves the local
				// column unchanged. A document with none of these fields produces no update.
				if (documentSnapshot.contains("t")) {
					values.put("Title", documentSnapshot.getString("t"));
				}

				if (documentSnapshot.contains("ar")) {
					values.put("ArtistName", documentSnapshot.getString("ar"));
				}

				if (documentSnapshot.contains("al")) {
					values.put("AlbumName", documentSnapshot.getString("al"));
				}

				if (documentSnapshot.contains("aa")) {
					values.put("AlbumArtistName", documentSnapshot.getString("aa"));
				}

				if (documentSnapshot.contains("c")) {
					values.put("ComposerName", documentSnapshot.getString("c"));
				}

				if (documentSnapshot.contains("g")) {
					values.put("GenreName", documentSnapshot.getString("g"));
				}

				if (documentSnapshot.contains("tr")) {
					values.put("TrackNumber", documentSnapshot.getLong("tr"));
				}

				if (documentSnapshot.contains("y")) {
					values.put("Year", documentSnapshot.getLong("y"));
				}

				if (documentSnapshot.contains("r")) {
					values.put("UserRating", documentSnapshot.getLong("r"));
				}

				if (documentSnapshot.contains("pc")) {
					values.put("PlayCount", documentSnapshot.getLong("pc"));
				}

				if (values.size() > 0) {
					// FromCloud makes update strip the flag before writing and makes
					// writeMetadataBatch skip mirroring the edit back to the cloud. With PlayCount
					// as the only other key, the values hold exactly two keys, so no tags are
					// written to the file.
					values.put("FromCloud", Boolean.TRUE);

					// Matched by signature, not by row id. A signature with no local row updates
					// nothing, and duplicates of one track all change together.
					ContentProviderOperation op = ContentProviderOperation.newUpdate(NGMediaStore.Media.contentUri)
						.withSelection("Signature=?", new String[]{ documentSnapshot.getId() })
						.withValues(values)
						.build();
					ops.add(op);
				}
			}

			// All updates from one snapshot go to the worker as a single MSG_APPLY_OPS, so they
			// commit in one transaction.
			if (ops.size() > 0) {
				mWorkerHandler.sendMessage(
					mWorkerHandler.obtainMessage(MSG_APPLY_OPS, ops));
			}
		}
	};

	static {
		String authority = NGMediaStore.authority;
		sUriMatcher.addURI(authority, "media", MEDIA);
		sUriMatcher.addURI(authority, "media/#", MEDIA_ID);
		sUriMatcher.addURI(authority, "media/#/artwork", MEDIA_ID_ARTWORK);

		sUriMatcher.addURI(authority, "artists", ARTISTS);
		sUriMatcher.addURI(authority, "artists/#", ARTISTS_ID);
		sUriMatcher.addURI(authority, "albumartists", ALBUMARTISTS);

		sUriMatcher.addURI(authority, "composers", COMPOSERS);
		sUriMatcher.addURI(authority, "composers/#", COMPOSERS_ID);
		sUriMatcher.addURI(authority, "composers/#/albums", COMPOSERS_ID_ALBUMS);

		sUriMatcher.addURI(authority, "albums", ALBUMS);
		sUriMatcher.addURI(authority, "albums/#", ALBUMS_ID);
		sUriMatcher.addURI(authority, "albums/#/artwork", ALBUMS_ID_ARTWORK);

		sUriMatcher.addURI(authority, "genres", GENRES);
		sUriMatcher.addURI(authority, "genres/#", GENRES_ID);
		sUriMatcher.addURI(authority, "genres/#/albums", GENRES_ID_ALBUMS);

		sUriMatcher.addURI(authority, "artwork", ARTWORK);
		sUriMatcher.addURI(authority, "artwork/#", ARTWORK_ID);

		sUriMatcher.addURI(authority, "collection", COLLECTIONS);
		sUriMatcher.addURI(authority, "collection/members", ALL_COLLECTION_MEMBERS);
		// collection/members is added before the wildcard collection patterns, so UriMatcher tries
		// the literal segment first and never reads 'members' as a collection id.
		sUriMatcher.addURI(authority, "collection/*/members", COLLECTION_MEMBERS);
		sUriMatcher.addURI(authority, "collection/*/artwork", COLLECTION_ARTWORK);
		sUriMatcher.addURI(authority, "collection/*", COLLECTION_ID);

		sUriMatcher.addURI(authority, "folder", FOLDERS);
		sUriMatcher.addURI(authority, "folder/#", FOLDER_ID);

		sUriMatcher.addURI(authority, "source", SOURCES);
		sUriMatcher.addURI(authority, "source/#", SOURCE_ID);
	}

	/**
	 * Tells whether a value set touches any tag-backed column. update checks it on the caller's
	 * original values to decide whether to queue tag writing and the cloud mirror. A set holding
	 * only FromCloud, Pinned or LastPlayDate returns false.
	 */
	public static boolean hasMediaFields(ContentValues values) {
		return values.containsKey("Title")
			|| values.containsKey("ArtistName")
			|| values.containsKey("AlbumName")
			|| values.containsKey("AlbumArtistName")
			|| values.containsKey("ComposerName")
			|| values.containsKey("GenreName")
			|| values.containsKey("TrackNumber")
			|| values.containsKey("Year")
			|| values.containsKey("UserRating")
			|| values.containsKey("PlayCount");
	}

	/**
	 * Takes the open helper from the Room database instance. The provider runs its own SQL through
	 * it, which is why notifyUri also prods Room's invalidation tracker.
	 */
	public final SupportSQLiteOpenHelper openDatabaseHelper() {
		synchronized (mDbLock) {
			return MediaDatabase.Companion.getDatabase(getContext()).getOpenHelper();
		}
	}

	public final SupportSQLiteDatabase openReadableDb() {
		return openDatabase(false);
	}

	/**
	 * Returns the Sources row id for a type and optional info, creating the row when none matches.
	 * It returns -1 when the query fails or the database cannot be opened. A null info matches any
	 * Info value for that type, and a row created then has no Info column set.
	 */
	public final long findSourceId(NGMediaStore.SourceType sourceType, String info) {
		Cursor cursor = null;
		try {
			String whereClause = info != null ? "Type=? AND Info=?" : "Type=?";
			String typeStr = String.valueOf(sourceType.getValue());
			String[] whereValues = info != null ? new String[]{ typeStr, info } : new String[]{ typeStr };
			cursor = queryTable("Sources", new String[]{ "_id" }, whereClause, whereValues, null, null, null);
			long value = -1;
			if (cursor == null) {
				logger.warn("null cursor when querying source");

				return -1;
			}

			// With several matching rows, only the first row's id is returned.
			if (cursor.getCount() != 0) {
				if (cursor.moveToNext()) {
					value = cursor.getLong(0);
				}

				return value;
			}

			synchronized (mDbLock) {
				SupportSQLiteDatabase database = openWritableDb();
				if (database != null) {
					ContentValues values = new ContentValues();
					values.put("Type", sourceType.getValue());
					if (info != null) {
						values.put("Info", info);
					}

					// Reached only when no row matched. insert returns the new row id, or -1 on
					// failure.
					return database.insert("Sources", 0, values);
				}
			}

			return -1;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Collects every Media id of a source. It returns null when the query fails or when fewer rows
	 * were read than the cursor reported. delete calls it for SOURCE_ID before deleting, so the
	 * ids can still be broadcast after the rows are gone.
	 */
	public final long[] findMediaIdsBySource(long id) {
		Cursor cursor = null;
		try {
			cursor = queryTable("Media", new String[]{ "_id" }, "SourceId=?", new String[]{ String.valueOf(id) }, null, null, null);
			if (cursor == null) {
				return null;
			}
			int count = cursor.getCount();
			long[] ids = new long[count];
			int index = 0;
			while (cursor.moveToNext()) {
				ids[index] = cursor.getLong(0);
				index++;
			}
			if (index == count) {
				return ids;
			} else {
				return null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Maps a write URI to a base table and an id clause, then ANDs in the caller's selection
	 * inside parentheses. update and delete use it, and both pass their whereArgs through
	 * unchanged. Example: media/42 with selection 'Year=?' gives table Media and '_id=42 AND
	 * (Year=?)'. Unlike query, it targets tables, not views, and artwork sub-URIs throw.
	 */
	public final QueryTarget buildQueryTarget(Uri uri, int match, String selection) {
		QueryTarget target = new QueryTarget();

		switch (match) {
			case MEDIA:
				target.table = "Media";
				break;
			case MEDIA_ID:
				target.selection = "_id=" + uri.getPathSegments().get(1);
				target.table = "Media";
				break;
			case COMPOSERS:
				target.table = "Composers";
				break;
			case COMPOSERS_ID:
				target.selection = "_id=" + uri.getPathSegments().get(1);
				target.table = "Composers";
				break;
			case ALBUMS:
				target.table = "Albums";
				break;
			case ALBUMS_ID:
				target.selection = "_id=" + uri.getPathSegments().get(1);
				target.table = "Albums";
				break;
			case GENRES:
				target.table = "Genres";
				break;
			case GENRES_ID:
				target.selection = "_id=" + uri.getPathSegments().get(1);
				target.table = "Genres";
				break;
			case ARTWORK:
				target.table = "Artwork";
				break;
			case ARTWORK_ID:
				target.selection = "_id=" + uri.getPathSegments().get(1);
				target.table = "Artwork";
				break;
			case ALL_COLLECTION_MEMBERS:
				target.table = "Collection_Media";
				break;
			case FOLDERS:
				target.table = "Folders";
				break;
			case FOLDER_ID:
				target.selection = "_id=" + uri.getPathSegments().get(1);
				target.table = "Folders";
				break;
			case SOURCES:
				target.table = "Sources";
				break;
			case SOURCE_ID:
				target.selection = "_id=" + uri.getPathSegments().get(1);
				target.table = "Sources";
				break;
			case ARTISTS:
			case ALBUMARTISTS:
				target.table = "Artists";
				break;
			case ARTISTS_ID:
				target.selection = "_id=" + uri.getPathSegments().get(1);
				target.table = "Artists";
				break;
			case COLLECTIONS:
				target.table = "Collections";
				break;
			case COLLECTION_ID:
				// Ids from wildcard segments are quoted with sqlEscapeString. The '#' patterns
				// already guarantee digits for the other id cases, so those are concatenated as
				// they are.
				target.selection = "_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
				target.table = "Collections";
				break;
			case COLLECTION_MEMBERS:
				target.selection = "CollectionId=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
				target.table = "Collection_Media";
				break;
			default:
				throw new UnsupportedOperationException("unknown table: " + uri);
		}

		if (!TextUtils.isEmpty(selection)) {
			if (!TextUtils.isEmpty(target.selection)) {
				target.selection = target.selection + " AND (" + selection + ")";
			} else {
				target.selection = selection;
			}
		}

		return target;
	}

	public final SupportSQLiteDatabase openWritableDb() {
		return openDatabase(true);
	}

	/**
	 * Inserts one row for the matched URI and returns its item URI, or null when the insert gives
	 * -1. For Media, name columns are first swapped for ids, which may create artist, album,
	 * genre, composer and folder rows, and the caller's values object is edited in place. Callers
	 * hold mDbLock and pass the open database.
	 */
	public final Uri insertMediaRow(SupportSQLiteDatabase database, Uri uri, ContentValues values) {
		int match = sUriMatcher.match(uri);
		long id;

		switch (match) {
			case MEDIA: {
				long artistId;
				if (values.containsKey("ArtistName")) {
					String value = values.getAsString("ArtistName");
					values.remove("ArtistName");
					artistId = getOrCreateArtist(database, value);
					if (artistId != -1) {
						values.put("ArtistId", artistId);
					}
				} else {
					artistId = -1;
				}
				// With an album artist, the album is keyed to that artist. Without one, an
				// existing album of the same name under any artist is reused, and otherwise a new
				// album is keyed to the track artist. Example: AlbumName 'Live', no album artist,
				// and a cached 'live' with id 7 give AlbumId 7 and no new row.
				if (values.containsKey("AlbumName")) {
					String album = values.getAsString("AlbumName");
					String albumArtist = values.getAsString("AlbumArtistName");
					values.remove("AlbumArtistName");
					values.remove("AlbumName");
					long albumId;
					if (!TextUtils.isEmpty(albumArtist)) {
						artistId = getOrCreateArtist(database, albumArtist);
						albumId = -1;
					} else if (!TextUtils.isEmpty(album)) {
						synchronized (mAlbumIdsByName) {
							Long foundId = mAlbumIdsByName.get(album.toLowerCase());
							albumId = foundId != null ? foundId : -1;
						}
					} else {
						albumId = -1;
					}
					// When no artist id is known, no album is created and AlbumId stays unset. An
					// empty album name with a known artist reaches getOrCreateAlbum, which files
					// the track under that artist's '<unknown>' album.
					if (albumId == -1) {
						if (artistId != -1) {
							albumId = getOrCreateAlbum(database, album, artistId);
						} else {
							albumId = -1;
						}
					}
					if (albumId != -1) {
						values.put("AlbumId", albumId);
					}
				}
				if (values.containsKey("GenreName")) {
					String value = values.getAsString("GenreName");
					values.remove("GenreName");
					long genreId = getOrCreateGenre(database, value);
					if (genreId != -1) {
						values.put("GenreId", genreId);
					}
				}
				if (values.containsKey("ComposerName")) {
					String value = values.getAsString("ComposerName");
					values.remove("ComposerName");
					long composerId = getOrCreateComposer(database, value);
					if (composerId != -1) {
						values.put("ComposerId", composerId);
					}
				}

				// Runs last, so FolderPath is replaced by FolderId before the values reach the
				// Media table.
				applyFolderPath(database, values);

				id = database.insert("Media", 0, values);

				break;
			}
			case ARTWORK:
				id = database.insert("Artwork", 0, values);

				break;
			// SortName defaults to Name, and both dates default to the current time. FromCloud is
			// not a column, so it is removed before the insert and handed to touchCollection,
			// where true stops a playlist that came from the cloud from being uploaded again.
			case COLLECTIONS: {
				long now = System.currentTimeMillis();
				ContentValues data = new ContentValues(values);
				if (!data.containsKey("SortName")) {
					String name = data.getAsString("Name");
					if (!TextUtils.isEmpty(name)) {
						data.put("SortName", name);
					}
				}
				if (!data.containsKey("DateAdded")) {
					data.put("DateAdded", now);
				}
				if (!data.containsKey("DateModified")) {
					data.put("DateModified", now);
				}
				Boolean fromCloud = data.getAsBoolean("FromCloud");
				data.remove("FromCloud");
				id = database.insert("Collections", 0, data);

				if (id != -1) {
					touchCollection(database, id, fromCloud);
				}

				break;
			}
			case COLLECTION_MEMBERS: {
				ContentValues data = new ContentValues(values);
				// The collection id comes from the path. A non-numeric segment throws
				// NumberFormatException, which insert turns into a null result and bulkInsert into
				// a rolled-back batch returning 0.
				data.put("CollectionId", Long.parseLong(uri.getPathSegments().get(1)));
				id = database.insert("Collection_Media", 0, data);

				break;
			}
			case ALL_COLLECTION_MEMBERS:
				// getAsLong gives null for a missing or unparsable CollectionId, and such a member
				// insert is refused.
				if (values.getAsLong("CollectionId") == null) {
					throw new UnsupportedOperationException("collectionId required");
				}

				id = database.insert("Collection_Media", 0, values);

				break;
			case SOURCES:
				id = database.insert("Sources", 0, values);

				break;
			default:
				throw new UnsupportedOperationException("unknown table: " + uri);
		}

		return id != -1 ? ContentUris.withAppendedId(uri, id) : null;
	}

	/**
	 * Reads Pinned for one collection. A missing row, a NULL value or any query failure counts as
	 * not pinned.
	 */
	public final boolean isCollectionPinned(SupportSQLiteDatabase database, long id) {
		Cursor cursor = null;
		try {
			cursor = database.query(SupportSQLiteQueryBuilder.builder("Collections")
				.columns(new String[]{ "Pinned" })
				.selection("_id=?", new String[]{ String.valueOf(id) })
				.create());
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
				return !cursor.isNull(0) && cursor.getInt(0) == 1;
			}
		} catch (Exception ex) {
			logger.error("isCollectionPinned error", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return false;
	}

	/**
	 * Stores the remote id on a local collection and copies the cloud name, SortName and both
	 * dates, in its own transaction. Later syncs then find the playlist by RemoteId, and because
	 * the dates are equal they leave it alone.
	 */
	public final void linkLocalPlaylist(final long id, final String remoteId, final CloudPlaylist playlist) {
		runTransaction(new DbTransaction("playlist link: " + id + " to " + remoteId) {
			@Override
			public void execute(SupportSQLiteDatabase db) {
				ContentValues values = new ContentValues();
				values.put("RemoteId", remoteId);
				values.put("Name", playlist.name);
				values.put("SortName", playlist.name);
				values.put("DateAdded", playlist.dateCreated);
				values.put("DateModified", playlist.dateModified);
				if (db.update("Collections", 0, values, "_id=?", new String[]{ String.valueOf(id) }) == 0) {
					logger.warn("error linking local playlist: " + playlist.name);
				}
			}
		});
	}

	/** Radio favourites and podcasts follow the cloud: listened to with several devices, else restored once. */
	public final void syncCloudCollections(final Context context) {
		// Each snapshot listener is created only while its registration field is null, so repeated
		// device-count events keep exactly one listener per collection until stopCloudCollections.
		if (mUserDeviceCount > 1) {
			if (mStationsRegListener == null) {
				mStationsRegListener = FirebaseFirestore.getInstance()
					.collection("users")
					.document(mCurrentUser.getUid())
					.collection("stations")
					.addSnapshotListener(new RadioTimeHelper.StationsListener(context));
			}

			if (mPodcastsRegListener == null) {
				mPodcastSync = new NGPodcastProvider.CloudPodcastsListener(context, false);

				mPodcastsRegListener = FirebaseFirestore.getInstance()
					.collection("users")
					.document(mCurrentUser.getUid())
					.collection("podcasts")
					.addSnapshotListener(mPodcastSync);
			}
		} else if (!SettingsStore.getBoolean(context, "RestoredCloudPodcasts", false)) {
			// The flag is set before the fetch completes, so a failed fetch is not retried on
			// later events.
			SettingsStore.putBoolean(context, "RestoredCloudPodcasts", true);

			FirebaseFirestore.getInstance()
				.collection("users")
				.document(mCurrentUser.getUid())
				.collection("podcasts")
				.get()
				.addOnCompleteListener(new OnCompleteListener() {
					@Override
					public void onComplete(Task task) {
						if (task.isSuccessful()) {
							// Handled by a one-off listener object built with true, unlike the
							// live listener built with false in the branch above.
							new NGPodcastProvider.CloudPodcastsListener(context, true).handleSnapshot((QuerySnapshot) task.getResult(), null);
						} else {
							logger.error("error getting podcasts", task.getException());
						}
					}
				});
		}
	}

	/**
	 * Detaches what syncCloudCollections attached and nulls each field, so the next sign-in or
	 * device-count event creates fresh listeners.
	 */
	public final void stopCloudCollections() {
		if (mStationsRegListener != null) {
			mStationsRegListener.remove();
			mStationsRegListener = null;
		}
		if (mPodcastsRegListener != null) {
			mPodcastsRegListener.remove();
			mPodcastsRegListener = null;
		}
		if (mPodcastSync != null) {
			mPodcastSync.removeEpisodeListeners();
			mPodcastSync = null;
		}
	}

	/**
	 * On each change to connected, writes a server timestamp under this device's key, and attaches
	 * the connections listener once that first write completes, whether or not it succeeded. A
	 * change to disconnected only records the state.
	 */
	public final void updateConnectionState(boolean connected) {
		if (mConnected == connected) {
			return;
		}

		mConnected = connected;
		if (connected) {
			DatabaseReference ref = mConnectionsRef.child(getAndroidId());
			ref.setValue(ServerValue.TIMESTAMP, new DatabaseReference.CompletionListener() {
				@Override
				public void onComplete(DatabaseError error, DatabaseReference reference) {
					if (error != null) {
						logger.error("error saving connection flag", error.toException());
					}
					if (!mConnectionsListenerAttached) {
						mConnectionsRef.addValueEventListener(mUserConnectionsListener2);
						mConnectionsListenerAttached = true;
					}
				}
			});
			// Asks the server to delete this device's entry when the connection drops, so the
			// count reflects devices that wrote a timestamp and are still present.
			ref.onDisconnect().removeValue();
		}
	}

	/**
	 * Called from openDatabase during the first cache build; the flag keeps the observer from
	 * being registered twice.
	 */
	public final void registerMediaObserver() {
		if (!mMediaObserverRegistered) {
			getContext().getContentResolver()
				.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, mMediaObserver);

			mMediaObserverRegistered = true;
		}
	}

	/**
	 * Finds or creates the local source row and removes all of its Media rows in one
	 * RemoveSourceMedia transaction. It does nothing when the source id is -1 or no rows reference
	 * it, since queryIds returns null for an empty result.
	 */
	public final void removeLocalMedia() {
		long sourceId = findSourceId(NGMediaStore.SourceType.Local, null);
		if (sourceId == -1) {
			return;
		}

		ArrayList<Long> mediaIds = queryIds("Media", "SourceId=" + String.valueOf(sourceId));
		if (mediaIds != null && mediaIds.size() != 0) {
			runTransaction(new RemoveSourceMedia(this, "remove local media", sourceId, mediaIds));
		}
	}

	/**
	 * Replaces FolderPath in values with FolderId. An empty path removes the key without setting
	 * FolderId, and a path that cannot be resolved sets FolderId to NULL.
	 */
	public final void applyFolderPath(SupportSQLiteDatabase database, ContentValues values) {
		if (!values.containsKey("FolderPath")) {
			return;
		}

		String folderPath = values.getAsString("FolderPath");
		values.remove("FolderPath");
		if (TextUtils.isEmpty(folderPath)) {
			return;
		}

		long id = getOrCreateFolderId(database, folderPath);
		if (id != -1) {
			values.put("FolderId", id);
		} else {
			values.putNull("FolderId");
		}
	}

	/**
	 * Clears every table, re-inserts the smart collections, drops the caches and restore flags,
	 * then starts a synced rescan, all under mDbLock. The change notifications go out after the
	 * lock is released.
	 */
	public final void resetDatabase() {
		synchronized (mDbLock) {
			Context context = getContext();

			SettingsStore.remove(context, "RestoredCloudPlaylists");
			SettingsStore.remove(context, "RestoredMediaMetadata");

			mMediaScannerHasRun = false;

			MediaDatabase.Companion companion = MediaDatabase.Companion;
			MediaDatabase database = companion.getDatabase(context);
			database.clearAllTables();
			database.close();
			companion.insertSmartCollections(context, database.getOpenHelper().getWritableDatabase());

			mFolderIdCache.clear();

			// With mAlbumIdsByKey null, the next openDatabase rebuilds all five name caches from
			// the now empty tables.
			mAlbumIdsByKey = null;
			MediaLibraryService.library.startWithSyncFlag(context, true);
		}

		notifyUri(NGMediaStore.Media.contentUri);
		notifyUri(NGMediaStore.Albums.contentUri);
		notifyUri(NGMediaStore.Genres.contentUri);
		notifyUri(NGMediaStore.Artists.albumArtistsUri);
		notifyUri(NGMediaStore.Composers.contentUri);
		notifyUri(NGMediaStore.Collection2.contentUri);
	}

	/**
	 * Uploads normal playlists: one collection when id is given, otherwise each one that has no
	 * RemoteId. A playlist's items are its member signatures in PlayOrder, each with a file name
	 * taken from RemotePath or, if that is NULL, from LocalPath. Playlists with no members are
	 * skipped.
	 */
	public final void saveLocalPlaylistsToCloud(Long id) {
		if (id != null) {
			// Drops the boxed id kept for removeMessages, so the next touch of this collection
			// stores a new one.
			mCollectionSyncs.remove(id);
		}

		if (App.isClassicBuild) {
			if (mQueryRef == null) {
				return;
			}
		} else if (mRootRef == null) {
			return;
		}

		ArrayList<String> values = new ArrayList<>();
		// Type is compared with the ordinal of PlaylistType.Normal, so smart collections are never
		// uploaded here.
		values.add(String.valueOf(NGMediaStore.PlaylistType.Normal.ordinal()));

		String whereClause;
		if (id != null) {
			whereClause = "Type=?" + " AND _id=?";
			values.add(String.valueOf(id));
		} else {
			// playlist isn't uploaded to the cloud
			whereClause = "Type=?" + "AND RemoteId IS NULL";
		}

		Cursor cursor = queryTable("Collections", new String[]{ "_id", "Name", "RemoteId", "DateAdded", "DateModified" }, whereClause, values.toArray(new String[0]), null, null, null);
		if (cursor == null) {
			logger.warn("saveLocalPlaylistToCloud: null cursor");

			return;
		}

		// The non-classic build writes to the top-level playlists node; the classic build writes
		// to the user's Firestore playlists collection in mQueryRef.
		DatabaseReference playlistsRef = !App.isClassicBuild ? mRootRef.child("playlists") : null;

		try {
			while (cursor.moveToNext()) {
				final long collectionId = cursor.getLong(0);
				final String name = cursor.getString(1);
				String remoteId = cursor.getString(2);
				long dateCreated = cursor.getLong(3);
				long dateModified = cursor.getLong(4);

				SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
				qb.setTables("Collection_Media, MediaInfo");
				qb.appendWhere("MediaInfo.Signature = Collection_Media.Signature AND CollectionId = " + collectionId);

				Cursor mediaCursor = queryWithBuilder(qb, new String[]{ "MediaInfo.Signature", "LocalPath", "RemotePath" }, null, null, null, null, "PlayOrder");
				if (mediaCursor == null) {
					logger.warn("saveLocalPlaylistToCloud: error getting items for collection " + collectionId);

					continue;
				}

				try {
					if (mediaCursor.getCount() == 0) {
						logger.info("saveLocalPlaylistToCloud: skipping empty collection " + name);

						continue;
					}

					ArrayList<CloudPlaylistItem> items = new ArrayList<>();
					while (mediaCursor.moveToNext()) {
						CloudPlaylistItem item = new CloudPlaylistItem();
						item.s = mediaCursor.getString(0);
						if (mediaCursor.isNull(2)) {
							item.f = mediaCursor.getString(1);
						} else {
							item.f = mediaCursor.getString(2);
						}
						if (item.f != null) {
							// Only the base name is uploaded; '/music/a/b.mp3' becomes 'b.mp3'.
							item.f = new File(item.f).getName();
						}

						items.add(item);
					}

					final CloudPlaylist playlist = new CloudPlaylist();
					boolean classicBuild = App.isClassicBuild;
					if (!classicBuild) {
						// The owner field is set only in the non-classic build, where mQuery finds
						// the user's playlists by ordering and filtering on owner.
						playlist.owner = mCurrentUser.getUid();
					}
					playlist.dateModified = dateModified;
					playlist.dateCreated = dateCreated;
					playlist.name = name;
					playlist.items = items;

					if (classicBuild) {
						final String playlistId = remoteId;
						if (playlistId == null) {
							// A playlist with no RemoteId is added as a new Firestore document,
							// and its id is saved locally only once the add succeeds. That update
							// carries no DateModified, so update does not touch the collection or
							// queue another upload.
							mQueryRef.add(playlist.toMap())
								.addOnCompleteListener(new OnCompleteListener() {
									@Override
									public void onComplete(Task task) {
										if (task.isSuccessful()) {
											String newId = ((DocumentReference) task.getResult()).getId();
											logger.info("saveLocalPlaylistToCloud: playlist saved key=" + newId + " name=" + playlist.name);

											// save the remoteId
											ContentValues values = new ContentValues(1);
											values.put("RemoteId", newId);
											if (update(NGMediaStore.Collection2.contentUri, values, "_id=?", new String[]{ String.valueOf(collectionId) }) != 1) {
												logger.warn("saveLocalPlaylistToCloud: error updating remoteId on collection " + collectionId);
											}
										} else {
											logger.error("saveLocalPlaylistToCloud: error saving playlist name=" + playlist.name, task.getException());
										}
									}
								});

							continue;
						}

						// An already linked playlist replaces its whole Firestore document, so
						// fields absent from the map, such as trashed, are dropped.
						mQueryRef.document(playlistId)
							.set(playlist.toMap())
							.addOnCompleteListener(new OnCompleteListener() {
								@Override
								public void onComplete(Task task) {
									if (task.isSuccessful()) {
										logger.info("saveLocalPlaylistToCloud: playlist saved key=" + playlistId + " name=" + playlist.name);
									} else {
										logger.error("saveLocalPlaylistToCloud: error saving playlist name=" + playlist.name, task.getException());
									}
								}
							});

						continue;
					}

					// The key is generated locally by push() and saved as RemoteId before the
					// write starts. If the write fails, RemoteId is cleared again, so the next
					// upload of unlinked playlists picks the playlist up.
					if (remoteId == null) {
						remoteId = playlistsRef.push().getKey();
						ContentValues remoteIdValues = new ContentValues(1);
						remoteIdValues.put("RemoteId", remoteId);
						if (update(NGMediaStore.Collection2.contentUri, remoteIdValues, "_id=?", new String[]{ String.valueOf(collectionId) }) != 1) {
							logger.warn("saveLocalPlaylistToCloud: error updating remoteId on collection " + collectionId);

							continue;
						}
					}

					final String pushKey = remoteId;
					playlistsRef.child(pushKey).setValue(playlist.toMap(), new DatabaseReference.CompletionListener() {
						@Override
						public void onComplete(DatabaseError error, DatabaseReference reference) {
							if (error == null) {
								logger.info("saveLocalPlaylistToCloud: playlist saved key=" + pushKey + " name=" + playlist.name);
							} else {
								logger.error("saveLocalPlaylistToCloud: error saving playlist name=" + playlist.name, error.toException());

								// reset the remoteId
								ContentValues values = new ContentValues(1);
								values.putNull("RemoteId");
								if (update(NGMediaStore.Collection2.contentUri, values, "_id=?", new String[]{ String.valueOf(collectionId) }) != 1) {
									logger.warn("saveLocalPlaylistToCloud: error nulling remoteId on collection " + collectionId);
								}
							}
						}
					});
				} catch (Exception ex) {
					logger.error("saveLocalPlaylistToCloud: error processing items for collection " + collectionId, ex);
				} finally {
					// The member cursor is closed even on the skip and continue paths.
					CursorUtils.close(mediaCursor);
				}
			}
		} catch (Exception ex) {
			logger.error("saveLocalPlaylistToCloud error", ex);
		} finally {
			CursorUtils.close(cursor);
		}
	}

	public final void notifyUri(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
		// Writes here bypass Room, so its observers (the list screens' queries) are told too.
		MediaDatabase.Companion.getDatabase(getContext()).getInvalidationTracker().refreshVersionsAsync();
	}

	/**
	 * A 2000 ms debounce shared by the scanner broadcast and the platform media observer.
	 */
	public final void scheduleMediaRefresh() {
		requeryMediaData(2000);
	}

	/**
	 * Any pending rescan is dropped before a new one is posted, so a burst of calls collapses into
	 * one rescan, delayed from the last call. Example: calls at 0 s and 1.5 s with 2000 ms run
	 * once, at 3.5 s.
	 */
	public final void requeryMediaData(int delayMs) {
		mWorkerHandler.removeMessages(MSG_REQUERY_MEDIA_DATA);
		if (delayMs > 0) {
			mWorkerHandler.sendEmptyMessageDelayed(MSG_REQUERY_MEDIA_DATA, delayMs);
		} else {
			mWorkerHandler.sendEmptyMessage(MSG_REQUERY_MEDIA_DATA);
		}
	}

	/**
	 * Converts one Realtime Database child to a CloudPlaylist and queues its sync on the worker. A
	 * child that cannot be converted is only logged.
	 */
	public final void handleCloudEvent(DataSnapshot snapshot, String action) {
		CloudPlaylist playlist = snapshot.getValue(CloudPlaylist.class);
		if (playlist == null) {
			logger.warn(action + " invalid: " + snapshot);
		} else {
			Message message = mWorkerHandler.obtainMessage(MSG_SYNC_CLOUD_PLAYLIST, new Pair<>(snapshot.getKey(), playlist));
			mWorkerHandler.sendMessage(message);
		}
	}

	/**
	 * Starts or stops cloud sync after a change of signed-in user. The classic build removes its
	 * Firestore listeners on sign-out; on sign-in with premium, it optionally sends a verification
	 * email, points mQueryRef at the user's playlists and writes this device's connection
	 * timestamp. The other build detaches Realtime Database listeners and clears its references on
	 * sign-out, or builds them and listens to '.info/connected' on sign-in. In both builds,
	 * mMediaQueryRef follows sign-in and premium.
	 */
	public final void updateAuthState(boolean sendVerification) {
		Context context = getContext();

		if (App.isClassicBuild) {
			if (mCurrentUser == null) {
				if (mConnectionsRegListener != null) {
					mConnectionsRegListener.remove();
					mConnectionsRegListener = null;
				}
				if (mQueriesListener != null) {
					mQueriesListener.remove();
					mQueriesListener = null;
				}
				stopCloudCollections();
				mQueryRef = null;

				mWorkerHandler.sendEmptyMessage(MSG_UNLINK_CLOUD_PLAYLISTS);

				// Clearing the restore flag lets the next sign-in restore cloud playlists once
				// more.
				SettingsStore.remove(context, "RestoredCloudPlaylists");
			} else if (PremiumUtils.hasPremium(context)) {
				if (sendVerification && !mCurrentUser.isEmailVerified()) {
					mCurrentUser.sendEmailVerification().addOnCompleteListener(new OnCompleteListener() {
						@Override
						public void onComplete(Task task) {
							if (!task.isSuccessful()) {
								logger.error("error sending email verification", task.getException());
							}
						}
					});
				}

				// Makes the first playlist snapshot after this sign-in upload the local playlists
				// that have no RemoteId.
				mCloudActive = true;

				String userId = mCurrentUser.getUid();
				FirebaseFirestore firestore = FirebaseFirestore.getInstance();
				mQueryRef = firestore.collection("users")
					.document(userId)
					.collection("playlists");
				final CollectionReference connections = firestore.collection("users")
					.document(userId)
					.collection("connections");

				HashMap<String, Object> data = new HashMap<>();
				data.put("timestamp", FieldValue.serverTimestamp());
				connections
					.document(getAndroidId())
					.set(data)
					.addOnCompleteListener(new OnCompleteListener() {
						@Override
						public void onComplete(Task task) {
							if (task.isSuccessful()) {
								// The connections listener is registered only after this device's
								// own timestamp is stored, so the first count already includes
								// this device.
								mConnectionsRegListener = connections.addSnapshotListener(mUserConnectionsListener);
							} else {
								logger.error("error updating connection timestamp", task.getException());
							}
						}
					});
			}
		} else if (mCurrentUser == null) {
			// Acts only if the references exist, so a second sign-out in a row changes nothing.
			if (mRootRef != null) {
				if (mConnectionsListenerAttached) {
					mConnectionsRef.removeEventListener(mUserConnectionsListener2);
					mConnectionsListenerAttached = false;
				}
				if (mAddedPlaylistsChildListener) {
					mQuery.removeEventListener(mPlaylistsChildListener);
					mAddedPlaylistsChildListener = false;
				}
				mConnectedRef.removeEventListener(mConnectedListener);
				mConnected = false;
				stopCloudCollections();
				mQuery = null;
				mUserDeviceCount = null;
				mConnectionsRef = null;
				mConnectedRef = null;
				mRootRef = null;

				mWorkerHandler.sendEmptyMessage(MSG_UNLINK_CLOUD_PLAYLISTS);

				SettingsStore.remove(context, "RestoredCloudPlaylists");
			}
		} else if (mRootRef == null) {
			mCloudActive = true;
			mRootRef = FirebaseDatabase.getInstance().getReference();
			mQuery = mRootRef.child("playlists").orderByChild("owner").equalTo(mCurrentUser.getUid());
			mConnectionsRef = mRootRef.child("users").child(mCurrentUser.getUid()).child("connections");
			mConnectedRef = mRootRef.child(".info/connected");
			mConnectedRef.addValueEventListener(mConnectedListener);
		}

		if (mCurrentUser == null) {
			if (mMediaQueryListener != null) {
				mMediaQueryListener.remove();
				mMediaQueryListener = null;
			}

			mMediaQueryRef = null;
		} else if (PremiumUtils.hasPremium(context)) {
			String userId = mCurrentUser.getUid();
			mMediaQueryRef = FirebaseFirestore.getInstance().collection("users")
				.document(userId)
				.collection("media");
		}
	}

	/**
	 * Reconciles one cloud playlist with local data under mDbLock. A cloud playlist not yet linked
	 * is deleted from the cloud if trashed; otherwise it is linked to a local playlist of the same
	 * name with equal items, or with equal dates, or else inserted as a new one. A linked playlist
	 * is deleted locally if trashed, otherwise the copy with the later DateModified wins.
	 */
	public final void syncCloudPlaylist(final String remoteId, CloudPlaylist remotePlaylist) {
		Context context = getContext();

		logger.info("syncCloudPlaylist: key=" + remoteId + ", name=" + remotePlaylist.name);

		synchronized (mDbLock) {
			// get local playlist by remoteId
			Pair<Long, CloudPlaylist> pair = MediaStoreHelper.findPlaylist(context, remoteId);

			if (pair == null) {
				if (remotePlaylist.trashed != null && remotePlaylist.trashed) {
					// the playlist was deleted elsewhere, drop it from the cloud
					if (App.isClassicBuild) {
						mQueryRef.document(remoteId)
							.delete()
							.addOnCompleteListener(new OnCompleteListener() {
								@Override
								public void onComplete(Task task) {
									if (task.isSuccessful()) {
										logger.info("syncCloudPlaylist: removed trashed playlist=" + remoteId);
									} else {
										logger.warn("syncCloudPlaylist: error removing trashed playlist=" + remoteId, task.getException());
									}
								}
							});
					} else {
						mRootRef.child("playlists").child(remoteId).removeValue(new DatabaseReference.CompletionListener() {
							@Override
							public void onComplete(DatabaseError error, DatabaseReference reference) {
								if (error != null) {
									logger.warn("syncCloudPlaylist: error removing trashed playlist=" + remoteId, error.toException());
								} else {
									logger.info("syncCloudPlaylist: removed trashed playlist=" + remoteId);
								}
							}
						});
					}
				} else {
					// get local playlists by name for linking
					List<Pair<Long, CloudPlaylist>> list = MediaStoreHelper.findPlaylistsByName(context, remotePlaylist.name);

					boolean matchedByDate = false;
					if (list != null && list.size() > 0) {
						// match playlist by name and item values
						for (Pair<Long, CloudPlaylist> p : list) {
							// Equal item lists are tried first; dates are compared only when no
							// playlist of that name has the same items.
							if (p.second.items.equals(remotePlaylist.items)) {
								pair = p;
								break;
							}
						}

						if (pair == null) {
							// link playlist with first match of name and dates
							for (Pair<Long, CloudPlaylist> p : list) {
								CloudPlaylist localPlaylist = p.second;
								if (Objects.equals(localPlaylist.dateCreated, remotePlaylist.dateCreated)
									&& Objects.equals(localPlaylist.dateModified, remotePlaylist.dateModified)) {
									pair = p;
									matchedByDate = true;
									break;
								}
							}
						}
					}

					if (pair != null) {
						linkLocalPlaylist(pair.first, remoteId, remotePlaylist);
						// A playlist matched on items already holds the cloud contents. Only a
						// date match also copies the cloud items into the local playlist.
						if (matchedByDate) {
							MediaStoreHelper.updatePlaylist(context, remoteId, pair.first, remotePlaylist);
						}
					} else {
						MediaStoreHelper.insertPlaylist(context, remoteId, remotePlaylist);
					}
				}
			} else {
				CloudPlaylist localPlaylist = pair.second;
				if (remotePlaylist.trashed != null && remotePlaylist.trashed) {
					// keepCloudCopy is true, so removing the local row does not write to the cloud
					// again; the cloud copy is already marked trashed.
					if (delete(NGMediaStore.Collection2.getCollectionUri(pair.first), null, null, true) == 1) {
						logger.info("syncCloudPlaylist: deleted local playlist");
					} else {
						logger.info("syncCloudPlaylist: failed to delete local playlist");
					}
				} else {
					// the most recently modified copy wins
					Long dateModified = remotePlaylist.dateModified;
					// Equal dates mean no change. A later cloud date copies the cloud contents in,
					// and a later local date leaves the local playlist as it is here.
					if (Objects.equals(dateModified, localPlaylist.dateModified)) {
						logger.info("syncCloudPlaylist: not changed");
					} else if (dateModified > localPlaylist.dateModified) {
						logger.info(String.format("syncCloudPlaylist: cloud most recent (%s > %s", MediaStoreHelper.formatDate(remotePlaylist.dateModified.longValue()), MediaStoreHelper.formatDate(localPlaylist.dateModified.longValue())));
						MediaStoreHelper.updatePlaylist(context, remoteId, pair.first, remotePlaylist);
					} else if (remotePlaylist.dateModified < localPlaylist.dateModified) {
						logger.info(String.format("syncCloudPlaylist: local most recent (%s < %s)", MediaStoreHelper.formatDate(remotePlaylist.dateModified.longValue()), MediaStoreHelper.formatDate(localPlaylist.dateModified.longValue())));
					}
				}
			}
		}
	}

	/**
	 * Passes a null fromCloud, which touchCollection treats as a local change.
	 */
	public final void touchCollectionById(SupportSQLiteDatabase database, long id) {
		touchCollection(database, id, null);
	}

	/**
	 * Reacts to a changed collection. For ids of 0 or more, a cloud upload is scheduled 1 s later
	 * unless fromCloud is true, plus a playlist refresh in the classic build. Negative ids are
	 * smart collections and get DateModified set to now. Then offline caching is restarted if a
	 * cloud is linked and the collection is pinned, and playlist artwork is processed 1 s later.
	 */
	public final void touchCollection(SupportSQLiteDatabase database, final long id, Boolean fromCloud) {
		logger.info("touchCollection collectionId=" + id);

		if (id >= 0) {
			if (fromCloud == null || !fromCloud) {
				// reuse the same Long so removeMessages can match the pending message
				Long collectionId = mCollectionSyncs.get(id);
				if (collectionId == null) {
					collectionId = id;
					mCollectionSyncs.put(id, collectionId);
				}
				// Removing the pending message before sending restarts the 1 s delay, so a burst
				// of edits to one playlist leads to a single upload.
				mWorkerHandler.removeMessages(MSG_SAVE_PLAYLISTS_TO_CLOUD, collectionId);
				mWorkerHandler.sendMessageDelayed(mWorkerHandler.obtainMessage(MSG_SAVE_PLAYLISTS_TO_CLOUD, collectionId), 1000);
			}

			if (App.isClassicBuild) {
				// Restarts a 1 s playlist refresh for this id in the classic build.
				mWorkerHandler.removeMessages(MSG_REFRESH_PLAYLIST, Long.valueOf(id));
				mWorkerHandler.sendMessageDelayed(mWorkerHandler.obtainMessage(MSG_REFRESH_PLAYLIST, Long.valueOf(id)), 1000);
			}
		} else {
			ContentValues values = new ContentValues();
			values.put("DateModified", System.currentTimeMillis());
			// Smart collection rows are stored rows too; changing their DateModified marks them as
			// changed.
			if (database.update("Collections", 0, values, "_id=?", new String[]{ String.valueOf(id) }) != 1) {
				logger.warn("error updating dateModified on collection " + id);
			}
		}

		final Context context = getContext();

		if (SettingsUtils.isAnyCloudLinked(context) && isCollectionPinned(database, id)) {
			mMainHandler.removeMessages(MSG_CACHE_OFFLINE_SONGS);
			mMainHandler.sendEmptyMessageDelayed(MSG_CACHE_OFFLINE_SONGS, 1000);
		}

		// Posted without removing earlier posts, so each touch runs its own artwork pass.
		mWorkerHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ArtworkService.Companion.processPlaylistImage(context, new long[]{ id });
			}
		}, 1000);
	}

	/**
	 * Runs one DbTransaction in a single SQLite transaction under mDbLock. If execute throws,
	 * setTransactionSuccessful is skipped, endTransaction rolls back and the exception propagates
	 * to the caller. The result is false only when the database cannot be opened.
	 */
	public final boolean runTransaction(DbTransaction transaction) {
		synchronized (mDbLock) {
			String name = transaction.getName();
			SupportSQLiteDatabase database = openWritableDb();
			if (database != null) {
				database.beginTransaction();

				try {
					transaction.execute(database);
					database.setTransactionSuccessful();
				} finally {
					// The logged time covers only endTransaction, that is, the commit or the
					// rollback.
					long t1 = System.currentTimeMillis();
					database.endTransaction();
					logger.info("transact [" + name + "] took " + (System.currentTimeMillis() - t1) + "ms");
				}

				return true;
			}

			logger.info("can't transact [" + name + "] as db is not available");
		}

		return false;
	}

	/**
	 * Clears RemoteId on every collection, so after a new sign-in all playlists count as not yet
	 * uploaded and go through linking again.
	 */
	public final void unlinkCloudPlaylists() {
		runTransaction(new DbTransaction("unlink cloud playlists") {
			@Override
			public void execute(SupportSQLiteDatabase db) {
				ContentValues values = new ContentValues(1);
				values.putNull("RemoteId");
				db.update("Collections", 0, values, null, null);
			}
		});
	}

	/**
	 * Recomputes each audio item's signature from lower-cased title, artist and album plus the
	 * track number. A changed signature queues two updates: the Media row, and every
	 * Collection_Media row that held the old signature, so playlist membership follows the track.
	 * The whole list runs as one batch through the resolver. Example: title 'Song', no artist,
	 * album 'X', TrackNumber 2003 hash 'A|song|<unknown>|x|3'.
	 */
	public final void upgradeSignatures() {
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		Cursor cursor = null;

		try {
			cursor = queryTable("MediaInfo", new String[]{
					"_id",
					"Signature",
					"Title",
					"ArtistName",
					"AlbumName",
					"TrackNumber",
				},
				"Type=" + NGMediaStore.MediaType.Audio.getValue(),
				null, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					String signatureOld = cursor.getString(1);
					String title = cursor.getString(2);
					String artistName = cursor.getString(3);
					String albumName = cursor.getString(4);
					// % 1000 drops the disc part of TrackNumber, so 2003 gives 3; a NULL track
					// gives 0.
					long trackNum = !cursor.isNull(5) ? cursor.getLong(5) % 1000 : 0;

					String combined = "A|" + title.toLowerCase() + "|" + (TextUtils.isEmpty(artistName) ? "<unknown>" : artistName.toLowerCase()) + "|" + (TextUtils.isEmpty(albumName) ? "<unknown>" : albumName.toLowerCase()) + "|" + String.valueOf(trackNum);
					String signatureNew;
					try {
						signatureNew = BytesCipher.hashBytes(combined.getBytes("UTF-8"));
					} catch (Exception ex) {
						logger.error("encoding error", ex);

						continue;
					}
					if (signatureNew.equals(signatureOld)) {
						continue;
					}

					ops.add(ContentProviderOperation.newUpdate(NGMediaStore.Media.getItemUri(id))
						.withValue("Signature", signatureNew)
						.build());
					ops.add(ContentProviderOperation.newUpdate(NGMediaStore.Collection2.Members.contentUri)
						.withSelection("Signature=?", new String[]{ signatureOld })
						.withValue("Signature", signatureNew)
						.build());
				}
			}

			if (ops.size() > 0) {
				getContext().getContentResolver().applyBatch(NGMediaStore.authority, ops);
			}
		} catch (Exception ex) {
			logger.error("upgradeSignatures error", ex);
		} finally {
			CursorUtils.close(cursor);
		}
	}

	/**
	 * Wraps the whole batch in one transaction under mDbLock. The base class sends each operation
	 * back into this provider's insert, update or delete, which take the same lock again on this
	 * thread and run inside that transaction. Any failure rolls everything back and is rethrown as
	 * IllegalStateException. The result is null when the database cannot be opened.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
		verifyCaller();

		synchronized (mDbLock) {
			SupportSQLiteDatabase database = openWritableDb();
			if (database != null) {
				ContentProviderResult[] results = null;

				database.beginTransaction();
				try {
					results = super.applyBatch(operations);
					database.setTransactionSuccessful();
				} catch (Exception ex) {
					logger.error("applyBatch error", ex);
					throw new IllegalStateException("applyBatch error", ex);
				} finally {
					database.endTransaction();
				}

				return results;
			}
		}

		return null;
	}

	/**
	 * Lets through this app's own uid, one fixed package name given either as the calling package
	 * or among the uid's packages, any uid that includes the 'android' package or the listed
	 * alarm-clock package, and system-flagged packages named 'com.android.*'. Any other caller
	 * must pass the signature comparison with this app's uid, or gets IllegalStateException.
	 */
	public final void verifyCaller() {
		int callingUid = Binder.getCallingUid();
		if (callingUid == mOwnUid) {
			return;
		}

		if ("com.google.android.projection.gearhead".equals(getCallingPackage())) {
			return;
		}

		PackageManager packageManager = getContext().getPackageManager();
		List<String> packages = Arrays.asList(packageManager.getPackagesForUid(callingUid));
		if (packages.contains("com.google.android.projection.gearhead")) {
			return;
		}

		if (!packages.contains("android") && !packages.contains("com.valreVel.alarmClock")) {
			for (String packageName : packages) {
				if (packageName.startsWith("com.android.") && isSystemPackage(packageManager, packageName)) {
					return;
				}
			}

			if (packageManager.checkSignatures(callingUid, mOwnUid) != PackageManager.SIGNATURE_MATCH) {
				throw new IllegalStateException("I'm sorry, Dave. I'm afraid I can't do that.");
			}
		}
	}

	/**
	 * FLAG_SYSTEM decides system status; a package that is not installed counts as non-system.
	 */
	private static boolean isSystemPackage(PackageManager packageManager, String packageName) {
		try {
			return (packageManager.getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0;
		} catch (PackageManager.NameNotFoundException ex) {
			return false;
		}
	}

	/**
	 * Inserts every element through insertMediaRow in one transaction and counts the non-null
	 * results, so a row whose insert returns -1 is skipped, not fatal. Any exception rolls back
	 * the whole batch and returns 0. Notifications go out before the transaction ends, and Media
	 * inserts also notify composers, folders and genres, since those rows may have been created.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] contentValues) {
		verifyCaller();

		synchronized (mDbLock) {
			SupportSQLiteDatabase database = openWritableDb();
			if (database != null) {
				database.beginTransaction();

				int rowsAffected;
				try {
					rowsAffected = 0;
					for (int i = 0; i < contentValues.length; ++i) {
						if (insertMediaRow(database, uri, contentValues[i]) != null) {
							++rowsAffected;
						}
					}

					database.setTransactionSuccessful();

					if (rowsAffected > 0) {
						notifyUri(uri);

						if (NGMediaStore.Media.contentUri.equals(uri)) {
							notifyUri(NGMediaStore.Composers.contentUri);
							notifyUri(NGMediaStore.Folders.contentUri);
							notifyUri(NGMediaStore.Genres.contentUri);
						}
					}
				} catch (Exception ex) {
					logger.error("NGMediaProvider", "bulkInsert error", ex);

					return 0;
				} finally {
					database.endTransaction();
				}

				return rowsAffected;
			}
		}

		return 0;
	}

	/**
	 * Runs on the worker 2 s after an update that touched tag fields. For each matched MediaInfo
	 * row, the changed fields are mirrored to the user's cloud media document unless the request
	 * came from the cloud. Local-source rows with a LocalPath then get the tags written into the
	 * file. If title, artist, album or track changed the signature, the new one is written to
	 * Media and Collection_Media.
	 */
	public final void writeMetadataBatch(Context context, UpdateRequest request) {
		String where = request.selection;
		// Without a cloud media collection, rows with no LocalPath are filtered out in SQL, since
		// they would be skipped below anyway. With one, they are kept so their edits can still be
		// mirrored. An empty selection is left as it is.
		String selection = !TextUtils.isEmpty(where) && mMediaQueryRef == null ? where + " AND LocalPath IS NOT NULL" : where;
		Cursor cursor = queryTable("MediaInfo",
			new String[]{ "_id", "LocalPath", "Title", "ArtistName", "AlbumName", "TrackNumber", "Signature", "SourceType" },
			selection, request.selectionArgs, null, null, null);
		if (cursor == null) {
			return;
		}

		ContentValues values = request.values;
		try {
			if (cursor.getCount() <= 0) {
				return;
			}

			ArrayList<ContentProviderOperation> ops = new ArrayList<>();
			while (cursor.moveToNext()) {
				String signature = cursor.getString(6);

				// mirror the user's edits to the cloud unless they came from there
				if (mMediaQueryRef != null && !values.containsKey("FromCloud")) {
					// The document is keyed by the row's current signature, and merge mode leaves
					// cloud fields not named in the map untouched.
					HashMap<String, Object> map = new HashMap<>();
					if (values.containsKey("Title")) {
						map.put("t", values.getAsString("Title"));
					}
					if (values.containsKey("ArtistName")) {
						map.put("ar", values.getAsString("ArtistName"));
					}
					if (values.containsKey("AlbumName")) {
						map.put("al", values.getAsString("AlbumName"));
					}
					if (values.containsKey("AlbumArtistName")) {
						map.put("aa", values.getAsString("AlbumArtistName"));
					}
					if (values.containsKey("ComposerName")) {
						map.put("c", values.getAsString("ComposerName"));
					}
					if (values.containsKey("GenreName")) {
						map.put("g", values.getAsString("GenreName"));
					}
					if (values.containsKey("TrackNumber")) {
						// TrackNumber, Year and UserRating are sent as integers and PlayCount as a
						// long, matching the getLong reads in mMediaListener.
						map.put("tr", values.getAsInteger("TrackNumber"));
					}
					if (values.containsKey("Year")) {
						map.put("y", values.getAsInteger("Year"));
					}
					if (values.containsKey("UserRating")) {
						map.put("r", values.getAsInteger("UserRating"));
					}
					if (values.containsKey("PlayCount")) {
						map.put("pc", values.getAsLong("PlayCount"));
					}
					if (map.size() > 0) {
						mMediaQueryRef.document(signature).set(map, SetOptions.merge()).addOnCompleteListener(new OnCompleteListener() {
							@Override
							public void onComplete(Task task) {
								if (!task.isSuccessful()) {
									logger.error("error saving metadata to cloud", task.getException());
								}
							}
						});
					}
				}

				// play count updates are not written into the file tags
				if (values.containsKey("PlayCount") && values.size() == 2) {
					continue;
				}

				// Only rows from the local source have files this code can edit.
				if (cursor.getInt(7) != NGMediaStore.SourceType.Local.getValue()) {
					continue;
				}

				if (cursor.isNull(1)) {
					continue;
				}

				long id = cursor.getLong(0);
				String path = cursor.getString(1);
				String title = cursor.getString(2);
				String artistName = cursor.getString(3);
				String albumName = cursor.getString(4);
				// Starts from the stored track number without its disc part; a new TrackNumber
				// below replaces it.
				long trackNum = !cursor.isNull(5) ? cursor.getLong(5) % 1000 : 0;

				TagEditor editor = new TagEditor();
				try {
					editor.open(path);
					if (values.containsKey("Title")) {
						title = values.getAsString("Title");
						editor.setTitle(title);
					}
					if (values.containsKey("ArtistName")) {
						artistName = values.getAsString("ArtistName");
						editor.setArtist(artistName);
					}
					if (values.containsKey("AlbumName")) {
						albumName = values.getAsString("AlbumName");
						editor.setAlbum(albumName);
					}
					if (values.containsKey("AlbumArtistName")) {
						editor.setAlbumArtist(values.getAsString("AlbumArtistName"));
					}
					if (values.containsKey("ComposerName")) {
						editor.setComposer(values.getAsString("ComposerName"));
					}
					if (values.containsKey("GenreName")) {
						editor.setGenre(values.getAsString("GenreName"));
					}
					if (values.containsKey("TrackNumber")) {
						// TrackNumber holds the disc number in its thousands
						int trackNumber = values.getAsInteger("TrackNumber");
						// Example: 2005 gives track 5 and disc 2, and the signature uses 5.
						trackNum = trackNumber % 1000;
						editor.setTrackNumber(trackNumber % 1000);
						editor.setDiscNumber(trackNumber / 1000);
					}
					if (values.containsKey("Year")) {
						editor.setYear(values.getAsInteger("Year"));
					}
					if (values.containsKey("UserRating")) {
						editor.setRating(values.getAsInteger("UserRating"));
					}

					if (!editor.save()) {
						logger.warn("error writing metadata to " + path);
					} else {
						logger.info("wrote metadata to " + path);

						// Same 'A|title|artist|album|track' recipe as upgradeSignatures, using new
						// values where given and stored ones otherwise. It is computed only after
						// the file was saved, so a failed save keeps the old signature.
						String signatureNew = BytesCipher.hashBytes(("A|" + title.toLowerCase() + "|" + (TextUtils.isEmpty(artistName) ? "<unknown>" : artistName.toLowerCase()) + "|" + (TextUtils.isEmpty(albumName) ? "<unknown>" : albumName.toLowerCase()) + "|" + String.valueOf(trackNum)).getBytes("UTF-8"));
						if (!signatureNew.equals(signature)) {
							ops.add(ContentProviderOperation.newUpdate(NGMediaStore.Media.getItemUri(id))
								.withValue("Signature", signatureNew)
								.build());
							ops.add(ContentProviderOperation.newUpdate(NGMediaStore.Collection2.Members.contentUri)
								.withSelection("Signature=?", new String[]{ signature })
								.withValue("Signature", signatureNew)
								.build());
						}
					}
				} catch (Exception ex) {
					logger.error("error writing metadata to " + path, ex);
				} finally {
					editor.close();
				}
			}

			if (ops.size() > 0) {
				try {
					// Sent through the resolver, so all signature changes for this request commit
					// together in this provider's applyBatch.
					context.getContentResolver().applyBatch(NGMediaStore.authority, ops);
				} catch (Exception ex) {
					logger.error("error applying batch signature updates", ex);
				}
			}
		} finally {
			CursorUtils.close(cursor);
		}
	}

	/**
	 * Deletes that come through the resolver pass keepCloudCopy false, so deleted playlists are
	 * also removed or marked trashed in the cloud.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return delete(uri, selection, selectionArgs, false);
	}

	/**
	 * Does nothing until both the device count is known and a scan has finished; each of those
	 * events calls it. With more than one device it attaches live playlist and media listeners
	 * once. With one device it runs a one-time restore of media metadata and of playlists, each
	 * guarded by a stored flag that is set before the request.
	 */
	public final void updateUserConnectionsListener() {
		Integer deviceCount = mUserDeviceCount;
		if (deviceCount == null || !mMediaScannerHasRun) {
			return;
		}

		if (deviceCount > 1) {
			// several devices: keep listening for changes
			if (App.isClassicBuild) {
				if (mQueriesListener == null) {
					mQueriesListener = mQueryRef.addSnapshotListener(mPlaylistsListener);
				}
			} else if (!mAddedPlaylistsChildListener) {
				mQuery.addChildEventListener(mPlaylistsChildListener);
				mAddedPlaylistsChildListener = true;
			}

			CollectionReference mediaRef = mMediaQueryRef;
			if (mediaRef != null && mMediaQueryListener == null) {
				mMediaQueryListener = mediaRef.addSnapshotListener(mMediaListener);
			}
		} else {
			// single device: restore once from the cloud
			Context context = getContext();

			if (mMediaQueryRef != null && !SettingsStore.getBoolean(context, "RestoredMediaMetadata", false)) {
				SettingsStore.putBoolean(context, "RestoredMediaMetadata", true);

				// The fetched snapshot goes through the same handler as live updates, so restored
				// metadata is applied as FromCloud updates.
				mMediaQueryRef.get().addOnCompleteListener(new OnCompleteListener() {
					@Override
					public void onComplete(Task task) {
						if (task.isSuccessful()) {
							mMediaListener.onEvent((QuerySnapshot) task.getResult(), null);
						} else {
							logger.error("media get error", task.getException());
						}
					}
				});
			}

			if (!SettingsStore.getBoolean(context, "RestoredCloudPlaylists", false)) {
				SettingsStore.putBoolean(context, "RestoredCloudPlaylists", true);

				if (App.isClassicBuild) {
					mQueryRef.get().addOnCompleteListener(new OnCompleteListener() {
						@Override
						public void onComplete(Task task) {
							if (task.isSuccessful()) {
								// The fetched playlists go through the live listener, which also
								// clears mCloudActive and schedules the upload of unlinked local
								// playlists.
								mPlaylistsListener.onEvent((QuerySnapshot) task.getResult(), null);
							} else {
								logger.error("playlists get error", task.getException());
							}
						}
					});
				} else {
					// A single read through mPlaylistsValueListener, which queues syncs for every
					// child and then the upload of unlinked playlists.
					mQuery.addListenerForSingleValueEvent(mPlaylistsValueListener);
				}
			}
		}
	}

	/**
	 * Returns the album id keyed by lower-cased name plus artist id, inserting a row on a cache
	 * miss. Empty names and alias names collapse to '<unknown>', with the localized SortName.
	 * Example: 'Unknown Album' by artist 12 gives key '<unknown>|12'. A failed insert returns -1
	 * and caches nothing, so the next call tries again. A new album also replaces the name-only
	 * cache entry for that name.
	 */
	public final long getOrCreateAlbum(SupportSQLiteDatabase db, String value, long artistId) {
		synchronized (mAlbumIdsByKey) {
			String unknownSortName;
			if (!TextUtils.isEmpty(value) && !mUnknownAlbumAliases.contains(value.toLowerCase())) {
				unknownSortName = null;
			} else {
				value = "<unknown>";
				unknownSortName = mUnknownAlbum;
			}

			String name = value.toLowerCase();
			String key = name + "|" + artistId;
			Long id = mAlbumIdsByKey.get(key);
			if (id == null) {
				String sortName = unknownSortName == null ? FormatUtils.toSortName(value) : unknownSortName;

				ContentValues values = new ContentValues();
				values.put("Name", value);
				values.put("SortName", sortName);
				values.put("ArtistId", artistId);
				values.put("DateAdded", System.currentTimeMillis());
				if (!"<unknown>".equals(value)) {
					values.put("Flags", STANDARD_ALBUM_FLAGS);
				}

				long rowId = db.insert("Albums", 0, values);
				if (rowId == -1) {
					logger.warn("NGMediaProvider", "error inserting album: " + key);
				} else {
					mAlbumIdsByKey.put(key, rowId);
					synchronized (mAlbumIdsByName) {
						mAlbumIdsByName.put(name, rowId);
					}
					notifyUri(NGMediaStore.Albums.contentUri);
				}

				return rowId;
			}

			return id;
		}
	}

	/**
	 * Returns the artist id for a lower-cased name, inserting a row on a cache miss. Empty names
	 * and aliases such as 'Artist' map to '<unknown>'. A new row notifies the album-artists URI; a
	 * failed insert returns -1 and caches nothing.
	 */
	public final long getOrCreateArtist(SupportSQLiteDatabase db, String value) {
		synchronized (mArtistIds) {
			String unknownSortName;
			if (!TextUtils.isEmpty(value) && !mUnknownArtistAliases.contains(value.toLowerCase())) {
				unknownSortName = null;
			} else {
				value = "<unknown>";
				unknownSortName = mUnknownArtist;
			}

			String key = value.toLowerCase();
			Long id = mArtistIds.get(key);
			if (id == null) {
				String sortName = unknownSortName == null ? FormatUtils.toSortName(value) : unknownSortName;

				ContentValues values = new ContentValues();
				values.put("Name", value);
				values.put("SortName", sortName);
				values.put("DateAdded", System.currentTimeMillis());
				if (!"<unknown>".equals(value)) {
					values.put("Flags", STANDARD_ALBUM_FLAGS);
				}

				long rowId = db.insert("Artists", 0, values);
				if (rowId == -1) {
					logger.warn("error inserting artist: " + value);
				} else {
					mArtistIds.put(key, rowId);
					notifyUri(NGMediaStore.Artists.albumArtistsUri);
				}

				return rowId;
			}

			return id;
		}
	}

	/**
	 * Checks the caller, then reports no MIME type for any URI.
	 */
	@Override
	public String getType(Uri uri) {
		verifyCaller();

		return null;
	}

	/**
	 * Same lookup and insert as getOrCreateArtist, for composers. Composer rows get no Flags, and
	 * a new row notifies the composers URI.
	 */
	public final long getOrCreateComposer(SupportSQLiteDatabase db, String value) {
		synchronized (mComposerIds) {
			String unknownSortName;
			if (!TextUtils.isEmpty(value) && !mUnknownComposerAliases.contains(value.toLowerCase())) {
				unknownSortName = null;
			} else {
				value = "<unknown>";
				unknownSortName = mUnknownComposer;
			}

			String key = value.toLowerCase();
			Long id = mComposerIds.get(key);
			if (id == null) {
				String sortName = unknownSortName == null ? FormatUtils.toSortName(value) : unknownSortName;

				ContentValues values = new ContentValues();
				values.put("Name", value);
				values.put("SortName", sortName);
				values.put("DateAdded", System.currentTimeMillis());

				long rowId = db.insert("Composers", 0, values);
				if (rowId == -1) {
					logger.warn("error inserting composer: " + value);
				} else {
					mComposerIds.put(key, rowId);
					notifyUri(NGMediaStore.Composers.contentUri);
				}

				return rowId;
			}

			return id;
		}
	}

	/**
	 * Same lookup and insert for genres. Genre rows get no Flags and no notification here; the
	 * Media notifications in insert, bulkInsert and delete cover genres.
	 */
	public final long getOrCreateGenre(SupportSQLiteDatabase db, String value) {
		synchronized (mGenreIds) {
			String unknownSortName;
			if (!TextUtils.isEmpty(value) && !mUnknownGenreAliases.contains(value.toLowerCase())) {
				unknownSortName = null;
			} else {
				value = "<unknown>";
				unknownSortName = mUnknownGenre;
			}

			String key = value.toLowerCase();
			Long id = mGenreIds.get(key);
			if (id == null) {
				String sortName = unknownSortName == null ? FormatUtils.toSortName(value) : unknownSortName;

				ContentValues values = new ContentValues();
				values.put("Name", value);
				values.put("SortName", sortName);
				values.put("DateAdded", System.currentTimeMillis());

				long rowId = db.insert("Genres", 0, values);
				if (rowId == -1) {
					logger.warn("error inserting genre: " + value);
				} else {
					mGenreIds.put(key, rowId);
				}

				return rowId;
			}

			return id;
		}
	}

	/**
	 * Inserts a single row under mDbLock. It runs in a transaction only when reached from
	 * applyBatch. Any error is logged and gives null, and only a successful insert notifies the
	 * URI.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		verifyCaller();

		synchronized (mDbLock) {
			SupportSQLiteDatabase database = openWritableDb();
			if (database != null) {
				try {
					Uri resultUri = insertMediaRow(database, uri, values);
					if (resultUri != null) {
						notifyUri(uri);
					}

					return resultUri;
				} catch (Exception ex) {
					logger.error("NGMediaProvider", "insert error", ex);

					return null;
				}
			}
		}

		return null;
	}

	/**
	 * Copies the boxed ids into a long array and broadcasts them; a null or empty list sends
	 * nothing.
	 */
	public final void deleteMediaIds(ArrayList<Long> list) {
		if (list != null && list.size() != 0) {
			long[] mediaIds = new long[list.size()];
			for (int i = 0; i < list.size(); i++) {
				mediaIds[i] = list.get(i);
			}

			broadcastMediaDeleted(mediaIds);
		}
	}

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this app's process get the removed
	 * ids.
	 */
	public final void broadcastMediaDeleted(long[] ids) {
		if (ids != null && ids.length != 0) {
			Intent intent = new Intent("com.valreVel.action.MEDIA_DELETED");
			intent.putExtra("MediaIds", ids);
			mLocalBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * First repairs moved files and lists missing ones, which are only logged, not deleted. Then
	 * it deletes folder rows matching 'FolderCount=0 AND MediaCount=0' until none remain, because
	 * deleting one batch can make more rows match. Albums no Media row references go before
	 * artists, so an artist held only by a just-deleted album is removed in the same run, together
	 * with unreferenced genres and composers.
	 */
	public final void cleanupOrphans() {
		ArrayList<Long> mediaIds = findMissingMediaIds();
		if (mediaIds != null && mediaIds.size() > 0) {
			logger.info("ignoring " + mediaIds.size() + " missing media items");
		}

		int totalFolderCount = 0;
		while (true) {
			ArrayList<Long> list = queryIds("FolderInfo", "FolderCount=0 AND MediaCount=0");
			// A null id list ends the loop; queryIds returns null when no rows match.
			String ids = QueryIds.toIdList(list);
			if (ids == null) {
				break;
			}
			totalFolderCount += list.size();
			runTransaction(new DeleteFolder(this, "folder cleanup", ids));
		}

		if (totalFolderCount > 0) {
			logger.info("deleted " + totalFolderCount + " folder records");
			notifyUri(NGMediaStore.Folders.contentUri);
		}

		String albumIds = QueryIds.toIdList(findUnreferencedIds("Media", "Albums", "AlbumId"));
		if (albumIds != null) {
			runTransaction(new DeleteAlbum(this, "metadata cleanup", albumIds));
		}

		String artistIds = QueryIds.toIdList(findOrphanArtistIds());
		String genreIds = QueryIds.toIdList(findUnreferencedIds("Media", "Genres", "GenreId"));
		String composerIds = QueryIds.toIdList(findUnreferencedIds("Media", "Composers", "ComposerId"));

		if (artistIds == null && genreIds == null && composerIds == null) {
			return;
		}

		runTransaction(new DeleteArtistsGenresComposers(this, "metadata cleanup", artistIds, genreIds, composerIds));
	}

	/**
	 * Deletes rows from the target table. Collection deletes first send the cloud copies to
	 * deleteCloudPlaylistsFor unless keepCloudCopy is set, and a source delete gathers its media
	 * ids first. Afterwards, folder deletes clear the folder cache. Media and source deletes
	 * broadcast removed ids, refresh the smart collections, genres and composers, and schedule
	 * orphan cleanup 100 ms later. Collection deletes restart offline caching when a cloud is
	 * linked.
	 */
	public int delete(Uri uri, String selection, String[] selectionArgs, boolean keepCloudCopy) {
		verifyCaller();

		int match = sUriMatcher.match(uri);
		long[] removedIds;
		int rowsAffected;

		synchronized (mDbLock) {
			SupportSQLiteDatabase database = openWritableDb();
			if (database == null) {
				return 0;
			}

			QueryTarget target = buildQueryTarget(uri, match, selection);

			if (match == COLLECTIONS || match == COLLECTION_ID) {
				// Runs before the delete, while the rows can still be read for their RemoteId and
				// Name.
				deleteCloudPlaylistsFor(database, target, selectionArgs, keepCloudCopy);
				removedIds = null;
			} else if (match == SOURCE_ID) {
				removedIds = findMediaIdsBySource(Long.parseLong(uri.getPathSegments().get(1)));
			} else {
				removedIds = null;
			}

			rowsAffected = database.delete(target.table, target.selection, selectionArgs);
			if (rowsAffected != 0 && (match == FOLDERS || match == FOLDER_ID)) {
				synchronized (mFolderIdCache) {
					mFolderIdCache.clear();
				}
			}
		}

		if (rowsAffected > 0) {
			notifyUri(uri);

			if (match != MEDIA && match != MEDIA_ID) {
				if (match == COLLECTIONS || match == COLLECTION_ID) {
					if (SettingsUtils.isAnyCloudLinked(getContext())) {
						mMainHandler.removeMessages(MSG_CACHE_OFFLINE_SONGS);
						mMainHandler.sendEmptyMessageDelayed(MSG_CACHE_OFFLINE_SONGS, 1000);
					}

					return rowsAffected;
				}

				if (match != SOURCE_ID) {
					return rowsAffected;
				}
			}

			if (match == MEDIA_ID) {
				broadcastMediaDeleted(new long[]{ Long.valueOf(uri.getPathSegments().get(1)) });
			} else if (match == SOURCE_ID) {
				notifyUri(NGMediaStore.Media.contentUri);
				broadcastMediaDeleted(removedIds);
			}

			for (int i = 0; i < specialCollectionIds.length; ++i) {
				notifyUri(NGMediaStore.Collection2.Members.getItemUri(specialCollectionIds[i]));
			}

			notifyUri(NGMediaStore.Genres.contentUri);
			notifyUri(NGMediaStore.Composers.contentUri);

			mWorkerHandler.removeMessages(MSG_CLEANUP_ORPHANS);
			mWorkerHandler.sendEmptyMessageDelayed(MSG_CLEANUP_ORPHANS, 100);
		}

		return rowsAffected;
	}

	/**
	 * For each collection the target selects: if it has a RemoteId and keepCloudCopy is false, the
	 * cloud copy is marked trashed while a live playlist listener is attached, so other devices
	 * delete their copy in syncCloudPlaylist, and is deleted outright otherwise. Then the
	 * playlist's m3u file, named from its sanitized Name, is removed from the playlist folder.
	 */
	public final void deleteCloudPlaylistsFor(SupportSQLiteDatabase database, QueryTarget target, String[] selectionArgs, boolean keepCloudCopy) {
		File playlistDir = MediaStoreHelper.getPlaylistFolder(getContext());

		Cursor cursor = null;
		try {
			cursor = database.query(SupportSQLiteQueryBuilder.builder(target.table)
				.columns(new String[]{ "RemoteId", "Name" })
				.selection(target.selection, selectionArgs)
				.create());
			while (cursor != null && cursor.moveToNext()) {
				if (!cursor.isNull(0) && !keepCloudCopy) {
					// remove cloud playlist
					final String playlistId = cursor.getString(0);
					if (App.isClassicBuild) {
						CollectionReference playlistsRef = mQueryRef;
						if (playlistsRef != null) {
							if (mQueriesListener != null) {
								HashMap<String, Object> data = new HashMap<>();
								data.put("trashed", Boolean.TRUE);

								mQueryRef.document(playlistId)
									.set(data)
									.addOnCompleteListener(new OnCompleteListener() {
										@Override
										public void onComplete(Task task) {
											if (task.isSuccessful()) {
												logger.info("cloud playlist trashed: " + playlistId);
											} else {
												logger.error("error trashing cloud playlist " + playlistId, task.getException());
											}
										}
									});
							} else {
								playlistsRef.document(playlistId)
									.delete()
									.addOnCompleteListener(new OnCompleteListener() {
										@Override
										public void onComplete(Task task) {
											if (task.isSuccessful()) {
												logger.info("cloud playlist removed: " + playlistId);
											} else {
												logger.error("error removing cloud playlist " + playlistId, task.getException());
											}
										}
									});
							}
						}
					} else {
						DatabaseReference rootRef = mRootRef;
						if (rootRef != null) {
							DatabaseReference playlistRef = rootRef.child("playlists").child(playlistId);
							if (mAddedPlaylistsChildListener) {
								HashMap<String, Object> data = new HashMap<>();
								// In the Realtime Database, setting a child to null in
								// updateChildren deletes it, so only the trashed flag is left
								// under the key.
								data.put("dateModified", null);
								data.put("dateCreated", null);
								data.put("trashed", Boolean.TRUE);
								data.put("items", null);
								data.put("name", null);
								playlistRef.updateChildren(data, new DatabaseReference.CompletionListener() {
									@Override
									public void onComplete(DatabaseError error, DatabaseReference reference) {
										if (error == null) {
											logger.info("cloud playlist trashed: " + playlistId);
										} else {
											logger.error("error trashing cloud playlist " + playlistId, error.toException());
										}
									}
								});
							} else {
								playlistRef.removeValue(new DatabaseReference.CompletionListener() {
									@Override
									public void onComplete(DatabaseError error, DatabaseReference reference) {
										if (error == null) {
											logger.info("cloud playlist removed: " + playlistId);
										} else {
											logger.error("error removing cloud playlist " + playlistId, error.toException());
										}
									}
								});
							}
						}
					}
				}

				// remove m3u playlist
				String name = cursor.getString(1);
				File file = new File(playlistDir, FileUtils.sanitizeName(name) + ".m3u");
				if (file.exists()) {
					file.delete();
				}
			}
		} catch (Exception ex) {
			logger.error("error deleting m3u file", ex);
		} finally {
			CursorUtils.close(cursor);
		}
	}

	/**
	 * Runs a raw query built from a caller's builder, for joins that queryTable cannot express.
	 * Any error is logged and gives null.
	 */
	public final Cursor queryWithBuilder(SQLiteQueryBuilder builder, String[] projection, String where, String[] whereArgs, String groupBy, String having, String sortOrder) {
		synchronized (mDbLock) {
			SupportSQLiteDatabase database = openReadableDb();
			if (database != null) {
				try {
					return database.query(
						builder.buildQuery(projection, where, groupBy, having, sortOrder, null),
						whereArgs != null ? whereArgs : new String[0]);
				} catch (Exception ex) {
					logger.error("query error", ex);

					return null;
				}
			}
		}

		return null;
	}

	/**
	 * Creates the worker thread and both handlers, registers with EventBus, loads the unknown
	 * names and aliases, builds the album projection map, registers receivers and hooks
	 * FirebaseAuth. The name caches are not built here but on the first openDatabase.
	 */
	@Override
	public boolean onCreate() {
		Context context = getContext();
		mOwnUid = android.os.Process.myUid();

		HandlerThread thread = new HandlerThread("NGMediaProvider");
		thread.start();
		mWorkerHandler = new Handler(thread.getLooper(), mAsyncCallback);
		mMainHandler = new Handler(mAsyncCallback);

		EventBus.getDefault().register(this);

		mUnknownAlbum = context.getString(com.valreVel.cloudPlayerPro.R.string.unknown_album);
		mUnknownArtist = context.getString(com.valreVel.cloudPlayerPro.R.string.unknown_artist);
		mUnknownComposer = context.getString(com.valreVel.cloudPlayerPro.R.string.unknown_composer);
		mUnknownGenre = context.getString(com.valreVel.cloudPlayerPro.R.string.unknown_genre);

		mUnknownAlbumAliases = new ArrayList<>(Arrays.asList(new String[]{ "<unknown>", "unknown album", "unknown", "album", "mp3", "movies", "videos" }));
		mUnknownGenreAliases = new ArrayList<>(Arrays.asList(new String[]{ "<unknown>", "unknown", "unclassifiable" }));
		mUnknownArtistAliases = new ArrayList<>(Arrays.asList(new String[]{ "<unknown>", "unknown artist", "unknown", "artist" }));
		mUnknownComposerAliases = new ArrayList<>(Arrays.asList(new String[]{ "<unknown>", "unknown composer", "unknown", "composer" }));

		mAlbumsProjectionMap = new HashMap<>();
		mAlbumsProjectionMap.put("_id", "AlbumId AS _id");
		mAlbumsProjectionMap.put("DateAdded", "AlbumDateAdded AS DateAdded");
		mAlbumsProjectionMap.put("AlbumName", "AlbumName");
		mAlbumsProjectionMap.put("SortAlbumName", "SortAlbumName");
		mAlbumsProjectionMap.put("ArtistId", "AlbumArtistId AS ArtistId");
		mAlbumsProjectionMap.put("ArtistName", "AlbumArtistName AS ArtistName");
		mAlbumsProjectionMap.put("SortArtistName", "SortAlbumArtistName AS SortArtistName");
		mAlbumsProjectionMap.put("MediaCount", "COUNT(*) AS MediaCount");
		mAlbumsProjectionMap.put("Year", "MAX(Year) AS Year");
		mAlbumsProjectionMap.put("ArtworkLocalPath", "AlbumArtworkLocalPath AS ArtworkLocalPath");
		mAlbumsProjectionMap.put("ArtworkVibrantColor", "AlbumArtworkVibrantColor AS ArtworkVibrantColor");
		mAlbumsProjectionMap.put("MaxSourceType", "MAX(SourceType) AS MaxSourceType");
		mAlbumsProjectionMap.put("Pinned", "AlbumPinned AS Pinned");

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.MEDIA_SCANNER_FINISHED");
		// MEDIA_SCANNER_FINISHED carries a file: data URI, and an intent with data only matches a
		// filter that declares its scheme.
		filter.setPriority(Integer.MAX_VALUE);
		filter.addDataScheme("file");
		ContextCompat.registerReceiver(context, mBroadcastReceiver, filter, 4);

		if (App.isClassicBuild) {
			IntentFilter usbFilter = new IntentFilter();
			usbFilter.addAction("android.hardware.usb.action.USB_STATE");
			usbFilter.addAction("android.provider.action.MTP_SESSION_END");
			ContextCompat.registerReceiver(context, mBroadcastReceiver, usbFilter, 4);
		}

		IntentFilter localFilter = new IntentFilter();
		localFilter.addAction("com.valreVel.action.RESET_DATABASE");
		localFilter.addAction("com.valreVel.action.REMOVE_LOCAL_MEDIA");
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, localFilter);

		mCollectionSyncs = new LongSparseArray<>();

		FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
		// A user already signed in at start-up sets up sync without sending a verification email.
		if ((mCurrentUser = firebaseAuth.getCurrentUser()) != null) {
			updateAuthState(false);
		}
		firebaseAuth.addAuthStateListener(new FirebaseAuth.AuthStateListener() {
			@Override
			public void onAuthStateChanged(FirebaseAuth auth) {
				FirebaseUser user = auth.getCurrentUser();
				// Compared by reference, so only a different user object counts as a change.
				if (mCurrentUser == user) {
					return;
				}

				mCurrentUser = user;
				if (mCurrentUser == null) {
					updateAuthState(true);
				} else {
					// Sign-in handling is debounced by 1 s on the main handler, while sign-out
					// tears sync down at once.
					mMainHandler.removeMessages(MSG_UPDATE_AUTH_STATE);
					mMainHandler.sendEmptyMessageDelayed(MSG_UPDATE_AUTH_STATE, 1000);
				}
			}
		});

		return true;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onScanCompletedEvent(MediaLibraryService.ScanCompletedEvent event) {
		logger.info("onScanCompletedEvent");

		// Completing a scan is one of the two conditions updateUserConnectionsListener waits for.
		mMediaScannerHasRun = true;
		updateUserConnectionsListener();
	}

	/**
	 * Checks the caller; no URI is served through this method, so the result is null.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		verifyCaller();

		return null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) {
		return openFile(uri, mode);
	}

	/**
	 * Serves two URI forms read-only. A URI starting with fileUriPrefix is turned into a file
	 * path, with '-N' appended when the file name has no '-', N being the large artwork size. A
	 * media/<id> URI opens that row's LocalPath. An empty path gives null, and
	 * FileNotFoundException from opening the file reaches the caller.
	 */
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeType, Bundle opts) throws FileNotFoundException {
		verifyCaller();

		String path = null;
		String uriString = uri.toString();
		String prefix = NGMediaStore.fileUriPrefix;
		if (uriString.startsWith(prefix)) {
			path = uriString.substring(prefix.length());
			if (!new File(path).getName().contains("-")) {
				path = String.format(Locale.US, "%s-%d", path, ArtworkUtils.Companion.getLargeArtworkSize(getContext()));
			}
		} else if (sUriMatcher.match(uri) == MEDIA_ID) {
			Cursor cursor = null;
			try {
				String selection = "_id=" + uri.getPathSegments().get(1);
				cursor = queryTable("Media", new String[]{ "LocalPath" }, selection, null, null, null, null);
				if (cursor != null && cursor.moveToNext()) {
					path = cursor.getString(0);
				}
			} catch (Exception e) {
				logger.error("error querying path for " + uri, e);
			} finally {
				CursorUtils.close(cursor);
			}
		}

		if (TextUtils.isEmpty(path)) {
			return null;
		}

		File file = new File(path);
		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

		return new AssetFileDescriptor(pfd, 0, file.length());
	}

	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeType, Bundle opts, CancellationSignal signal) throws FileNotFoundException {
		return openTypedAssetFile(uri, mimeType, opts);
	}

	/**
	 * Plain single-table query under mDbLock. Any failure, including an unopenable database, gives
	 * null.
	 */
	public final Cursor queryTable(String tableName, String[] projection, String where, String[] whereArgs, String groupBy, String having, String sortOrder) {
		synchronized (mDbLock) {
			SupportSQLiteDatabase database = openReadableDb();
			if (database != null) {
				try {
					return database.query(SupportSQLiteQueryBuilder.builder(tableName)
						.columns(projection)
						.selection(where, whereArgs)
						.groupBy(groupBy)
						.having(having)
						.orderBy(sortOrder)
						.create());
				} catch (Exception ex) {
					logger.error("query error", ex);

					return null;
				}
			}
		}

		return null;
	}

	/**
	 * The hashed platform ANDROID_ID serves as this device's key in the cloud connections lists.
	 */
	public final String getAndroidId() {
		return BytesCipher.hashString(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	/**
	 * Builds a SQLiteQueryBuilder from the match. List URIs read views, with Local* variants when
	 * localOnly=true, and id URIs add an _id clause. Composer and genre album lists aggregate
	 * MediaInfo through mAlbumsProjectionMap. Collection members join Collection_Media to
	 * MediaInfo on Signature, and negative collection ids are smart collections read straight from
	 * MediaInfo. The cursor watches the request URI for changes, or the album-artists URI; errors
	 * give null.
	 */
	@Override
	public Cursor query(Uri uri, String[] projectionIn, String selection, String[] selectionArgs, String sortOrderIn) {
		verifyCaller();

		Uri notificationUri = uri;
		String[] projection = projectionIn;
		String where = selection;
		String[] whereArgs = selectionArgs;
		String sortOrder = sortOrderIn;
		String groupBy = null;
		Context context = getContext();
		int match = sUriMatcher.match(uri);
		// 'limit' is passed through as the SQL LIMIT; the most-played collection replaces it.
		boolean localOnly = uri.getBooleanQueryParameter("localOnly", false);
		String limit = uri.getQueryParameter("limit");

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

		switch (match) {
			case MEDIA:
				builder.setTables("MediaInfo");
				break;
			case MEDIA_ID:
				builder.appendWhere("_id=" + uri.getPathSegments().get(1));
				builder.setTables("MediaInfo");
				break;
			case MEDIA_ID_ARTWORK:
				builder.setTables("Media INNER JOIN Artwork ON Media.ArtworkId = Artwork._id");
				builder.appendWhere("Media._id=" + uri.getPathSegments().get(1));
				break;
			case ARTISTS:
				builder.setTables(localOnly ? "LocalArtistInfo" : "ArtistInfo");
				break;
			case ARTISTS_ID:
				builder.appendWhere("_id=" + uri.getPathSegments().get(1));
				builder.setTables("Artists");
				break;
			case ALBUMARTISTS:
				builder.setTables(localOnly ? "LocalAlbumArtistInfo" : "AlbumArtistInfo");
				notificationUri = NGMediaStore.Artists.albumArtistsUri;
				break;
			case COMPOSERS:
				builder.setTables(localOnly ? "LocalComposerInfo" : "ComposerInfo");
				break;
			case COMPOSERS_ID:
				builder.appendWhere("_id=" + uri.getPathSegments().get(1));
				builder.setTables(localOnly ? "LocalComposerInfo" : "ComposerInfo");
				break;
			case COMPOSERS_ID_ALBUMS:
				builder.setTables("MediaInfo");
				builder.appendWhere("TYPE=2");
				if (localOnly) {
					builder.appendWhere(" AND LocalPath IS NOT NULL");
				}
				builder.appendWhere(" AND AlbumId IN (SELECT DISTINCT AlbumId FROM MediaInfo WHERE ComposerId=" + uri.getPathSegments().get(1) + ")");
				builder.setProjectionMap(mAlbumsProjectionMap);
				groupBy = "AlbumId";
				break;
			case ALBUMS:
				builder.setTables(localOnly ? "LocalAlbumInfo" : "AlbumInfo");
				break;
			case ALBUMS_ID:
				builder.appendWhere("_id=" + uri.getPathSegments().get(1));
				builder.setTables(localOnly ? "LocalAlbumInfo" : "AlbumInfo");
				break;
			case ALBUMS_ID_ARTWORK:
				builder.setTables("Albums INNER JOIN Artwork ON Albums.ArtworkId = Artwork._id");
				builder.appendWhere("Albums._id=" + uri.getPathSegments().get(1));
				break;
			case GENRES:
				builder.setTables(localOnly ? "LocalGenreInfo" : "GenreInfo");
				break;
			case GENRES_ID:
				builder.appendWhere("_id=" + uri.getPathSegments().get(1));
				builder.setTables(localOnly ? "LocalGenreInfo" : "GenreInfo");
				break;
			case GENRES_ID_ALBUMS:
				builder.setTables("MediaInfo");
				builder.appendWhere("TYPE=2");
				if (localOnly) {
					builder.appendWhere(" AND LocalPath IS NOT NULL");
				}
				builder.appendWhere(" AND AlbumId IN (SELECT DISTINCT AlbumId FROM MediaInfo WHERE GenreId=" + uri.getPathSegments().get(1) + ")");
				builder.setProjectionMap(mAlbumsProjectionMap);
				groupBy = "AlbumId";
				break;
			case ARTWORK:
				builder.setTables("Artwork");
				break;
			case ARTWORK_ID:
				builder.appendWhere("_id=" + uri.getPathSegments().get(1));
				builder.setTables("Artwork");
				break;
			case COLLECTIONS:
				builder.setTables("CollectionInfo");
				break;
			case COLLECTION_ID:
				builder.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
				builder.setTables("CollectionInfo");
				break;
			case COLLECTION_MEMBERS:
			case ALL_COLLECTION_MEMBERS: {
				Long collectionId;
				if (match == COLLECTION_MEMBERS) {
					collectionId = Long.parseLong(uri.getPathSegments().get(1));
				} else if (selection != null && selection.replace(" ", "").equals("CollectionId=?")) {
					// A selection of exactly 'CollectionId=?', spaces ignored, is lifted into
					// collectionId so the generic members URI can reach the smart-collection
					// branch. The caller's selection and args are then dropped.
					collectionId = Long.parseLong(selectionArgs[0]);
					where = null;
					whereArgs = null;
				} else {
					collectionId = null;
				}

				if (collectionId != null && collectionId < 0) {
					// smart collections are built directly from MediaInfo
					builder.setTables("MediaInfo");
					// MediaInfo has no separate membership id, so MediaId is renamed to _id in the
					// caller's array, or dropped when _id is also requested. Example: {_id,
					// MediaId, Title} becomes {_id, Title}.
					if (projectionIn != null) {
						int idIndex = -1;
						int mediaIdIndex = -1;
						for (int i = 0; i < projectionIn.length; i++) {
							if (projectionIn[i].equals("MediaId")) {
								mediaIdIndex = i;
							} else if (projectionIn[i].equals("_id")) {
								idIndex = i;
							}
						}
						if (mediaIdIndex != -1) {
							if (idIndex == -1) {
								projectionIn[mediaIdIndex] = "_id";
							} else {
								projection = new String[projectionIn.length - 1];
								int index = 0;
								for (int i = 0; i < projectionIn.length; i++) {
									if (i != mediaIdIndex) {
										projection[index] = projectionIn[i];
										index++;
									}
								}
							}
						}
					}

					if (collectionId == -2L) {
						// recently added: the last two weeks
						sortOrder = sortOrderIn == null ? "DateAdded DESC" : sortOrderIn;
						builder.appendWhere("Type=" + String.valueOf(NGMediaStore.MediaType.Audio.getValue()));
						// 1,209,600,000 ms is 14 × 86,400,000, the two weeks, counted back from
						// the current time.
						builder.appendWhere(" AND DateAdded > " + String.valueOf(System.currentTimeMillis() - 1209600000L));
					} else if (collectionId == -3L) {
						// most played
						limit = "25";
						// The limit of 25 replaces any limit from the URI; the sort order applies
						// only when the caller gave none.
						sortOrder = sortOrderIn == null ? "PlayCount DESC" : sortOrderIn;
						builder.appendWhere("PlayCount > 0");
					} else {
						if (collectionId != -4L) {
							throw new UnsupportedOperationException("unknown collectionId: " + collectionId);
						}
						// top rated
						sortOrder = sortOrderIn == null ? "UserRating DESC" : sortOrderIn;
						// Only ratings above 3 are included.
						builder.appendWhere("UserRating > 3");
					}
				} else {
					sortOrder = sortOrderIn == null ? "PlayOrder" : sortOrderIn;
					if (projectionIn != null) {
						for (int i = 0; i < projectionIn.length; i++) {
							if (projectionIn[i].equals("_id")) {
								// _id means the membership row id and MediaId the media row id.
								// Both names are qualified to avoid ambiguity in the join, and the
								// caller's array is edited in place.
								projectionIn[i] = "Collection_Media._id AS _id";
							} else if (projectionIn[i].equals("MediaId")) {
								projectionIn[i] = "MediaInfo._id AS MediaId";
							}
						}
					}
					if (where != null) {
						where = where.replace("_id", "Collection_Media._id");
					}
					builder.setTables("Collection_Media, MediaInfo");
					builder.appendWhere("MediaInfo.Signature = Collection_Media.Signature");
					if (collectionId != null) {
						builder.appendWhere(" AND CollectionId = " + collectionId);
					}
				}
				break;
			}
			case COLLECTION_ARTWORK:
				builder.setTables("Collections INNER JOIN Artwork ON Collections.ArtworkId = Artwork._id");
				builder.appendWhere("Collections._id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
				break;
			case FOLDERS:
				builder.setTables("FolderInfo");
				break;
			case FOLDER_ID:
				builder.appendWhere("_id=" + uri.getPathSegments().get(1));
				builder.setTables("FolderInfo");
				break;
			case SOURCES:
				builder.setTables("Sources");
				break;
			case SOURCE_ID:
				builder.appendWhere("_id=" + uri.getPathSegments().get(1));
				builder.setTables("Sources");
				break;
			default:
				throw new UnsupportedOperationException("unknown table: " + uri);
		}

		Cursor cursor = null;
		try {
			synchronized (mDbLock) {
				SupportSQLiteDatabase db = openReadableDb();
				if (db != null) {
					// A FOLDER_ID query asking only for Path is answered by walking the parent
					// chain instead of running SQL.
					if (match == FOLDER_ID && projection != null && projection.length == 1 && "Path".equals(projection[0])) {
						cursor = folderPathCursor(db, Long.valueOf(uri.getPathSegments().get(1)));
					} else {
						cursor = db.query(builder.buildQuery(projection, where, groupBy, null, sortOrder, limit),
							whereArgs == null ? new String[0] : whereArgs);
					}

					if (cursor != null) {
						// The cursor watches notificationUri, which notifyUri calls elsewhere
						// trigger.
						cursor.setNotificationUri(context.getContentResolver(), notificationUri);
					}
				}

				return cursor;
			}
		} catch (Exception ex) {
			logger.error("query error", ex);
		}

		return cursor;
	}

	/**
	 * Keys are the stored Name plus '|' plus ArtistId in a case-insensitive map, so they match the
	 * lower-cased keys getOrCreateAlbum builds. Duplicate keys keep the last row read.
	 */
	public final TreeMap<String, Long> buildAlbumKeyMap(SupportSQLiteDatabase db) {
		TreeMap<String, Long> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		Cursor cursor = db.query(SupportSQLiteQueryBuilder
			.builder("Albums")
			.columns(new String[]{ "_id", "Name", "ArtistId" })
			.create());
		if (cursor == null) {
			logger.warn("failed to get albums table data");

			return map;
		}

		try {
			int idColumn = cursor.getColumnIndex("_id");
			int nameColumn = cursor.getColumnIndex("Name");
			int artistIdColumn = cursor.getColumnIndex("ArtistId");
			while (cursor.moveToNext()) {
				long id = cursor.getLong(idColumn);
				map.put(cursor.getString(nameColumn) + "|" + cursor.getLong(artistIdColumn), id);
			}
		} finally {
			cursor.close();
		}

		return map;
	}

	/**
	 * An artist is an orphan only when neither a Media row nor an Albums row points at it, so
	 * album artists without tracks of their own are kept.
	 */
	public final ArrayList<Long> findOrphanArtistIds() {
		return queryIds("Artists",
			"NOT EXISTS (SELECT 1 FROM Media WHERE Media.ArtistId=Artists._id) AND NOT EXISTS (SELECT 1 FROM Albums WHERE Albums.ArtistId=Artists._id)");
	}

	/**
	 * Opens through the helper. On the first call, or after resetDatabase nulls mAlbumIdsByKey, it
	 * registers the media observer and builds all five name caches from the same database. Any
	 * exception gives null, which callers treat as the database being unavailable.
	 */
	public final SupportSQLiteDatabase openDatabase(boolean write) {
		try {
			SupportSQLiteDatabase db;
			if (write) {
				db = openDatabaseHelper().getWritableDatabase();
			} else {
				db = openDatabaseHelper().getReadableDatabase();
			}

			// build the lookup caches on first use
			if (mAlbumIdsByKey == null) {
				registerMediaObserver();

				mAlbumIdsByKey = buildAlbumKeyMap(db);
				mAlbumIdsByName = buildNameMap(db, "Albums");
				mArtistIds = buildNameMap(db, "Artists");
				mComposerIds = buildNameMap(db, "Composers");
				mGenreIds = buildNameMap(db, "Genres");
			}

			return db;
		} catch (Exception ex) {
			logger.error("error getting database", ex);

			return null;
		}
	}

	/**
	 * Returns null both on failure and when no rows match, never an empty list; callers test for
	 * null only.
	 */
	public final ArrayList<Long> queryIds(String tableName, String whereClause) {
		Cursor cursor = queryTable(tableName, new String[]{ "_id" }, whereClause, null, null, null, null);
		if (cursor == null) {
			return null;
		}

		try {
			if (cursor.getCount() <= 0) {
				return null;
			}

			ArrayList<Long> list = new ArrayList<>();
			while (cursor.moveToNext()) {
				list.add(cursor.getLong(0));
			}

			return list;
		} finally {
			cursor.close();
		}
	}

	/**
	 * For Media, name columns become ids as in insert, but with album rules: album and album
	 * artist give an album under that artist; album alone reuses a same-name album or creates one
	 * under this update's artist or, failing that, under the first matched row's current artist.
	 * Updated rows then touch the smart collections, trigger artwork work, orphan cleanup and tag
	 * writing. For collections, SortName defaults to Name; other tables update as given.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		verifyCaller();

		int match = sUriMatcher.match(uri);
		int rowsAffected;

		synchronized (mDbLock) {
			SupportSQLiteDatabase database = openWritableDb();
			if (database == null) {
				return 0;
			}

			QueryTarget target = buildQueryTarget(uri, match, where);

			if (match == MEDIA || match == MEDIA_ID) {
				ContentValues data = new ContentValues(values);
				// FromCloud is removed only from the copy written to the table. The original
				// values keep it, and writeMetadataBatch checks it there.
				data.remove("FromCloud");

				String artistName = data.getAsString("ArtistName");
				data.remove("ArtistName");
				long artistId;
				// An empty or missing ArtistName leaves the artist as it is rather than setting
				// '<unknown>'.
				if (!TextUtils.isEmpty(artistName)) {
					artistId = getOrCreateArtist(database, artistName);
					if (artistId != -1) {
						data.put("ArtistId", artistId);
					}
				} else {
					artistId = -1;
				}

				String albumName = data.getAsString("AlbumName");
				data.remove("AlbumName");
				String albumArtist = data.getAsString("AlbumArtistName");
				data.remove("AlbumArtistName");
				long albumArtistId;
				long albumId;
				if (!TextUtils.isEmpty(albumName) && !TextUtils.isEmpty(albumArtist)) {
					albumArtistId = getOrCreateArtist(database, albumArtist);
					if (albumArtistId != -1) {
						albumId = getOrCreateAlbum(database, albumName, albumArtistId);
						if (albumId != -1) {
							data.put("AlbumId", albumId);
						}
					} else {
						albumId = -1;
					}
				} else if (!TextUtils.isEmpty(albumName)) {
					albumArtistId = -1;
					Long foundId;
					synchronized (mAlbumIdsByName) {
						foundId = mAlbumIdsByName.get(albumName.toLowerCase());
					}
					long ownerId = artistId;
					if (foundId == null && ownerId == -1) {
						// Without an artist in this update the album goes under the row's current artist.
						Cursor owner = database.query(SupportSQLiteQueryBuilder.builder("Media")
								.columns(new String[]{ "ArtistId" })
								.selection(target.selection, whereArgs)
								.limit("1")
								.create());
						try {
							if (owner.moveToFirst()) {
								ownerId = owner.getLong(0);
							}
						} finally {
							owner.close();
						}
					}
					albumId = foundId != null ? foundId : (ownerId != -1 ? getOrCreateAlbum(database, albumName, ownerId) : -1);
					if (albumId != -1) {
						data.put("AlbumId", albumId);
					}
				} else {
					albumArtistId = -1;
					albumId = -1;
				}

				if (data.containsKey("ComposerName")) {
					String composerName = data.getAsString("ComposerName");
					data.remove("ComposerName");
					long composerId = getOrCreateComposer(database, composerName);
					if (composerId != -1) {
						data.put("ComposerId", composerId);
					}
				}
				if (data.containsKey("GenreName")) {
					String genreName = data.getAsString("GenreName");
					data.remove("GenreName");
					long genreId = getOrCreateGenre(database, genreName);
					if (genreId != -1) {
						data.put("GenreId", genreId);
					}
				}

				applyFolderPath(database, data);

				rowsAffected = database.update(target.table, 0, data, target.selection, whereArgs);
				if (rowsAffected > 0) {
					if (data.containsKey("UserRating")) {
						// A rating change refreshes the top-rated smart collection (-4), and a
						// play-count change the most-played one (-3).
						touchCollectionById(database, -4L);
					}
					if (data.containsKey("PlayCount")) {
						touchCollectionById(database, -3L);
					}

					if (App.isClassicBuild && match == MEDIA_ID
						&& (data.containsKey("LastPlayDate") || data.containsKey("PlayCount") || data.containsKey("UserRating"))) {
						long mediaId = Long.parseLong(uri.getPathSegments().get(1));
						mWorkerHandler.sendMessage(mWorkerHandler.obtainMessage(MSG_REBUILD_PLAYLIST_WITH_PARCELABLE, new MediaLibraryService.ValuesEntry(mediaId, data)));
					}

					if (albumId != -1 || albumArtistId != -1 || artistId != -1) {
						ArtworkService.Companion.processAlbumsAndArtists(getContext());
					}

					if (hasMediaFields(values)) {
						for (String key : data.keySet()) {
							// Any written column ending in 'Id' (ArtistId, AlbumId, GenreId,
							// ComposerId, FolderId) may have left old rows unreferenced, so
							// cleanup is rescheduled for 1 s later.
							if (key.endsWith("Id")) {
								mWorkerHandler.removeMessages(MSG_CLEANUP_ORPHANS);
								mWorkerHandler.sendEmptyMessageDelayed(MSG_CLEANUP_ORPHANS, 1000);
								break;
							}
						}

						// The selection already includes any _id clause from the URI. Messages are
						// not deduplicated, so each update queues its own tag write, 2 s later.
						Message message = mWorkerHandler.obtainMessage(MSG_WRITE_METADATA, new UpdateRequest(target.selection, whereArgs, values));
						mWorkerHandler.sendMessageDelayed(message, 2000);
					}
				}
			} else if (match == COLLECTIONS || match == COLLECTION_ID) {
				ContentValues data = new ContentValues(values);
				if (!data.containsKey("SortName")) {
					String name = data.getAsString("Name");
					if (!TextUtils.isEmpty(name)) {
						data.put("SortName", name);
					}
				}
				Boolean fromCloud = data.getAsBoolean("FromCloud");
				data.remove("FromCloud");

				rowsAffected = database.update(target.table, 0, data, target.selection, whereArgs);
				// Only a COLLECTION_ID update that sets DateModified touches the collection. The
				// RemoteId updates in saveLocalPlaylistsToCloud go through COLLECTIONS without it
				// and trigger no new upload.
				if (rowsAffected != 0 && match == COLLECTION_ID && data.containsKey("DateModified")) {
					touchCollection(database, Long.parseLong(uri.getPathSegments().get(1)), fromCloud);
				}
			} else {
				rowsAffected = database.update(target.table, 0, values, target.selection, whereArgs);
			}
		}

		if (rowsAffected > 0) {
			if (values.containsKey("Pinned")) {
				mMainHandler.removeMessages(MSG_CACHE_OFFLINE_SONGS);
				mMainHandler.sendEmptyMessageDelayed(MSG_CACHE_OFFLINE_SONGS, 1000);
			}

			// Album-artist rows live in Artists, but observers listen on the album-artists URI, so
			// that URI is notified instead.
			notifyUri(match == ALBUMARTISTS ? NGMediaStore.Artists.albumArtistsUri : uri);
		}

		return rowsAffected;
	}

	/**
	 * Lists ids of tableName that no row of referencingTable points at. Example: ('Media',
	 * 'Genres', 'GenreId') gives 'NOT EXISTS (SELECT 1 FROM Media WHERE
	 * Media.GenreId=Genres._id)'.
	 */
	public final ArrayList<Long> findUnreferencedIds(String referencingTable, String tableName, String columnName) {
		return queryIds(tableName, String.format("NOT EXISTS (SELECT 1 FROM %s WHERE %s.%s=%s._id)", referencingTable, referencingTable, columnName, tableName));
	}

	/**
	 * Resolves a slash path one segment at a time from the root, reusing cached ids for known
	 * prefixes and inserting missing Folders rows, then returns the deepest id. Example:
	 * '/Music/Rock/' is trimmed to 'Music/Rock' and resolves cache keys 'music' then 'music/rock'.
	 * An empty trimmed path gives -1.
	 */
	public final long getOrCreateFolderId(SupportSQLiteDatabase db, String folderPath) {
		String path = folderPath;

		synchronized (mFolderIdCache) {
			if (folderPath.startsWith("/")) {
				path = folderPath.substring(1);
			}

			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}

			if (path.length() == 0) {
				return -1;
			}

			String prefix = "";
			String[] names = path.split("/");
			long parentId = -1;
			for (int i = 0; i < names.length; ++i) {
				String name = names[i];
				String cacheKey = prefix + name.toLowerCase();

				if (mFolderIdCache.containsKey(cacheKey)) {
					parentId = mFolderIdCache.get(cacheKey);
					prefix = cacheKey + "/";

					continue;
				}

				// Root folders are matched with LIKE, which SQLite compares case-insensitively for
				// ASCII; child folders need an exact '=' match under their parent.
				String whereClause = parentId != -1 ? "ParentId=? AND Name=?" : "ParentId IS NULL AND Name LIKE ?";
				String[] whereValues = parentId != -1 ? new String[]{ String.valueOf(parentId), name } : new String[]{ name };

				Cursor cursor = null;
				try {
					cursor = db.query(SupportSQLiteQueryBuilder.builder("Folders")
						.columns(new String[]{ "_id" })
						.selection(whereClause, whereValues)
						.create());
					if (cursor == null) {
						logger.warn("null cursor when querying folders");

						return -1;
					}

					if (cursor.getCount() == 0) {
						ContentValues values = new ContentValues();
						values.put("Name", name);
						if (parentId != -1) {
							values.put("ParentId", parentId);
						}

						parentId = db.insert("Folders", 0, values);
						// A failed insert returns -1, leaving the segments already resolved in the
						// cache.
						if (parentId == -1) {
							return -1;
						}
					} else if (cursor.moveToNext()) {
						parentId = cursor.getLong(0);
					} else {
						return -1;
					}
				} finally {
					CursorUtils.close(cursor);
				}

				mFolderIdCache.put(cacheKey, parentId);
				prefix = cacheKey + "/";
			}

			return parentId;
		}
	}

	/**
	 * Builds a folder's full path by prepending names while following ParentId up to a row whose
	 * ParentId is NULL. It returns a one-row 'Path' cursor without the trailing slash, or null if
	 * any row in the chain is missing. Example: c under b under root a gives 'a/b/c'.
	 */
	public final Cursor folderPathCursor(SupportSQLiteDatabase database, long id) {
		String path = "";

		// walk up the folder hierarchy to the root
		while (true) {
			Cursor cursor = null;
			try {
				cursor = database.query(SupportSQLiteQueryBuilder.builder("Folders")
					.columns(new String[]{ "Name", "ParentId" })
					.selection("_id=?", new String[]{ String.valueOf(id) })
					.create());
				if (cursor == null || !cursor.moveToNext()) {
					logger.warn("null or empty cursor when querying folders");

					return null;
				}

				path = cursor.getString(0) + "/" + path;

				if (cursor.isNull(1)) {
					break;
				}

				id = cursor.getLong(1);
			} finally {
				CursorUtils.close(cursor);
			}
		}

		MatrixCursor cursor = new MatrixCursor(new String[]{ "Path" }, 1);
		// Each step appends a '/', so the last character is cut off.
		cursor.addRow(new Object[]{ path.substring(0, path.length() - 1) });

		return cursor;
	}

	/**
	 * For local-source Media whose path is not remote, resolves each LocalPath against the library
	 * folders. An id whose path resolves to a different path is queued for a path update, and an
	 * id that cannot be resolved is returned as missing. It returns null when the source or the
	 * query fails.
	 */
	public final ArrayList<Long> findMissingMediaIds() {
		long sourceId = findSourceId(NGMediaStore.SourceType.Local, null);
		if (sourceId == -1) {
			logger.warn("error getting local sourceId, aborting media cleanup");

			return null;
		}

		Cursor cursor = queryTable("Media", new String[]{ "_id", "LocalPath" }, "SourceId=?", new String[]{ String.valueOf(sourceId) }, null, null, null);
		if (cursor == null) {
			return null;
		}

		ArrayList<Long> results = new ArrayList<>();
		HashMap<Long, String> resultPaths = new HashMap<>();
		try {
			if (cursor.getCount() > 0) {
				File[] folders = FileUtils.getLibraryFolders(getContext());

				while (cursor.moveToNext()) {
					String localPath = cursor.getString(1);
					if (FileUtils2.isRemotePath(localPath)) {
						continue;
					}

					long id = cursor.getLong(0);
					String newPath = FileUtils2.resolveFilePath(localPath, folders);
					if (newPath != null) {
						// Paths that still resolve to themselves need no update.
						if (!newPath.equals(localPath)) resultPaths.put(id, newPath);

						continue;
					}

					logger.info("getMissingMediaIds: " + localPath);
					results.add(id);
				}
			}
		} catch (Exception ex) {
			logger.error("error getting missing mediaIds", ex);
		} finally {
			CursorUtils.close(cursor);
		}

		// files that moved within the library folders get their new paths
		if (resultPaths.size() > 0) {
			runTransaction(new UpdateMediaPaths(this, "update missing media with newPaths", resultPaths));

			notifyUri(NGMediaStore.Media.contentUri);
			// The paths changed during a cleanup, so another full cleanup pass is queued behind
			// the current one.
			mWorkerHandler.sendEmptyMessage(MSG_CLEANUP_ORPHANS);
		}

		return results;
	}

	/**
	 * Builds a case-insensitive map from Name to _id for one table. When two rows share a name,
	 * the last one read wins.
	 */
	public final TreeMap<String, Long> buildNameMap(SupportSQLiteDatabase db, String table) {
		TreeMap<String, Long> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		Cursor cursor = db.query(SupportSQLiteQueryBuilder.builder(table)
			.columns(new String[]{ "_id", "Name" })
			.create());
		if (cursor == null) {
			logger.warn("failed to get nameListTable for " + table);

			return map;
		}

		try {
			while (cursor.moveToNext()) {
				map.put(cursor.getString(1), cursor.getLong(0));
			}
		} finally {
			cursor.close();
		}

		return map;
	}

	/**
	 * Table and combined selection produced by buildQueryTarget for update and delete.
	 */
	public static final class QueryTarget {
		public String table;
		public String selection;

		public QueryTarget() {}
	}

	/**
	 * Carries an update's selection, args and the caller's original values, FromCloud included, to
	 * the worker for writeMetadataBatch.
	 */
	public static class UpdateRequest {
		public String selection;
		public String[] selectionArgs;
		public ContentValues values;

		public UpdateRequest(String selection, String[] selectionArgs, ContentValues values) {
			this.selection = selection;
			this.selectionArgs = selectionArgs;
			this.values = values;
		}
	}

	/**
	 * Unit of work for runTransaction, which wraps execute in a transaction. run() instead
	 * executes it under mDbLock without a transaction, and skips it with a log line when the
	 * database cannot be opened.
	 */
	public abstract class DbTransaction implements Runnable {
		public String name;

		public DbTransaction(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public abstract void execute(SupportSQLiteDatabase db);

		@Override
		public void run() {
			synchronized (mDbLock) {
				SupportSQLiteDatabase db = openWritableDb();
				if (db != null) {
					execute(db);

					return;
				}

				logger.info("can't run [" + name + "] as db is not available");
			}
		}
	}
}
