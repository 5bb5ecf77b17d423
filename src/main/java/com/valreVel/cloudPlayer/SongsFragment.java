/*
 * Lists songs from the media store for a playlist or collection, an album, artist, genre or
 * composer, or the whole library, through a CursorLoader. Its arguments bundle picks the query:
 * onCreateLoader turns those arguments, the text filter and the sort settings into a URI,
 * projection, selection and sort order. putLongArg restarts sorting when an argument changes.
 * Playlists get a drag-and-drop wrapped adapter, whose parts are released in onDestroyView. Clicks
 * either return a picked item to the caller or play the listed ids.
 */
package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.NGMediaStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import unnamed.ListItemFragment;
import unnamed.QueryIds;

public class SongsFragment extends ListItemFragment implements BaseItemAdapter.ItemListener {

    /**
     * Set only for playlists in setupAdapter, and released and cleared in onDestroyView.
     */
    public RecyclerViewDragDropManager dragDropManager = null;
    public RecyclerView.Adapter wrappedAdapter = null;

    /**
     * Holds an id received before the adapter exists; createAdapter passes it to setPlayingId and
     * resets it to -1, which means none.
     */
    public long pendingCollectionId = -1;

    /**
     * Maps a sort type to an SQL ORDER BY clause; types 7, 8 and anything above 10 throw. Reversal
     * applies only to the primary key, before a tie-breaker is appended. For example, type 1 with
     * no album gives "SortArtistName COLLATE UNICODE, SortTitle COLLATE UNICODE", and type 2 with
     * album 5 gives "Year DESC, TrackNumber ASC".
     */
    public static String buildSortOrder(int sortType, boolean desc, long albumId) {
        String sortOrder = "SortTitle COLLATE UNICODE";
        switch (sortType) {
            case 0:
                sortOrder = "SortTitle COLLATE UNICODE";
                break;
            case 1:
                sortOrder = "SortArtistName COLLATE UNICODE";
                break;
            case 2:
                sortOrder = "Year DESC";
                break;
            case 3:
                sortOrder = "Duration DESC";
                break;
            case 4:
                sortOrder = "UserRating DESC";
                break;
            case 5:
                sortOrder = "PlayCount DESC";
                break;
            case 6:
                sortOrder = "DateAdded DESC";
                break;
            case 9:
                sortOrder = "TrackNumber ASC";
                break;
            case 10:
                sortOrder = "PlayOrder";
                break;
            default:
                throw new IllegalStateException("unhandled sorting value: " + sortType);
        }
        if (desc) {
            sortOrder = QueryIds.reverseSortOrder(sortOrder);
        }

        String tertiarySortArg;
        // Inside an album, track order breaks ties for every sort except type 9, which already
        // sorts by track; this branch wins even for types 0 and 10.
        if (albumId != -1 && sortType != 9) {
            tertiarySortArg = "TrackNumber ASC";
        }
        else if (sortType == 0 || sortType == 10) {
            tertiarySortArg = null;
        }
        else {
            tertiarySortArg = "SortTitle COLLATE UNICODE";
        }
        if (tertiarySortArg != null) {
            sortOrder += ", " + tertiarySortArg;
        }

        return sortOrder;
    }

    public void setPendingCollectionId(long collectionId) {
        if (adapter != null) {
            ((SongsAdapter) adapter).setPlayingId(collectionId);
        }
        else {
            pendingCollectionId = collectionId;
        }
    }

    @Override
    public void checkSortMenuItem(Menu menu) {
        super.checkSortMenuItem(menu);
        MenuItem playerOrder = menu.findItem(R.id.sort_original_menu_item);
        if (playerOrder != null) {
            Long collectionId = getLongArgOrNull("CollectionId");
            // The original-order item only shows for real playlists, whose ids are 0 or above.
            playerOrder.setVisible(collectionId != null && collectionId >= 0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.songs, menu);
    }

    @Override
    public void onDestroyView() {
        Log.d("SongsFragment", "onDestroyView");
        // Both references are nulled after release, so a later call skips them and setupAdapter
        // can build fresh ones.
        if (dragDropManager != null) {
            dragDropManager.release();
            dragDropManager = null;
        }
        super.onDestroyView();
        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }
    }

