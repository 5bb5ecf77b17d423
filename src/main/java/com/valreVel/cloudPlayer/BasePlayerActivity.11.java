/*
 * Serves as the shared base for player screens: it turns numbered UI messages into playlist,
 * delete, ringtone, navigation, queue, folder-ban and shortcut actions, and it hosts the dialog
 * fragments and ad and remote-device prompts that feed those actions. Several message cases run in
 * two passes. The first pass resolves ids or queries data, then re-posts the same code on
 * uiHandler with arg1 = 1, or with a changed payload, wrapped in a Pair with a WeakReference to
 * this activity. The nested dialog classes hold no state of their own. Each one casts the value of
 * I() back to BasePlayerActivity, returns early when that is null, and reads ids from the Bundle
 * set by the activity. State shared across methods includes actionMode, which is finished before
 * playlist edits, and airPlayController, which is reset to state 0 when an auth prompt is
 * cancelled or a remote load fails.
 */
package com.valreVel.cloudPlayer;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.MediaStoreHelper;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.widget.RepeatingImageButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import unnamed.B2;
import unnamed.BZ;
import unnamed.Gr0;
import unnamed.Hr0;
import unnamed.kL;
import unnamed.MenuBottomSheetDialog;
import unnamed.SettingsStore;
import unnamed.ActionModeHelper;
import unnamed.QueryIds;
import unnamed.MediaItem;
import unnamed.MediaRouteListener;
import unnamed.AlertDialogFragment;
import unnamed.PremiumUtils;
import unnamed.RemoteDevice;
import unnamed.Logger;

