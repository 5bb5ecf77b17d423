/*
 * Stores per-screen list display settings in a SharedPreferences file whose name comes from the
 * app's package name. The list/grid flags for albums, artists, playlists and videos, the
 * navigation choice and the artwork-retry flag each map to one fixed key, with getters and setters
 * that read and write that key. The inner SortOrderStore reads sort choices from the same
 * preferences, so a ListPreferences must be constructed before any sort order can be read.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.Pair;
import kotlin.text.StringsKt;

public final class ListPreferences {

   /**
    * Inner (non-static) class so it reads the outer instance's prefs; sort orders are stored under
    * keys derived from the list name.
    */
   public final class SortOrderStore {
      /**
       * Returns null when no sort was ever saved for this list; otherwise the reversed flag is
       * read per sort value, e.g. listName "Albums" with sort 2 reads
       * "AlbumsSorting-ReverseOrder-2", so each sort remembers its own direction.
       */
      public final Pair<Integer, Boolean> readSortOrder(String listName) {
         String key = listName + "Sorting";
         if (!prefs.contains(key)) {
            return null;
         }
         int sort = prefs.getInt(key, 0);
         String key2 = key + "-ReverseOrder-" + sort;
         boolean reversed = prefs.getBoolean(key2, false);
         return new Pair<Integer, Boolean>(sort, reversed);
      }
   }

   public final String albumsKey = "AlbumsListView";
   public final String artistsKey = "ArtistsListView";
   public final String navigationKey;
   public final String playlistsKey;
   public final Context context;
   public final SharedPreferences prefs;
   public final SortOrderStore sortOrders;
   public final String videosKey;
   public final String retryPendingArtwork;

   public ListPreferences(Context context) {
      this.context = context;
      // Mode 0 opens the preferences file as private to the app.
      String prefsName = getPrefsName(context);
      SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, 0);
      this.prefs = sharedPreferences;
      this.videosKey = "VideosListView";
      this.playlistsKey = "PlaylistsListView";
      this.navigationKey = "NavigationItem";
      this.retryPendingArtwork = "RetryPendingArtwork";
      this.sortOrders = new SortOrderStore();
   }

   public final boolean getAlbumsListView() {
      // Until the key is written, the default follows SettingsUtils.isDefaultToListView, so
      // changing that setting affects only lists the user never toggled.
      return this.prefs.getBoolean(this.albumsKey, SettingsUtils.isDefaultToListView(this.context));
   }

   public final boolean getArtistsListView() {
      return this.prefs.getBoolean(this.artistsKey, SettingsUtils.isDefaultToListView(this.context));
   }

   public final boolean getNavigationItem() {
      // Stored as an int rather than a boolean; only the value 1 reads as true, and a missing key
      // reads as 0, i.e. false.
      return this.prefs.getInt(this.navigationKey, 0) == 1;
   }

   /**
    * Drops everything before the first dot but keeps the dot, e.g. "x.y.z" becomes ".y.z"; a name
    * without a dot is returned whole.
    */
   public final String getPrefsName(Context context) {
      String packageName = context.getPackageName();
      int dotIndex = StringsKt.indexOf((CharSequence)packageName, ".", 0, false);
      if (dotIndex != -1) {
         packageName = packageName.substring(dotIndex);
      }
      return packageName;
   }

   public final boolean getPlaylistsListView() {
      return this.prefs.getBoolean(this.playlistsKey, SettingsUtils.isDefaultToListView(this.context));
   }

   public final boolean getRetryPendingArtwork() {
      return this.prefs.getBoolean(this.retryPendingArtwork, false);
   }

   public final SortOrderStore getSortOrders() {
      return this.sortOrders;
   }

   public final boolean getVideosListView() {
      return this.prefs.getBoolean(this.videosKey, SettingsUtils.isDefaultToListView(this.context));
   }

   public final void setAlbumsListView(boolean isList) {
      // apply() updates the in-memory value at once and writes to disk asynchronously, so a
      // following getter already sees the new value.
      this.prefs.edit().putBoolean(this.albumsKey, isList).apply();
   }

   public final void setArtistsListView(boolean isList) {
      this.prefs.edit().putBoolean(this.artistsKey, isList).apply();
   }

   public final void setPlaylistsListView(boolean isList) {
      this.prefs.edit().putBoolean(this.playlistsKey, isList).apply();
   }

   public final void setNavigationItem(boolean isTabLayout) {
      this.prefs.edit().putInt(this.navigationKey, isTabLayout ? 1 : 0).apply();
   }

   public final void setRetryPendingArtwork(boolean retry) {
      this.prefs.edit().putBoolean(this.retryPendingArtwork, retry).apply();
   }

   public final void setVideosListView(boolean isList) {
      this.prefs.edit().putBoolean(this.videosKey, isList).apply();
   }
}
