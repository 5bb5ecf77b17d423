/*
 * Defines the content URIs of the app's media provider and the integer-coded enums stored in its
 * tables. It also defines Domain, which reads one media row through the content resolver and turns
 * it into a MediaItem with playback metadata. Every URI and the file prefix are built from one
 * authority chosen at class load from two build flags. Domain's play count, position, last-played
 * and rating methods go straight to a DAO from MediaDatabase, and its setters report success only
 * when exactly one row was updated.
 */
package com.valreVel.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.cloudPlayer.App;
import com.valreVel.db.MediaDatabase;

import java.io.File;

import unnamed.BaseItemProvider;
import unnamed.MediaDao;
import unnamed.MediaEventNotifier;
import unnamed.MediaItem;
import unnamed.MetadataHelper;

public abstract class NGMediaStore {
    /**
     * Isclassicbuild picks the dt or ng family and adsDisabled picks the variant; for example, a
     * non-classic build with ads disabled uses ngpmedia. Every URI below inherits this choice, so
     * it has to match the authority the provider is registered under.
     */
    public final static String authority = App.isClassicBuild ?
            (App.adsDisabled ? "dtpmedia" : "dtmedia") :
            (App.adsDisabled ? "ngpmedia" : "ngmedia");

	public final static String contentUri = "content://" + authority;

	/**
	 * Ends with a slash, so the builders below append path segments directly. For example,
	 * Media.getItemUri(42) gives this prefix followed by media/42.
	 */
	public final static String CONTENT_URI_PREFIX = contentUri + "/";
	public static String getContentUriPrefix() { return CONTENT_URI_PREFIX; }

	public abstract static class Media implements BaseColumns {
	    public final static Uri contentUri = getContentUri();

		public static Uri getContentUri() { return Uri.parse(CONTENT_URI_PREFIX + "media"); }
		public static Uri getItemUri(long id) { return Uri.parse(CONTENT_URI_PREFIX + "media/" + id); }
	}

	public abstract static class Folders implements BaseColumns {
		public final static Uri contentUri = getContentUri();

		public static Uri getContentUri() { return Uri.parse(CONTENT_URI_PREFIX + "folder"); }
		public static Uri getItemUri(long id) { return Uri.parse(CONTENT_URI_PREFIX + "folder/" + id); }
	}

	public abstract static class Albums implements BaseColumns {
	    public final static Uri contentUri = getContentUri();

		public static Uri getContentUri() { return Uri.parse(CONTENT_URI_PREFIX + "albums"); }
		public static Uri getItemUri(long id) { return Uri.parse(CONTENT_URI_PREFIX + "albums/" + id); }
	}

	public abstract static class Artists implements BaseColumns {
	    /**
	     * Artists has two list URIs, artists and albumartists, but item URIs exist only under
	     * artists.
	     */
	    public final static Uri artistsUri = getArtistsUri();
	    public final static Uri albumArtistsUri = getAlbumArtistsUri();

		public static Uri getArtistsUri() { return Uri.parse(CONTENT_URI_PREFIX + "artists"); }
		public static Uri getAlbumArtistsUri() { return Uri.parse(CONTENT_URI_PREFIX + "albumartists"); }
		public static Uri getItemUri(long id) { return Uri.parse(CONTENT_URI_PREFIX + "artists/" + id); }
	}

	public abstract static class Genres implements BaseColumns {
	    public final static Uri contentUri = getContentUri();

		public static Uri getContentUri() { return Uri.parse(CONTENT_URI_PREFIX + "genres"); }
	}

	public abstract static class Composers implements BaseColumns {
	    public final static Uri contentUri = getContentUri();

		public static Uri getContentUri() { return Uri.parse(CONTENT_URI_PREFIX + "composers"); }
	}

	/**
	 * Unlike the other groups, Video does not implement BaseColumns and has no item URI.
	 */
	public abstract static class Video {
	    public final static Uri contentUri = getContentUri();

		public static Uri getContentUri() { return Uri.parse(CONTENT_URI_PREFIX + "video"); }
	}