    @Override
    public int getQuantityStringRes() {
        return R.plurals.Nsongs;
    }

    @Override
    public int getSortMenuResId() {
        return R.menu.songs_sort;
    }

    @Override
    public int getLoaderId() {
        return 1936195715;
    }

    @Override
    public int getEmptyMessageRes() {
        final Long collectionId = getLongArgOrNull("CollectionId");
        // Any collection id, negative ones included, shows the playlist-empty message.
        if (collectionId != null) {
            return R.string.playlist_is_empty;
        }
        else {
            return super.getEmptyMessageRes();
        }
    }

    @Override
    public int getDefaultSort() {
        Long collectionId = getLongArgOrNull("CollectionId");
        if (collectionId != null) {
            // The returned values are buildSortOrder types: 10 PlayOrder, 6 DateAdded, 5
            // PlayCount, 4 UserRating; other negative ids are logged and use the superclass
            // default.
            if (collectionId >= 0) {
                // playlist
                return 10;
            }
            else if (collectionId == -2) {
                return 6;
            }
            else if (collectionId == -3) {
                return 5;
            }
            else if (collectionId == -4) {
                return 4;
            }
            else {
                Log.d("SongsFragment", "unhandled default sort order for collectionId=" + collectionId);
            }
        }
        return super.getDefaultSort();
    }

