/*
 * Lets the user choose artwork for one track, album or artist. The activity turns a content uri
 * and an id into intent extras, hosts a fragment that it finds again by tag after recreation, and
 * saves the chosen image uri through ArtworkService before finishing. The fragment starts an
 * AsyncTask that gathers candidates from online album or artist searches, pictures embedded in the
 * tracks and image files in the track's folder. Each candidate is posted as a message and appended
 * to a grid adapter on the UI thread. Tapping a candidate and picking a document from the menu
 * both end in applyArtwork.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.media.DTMediaMetadataRetriever;
import com.valreVel.providers.MediaStoreHelper;
import com.valreVel.providers.NGMediaStore;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import unnamed.BaseItemProvider;
import unnamed.BaseListAdapter;
import unnamed.FileUtils;
import unnamed.MediaItem;
import unnamed.PremiumUtils;

public class ArtworkPickerActivity extends BaseActivity {
    /**
     * Set in onCreate, either to the fragment the fragment manager restored under the tag
     * "ArtworkPickerFragment" or to a new one added under that tag.
     */
    public ArtworkPickerFragment artworkFragment = null;

    /**
     * Maps the uri to an item type and packs it with the id into an intent. ids must have at least
     * one element, and only ids[0] is used, so the picker always edits a single item; any other
     * uri throws IllegalArgumentException.
     */
    public static Intent createIntent(Context context, Uri uri, Long[] ids) {
        // item types: 1 = track, 2 = album, 3 = artist
        int itemType;

        if(NGMediaStore.Media.contentUri.equals(uri)) {
            itemType = 1;
        }
        else if(NGMediaStore.Albums.contentUri.equals(uri)) {
            itemType = 2;
        }
        else if(NGMediaStore.Artists.albumArtistsUri.equals(uri) || NGMediaStore.Artists.artistsUri.equals(uri)) {
            itemType = 3;
        }
        else {
            throw new IllegalArgumentException("uri not allowed: " + uri);
        }

        Intent intent = new Intent(context, ArtworkPickerActivity.class);
        intent.putExtra("ItemType", itemType);
        intent.putExtra("ItemId", ids[0]);

        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // 3829 is the request code used for the document picker in onOptionsItemSelected.
            case 3829: {
                if (resultCode == RESULT_OK) {
                    Uri uri = intent.getData();
                    // A document the user picked passes true, so the premium check in applyArtwork
                    // is skipped for it.
                    applyArtwork(uri, true);
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();

        // After recreation the fragment manager has already re-added the fragment, so it is reused
        // here; adding another would put a second copy in the container.
        if(savedInstanceState != null) {
            artworkFragment = (ArtworkPickerFragment)fm.findFragmentByTag("ArtworkPickerFragment");
        }

        if(artworkFragment == null) {
            Intent intent = getIntent();
            artworkFragment = new ArtworkPickerFragment();
            // The intent extras (ItemType, ItemId) become the fragment arguments, which the load
            // task reads in doInBackground.
            artworkFragment.setArguments(intent.getExtras());

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.main_container, artworkFragment, "ArtworkPickerFragment");
            ft.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.artwork_picker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch(itemId) {
            case R.id.photo_library_menu_item: {
                // Opens the system document picker limited to openable images; the chosen uri
                // comes back to onActivityResult.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, 3829);
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Saves artworkUri as the item's artwork, choosing the ArtworkService call from the ItemType
     * extra, then logs the event and finishes. isUserSelected is true only for a document the user
     * picked.
     */
    public void applyArtwork(Uri artworkUri, boolean isUserSelected) {
        Context appContext = getApplicationContext();

        // On the classic build, a candidate from the grid whose uri is not a file uri needs music
        // lover access; otherwise the store opens and nothing is saved. Embedded and folder
        // candidates use file uris, so in practice this gates online images.
        if(App.isClassicBuild && !isUserSelected && !"file".equals(artworkUri.getScheme())) {
            if(!PremiumUtils.hasMusicLoverAccess(appContext)) {
                Intent purchaseIntent = new Intent(appContext, StoreActivity.class);
                startActivity(purchaseIntent);
                return;
            }
        }

        // Reads the same extras that createIntent wrote; the fragment got a copy of them as its
        // arguments.
        Bundle extras = getIntent().getExtras();
        long itemId = extras.getLong("ItemId");
        int itemType = extras.getInt("ItemType");

        if(itemType == 1) {
            ArtworkService.Companion.setTrackArtwork(appContext, itemId, artworkUri.toString());
        }
        else if(itemType == 2) {
            ArtworkService.Companion.setAlbumArtwork(appContext, itemId, artworkUri.toString());
        }
        else if(itemType == 3) {
            ArtworkService.Companion.setArtistArtwork(appContext, itemId, artworkUri.toString());
        }
        else {
            Log.d("ArtworkPickerActivity", "unhandled itemType=" + itemType);
            // An unknown type saves nothing and leaves the activity open.
            return;
        }

        App.logEvent(appContext, "dt_artwork_picked");
        finish();
    }

    /**
     * Grid adapter that shows each candidate's thumbnail with a label for its source and reports
     * taps to the listener.
     */
    public static class ArtworkAdapter extends BaseListAdapter<ArtworkItem, ArtworkAdapter.ArtworkViewHolder> {
        public static class ArtworkViewHolder extends RecyclerView.ViewHolder {
            public final ImageView imageView;
            public final TextView labelView;

            public ArtworkViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView)itemView.findViewById(R.id.image);
                labelView = (TextView)itemView.findViewById(R.id.text);
            }
        }

        private final OnArtworkClickListener listener;

        public ArtworkAdapter(OnArtworkClickListener listener) {
            this.listener = listener;
        }

        @Override
        public ArtworkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.artwork_item, parent, false);
            final ArtworkViewHolder holder = new ArtworkViewHolder(v);
            // The position is read when the tap happens rather than when the holder is created,
            // because items keep being appended while the load runs.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onArtworkSelected(getItem(holder.getBindingAdapterPosition()));
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ArtworkViewHolder holder, int position) {
            bindItem(holder, position);
        }

        /**
         * Sets the label from the candidate's source and loads thumbnailUrl into the image view,
         * scaled to fit and cropped to its center.
         */
        public void bindItem(ArtworkViewHolder holder, int position) {
            Context context = holder.itemView.getContext().getApplicationContext();
            ArtworkItem artworkItem = getItem(position);

            switch(artworkItem.source) {
                case EMBEDDED: {
                    holder.labelView.setText(R.string.embedded);
                    break;
                }
                case FILE: {
                    holder.labelView.setText(R.string.file);
                    break;
                }
                case ONLINE: {
                    holder.labelView.setText(R.string.online);
                    break;
                }
            }

            App.getImageLoader(context).load(artworkItem.thumbnailUrl).fit().centerCrop().into(holder.imageView);
        }

        public static interface OnArtworkClickListener {
            public void onArtworkSelected(ArtworkItem artworkItem);
        }
    }

    /**
     * Loads candidates on an AsyncTask. The task reaches the UI only through posted handler
     * messages, so the adapter is changed only in handleFragmentMessage.
     */
    public static class ArtworkPickerFragment extends BaseFragment implements ArtworkAdapter.OnArtworkClickListener {
        /**
         * Message codes sent from the load task to handleFragmentMessage; they only need to be
         * distinct within this fragment.
         */
        private static final int MESSAGE_TITLE_READY = 1049;
        private static final int MESSAGE_ADD_ARTWORK = 1050;
        private static final int MESSAGE_LOAD_STARTED = 1051;
        private static final int MESSAGE_LOAD_COMPLETED = 1052;

        public RecyclerView recyclerView = null;
        public ArtworkAdapter adapter = null;
        public ArtworkLoadTask loadTask = null;
        public TextView errorView = null;
        public View progressView = null;
        /**
         * Kept so that onSaveInstanceState can save it and the title survives recreation without a
         * reload.
         */
        public String title = null;

        @Override
        public boolean handleFragmentMessage(Message msg) {
            final FragmentActivity activity = getActivity();
            if(activity == null) {
                return false;
            }

            Context appContext = activity.getApplicationContext();
            switch(msg.what) {
                case MESSAGE_TITLE_READY: {
                    title = (String)msg.obj;
                    activity.setTitle(title);
                    return true;
                }
                case MESSAGE_LOAD_STARTED: {
                    progressView.setVisibility(View.VISIBLE);
                    return true;
                }
                case MESSAGE_LOAD_COMPLETED: {
                    // The started message is posted with a 100 ms delay; removing it here means a
                    // load that ends within 100 ms never shows the progress view.
                    handler.removeMessages(MESSAGE_LOAD_STARTED);
                    progressView.setVisibility(View.GONE);
                    updateEmptyState();
                    return true;
                }
                case MESSAGE_ADD_ARTWORK: {
                    // Candidates are appended in the order the task posts them: online results
                    // first, then embedded pictures, then folder images.
                    adapter.addItem((ArtworkItem)msg.obj);
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            FragmentActivity activity = getActivity();
            final Context appContext = activity.getApplicationContext();

            if(savedInstanceState != null) {
                title = savedInstanceState.getString("Title");
                if(title != null) {
                    activity.setTitle(title);
                }

                Parcelable[] parcelables = savedInstanceState.getParcelableArray("Items");
                if(parcelables != null) {
                    ArtworkItem[] artworks = new ArtworkItem[parcelables.length];
                    System.arraycopy(parcelables, 0, artworks, 0, parcelables.length);
                    // The adapter already exists because onViewCreated runs before
                    // onActivityCreated.
                    adapter.setItems(artworks);
                    updateEmptyState();
                    // Returning here skips the load, so a restored picker makes no network or file
                    // access.
                    return;
                }
            }

            // Shows the progress view only if the load is still running after 100 ms.
            postMessageDelayed(MESSAGE_LOAD_STARTED, 100);
            loadTask = new ArtworkLoadTask();
            // The task gets the application context and the arguments, which hold ItemType and
            // ItemId.
            loadTask.execute(appContext, getArguments());
        }

        /**
         * Shows the "no artwork" message when the adapter is empty. It never hides the error view,
         * so it is only called once loading is done.
         */
        public final void updateEmptyState() {
            int itemCount = adapter.getItemCount();
            if(itemCount != 0) {
                return;
            }

            errorView.setVisibility(View.VISIBLE);
            errorView.setText(R.string.no_artwork_matches);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.recycler_view, container, false);
            recyclerView = (RecyclerView)root.findViewById(R.id.recycler_view);

            errorView = (TextView)root.findViewById(R.id.load_error);
            progressView = root.findViewById(android.R.id.progress);

            return root;
        }

        @Override
        public void onDestroyView() {
            // Detaches the adapter from the view that is going away and cancels the load with
            // interruption; the task checks isCancelled between its steps and stops early.
            recyclerView.stopScroll();
            recyclerView.setAdapter(null);
            recyclerView = null;

            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }

            super.onDestroyView();
        }

        @Override
        public void onArtworkSelected(ArtworkItem artworkItem) {
            ArtworkPickerActivity activity = (ArtworkPickerActivity)getActivity();
            if(activity == null) {
                return;
            }

            Uri artworkUri = Uri.parse(artworkItem.imageUrl);
            activity.applyArtwork(artworkUri, false);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            if(title != null) {
                outState.putString("Title", title);
            }

            // The list is saved only while the progress view is gone. Otherwise no list is saved,
            // and onActivityCreated starts a new load.
            if(progressView.getVisibility() == View.GONE) {
                outState.putParcelableArray("Items", adapter.getItems().toArray(new ArtworkItem[0]));
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            Context context = recyclerView.getContext();
            Context appContext = context.getApplicationContext();

            Resources r = appContext.getResources();
            int gridColumns = SettingsUtils.getGridColumns(appContext);

            recyclerView.addItemDecoration(new GridSpacingItemDecoration(appContext, r.getDimensionPixelSize(R.dimen.grid_spacing)));
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new GridLayoutManager(appContext, gridColumns));

            adapter = new ArtworkAdapter(this);
            recyclerView.setAdapter(adapter);
        }

        /**
         * Background loader that works out which candidates to collect from ItemType and posts
         * each one as MESSAGE_ADD_ARTWORK. When the task ends without being cancelled, it posts
         * MESSAGE_LOAD_COMPLETED.
         */
        private class ArtworkLoadTask extends AsyncTask<Object, Void, Void> {
            @Override
            public Void doInBackground(Object... params) {
                Context context = (Context)params[0];
                Bundle args = (Bundle)params[1];
                long itemId = args.getLong("ItemId");
                int itemType = args.getInt("ItemType");

                // An unknown type only logs, yet onPostExecute still posts completion, so the
                // empty state appears.
                if(itemType == 1) {
                    loadTrackArtwork(context, itemId);
                }
                else if(itemType == 2) {
                    loadAlbumArtwork(context, itemId);
                }
                else if(itemType == 3) {
                    loadArtistArtwork(context, itemId);
                }
                else {
                    Log.d("ArtworkPickerActivity", "unhandled itemType=" + itemType);
                }
                return null;
            }

            /**
             * Order of steps: title, online album search, embedded picture, then images in the
             * track's folder. A false result from a step stops the remaining steps, except that
             * a false album search result stops them only when the task was cancelled, so an
             * empty or "<unknown>" album or album artist still gets embedded and folder artwork.
             */
            public final void loadTrackArtwork(Context context, long trackId) {
                BaseItemProvider itemProvider = new NGMediaStore.Domain(context);
                MediaItem currentItem = itemProvider.getItem(trackId);
                if(currentItem == null) {
                    return;
                }

                MediaMetadataCompat metadata = currentItem.getMetadata();
                String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                postMessageWithObject(MESSAGE_TITLE_READY, title);

                String album = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
                String albumArtist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST);
                if(!searchAlbumArtwork(context, album, albumArtist) && isCancelled()){
                    return;
                }

                ArrayList<MediaItem> currentItems = new ArrayList<>();
                currentItems.add(currentItem);
                // loadEmbeddedArtwork returns false only when the task was cancelled, so the
                // folder scan is skipped only then.
                if(!loadEmbeddedArtwork(context, currentItems)) {
                    return;
                }

                final String path = currentItem.getFilePath();
                if(path != null) {
                    loadFileArtwork(path);
                }
            }

            /**
             * Uses the album's info for the title and the online search, then loads embedded
             * pictures from all its tracks and images from the folder of the first track that has
             * a path.
             */
            public final void loadAlbumArtwork(Context context, long albumId) {
                MediaStoreHelper.AlbumInfo albumInfo = MediaStoreHelper.getAlbumInfo(context, albumId);
                if(albumInfo == null) {
                    return;
                }

                // The title shows a localized name for "<unknown>", while the raw name is passed
                // to the search, which returns false for "<unknown>" and so adds no online
                // results.
                String album = "<unknown>".equals(albumInfo.album) ? context.getString(R.string.unknown_album) : albumInfo.album;
                postMessageWithObject(MESSAGE_TITLE_READY, album);

                if(!searchAlbumArtwork(context, albumInfo.album, albumInfo.albumArtist) && isCancelled()) {
                    return;
                }

                ArrayList<Long> trackIds = MediaStoreHelper.getAlbumTrackIds(context, albumId);
                if(trackIds == null || trackIds.size() == 0) {
                    return;
                }

                BaseItemProvider itemProvider = new NGMediaStore.Domain(context);

                ArrayList<MediaItem> currentItems = new ArrayList<MediaItem>();
                // Stays null until an item with a non-null path is found. For tracks A (no path)
                // and B (path p), the folder scan uses p.
                String firstPath = null;
                for(long trackId : trackIds) {
                    MediaItem item = itemProvider.getItem(trackId);
                    if(item == null) {
                        continue;
                    }

                    if(firstPath == null) {
                        firstPath = item.getFilePath();
                    }

                    currentItems.add(item);
                }

                if(currentItems.size() == 0) {
                    return;
                }

                if(!loadEmbeddedArtwork(context, currentItems)) {
                    return;
                }

                if (firstPath != null) {
                    loadFileArtwork(firstPath);
                }
            }

            /**
             * Posts the artist name as the title, then up to 10 images from fetchArtistImages.
             * Only when fewer than 10 were posted does it add the single image from
             * searchArtistInfo.
             */
            public final void loadArtistArtwork(Context context, long artistId) {
                String artist = MediaStoreHelper.getArtistName(context, artistId);
                if(artist == null) {
                    return;
                }

                final boolean isUnknown = "<unknown>".equals(artist);
                postMessageWithObject(MESSAGE_TITLE_READY, isUnknown ? context.getString(R.string.unknown_artist) : artist);
                // The "<unknown>" artist gets a title but no online search.
                if(isUnknown) {
                    return;
                }

                ArrayList<String> artworkUrls = ArtworkUtils.Companion.fetchArtistImages(context, artist);
                if(artworkUrls != null && artworkUrls.size() > 0) {
                    int count = 0;
                    for(String artworkUrl : artworkUrls) {
                        ArtworkItem artworkItem = new ArtworkItem(ArtworkItem.ArtworkSource.ONLINE);
                        artworkItem.imageUrl = artworkUrl;
                        artworkItem.thumbnailUrl = artworkUrl;
                        postMessageWithObject(MESSAGE_ADD_ARTWORK, artworkItem);
                        count++;
                        // After the tenth image the method returns, so searchArtistInfo is not
                        // called. With 3 images it continues and may add a fourth.
                        if(count == 10) {
                            return;
                        }
                    }
                }

                // Checked once here, before the second network call.
                if(isCancelled()) {
                    return;
                }

                ArtworkUtils.Companion.ArtistInfo artistInfo = ArtworkUtils.Companion.searchArtistInfo(artist);
                if(artistInfo == null || artistInfo.getImageUrl() == null) {
                    return;
                }

                ArtworkItem artworkItem = new ArtworkItem(ArtworkItem.ArtworkSource.ONLINE);
                artworkItem.thumbnailUrl = artistInfo.getImageUrl();
                artworkItem.imageUrl = artistInfo.getImageUrl();
                postMessageWithObject(MESSAGE_ADD_ARTWORK, artworkItem);
            }

            /**
             * Returns false for an empty or "<unknown>" album or album artist, or when the task
             * was cancelled. Otherwise it returns true even if no result was posted. The term
             * search runs first; the fallback search runs only when that gives null or no filtered
             * results.
             */
            public final boolean searchAlbumArtwork(Context context, String album, String albumArtist) {
                if(TextUtils.isEmpty(album) || "<unknown>".equals(album) || TextUtils.isEmpty(albumArtist) || "<unknown>".equals(albumArtist)) {
                    return false;
                }

                ArrayList<ArtworkUtils.Companion.AlbumSearchResult> results = ArtworkUtils.Companion.searchAlbumsByTerm(context, album);
                if(results != null) {
                    Log.d("ArtworkPickerActivity", "album search result count: " + results.size());
                    if (results.size() > 0) {
                        results = ArtworkUtils.Companion.filterAlbumResults(results, album, albumArtist);
                        Log.d("ArtworkPickerActivity", "album search filtered count: " + results.size());
                    }
                }
                if(isCancelled()) {
                    return false;
                }

                // A filtered list that came back empty also reaches the fallback, as well as a
                // null one.
                if(results == null || results.size() == 0) {
                    results = ArtworkUtils.Companion.searchLastFmAlbums(album);
                    if(results != null) {
                        Log.d("ArtworkPickerActivity", "fallback album search count: " + results.size());
                        if (results.size() > 0) {
                            results = ArtworkUtils.Companion.filterAlbumResults(results, album, albumArtist);
                            Log.d("ArtworkPickerActivity", "fallback album search filtered count: " + results.size());
                        }
                    }
                    if(isCancelled()) {
                        return false;
                    }
                }

                if(results != null && results.size() > 0) {
                    int count = 0;
                    for(ArtworkUtils.Companion.AlbumSearchResult result : results) {
                        ArtworkItem artworkItem = new ArtworkItem(ArtworkItem.ArtworkSource.ONLINE);
                        artworkItem.thumbnailUrl = result.getArtworkThumbnailUrl();
                        artworkItem.imageUrl = result.getArtworkUrl();
                        postMessageWithObject(MESSAGE_ADD_ARTWORK, artworkItem);
                        count++;
                        // At most 8 online album candidates are posted per search.
                        if(count == 8) {
                            break;
                        }
                    }
                }

                // True means the caller may go on to the next step.
                return !isCancelled();
            }

            /**
             * Posts every .jpg, .jpeg and .png in the folder that contains the audio file, as file
             * uris. Any exception, including a path with no parent folder, is logged and gives no
             * items.
             */
            public final void loadFileArtwork(String path) {
                try {
                    File folder = new File(path).getParentFile();

                    File[] artwork = folder.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            // endsWith is case sensitive, so a name such as "COVER.JPG" is not
                            // matched.
                            return filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".png");
                        }
                    });

                    if(artwork == null || artwork.length <= 0) {
                        return;
                    }

                    for(File image : artwork) {
                        String filePath = Uri.fromFile(image).toString();
                        ArtworkItem artworkItem = new ArtworkItem(ArtworkItem.ArtworkSource.FILE);
                        artworkItem.thumbnailUrl = filePath;
                        artworkItem.imageUrl = filePath;
                        postMessageWithObject(MESSAGE_ADD_ARTWORK, artworkItem);
                    }
                }
                catch(Exception e) {
                    Log.e("ArtworkPickerActivity", "error getting file artwork", e);
                }
            }

            /**
             * Reads the embedded picture of each item, writes it to a new cache file and posts the
             * file uri. Items without a uri or picture are skipped, and a failure on one item is
             * logged without stopping the rest.
             */
            public final boolean loadEmbeddedArtwork(Context context, ArrayList<MediaItem> currentItems) {
                byte[] previousImage = null;

                for(MediaItem item : currentItems) {
                    // Checked before each item, so a cancel during a long album stops before the
                    // next file is opened.
                    if(isCancelled()) {
                        return false;
                    }

                    Pair<Uri, Map<String, String>> uriInfo = item.getUriWithHeaders();
                    if(uriInfo == null) {
                        continue;
                    }

                    final DTMediaMetadataRetriever mmr = new DTMediaMetadataRetriever();

                    try {
                        mmr.open(context, uriInfo.first, uriInfo.second);
                        byte[] image = mmr.getEmbeddedPicture();
                        // skip a picture of the same size as the previous one, most likely the same image
                        if(image == null || (previousImage != null && previousImage.length == image.length)){
                            continue;
                        }

                        // A random file name means each picture gets its own cache file, and
                        // earlier candidates in the grid are not overwritten.
                        File file = new File(context.getCacheDir(), UUID.randomUUID().toString());
                        if(FileUtils.writeToFile(image, file)) {
                            String imagePath = Uri.fromFile(file).toString();
                            ArtworkItem artworkItem = new ArtworkItem(ArtworkItem.ArtworkSource.EMBEDDED);
                            artworkItem.thumbnailUrl = imagePath;
                            artworkItem.imageUrl = imagePath;
                            // Updated only after a successful write, so the size comparison is
                            // always against the last picture that was posted.
                            previousImage = image;
                            postMessageWithObject(MESSAGE_ADD_ARTWORK, artworkItem);
                        }
                    }
                    catch(Exception e) {
                        Log.e("ArtworkPickerActivity", "error getting embedded artwork", e);
                    }
                    finally {
                        // Runs after every open attempt, including the skip path, because continue
                        // in try still runs finally.
                        mmr.recycle();
                    }
                }

                return !isCancelled();
            }

            @Override
            public void onCancelled(Void v) {
                logCancelled(v);
            }

            @Override
            public void onPostExecute(Void v) {
                onLoadFinished(v);
            }

            public void logCancelled(Void v) {
                Log.d("ArtworkPickerActivity", "onCancelled");
            }

            public void onLoadFinished(Void v) {
                postMessage(MESSAGE_LOAD_COMPLETED);
            }
        }
    }

    /**
     * One candidate image: where it came from, the url to save and the url to show in the grid. It
     * is parcelable so that the list can go into the saved instance state.
     */
    public static class ArtworkItem implements Parcelable {
        public static enum ArtworkSource {
            EMBEDDED(0),
            FILE(1),
            ONLINE(2);

            /**
             * Written to the parcel and read back as an index into values(), so each value must
             * equal its constant's position in the declaration.
             */
            private final int value;
            private ArtworkSource(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }

        public ArtworkSource source = null;
        public String imageUrl = null;
        public String thumbnailUrl = null;

        public ArtworkItem(ArtworkSource source) {
            this.source = source;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Field order must match the order in the private Parcel constructor: source, imageUrl,
         * thumbnailUrl.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(source.getValue());
            dest.writeString(imageUrl);
            dest.writeString(thumbnailUrl);
        }

        public static final Creator<ArtworkItem> CREATOR = new Creator<ArtworkItem>() {
            @Override
            public ArtworkItem createFromParcel(Parcel source) {
                return new ArtworkItem(source);
            }

            @Override
            public ArtworkItem[] newArray(int size) {
                return new ArtworkItem[size];
            }
        };

        private ArtworkItem(Parcel source) {
            // Relies on getValue matching the ordinal. For example, 2 restores ONLINE.
            this.source = ArtworkSource.values()[source.readInt()];
            this.imageUrl = source.readString();
            this.thumbnailUrl = source.readString();
        }
    }
}