	public static abstract class Collection2 implements BaseColumns {
	    public final static Uri contentUri = getContentUri();
		public static Uri getContentUri() { return Uri.parse(CONTENT_URI_PREFIX + "collection"); }
		public static Uri getCollectionUri(long id) { return Uri.parse(CONTENT_URI_PREFIX + "collection/" + id); }
		public static abstract class Members {
		    public final static Uri contentUri = getContentUri();
			public static final Uri getContentUri() { return Uri.parse(CONTENT_URI_PREFIX + "collection/members"); }
			/**
			 * The members of one collection live under collection/<id>/members; id 7 gives
			 * collection/7/members. getContentUri gives collection/members with no id.
			 */
			public static final Uri getItemUri(long id) { return Uri.parse(CONTENT_URI_PREFIX + "collection/" + id + "/members"); }
            /**
             * Matches on string prefix and suffix only. Both collection/7/members and
             * collection/members count as member URIs, while collection/7 does not; a query string
             * or trailing slash after members makes the match fail.
             */
            public static final boolean isMembersUri(Uri uri) {
                String s = uri.toString();
                return s.startsWith(CONTENT_URI_PREFIX + "collection/") && s.endsWith("/members");
            }
		}
	}

	/**
	 * Artwork paths are appended straight after file with no separator, so the absolute path
	 * /a/b.jpg yields the prefix followed by file/a/b.jpg.
	 */
	public final static String fileUriPrefix = CONTENT_URI_PREFIX + "file";

	/**
	 * Each constant's getValue is the integer stored in the database, and here it equals the
	 * declaration order.
	 */
	public enum MediaType {
		Unknown(0), Video(1), Audio(2), Image(3);

		private final int val;
		public static MediaType[] getAll() {
			return new MediaType[] { Unknown, Video, Audio, Image };
		}
		MediaType(int value) {
			val = value;
		}
		public final int getValue() {
			return val;
		}
	}

	/**
	 * Domain.getItem maps the stored integer back with values()[n]. That works only while each
	 * value equals its ordinal, so a new constant must be appended with the next number.
	 */
	public enum SourceType {
		Local(0), Dropbox(1), OneDrive(2), GoogleDrive(3), Web(4);
		private final int val;
		public static SourceType[] getAll() {
			return new SourceType[] { Local, Dropbox, OneDrive, GoogleDrive, Web };
		}
		SourceType(int value) {
			val = value;
		}
		public final int getValue() {
			return val;
		}
	}

	public enum PlaylistType {
		Normal(0), Smart(1);
		private final int val;
		public static PlaylistType[] getAll() {
			return new PlaylistType[] { Normal, Smart };
		}
		PlaylistType(int value) {
			val = value;
		}
		public final int getValue() {
			return val;
		}
	}

	/**
	 * Lower-cases the name, then matches exactly against a fixed list, with no trimming or
	 * substring test. Null, "Podcasts " with a trailing space, and "Audiobook Fiction" all return
	 * false, while "BOOKS & SPOKEN" returns true.
	 */
	public static boolean isSpokenWordGenre(String genreName) {
		if (genreName == null) return false;
		String genre = genreName.toLowerCase();
		return (genre.equals("podcast") ||
				genre.equals("podcasts") ||
				genre.equals("audiobook") ||
                genre.equals("audiobooks") ||
				genre.equals("book") ||
                genre.equals("books") ||
                genre.equals("spoken") ||
                genre.equals("book & spoken") ||
                genre.equals("books & spoken"));
	}

	public enum AudioCodec {
		Unknown(0),
		Mp3(1),
		Aac(2),
		Alac(3),
		Vorbis(4),
		Flac(5),
		Pcm(6),
		WmaV1(7),
		WmaV2(8),
		WmaPro(9),
		WmaLossless(10),
		Opus(11),
		Dts(12),
		Ac3(13),
		Dsd(14),
		WavPack(15);

		private final int val;
		public static AudioCodec[] getAll() {
			return new AudioCodec[] { Unknown, Mp3, Aac, Alac, Vorbis, Flac, Pcm, WmaV1, WmaV2, WmaPro, WmaLossless, Opus, Dts, Ac3, Dsd, WavPack };
		}
		AudioCodec(int value) {
			val = value;
		}
		public final int getValue() {
			return val;
		}