public abstract class BasePlayerActivity extends BaseActivity implements
        kL.m, MenuBottomSheetDialog.OnMenuItemSelectedListener {

    public static int launchCount = 0;

    /**
     * Settings key for the one-time cloud playlists prompt; shouldPromptCloudPlaylists reads it
     * and sets it to true the first time it returns true.
     */
    public static String CLOUD_PLAYLISTS_PROMPTED_KEY = "CloudPlaylistsPrompted";

    public FloatingActionButton fab = null;
    public boolean isRewardedAdShown = false;
    public boolean cloudAvailable = false;
    public View contentView = null;
    public ActionModeHelper actionMode = null;
    public TextView artistView = null;
    public View artPlaceholder = null;
    public ImageView previousButton2 = null;
    public ImageView playPauseButton = null;
    public RepeatingImageButton nextButton = null;
    public ImageView shuffleButton = null;
    public ImageView addImage = null;
    public ImageView albumArtView = null;
    public View progressView = null;

    public RecyclerView queueRecyclerView = null;
    public ArrayPlayQueue.QueueAdapter queueAdapter2 = null;

    public AudioPlayerService playerService = null;

    public MediaControllerCompat mediaController = null;

    public Gr0 rewardedAd = null;
    public MediaRouteListener mediaRouteCallback;

    public RemoteDevice airPlayController;

    public boolean stateFlag;

    /**
     * Describes a pending delete: the collection URI, the selected item ids, and the media ids
     * resolved from them in message 6. It is Serializable, so the URI is kept as a string.
     */
    public static class DeleteInfo implements Serializable {
        public String uriStr = null;
        public Long[] itemIds = null;
        public Long[] mediaIds = null;

        public boolean remove = false;
        public boolean deleteFromCloud = false;

        public boolean hasLocal = false;
        public boolean hasCloud = false;

        /**
         * Transient, so it is null again after deserialization; getUri then rebuilds it lazily
         * from uriStr on first use.
         */
        public transient Uri cachedUri = null;
        public Uri getUri() {
            if (cachedUri == null)
                cachedUri = Uri.parse(uriStr);
            return cachedUri;
        }

        public DeleteInfo(Uri uri, Long[] itemIds, boolean remove) {
            this.uriStr = uri.toString();
            this.itemIds = itemIds;
            this.remove = remove;
        }

        /**
         * Both checks depend on hasCloud and hasLocal, which this class never sets itself; they
         * stay false until resolveSourceTypes or other code fills them in.
         */
        public boolean isCloudOnly() {
            return hasCloud && !hasLocal;
        }

        public boolean isCloudAndLocal() {
            return hasCloud && hasLocal;
        }
    }

    /**
     * Carries a new display name for one row; message 26 passes uri, id and name straight to
     * MediaStoreHelper.updateItemName.
     */
    public static class ItemRef {
        public Uri uri;
        public long id;
        public String name;
        public ItemRef(Uri uri, long id, String name) {
            this.uri = uri;
            this.id = id;
            this.name = name;
        }
    }

    /**
     * The item index picked by the user selects from two parallel arrays, the dialog items and the
     * playlistIds in the Bundle. showAddToPlaylistDialog fills both arrays in one pass over the
     * same key set, so the same index names the same playlist in each.
     */
    public static class AddToPlaylistDialog extends AlertDialogFragment {
        @Override
        public void onItemClicked(int index) {
            BasePlayerActivity base = (BasePlayerActivity) I();
            if (base == null)
                return;

            Bundle b = M();
            String[] itemStrings = getItems();
            Long[] itemIds = (Long[]) b.getSerializable("itemIds");
            Long[] playlistIds = (Long[]) b.getSerializable("playlistIds");
            base.addItemsToPlaylist(playlistIds[index], itemStrings[index], itemIds);
        }

        /**
         * Takes the user to the new-playlist flow, carrying the same itemIds the dialog was opened
         * with.
         */
        @Override
        public void onNegativeClicked() {
            BasePlayerActivity base = (BasePlayerActivity) I();
            if (base == null)
                return;

            Bundle b = M();
            base.showNewPlaylistDialog((Long[]) b.getSerializable("itemIds"));
        }

    }

    public static class DeleteItemsDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClicked() {
            BasePlayerActivity base = (BasePlayerActivity) I();
            if (base == null)
                return;

            Bundle b = M();
            Long[] itemIds = (Long[]) b.getSerializable("itemIds");
            // The entered text and the ids from the Bundle are handed to the static deleteItems on
            // the host activity.
            BasePlayerActivity.deleteItems(base, getText(), itemIds);
        }
    }

    /**
     * Prompts for a remote-device code. Cancelling and the positive button both set
     * airPlayController back to state 0, and the negative button sends the typed text to
     * connectCloud.
     */
    public static class AuthDialog extends AlertDialogFragment {
        @Override
        public void onCancelled() {
            BasePlayerActivity base = (BasePlayerActivity) I();
            if (base != null) {
                base.airPlayController.setState(0);
            }
        }

        @Override
        public void onPositiveClicked() {
            onCancelled();
        }

        @Override
        public void onNegativeClicked() {
            BasePlayerActivity base = (BasePlayerActivity) I();
            if (base == null)
                return;

            base.connectCloud(getText());
        }

    }

    public static class SettingsNavDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClicked() {
            BasePlayerActivity base = (BasePlayerActivity) I();
            if (base == null)
                return;

            BasePlayerActivity.openMenuItem(base, R.id.nav_settings);
        }
    }

    /**
     * Shown when a reward has expired. Every button press and a cancel both record the prompt
     * through markRewardExpiredPrompted, so the same flag is set however the dialog closes. Button
     * 0 runs onDeleteConfirmed, button 1 starts the in-app purchase of the default SKU, and other
     * indices only record the flag.
     */
    public static class OfflineModeDialog extends AlertDialogFragment {
        @Override
        public void onButtonClicked(int which) {
            BasePlayerActivity base = (BasePlayerActivity) I();
            if (base == null)
                return;

            PremiumUtils.markRewardExpiredPrompted(base);

            switch (which) {
                case 0:
                    BasePlayerActivity.onDeleteConfirmed(base);
                    break;
                case 1:
                    base.purchaseInApp(PremiumUtils.defaultSku);
                    break;
            }
        }

        @Override
        public void onCancelled() {
            BasePlayerActivity base = (BasePlayerActivity) I();
            if (base != null) {
                PremiumUtils.markRewardExpiredPrompted(base);
            }
        }

    }

    /**
     * Works like OfflineModeDialog but records markRewardedAdPrompted instead. Only button index 1
     * leads on, to onDeleteConfirmed; every other choice just sets the prompted flag.
     */
    public static class ChoiceDialogFragment extends AlertDialogFragment {
        @Override
        public void onButtonClicked(int which) {
            BasePlayerActivity base = (BasePlayerActivity) I();
            if (base == null)
                return;

            PremiumUtils.markRewardedAdPrompted(base);

            switch (which) {
                case 1:
                    BasePlayerActivity.onDeleteConfirmed(base);
                    break;
            }
        }

        @Override
        public void onCancelled() {
            BasePlayerActivity base = (BasePlayerActivity) I();
            if (base != null) {
                PremiumUtils.markRewardedAdPrompted(base);
            }
        }
    }

    /**
     * Input for message 17. positions index into ids; itemList stays null until the first pass
     * expands the ids into media ids, and that non-null list then tells the second pass to append.
     */
    public static class QueueSnapshot {
        public long[] ids;
        public Uri uri;
        public int[] positions;
        public ArrayPlayQueue queue;
        public ArrayList itemList = null;

        public QueueSnapshot(long[] ids, Uri uri, int[] positions, ArrayPlayQueue queue) {
            this.ids = ids;
            this.uri = uri;
            this.positions = positions;
            this.queue = queue;
        }
    }

    @Override
    public boolean handleUiMessage(Message msg) {
        boolean ret = true;
        Context appCtx = getApplicationContext();
        // Fallback name used in cases 13 and 14 when the metadata lacks an artist, so the name
        // lookup still has a non-null argument.
        String unknownName = "<unknown>";
        switch (msg.what) {
            case 1:
                navigateTo(msg.arg1);
                break;

            case 2:
                // The artist line is swapped for the placeholder only while the bottom sheet is
                // collapsed; when it is expanded, message 2 changes nothing.
                if (!isBottomSheetExpanded()) {
                    artistView.setVisibility(View.GONE);
                    artPlaceholder.setVisibility(View.VISIBLE);
                }
                break;

            case 3:
                scrollToCurrent();
                break;

            case 4:
                loadArtwork((MediaItem) msg.obj, msg.arg1);
                break;

            case 5:
                animatePlayerBar(msg.arg1 == 1, msg.arg2 == 1? true: false);
                break;

            case 6: {
                // Second pass: mediaIds are already resolved and the source types checked, so the
                // delete runs directly.
                if (msg.arg1 == 1) {
                    performDelete((DeleteInfo) msg.obj);
                    break;
                }
                DeleteInfo deleteInfo = (DeleteInfo) msg.obj;
                // For the media and video collections the item ids already are media ids. Any
                // other collection, such as a playlist, has to be mapped through
                // getMediaIdsForItems first.
                if (NGMediaStore.Media.contentUri.equals(deleteInfo.getUri()) ||
                        NGMediaStore.Video.contentUri.equals(deleteInfo.getUri())) {
                    deleteInfo.mediaIds = deleteInfo.itemIds;
                }
                else {
                    deleteInfo.mediaIds = getMediaIdsForItems(deleteInfo.getUri(), deleteInfo.itemIds);
                }

                // A failed id lookup ends the flow silently, with no second pass.
                if (deleteInfo.mediaIds == null) {
                    break;
                }

                // hand the resolved ids back as the same message with arg1 = 1
                if (resolveSourceTypes(appCtx, deleteInfo)) {
                    // removeMessages(6) drops any pending second pass before the new one is
                    // posted, so only the latest resolved request is queued.
                    uiHandler.removeMessages(6);
                    Message deleteMessage = uiHandler.obtainMessage(6);
                    Pair<WeakReference<BasePlayerActivity>, DeleteInfo> messageObj = new Pair<>(new WeakReference<BasePlayerActivity>(this), deleteInfo);
                    deleteMessage.obj = messageObj;
                    deleteMessage.arg1 = 1;
                    uiHandler.sendMessage(deleteMessage);
                }
                break;
            }

            case 7:
                deleteMedia((DeleteInfo) msg.obj);
                break;

            case 8: {
                // pair.first is the source collection URI and pair.second the item ids; msg.arg1
                // is the command, which is passed on unchanged.
                Pair pair = (Pair) msg.obj;
                Uri uri = NGMediaStore.Media.contentUri;

                // Ids that already belong to the media collection go straight to
                // handleMediaCommand.
                if (uri.equals(pair.first)) {
                    handleMediaCommand((Uri) pair.first, (Long[]) pair.second, msg.arg1);
                    break;
                }

                // Any other collection is first converted to media ids. The new inner pair carries
                // the Media content URI, which is the value the branch above checks for when it
                // comes back as message 8.
                Long[] mediaIds = getMediaIdsForItems((Uri) pair.first, (Long[]) pair.second);
                Pair<Uri, Long[]> mediaPair = new Pair<>(uri, mediaIds);
                uiHandler.removeMessages(8);
                Message getUpdatePlaylistMessage = uiHandler.obtainMessage(8);
                Pair<WeakReference<BasePlayerActivity>, Pair<Uri, Long[]>> messageObj = new Pair<>(new WeakReference<BasePlayerActivity>(this), mediaPair);
                getUpdatePlaylistMessage.obj = messageObj;
                getUpdatePlaylistMessage.arg1 = msg.arg1;
                uiHandler.sendMessage(getUpdatePlaylistMessage);
                break;
            }

            case 9: {
                Pair pair = (Pair) msg.obj;
                // pair.first is the playlist name and pair.second the items to add, which may be
                // null. The returned count chooses the toast text.
                int count = MediaStoreHelper.createPlaylist(appCtx, (String) pair.first, (Object[]) pair.second);
                String text;
                // Example: count 3 shows the added text with the quantity string for 3. Count 0
                // with no items means an empty playlist was made, and count 0 with items means
                // nothing was added. A negative count means the playlist could not be created.
                if (count > 0) {
                    text = getString(R.string.added_to_playlist,
                            String.format(getResources().getQuantityString(R.plurals.Nsongs, count), count),
                            pair.first);
                }
                else if (count == 0) {
                    if (pair.second == null) {
                        text = getString(R.string.created_new_playlist, pair.first);
                    }
                    else {
                        text = getString(R.string.error_adding_to_playlist, pair.first);
                    }
                }
                else {
                    text = getString(R.string.error_creating_playlist, pair.first);
                }
                if (text != null) {
                    Toast toast = Toast.makeText(appCtx, text, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                App.logEvent(appCtx, "dt_playlist_created");
                break;
            }

            case 10: {
                // Second pass: the playlist map and the item ids come back together as one Pair
                // and go to the dialog.
                if (msg.arg1 == 1) {
                    Pair listToAppendPair = (Pair) msg.obj;
                    showAddToPlaylistDialog((HashMap) listToAppendPair.first, (Long[]) listToAppendPair.second);
                    break;
                }
                Long[] itemIds = (Long[]) msg.obj;
                // First pass: loads a map of only Normal-type playlists, keyed by row id with
                // their names as values, in unicode collation order of SortName.
                HashMap playlists =
                        QueryIds.queryMap(appCtx, NGMediaStore.Collection2.contentUri,
                                "Name",
                                "Type=?",
                                new String[]{String.valueOf(NGMediaStore.PlaylistType.Normal.getValue())},
                                "SortName COLLATE UNICODE");

                uiHandler.removeMessages(10);
                Message listMsg = uiHandler.obtainMessage(10);
                Pair pair2 = new Pair<>(playlists, itemIds);
                Pair<WeakReference<BasePlayerActivity>, Pair> messageObj2 = new Pair<>(new WeakReference<BasePlayerActivity>(this), pair2);
                listMsg.obj = messageObj2;
                listMsg.arg1 = 1;
                uiHandler.sendMessage(listMsg);
                break;
            }

            case 11: {
                // The array layout is [playlist id, playlist name, media ids], the same order that
                // addItemsToPlaylist builds.
                Object[] objArray = (Object[]) msg.obj;
                Long playlistId = (Long) objArray[0];
                Long[] mediaList = (Long[]) objArray[2];
                String playlistName = (String) objArray[1];
                int count = MediaStoreHelper.addToPlaylist(appCtx, playlistId, mediaList);
                Toast toast = Toast.makeText(appCtx,
                        count > 0?
                            getString(R.string.added_to_playlist,
                                    String.format(getResources().getQuantityString(R.plurals.Nsongs, count), count),
                                    playlistName):
                            getString(R.string.error_adding_to_playlist, playlistName),
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                Bundle bundle = new Bundle();
                // The logged value is the number of ids requested, not the count that
                // addToPlaylist returned.
                bundle.putLong("value", mediaList.length);
                App.logEvent(appCtx, "dt_playlist_songs_added", bundle);
                break;
            }

            case 12: {
                boolean success;
                Object toSet = msg.obj;
                // The ringtone source can be a media row id (Long) or a MediaItem. Any other
                // payload counts as failure, and the error toast is shown.
                if (toSet instanceof Long) {
                    success = MediaStoreHelper.setRingtone(appCtx, ((Long) toSet).longValue());
                }
                else if (toSet instanceof MediaItem){
                    success = MediaStoreHelper.setRingtoneForItem(appCtx, (MediaItem) toSet);
                }
                else {
                    success = false;
                }

                Toast toast = Toast.makeText(appCtx, success? R.string.ringtone_success: R.string.ringtone_error,
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                App.logEvent(appCtx, "dt_ringtone_set");
                break;
            }

            case 13: {
                Object toActivateObj = msg.obj;
                // With metadata, the artist name is turned into a row id. A result of -1 means no
                // match, and then nothing opens. A Pair payload already holds the id and name and
                // opens the artist directly.
                if (toActivateObj instanceof MediaMetadataCompat) {
                    String artistName = unknownName;
                    String metaArtist = ((MediaMetadataCompat) toActivateObj).getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
                    if (metaArtist != null)
                        artistName = metaArtist;
                    long artistId = QueryIds.queryLong(appCtx, NGMediaStore.Artists.contentUri,
                            "_id", "ArtistName=?",
                            new String[]{artistName}, null, -1L);
                    // On a match, requestOpenArtist gets the same (id, name) Pair shape that the
                    // branch below unpacks.
                    if (artistId != -1L) {
                        requestOpenArtist(new Pair<>(artistId, artistName));
                    }
                    break;
                }
                Pair pX = (Pair) toActivateObj;
                openArtist((Long) pX.first, (String) pX.second);
                break;
            }

            case 14: {
                Object toActivateObj = msg.obj;
                if (toActivateObj instanceof MediaMetadataCompat) {
                    MediaMetadataCompat metaData = (MediaMetadataCompat) toActivateObj;
                    // Albums are matched on album name and album artist together, and a missing
                    // value in either is replaced by the unknown name. So a track with no
                    // album-artist tag only matches an album stored under that same name.
                    String toAcquire = metaData.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
                    String artist = metaData.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST);
                    if (toAcquire == null)
                        toAcquire = "<unknown>";
                    String artistToUse = artist != null ? artist : unknownName;

                    long collectionId = QueryIds.queryLong(appCtx, NGMediaStore.Albums.contentUri,
                            "_id",
                            "AlbumName=? AND ArtistName=?",
                            new String[]{toAcquire, artistToUse}, null, -1L);
                    if (collectionId != -1L) {
                        requestOpenAlbum(new Pair<>(collectionId, toAcquire));
                    }
                    break;
                }
                Pair pX = (Pair) toActivateObj;
                openAlbum((Long) pX.first, (String) pX.second, null);
                break;
            }

            case 15: {
                PlayQueue playQueue = getPlayQueueFromIntent();
                if (playQueue != null) {
                    sendQueueUpdate(playQueue, true);
                }
                break;
            }

            case 16: {
                // arg2 holds a request code, where 0 means no result is expected. arg1 == 1 also
                // finishes this activity after the launch.
                int requestCode = msg.arg2;
                if (requestCode != 0) {
                    startActivityForResult((Intent) msg.obj, requestCode);
                }
                else {
                    startActivity((Intent) msg.obj);
                }
                if (msg.arg1 == 1) {
                    finish();
                }
                break;
            }

            case 17: {
                QueueSnapshot queueSnapshot = (QueueSnapshot) msg.obj;
                if (queueSnapshot.itemList != null) {
                    queueSnapshot.queue.appendItems(queueSnapshot.itemList, NGMediaStore.Domain.class);
                }
                else {
                    queueSnapshot.itemList = new ArrayList<>();
                    // Starts at i = 1, so the entry at positions[0] is not expanded here. Example:
                    // ids of length 3 with positions [2, 0, 1] expands ids[0] and then ids[1].
                    for (int i=1;i< queueSnapshot.ids.length;i++) {
                        long itemId = queueSnapshot.ids[queueSnapshot.positions[i]];
                        ArrayList list = MediaStoreHelper.getMediaIds(appCtx, itemId, queueSnapshot.uri);
                        // A lookup failure for one item is logged and skipped, and the remaining
                        // items are still expanded.
                        if (list == null) {
                            Logger.error("BasePlayerActivity", "error getting mediaIds for itemId=" + itemId);
                        }
                        else {
                            queueSnapshot.itemList.addAll(list);
                        }
                    }

                    // The pending operation is posted only when at least one media id was found.
                    // Otherwise the snapshot is dropped.
                    if (queueSnapshot.itemList.size() > 0) {
                        postPendingOperation(queueSnapshot);
                    }
                }
                break;
            }

            case 18: {
                Pair errorPair = (Pair) msg.obj;
                int errorTypeUI = msg.arg1;
                // arg1 == 1 is passed to updateItems as its boolean flag; any other value passes
                // false.
                MediaStoreHelper.updateItems(appCtx, (Uri) errorPair.first, (Long[]) errorPair.second, errorTypeUI == 1);
                break;
            }

            case 19: {
                Object obj = msg.obj;
                // First pass: pulls the queue's ids for the media-store domain and converts them
                // from Object to Long, then re-posts message 19. The Long[] branch below then
                // opens the new-playlist dialog with them. An empty or null id list stops the
                // flow.
                if (obj instanceof ArrayPlayQueue) {
                    ArrayPlayQueue queue = (ArrayPlayQueue) obj;
                    Object[] itemIds3 = queue.getItemIdsForDomain(NGMediaStore.Domain.class);
                    if (itemIds3 != null && itemIds3.length > 0) {
                        // parse from Object to Long
                        Long[] itemIds4 = new Long[itemIds3.length];
                        for (int i = 0; i < itemIds3.length; i++) {
                            itemIds4[i] = (Long)itemIds3[i];
                        }
                        postMessage(19, itemIds4, false);
                    }
                }
                else if (obj instanceof Long[]) {
                    showNewPlaylistDialog((Long[]) obj);
                }
                break;
            }

            case 20:
                if (actionMode != null) {
                    actionMode.finish();
                }
                break;

            case 21: {
                long folderIdForBan = (Long) msg.obj;
                // The folder is banned and its folder row deleted, and then every media row that
                // getMediaIds returns for that folder is deleted in one batch.
                MediaStoreHelper.banFolder(appCtx, folderIdForBan);

                ContentResolver cr = appCtx.getContentResolver();
                cr.delete(NGMediaStore.Folders.getItemUri(folderIdForBan), null, null);

                ArrayList<Long> itemIds2 = MediaStoreHelper.getMediaIds(appCtx, folderIdForBan, NGMediaStore.Folders.contentUri);
                if (itemIds2 != null && itemIds2.size() > 0) {
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                    for (Long id : itemIds2) {
                        operations.add(ContentProviderOperation.newDelete(NGMediaStore.Media.getItemUri(id.longValue())).build());
                    }

                    // A batch failure is only logged. The ban and the folder-row delete above have
                    // already been applied by then.
                    try {
                        cr.applyBatch(NGMediaStore.authority, operations);
                    }
                    catch (Exception ex) {
                        Logger.error("BasePlayerActivity", "ban folder applyBatch error", ex);
                    }
                }

                break;
            }

            case 22:
                setLaunchCount((Integer) msg.obj);
                break;

            case 23:
                setMenuItemsVisible((Boolean) msg.obj);
                break;

            case 24:
                showLicenseError();
                break;

            case 25:
                // arg1 == 1 turns into the boolean argument of playQueue.
                playQueue((PlayQueue) msg.obj, msg.arg1 == 1? true: false);
                break;

            case 26: {
                ItemRef item = (ItemRef) msg.obj;
                MediaStoreHelper.updateItemName(appCtx, item.uri, item.id, item.name);
                break;
            }

            case 27: {
                Object[] objArray2 = (Object[]) msg.obj;
                // The array holds the DeleteInfo at index 0 and a list at index 1, which
                // requestDelete receives together.
                requestDelete((DeleteInfo) objArray2[0], (ArrayList) objArray2[1]);
                break;
            }

            case 28:
                updateShortcuts();
                break;

            default:
                ret = super.handleUiMessage(msg);
        }
        return ret;
    }

    /**
     * The expired flag is captured by the callback. Once the ad is ready, it decides which dialog
     * is shown: the expired-reward choice of upgrade or watch ad, or the free-trial offer.
     */
    public final void loadRewardedAd(final boolean expired) {
        // Any earlier ad is cleared before the new load starts, so rewardedAd is null until the
        // callback's handling sets a fresh one.
        rewardedAd = null;
        Hr0 callback = new Hr0() {
            public void onRewardedAdReady(Gr0 loadedAd) {
                BasePlayerActivity.setSettingsHelper(BasePlayerActivity.this, loadedAd);
                if (expired) {
                    AlertDialogFragment dialog = new OfflineModeDialog();
                    dialog.setMessageId(R.string.reward_expired)
                            .setPositiveTextId(R.string.upgrade)
                            .setNegativeTextId(R.string.watch_ad);
                    dialog.D2(BasePlayerActivity.this.g0(), "RewardExpiredDialog");
                }
                else {
                    AlertDialogFragment dialog = new ChoiceDialogFragment();
                    dialog.setMessageId(R.string.rewarded_ad_message)
                            .setPositiveTextId(R.string.try_for_free);
                    dialog.D2(BasePlayerActivity.this.g0(), "RewardedAdDialog");
                }
            }

            @Override
            public void onAdFailedToLoad(BZ errorCode) {
                Logger.error("BasePlayerActivity", "rewarded ad error: " + errorCode);
            }

            @Override
            public void onAdLoaded(Object loadedAd) {
                onRewardedAdReady((Gr0) loadedAd);
            }
        };

        String adUnitId = "";
        Gr0.load(this, adUnitId, new B2.a().g(), callback);
    }

    /**
     * Returns true at most once while the stored flag is unset, and only when the value from the
     * auth instance is null. The flag is written before true is returned, so every later call
     * returns false.
     */
    public final boolean shouldPromptCloudPlaylists(Context appCtx) {
        Object user = FirebaseAuth.getInstance().f();
        if (user != null) {
            return false;
        }

        boolean prompted = SettingsStore.getBoolean(appCtx, CLOUD_PLAYLISTS_PROMPTED_KEY,false);
        if (!prompted) {
            SettingsStore.putBoolean(appCtx, CLOUD_PLAYLISTS_PROMPTED_KEY, true);
            return true;
        }

        return false;
    }

    public final boolean shouldShowPrompt(Context context) {
        return false;
    }

    /**
     * A null or empty playlist map skips the picker and goes straight to creating a new playlist
     * with the items.
     */
    public void showAddToPlaylistDialog(HashMap<Long, String> playlists, Long[] itemIds) {
        if (playlists == null || playlists.size() == 0) {
            // create new playlist
            showNewPlaylistDialog(itemIds);
        }
        else {
            int len = playlists.size();
            Long[] playlistIds = new Long[len];
            String[] playlistNames = new String[len];
            int i = 0;
            // One pass over the key set fills both arrays, so index i pairs an id with its name.
            // AddToPlaylistDialog depends on this when it resolves a click.
            for(Long key: playlists.keySet()) {
                playlistIds[i] = key;
                playlistNames[i] = playlists.get(key);
                i++;
            }

            AddToPlaylistDialog dialog = new AddToPlaylistDialog();
            Bundle b = new Bundle();
            b.putSerializable("itemIds", itemIds);
            b.putSerializable("playlistIds", playlistIds);
            dialog.Z1(b);
            dialog.setTitleId(R.string.add_to_playlist)
                    .setItems(playlistNames)
                    .setPositiveTextId(R.string.new_playlist)
                    .setNegativeTextId(R.string.cancel);
            dialog.D2(g0(), "AddToPlaylistDialog");
        }
    }

    /**
     * Any open action mode is finished first. The request then goes to workerHandler as message
     * 11, with the array in the [id, name, ids] order that case 11 unpacks.
     */
    public void addItemsToPlaylist(long playlistId, String playlistName, Long[] itemIds) {
        // if active, also close actionmode
        if (actionMode != null) {
            actionMode.finish();
        }

        // Removing queued message 11 first means a request that has not yet been handled is
        // replaced by this one.
        workerHandler.removeMessages(11);
        Message msg = workerHandler.obtainMessage(11);
        Object[] pair = new Object[3];
        pair[0] = playlistId;
        pair[1] = playlistName;
        pair[2] = itemIds;
        Pair<WeakReference<BasePlayerActivity>, Object[]> messageObj = new Pair<>(new WeakReference<BasePlayerActivity>(this), pair);
        msg.obj = messageObj;
        workerHandler.sendMessage(msg);
    }

    /**
     * Builds the code-entry dialog for the selected device. After a wrong code it shows the
     * incorrect-code text in red; otherwise it shows a message naming the device.
     */
    public final void playFromItem(RemoteDevice.Route selectedDevice, boolean wrongCode) {
        AlertDialogFragment authDialog = new AuthDialog().setTitleId(R.string.airplay_code)
                .setCustomView(R.layout.dialog_pincode)
                .setNegativeTextId(R.string.cancel);
        if (wrongCode) {
            authDialog.setMessageId(R.string.incorrect_code)
                    .setMessageColor(Color.RED);
        }
        else {
            authDialog.setMessage(getApplicationContext().getString(R.string.airplay_code_message, selectedDevice.getName()));
        }
        authDialog.D2(g0(), "AirPlayCodeDialog");
    }

    /**
     * Resets airPlayController to state 0 before the error dialog appears. The dialog names the
     * device and shows the throwable's message text.
     */
    public final void onLoadError(RemoteDevice.Route selectedDevice,
                             Throwable error) {
        airPlayController.setState(0);
        Context appCtx = getApplicationContext();
        AlertDialogFragment alert = new AlertDialogFragment();
        alert.setTitleId(R.string.airplay_error)
                .setMessage(appCtx.getString(R.string.airplay_error_message,
                        selectedDevice.getName(), error.getMessage()))
                .setPositiveTextId(R.string.ok)
                .D2(g0(), "AirPlayErrorDialog");
    }
}