    @Override
    public BaseFragment putLongArg(String key, long value) {
        Bundle bundle = getArguments();
        boolean changed = false;
        // The first write of a key never triggers a resort; only overwriting a stored key with a
        // different value calls onSortChanged, e.g. a second setAlbumFilter with a new album id.
        if (bundle == null) {
            bundle = new Bundle();
            setArguments(bundle);
        }
        else if (bundle.containsKey(key) && bundle.getLong(key) != value) {
            changed = true;
        }
        bundle.putLong(key, value);
        if (changed) {
            onSortChanged();
        }
        return this;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        updateCursor(loader, (Cursor) data);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
        if (null == activity) return null;
        final Context context = activity.getApplicationContext();

        Uri baseUri;
        StringBuilder selection = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<String>();
        ArrayList<String> columns = new ArrayList<String>();

        Bundle bundle = getArguments();
        if (bundle == null) bundle = new Bundle();

        Long collectionId = getLongArgOrNull("CollectionId");

        long albumId = getLongArg("AlbumId", -1);
        long artistId = getLongArg("ArtistId", -1);
        long genreId = getLongArg("GenreId", -1);
        long composerId = getLongArg("ComposerId", -1);

        // Collection queries read the member table with _id and MediaId and skip the Type and
        // album/artist/genre/composer filters; library queries always filter on audio type.
        if (collectionId != null) {
            baseUri = NGMediaStore.Collection2.Members.getItemUri(collectionId);
            columns.add("_id");
            columns.add("MediaId");
        }
        else {
            baseUri = NGMediaStore.Media.contentUri;
            columns.add("_id");
            selection.append("Type=?");
            selectionArgs.add(String.valueOf(NGMediaStore.MediaType.Audio.getValue()));
            // Only one scope applies, in this order of precedence: album (optionally narrowed by
            // genre and composer), then artist, genre, composer.
            if (albumId != -1) {
                selection.append(" AND AlbumId=?");
                selectionArgs.add(String.valueOf(albumId));
                columns.add("TrackNumber");

                long albumGenreId = getLongArg("AlbumGenreId", -1);
                if (albumGenreId != -1) {
                    selection.append(" AND GenreId=?");
                    selectionArgs.add(String.valueOf(albumGenreId));
                }

                long albumComposerId = getLongArg("AlbumComposerId", -1);
                if (albumComposerId != -1) {
                    selection.append(" AND ComposerId=?");
                    selectionArgs.add(String.valueOf(albumComposerId));
                }
            }
            else if (artistId != -1) {
                selection.append(" AND ArtistId=?");
                selectionArgs.add(String.valueOf(artistId));
            }
            else if (genreId != -1) {
                selection.append(" AND GenreId=?");
                selectionArgs.add(String.valueOf(genreId));
            }
            else if (composerId != -1) {
                selection.append(" AND ComposerId=?");
                selectionArgs.add(String.valueOf(composerId));
            }
        }

        columns.add("Title");
        columns.add("ArtistName");
        columns.add("LocalPath");
        columns.add("SourceType");
        columns.add("Pinned");
        columns.add("ArtworkLocalPath");
        columns.add("AlbumArtworkLocalPath");

        if (!TextUtils.isEmpty(filter)) {
            String parts[] = filter.split(" ");
            // A single token "codec:NAME" filters by audio codec; the length check requires at
            // least one character after the prefix.
            if (parts.length == 1 && parts[0].length() > 6 && parts[0].startsWith("codec:")) {
                NGMediaStore.AudioCodec codec = NGMediaStore.AudioCodec.fromName(parts[0].substring(6));
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                selection.append("AudioCodec=?");
                selectionArgs.add(String.valueOf(codec.getValue()));
            }
            else if (parts.length == 1 && parts[0].length() > 4 && parts[0].startsWith("src:")) {
                String src = parts[0].substring(4);
                // "src:cloud" matches the three cloud source types and "src:local" the local one;
                // any other src value adds no condition.
                if ("cloud".equals(src)) {
                    if (selection.length() > 0) {
                        selection.append(" AND ");
                    }
                    selection.append("SourceType IN (" +
                            NGMediaStore.SourceType.Dropbox.getValue() + "," +
                            NGMediaStore.SourceType.OneDrive.getValue() + "," +
                            NGMediaStore.SourceType.GoogleDrive.getValue() + ")"
                    );
                }
                else if ("local".equals(src)) {
                    if (selection.length() > 0) {
                        selection.append(" AND ");
                    }
                    selection.append("SourceType=" + NGMediaStore.SourceType.Local.getValue());
                }
            }
            else {
                // every word must appear in the artist name followed by the title
                for (int i = 0; i < parts.length; ++i) {
                    // Each space-separated word becomes its own AND-ed LIKE clause, e.g. "love
                    // beat" gives two clauses with "%love%" and "%beat%"; a double space yields an
                    // empty word whose "%%" matches every row.
                    String filterSql = "Title";

                    if (selection.length() > 0) {
                        selection.append(" AND ");
                    }
                    selection.append("ArtistName||");
                    selection.append(filterSql);
                    selection.append(" LIKE ?");
                    selectionArgs.add("%" + parts[i] + "%");
                }
            }
        }

        // Pick intents and the downloaded-only setting both restrict results to songs with a local
        // file.
        if (activity.isLocalPickIntent() || SettingsUtils.isDownloadedOnly(context)) {
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            selection.append("LocalPath IS NOT NULL");
        }

        String selectionStr = selection.toString();
        String[] selectionArgsArray = null;

        // An empty selection is passed as null with null arguments so the query has no WHERE
        // clause.
        if (selectionStr.length() == 0) {
            selectionStr = null;
        }
        else {
            selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);
        }

        String sortOrder = buildSortOrder(sortType, sortReverse, albumId);
        String sortOrderCriteria[] = sortOrder.split(",");
        String sortOrderCol = sortOrderCriteria[0];
        // The whole first criterion, e.g. "Year DESC", is checked against
        // SongsAdapter.SORT_ORDERS, and on a match its column name "Year" is added to the
        // projection.
        if (Arrays.asList(SongsAdapter.SORT_ORDERS).contains(sortOrderCol)) {
            columns.add(sortOrderCol.split(" ")[0]);
        }