		/**
		 * Most names must match exactly and case-sensitively, while any name starting with pcm_ or
		 * dsd_ maps to Pcm or Dsd; for example, pcm_s16le gives Pcm. Null gives Unknown silently,
		 * and any other unmatched name, such as MP3 in capitals, is logged at debug level and also
		 * gives Unknown.
		 */
		public static AudioCodec fromName(String name) {
			if (name == null) return Unknown;
			if ("mp3".equals(name)) return Mp3;
			else if ("aac".equals(name)) return Aac;
			else if ("alac".equals(name)) return Alac;
			else if ("vorbis".equals(name)) return Vorbis;
			else if ("flac".equals(name)) return Flac;
			else if (name.startsWith("pcm_")) return Pcm;
			else if ("wmav1".equals(name)) return WmaV1;
			else if ("wmav2".equals(name)) return WmaV2;
			else if ("wmapro".equals(name)) return WmaPro;
			else if ("wmalossless".equals(name)) return WmaLossless;
			else if ("opus".equals(name)) return Opus;
			else if ("dts".equals(name)) return Dts;
			else if ("ac3".equals(name)) return Ac3;
			else if (name.startsWith("dsd_")) return Dsd;
			else if ("wavpack".equals(name)) return WavPack;
			else {
				Log.d("NGMediaStore", "unhandled AudioCodec: " + name);
				return Unknown;
			}
		}
	}

	public final static class Domain extends BaseItemProvider {
		/**
		 * getItem reads these columns by position, from 0 for Signature to 16 for TrackNumber, so
		 * inserting or reordering a column shifts every index it uses.
		 */
		public final static String[] PROJECTION = new String[] {
			"Signature",
			"SourceType",
			"RemoteId",
			"LocalPath",
			"MimeType",
			"AudioCodec",
			"Size",
			"Title",
			"ArtistName",
			"AlbumName",
			"AlbumArtistName",
			"GenreName",
			"Duration",
			"ArtworkLocalPath",
			"AlbumArtworkLocalPath",
			"UserRating",
			"TrackNumber"
		};

		public Domain(Context context) {
			super(context);
		}

