/*
 * Defines the content URIs for a podcast store and a media-item provider that reads and writes
 * episode rows through them. The authority is chosen once, at class load, from two App flags.
 * Every URI builder below appends path segments to ROOT_URI. Domain turns a Long episode id into a
 * MediaItem by querying the episode URI, and writes play position, play count, duration and rating
 * back to that same row, while playback speed goes to SettingsUtils instead. WebItem resolves its
 * playable URI only when getUri is called, preferring a local file over the remote source.
 */
package com.valreVel.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.SettingsUtils;

import java.io.File;

import unnamed.BaseItemProvider;
import unnamed.CursorUtils;
import unnamed.MediaItem;
import unnamed.QueryIds;
import unnamed.RandomUtils;

public abstract class NGPodcastStore {
	public static final String AUTHORITY;
	public static final String BASE_URI;
	public static final String ROOT_URI;

	static {
		// The two flags give four possible authorities; each static final must be assigned exactly
		// once, which is why an if/else sits in the static block.
		if(App.isClassicBuild)
			AUTHORITY = App.adsDisabled ? "dtppodcast" : "dtpodcast";
		else
			AUTHORITY = App.adsDisabled ? "ngppodcast" : "ngpodcast";

		BASE_URI = "content://" + AUTHORITY;
		// The trailing slash lets the builders append segment names directly, e.g. "episodes/42".
		ROOT_URI = BASE_URI + "/";
	}

	public static String getRootUri() {
		return ROOT_URI;
	}

	public static final class Domain extends BaseItemProvider {
		/**
		 * getItem reads these columns by position 0..5, so reordering this array means changing
		 * every index used there.
		 */
		public static final String[] PROJECTION = new String[] {
			"FullTitle",
			"Duration",
			"PodcastTitle",
			"Rating",
			"PodcastArtworkPath",
			"Type"
		};

		public Domain(Context context) {
			super(context);
		}

		@Override
		public MediaItem getItem(Object id) {
			final ContentResolver r = context.getContentResolver();
			MediaItem item = null;
      Cursor c = null;
			try {
				// The id must be a Long; a failed cast here is caught below and makes getItem
				// return null.
				c = r.query(NGPodcastStore.Episodes.getEpisodeUri((Long)id), PROJECTION, null, null, null);
				// Exactly one row is required; zero rows or several rows leave item null.
				if(c != null && c.getCount() == 1 && c.moveToNext()) {
					String title = c.getString(0);
					long duration = c.getLong(1);
					String podcastTitle = c.getString(2);
					int rating = c.getInt(3);
					String artPath = c.getString(4);
					String type = c.getString(5);

          MediaMetadataCompat.Builder b = new MediaMetadataCompat.Builder();
          // The media id is authority and id joined by a colon, e.g. authority "ngpodcast" and id
          // 42 give "ngpodcast:42"; WebItem derives its key from this string.
          b.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.format("%s:%s", NGPodcastStore.AUTHORITY, id));
          b.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
          if(podcastTitle != null)
            b.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, podcastTitle);
          // A stored duration of 0 is treated as absent rather than reported as a zero-length
          // track.
          if(duration != 0)
            b.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
          // ratings outside 1..5 stars are treated as unrated
          b.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING,
                  rating >= 1 && rating <= 5 ? RatingCompat.newStarRating(5, rating) : RatingCompat.newUnratedRating(5));
          if(artPath != null)
            b.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, NGMediaStore.fileUriPrefix + artPath);