        return new CursorLoader(
                context,
                baseUri,
                columns.toArray(new String[columns.size()]),
                selectionStr,
                selectionArgsArray,
                sortOrder
        );
    }

    @Override
    public Uri getContentUri() {
        Long collectionId = getLongArgOrNull("CollectionId");
        Uri contentUri;
        // Unlike onCreateLoader, a negative collection id here falls back to the media URI.
        if (collectionId != null && collectionId >= 0) {
            contentUri = NGMediaStore.Collection2.Members.getItemUri(collectionId);
        }
        else {
            contentUri = NGMediaStore.Media.contentUri;
        }
        return contentUri;
    }

    @Override
    public BaseItemAdapter createAdapter(Context context) {
        // The third argument is false only when this fragment is an AlbumFragment.
        final SongsAdapter adapter = new SongsAdapter(context, this, !(this instanceof AlbumFragment));
        if (pendingCollectionId != -1) {
            adapter.setPlayingId(pendingCollectionId);
            pendingCollectionId = -1;
        }
        return adapter;
    }

    @Override
    public void updateCursor(Loader loader, Cursor data) {
        ((SongsAdapter) adapter).setPlaylistId(getLongArgOrNull("CollectionId"));
        super.updateCursor(loader, data);
    }

    @Override
    public void setupAdapter(Context context) {
        final Long collectionId = getLongArgOrNull("CollectionId");
        boolean playlist = (collectionId != null && collectionId >= 0);
        // Playlists are wrapped for drag-and-drop reordering; everything else uses the superclass
        // adapter setup.
        if (playlist) {
            adapter = createAdapter(context);
            dragDropManager = new RecyclerViewDragDropManager();
            wrappedAdapter = dragDropManager.createWrappedAdapter(adapter);
            recyclerView.setAdapter(wrappedAdapter);
            dragDropManager.attachRecyclerView(recyclerView);
        }
        else {
            super.setupAdapter(context);
        }
    }

    @Override
    public String getPrefName(String prefix) {
        String callerId = null;
        String argNames[] = {
                "CollectionId",
                "AlbumId",
                "ArtistId",
                "GenreId",
                "ComposerId"
        };

        String basePrefName = String.format("Songs%s", prefix);
        String prefName = basePrefName;
        // The first argument present, checked in array order, names the preference, e.g. prefix
        // "Sort" with AlbumId 7 gives "SongsSort-AlbumId-7"; with none present it is just
        // "SongsSort".
        for (String argName : argNames) {
            Long argValue = getLongArgOrNull(argName);
            if (argValue != null) {
                callerId = String.format(Locale.US, "-%s-%d", argName, argValue);
                break;
            }
        }
        if (callerId != null) {
            prefName += callerId;
        }

        return prefName;
    }

    /**
     * Returns null without a cursor and an empty array for an empty one; ids come from MediaId for
     * playlists and _id otherwise, in cursor order.
     */
    public Long[] getSongIds() {
        final Cursor cursor = adapter.getCursor();
        if (cursor == null) return null;

        Long[] songIds = new Long[cursor.getCount()];
        int index = 0;
        if (cursor.moveToFirst()) {
            final Long collectionId = getLongArgOrNull("CollectionId");
            boolean playlist = (collectionId != null && collectionId >= 0);
            final int idCol = cursor.getColumnIndex(playlist ? "MediaId" : "_id");
            do {
                songIds[index++] = cursor.getLong(idCol);
            }
            while (cursor.moveToNext());
        }
        return songIds;
    }

    @Override
    public void onFabClicked() {
        // Plays the whole listed set from the first item, passing true where onItemClick passes
        // false.
        playDomainIds(getSongIds(), 0, true);
    }

    @Override
    public void onItemClick(int position, long id, String titleText, String subtitleText, int colorOverride) {
        BasePlayerActivity activity = (BasePlayerActivity) getActivity();
        // Nothing happens unless checkPlaybackDataUse accepts the click; a pick intent then
        // returns the song's item URI and title and finishes, otherwise the full list plays from
        // the clicked position.
        if (activity != null && activity.checkPlaybackDataUse(colorOverride)) {
            if (activity.isPickIntent()) {
                Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_TITLE, titleText);
                intent.setData(NGMediaStore.Media.getItemUri(id));
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            } else {
                Long[] songIds = getSongIds();
                playDomainIds(songIds, position, false);
            }
        }
    }

    public void setAlbumFilter(long albumId, long albumGenreId, long albumComposerId) {
        putLongArg("AlbumId", albumId);
        putLongArg("AlbumGenreId", albumGenreId);
        putLongArg("AlbumComposerId", albumComposerId);
    }
}