		/**
		 * Queries the single-item Media URI for itemId, which must be a Long, and builds a
		 * MediaItem only when exactly one row comes back. Zero or several rows, a null cursor, or
		 * any exception (which is logged) all yield null. The cursor is closed in finally on every
		 * path.
		 */
		@Override
		public MediaItem getItem(Object itemId) {
			ContentResolver contentResolver = context.getContentResolver();
			Cursor cursor = null;
			try {
				cursor = contentResolver.query(Media.getItemUri((Long) itemId), PROJECTION, null, null, null);
				if (cursor != null && cursor.getCount() == 1) {
					// The body returns on the first row, so it runs at most once.
					while (cursor.moveToNext()) {
						MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
						final String signature = cursor.getString(0);
						int intSource = cursor.getInt(1);
						final String remoteId = cursor.getString(2);
						long fileSize = cursor.getLong(6);
						final String localPath = cursor.getString(3);
						final String contentType = cursor.getString(4);
						final int audioCodecValue = cursor.getInt(5);
						// The media id is the Domain class name, a colon, then the item id, for
						// example the class name followed by :42.
						metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.format("%s:%s", Domain.class.getName(), itemId));
						metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, cursor.getString(7));
						String artist = cursor.getString(8);
						// A column holding MediaStore's unknown placeholder is left out of the
						// metadata; a null column is not equal to it and is put as null.
						if (!MediaStore.UNKNOWN_STRING.equals(artist))
							metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
						String album = cursor.getString(9);
						if (!MediaStore.UNKNOWN_STRING.equals(album))
							metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
						String albumArtist = cursor.getString(10);
						if (!MediaStore.UNKNOWN_STRING.equals(albumArtist))
							metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, albumArtist);
						String genre = cursor.getString(11);
						if (!MediaStore.UNKNOWN_STRING.equals(genre))
							metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre);
						metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, cursor.getLong(12));
						final String artworkLocalPath = cursor.getString(13);
						final String albumArtworkLocalPath = cursor.getString(14);
						int rating = cursor.getInt(15);
						if (!cursor.isNull(16)) {
							// the disc number is stored in the thousands of the track number
							int trackNumber = cursor.getInt(16);
							// For example, a stored 2005 yields track 5 on disc 2, and a stored 12
							// yields track 12 on disc 0.
							metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNumber % 1000);
							metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, trackNumber / 1000);
						}
						if (artworkLocalPath != null) {
							metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, fileUriPrefix + artworkLocalPath);
							metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, fileUriPrefix + artworkLocalPath);
						}
						// The display icon may already hold the track artwork; the album artwork,
						// written later, replaces it when both paths exist.
						if (albumArtworkLocalPath != null) {
							metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, fileUriPrefix + albumArtworkLocalPath);
							metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, fileUriPrefix + albumArtworkLocalPath);
						}
						// Values outside 1 to 5, including the 0 stored for unrated items, become
						// an explicit unrated five-star rating instead of leaving the key out.
						if (rating >= 1 && rating <= 5) {
							RatingCompat starRating = RatingCompat.newStarRating(RatingCompat.RATING_5_STARS, rating);
							if (starRating != null)
								metadataBuilder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, starRating);
						} else {
							RatingCompat starRating = RatingCompat.newUnratedRating(RatingCompat.RATING_5_STARS);
							if (starRating != null)
								metadataBuilder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, starRating);
						}

                        MetadataHelper.putInt(metadataBuilder, "android.media.metadata.CODEC_AUDIO", audioCodecValue);
						Uri localUri = null;
						// With a local path, the URI points at the file and the size comes from
						// the file itself, replacing the stored Size; File.length gives 0 for a
						// missing file. Without a path, localUri stays null and the stored size is
						// kept.
						if (!TextUtils.isEmpty(localPath)) {
							File file = new File(localPath);
							localUri = Uri.fromFile(file);
							fileSize = file.length();
						}
						// SourceType is recovered by index. A stored value outside 0 to 4 throws,
						// is caught below, and makes the method return null.
						MediaItem mediaItem = new MediaItem(context, localUri, NGMediaStore.SourceType.values()[intSource],
								remoteId, fileSize, signature, contentType, metadataBuilder.build());
						mediaItem.bindProvider(itemId, this);
						return mediaItem;
					}
				}
			} catch (Exception ex) {
				Log.e("NGMediaStore", "getItem error", ex);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return null;
		}

		@Override
		public long getPlayCount(Object itemId) {
			// Reads the DAO directly, not through the content provider. A non-Long itemId throws
			// ClassCastException here, since this method has no catch.
			final MediaDao dao = MediaDatabase.Companion.getDatabase(context).getRatingDao();
			return dao.getPlayCount((Long) itemId);
		}

		@Override
		public boolean incrementPlayCount(Object itemId) {
			final MediaDao dao = MediaDatabase.Companion.getDatabase(context).getRatingDao();
			Long id = (Long) itemId;
			// Read then write: the new count is the stored count plus one, so 3 becomes 4. The
			// same update stamps the current time as well.
			long newPlayCount = dao.getPlayCount(id) + 1;
			boolean result = dao.updatePlayCount(id.longValue(), newPlayCount, System.currentTimeMillis()) == 1;
			// The notification carries the new count even when the update did not change exactly
			// one row; only the return value reports that.
			MediaEventNotifier.Companion.notifyPlayCount(context, dao, id, newPlayCount);
			return result;
		}

		@Override
		public long getPlayPosition(Object itemId) {
			final MediaDao dao = MediaDatabase.Companion.getDatabase(context).getRatingDao();
			return dao.getPlayPosition((Long) itemId);
		}

		@Override
		public boolean setPosition(Object itemId, long position) {
			final MediaDao dao = MediaDatabase.Companion.getDatabase(context).getRatingDao();
			return dao.updatePosition((long) (Long) itemId, position) == 1;
		}

		@Override
		public boolean setLastPlayed(Object itemId, long timeStamp) {
			final MediaDao dao = MediaDatabase.Companion.getDatabase(context).getRatingDao();
			return dao.updateLastPlayed((long) (Long) itemId, timeStamp) == 1;
		}

		@Override
		public boolean setRating(Object itemId, RatingCompat rating) {
			// Only five-star ratings are accepted; any other style returns false and nothing is
			// written.
			if (rating.getRatingStyle() != RatingCompat.RATING_5_STARS) {
				return false;
			}

			// An unrated value is stored as 0, and a rated value is truncated to int, so 3.5 stars
			// becomes 3.
			int ratingValue = (int)(rating.isRated() ? rating.getStarRating() : 0);
			final long songId = (Long) itemId;
			final MediaDao dao = MediaDatabase.Companion.getDatabase(context).getRatingDao();
			boolean success = dao.updateRating(songId, ratingValue) == 1;
			// Besides the DAO update, the rating is written through MediaDao.QUERIES.writeRating
			// and a change notification is sent. Neither affects the result, which comes only from
			// updateRating.
			MediaDao.QUERIES.writeRating(dao, songId, ratingValue);
			MediaEventNotifier.Companion.notifyRatingChange(context, dao, songId, ratingValue);
			return success;
		}
	}
}