          // WebItem.getUri casts its id to Long, so the id bound here must be that same Long.
          item = new WebItem(context, b.build(), type);
					item.bind(id, this);
				}
			} catch(Exception ex) {
        Log.e("NGPodcastStore", "getItem error", ex);
        // Any failure while reading or building the item makes the method return null.
        item = null;
      } finally {
        if(c != null)
          c.close();
      }
			return item;
		}

		@Override
		public long getPlayPosition(Object id) {
			Uri uri = NGPodcastStore.Episodes.getEpisodeUri((Long)id);
			// The last argument is the fallback value; -1 here differs from the 0 that
			// setPlayPosition uses for the same column.
			return QueryIds.queryLong(context, uri, "LastPlayPosition", null, null, null, -1);
		}

		@Override
		public float getPlaybackSpeed(Object id) {
			// Speed is one global setting; the episode id is ignored.
			return SettingsUtils.getPlaybackSpeed(context);
		}

		@Override
		public boolean incrementPlayCount(Object id) {
			Uri uri = NGPodcastStore.Episodes.getEpisodeUri((Long)id);
			// A missing count falls back to 0, so the first play stores 1; success means exactly
			// one row was updated.
			long playCount = QueryIds.queryLong(context, uri, "PlayCount", null, null, null, 0);
			if(QueryIds.updateLong(context, uri, "PlayCount", null, null, playCount + 1) == 1)
				return true;
			return false;
		}

		@Override
		public boolean setDuration(Object id, long duration) {
			Uri uri = NGPodcastStore.Episodes.getEpisodeUri((Long)id);
			if(QueryIds.updateLong(context, uri, "Duration", null, null, duration) == 1)
				return true;
			return false;
		}

		@Override
		public boolean setPlayPosition(Object id, long pos) {
			Uri uri = NGPodcastStore.Episodes.getEpisodeUri((Long)id);
      long lastPos = QueryIds.queryLong(context, uri, "LastPlayPosition", null, null, null, 0);
      long furthestPos = QueryIds.queryLong(context, uri, "FurthestPlayPosition", null, null, null, 0);
      // Skips the write when nothing would change, e.g. last 5000, furthest 9000, pos 5000 returns
      // true with no update.
      if(pos == lastPos && pos <= furthestPos)
        return true;
      ContentValues values = new ContentValues();
      values.put("LastPlayPosition", pos);
      // The furthest position only moves forward: seeking back from 9000 to 3000 updates
      // LastPlayPosition alone.
      if(pos > furthestPos)
        values.put("FurthestPlayPosition", pos);
      try {
        // Anything other than exactly one updated row, or any exception from the provider, is
        // reported as false instead of being thrown.
        if(context.getContentResolver().update(uri, values, null, null) != 1)
          return false;
      } catch(Exception e) {
        return false;
      }
      return true;
		}

		@Override
		public boolean setPlaybackSpeed(Object id, float speed) {
			SettingsUtils.setPlaybackSpeed(context, speed);
			return true;
		}

		@Override
		public boolean setRating(Object id, RatingCompat rating) {
			// only 5-star ratings are stored
			if(rating.getRatingStyle() != 5) {
				return false;
			}
			// Fractional stars are truncated, so 3.5 is stored as 3; an unrated value stores 0,
			// which getItem reads back as unrated.
			int newRating = 0;
			if(rating.isRated()) {
				newRating = (int)rating.getStarRating();
			}
			Uri uri = NGPodcastStore.Episodes.getEpisodeUri((Long)id);
			if(QueryIds.updateInt(context, uri, "Rating", null, null, newRating) == 1)
				return true;
			return false;
		}
	}

	public static final class WebItem extends MediaItem {
		public WebItem(Context context, MediaMetadataCompat metadata, String type) {
			super(context, null, NGMediaStore.SourceType.Web, null, 0, null, null, metadata);
			// The key comes from the media id string built in getItem, so both stay tied to the
			// same authority:id value.
			key = RandomUtils.fromString(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
			this.type = type;
		}

		@Override
    public Pair getUri() {
			final ContentResolver r = context.getContentResolver();
			String location;
			String sourceUri;
			Uri uri = null;
			Cursor c = null;
			try {
				c = r.query(NGPodcastStore.Episodes.getEpisodeUri((Long)id), new String[] { "Location", "SourceUri" }, null, null, null);
				// A missing row or more than one row gives null, the same result as an error.
				if(c == null || c.getCount() != 1 || !c.moveToNext())
					return null;
				location = c.getString(0);
				sourceUri = c.getString(1);
				// a downloaded file takes precedence over the remote source
				if(!TextUtils.isEmpty(location)) {
					uri = Uri.fromFile(new File(location));
				} else {
					uri = Uri.parse(sourceUri);
				}
			} catch(Exception ex) {
        Log.e("NGPodcastStore", "getUri error", ex);
        return null;
      } finally {
				CursorUtils.closeQuietly(c);
			}
			// The File half of the pair is always null here; only the Uri is filled.
			return new Pair<Uri, File>(uri, null);
		}
	}

	/**
	 * Path builders for the provider, e.g. getPodcastUri(7) gives ROOT_URI plus "podcasts/7".
	 */
	public static abstract class Podcasts implements BaseColumns {
		public static final Uri getContentUri() { return Uri.parse(NGPodcastStore.getRootUri() + "podcasts"); }
		public static final Uri getPodcastUri(long id) { return Uri.parse(NGPodcastStore.getRootUri() + "podcasts" + "/" + id); }
    public static final Uri getSubscribedUri() { return Uri.parse(NGPodcastStore.getRootUri() + "podcasts" + "/subscribed"); };
	}

	public static abstract class SearchHistory implements BaseColumns {
    public static final Uri getContentUri() { return Uri.parse(NGPodcastStore.getRootUri() + "searchhistory"); };
    public static final Uri getSearchHistoryUri(long id) { return Uri.parse(NGPodcastStore.getRootUri() + "searchhistory" + "/" + id); };
	}

  public static abstract class Directory implements BaseColumns {
    public static final Uri getContentUri() { return Uri.parse(NGPodcastStore.getRootUri() + "directory"); };
  }

  public static abstract class RelatedPodcasts implements BaseColumns {
    public static final Uri getContentUri() { return Uri.parse(NGPodcastStore.getRootUri() + "relatedpodcasts"); };
    public static final Uri getRelatedPodcastUri(long id) { return Uri.parse(NGPodcastStore.getRootUri() + "relatedpodcasts" + "/" + id); };
  }

	public static abstract class Episodes implements BaseColumns {
		/**
		 * Computed once, when Episodes is first initialised; calling getRootUri runs the outer
		 * static block first, so the authority is already set.
		 */
		public static final Uri contentUri = Episodes.getContentUri();
		public static final Uri getContentUri() { return Uri.parse(NGPodcastStore.getRootUri() + "episodes"); };
		public static final Uri getEpisodeUri(long id) { return Uri.parse(NGPodcastStore.getRootUri() + "episodes" + "/" + id); };
		/**
		 * A podcast's episodes are addressed under the podcasts path, e.g. id 7 gives
		 * "podcasts/7/episodes".
		 */
		public static final Uri getPodcastEpisodesUri(long id) { return Uri.parse(NGPodcastStore.getRootUri() + "podcasts" + "/" + id + "/episodes"); };
	}

  public static abstract class Subscriptions implements BaseColumns {
    public static final Uri getContentUri() { return Uri.parse(NGPodcastStore.getRootUri() + "subscriptions"); };
    /**
     * Subscriptions for one podcast also hang off the podcasts path, e.g.
     * "podcasts/7/subscriptions".
     */
    public static final Uri getPodcastSubscriptionsUri(long id) { return Uri.parse(NGPodcastStore.getRootUri() + "podcasts" + "/" + id + "/subscriptions"); };
  }
}
