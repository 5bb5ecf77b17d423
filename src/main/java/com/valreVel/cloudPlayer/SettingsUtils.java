/*
 * Keeps the app's settings and cloud-storage account state in one place, reading and writing them
 * through SettingsStore and mirroring some of them to Firebase. Preferences listed in settingTypes
 * are written locally first and then merged into a per-user Firestore document;
 * syncSettingsToCloud runs once per install and either pulls that document down or seeds it from
 * local values. Account linking for the three storage services (type 1 Dropbox, 2 OneDrive, 3
 * Google Drive) stores tokens locally, keeps lazily built clients in static fields, and records
 * each account under the user's node in the Realtime Database through storeAccountRecord. Audio
 * processing settings live in one JSON-serialised SuperSoundProcessor.Config that is cached in a
 * static field and announced by a local broadcast on change.
 */
package com.valreVel.cloudPlayer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.media.SuperSoundProcessor;
import com.valreVel.storage.OneDriveClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.ArtworkSupport;
import unnamed.CloudHosts;
import unnamed.GoogleDriveClient;
import unnamed.InstallInfo;
import unnamed.PremiumUtils;
import unnamed.SettingsStore;
import unnamed.CloudAccount;

/**
 * Only static members are used; the class is abstract and never needs an instance, and all its
 * static fields are shared by every caller in the process.
 */
public abstract class SettingsUtils {
    /**
     * Fixed when the class loads, so navTags has the same length for the whole process; it also
     * decides whether getAvailableScreens trims an entry.
     */
    public static final boolean debugBuild = App.isClassicBuild;

    /**
     * Lazily built by getGoogleDriveClient and reset to null by clearGoogleDriveAccount; the
     * OneDrive and Dropbox fields below follow the same pattern with their own getters and clear
     * methods, so a reset forces the next getter call to rebuild from stored tokens.
     */
    public static GoogleDriveClient googleDriveClient = null;
    public static OneDriveClient oneDriveClient = null;
    public static DbxClientV2 dropboxClient = null;
    /**
     * Cache for getSuperSoundConfig; null means "not loaded yet", and setSuperSoundConfig replaces
     * it together with the stored JSON.
     */
    public static SuperSoundProcessor.Config superSoundConfig = null;

    /**
     * Sized 10 when debugBuild is true and 9 otherwise: eight screens are always added, "podcasts"
     * only in the debug case, and "videos" always last.
     */
    public static final String[] navTags = new String[debugBuild ? 10 : 9];
    /**
     * Parallel to navTags: navIds[i] is the navigation menu id for the screen tag navTags[i], so
     * the two arrays must be filled in the same order.
     */
    public static final int[] navIds = new int[navTags.length];
    /**
     * Whitelist and type map for cloud sync: only these keys are downloaded by syncSettingsToCloud
     * or uploaded when the cloud document is missing, and the class decides how each value is read
     * and converted. Settings written with SettingsStore directly elsewhere in this class stay on
     * the device.
     */
    public static final HashMap<String, Class> settingTypes = new HashMap<>();

    static {
        // A single running index fills both arrays, so an entry left out under the debug check
        // does not leave a gap; "videos" lands at index 8 or 9.
        int i = 0;
        navTags[i] = "albums"; navIds[i] = R.id.nav_albums; i++;
        navTags[i] = "artists"; navIds[i] = R.id.nav_artists; i++;
        navTags[i] = "playlists"; navIds[i] = R.id.nav_playlists; i++;
        navTags[i] = "folders"; navIds[i] = R.id.nav_folders; i++;
        navTags[i] = "songs"; navIds[i] = R.id.nav_songs; i++;
        navTags[i] = "genres"; navIds[i] = R.id.nav_genres; i++;
        navTags[i] = "composers"; navIds[i] = R.id.nav_composers; i++;
        navTags[i] = "radio"; navIds[i] = R.id.nav_radio; i++;
        if (debugBuild) {
            navTags[i] = "podcasts"; navIds[i] = R.id.nav_podcasts; i++;
        }
        navTags[i] = "videos"; navIds[i] = R.id.nav_videos; i++;

        // String[].class marks a value kept locally as a string set and sent to Firestore as a
        // list; Integer values may arrive from Firestore as Long and are narrowed on download.
        settingTypes.put("DownloadArtwork", Boolean.class);
        settingTypes.put("StreamingCache", Integer.class);
        settingTypes.put("LockPlayer", Boolean.class);
        settingTypes.put("DefaultScreen", String.class);
        settingTypes.put("EnabledScreens", String[].class);

        settingTypes.put("AppTheme", String.class);

        settingTypes.put("GridColumnsP", Integer.class);
        settingTypes.put("GridColumnsL", Integer.class);

        settingTypes.put("PortraitLock", Boolean.class);
        settingTypes.put("DefaultToListView", Boolean.class);
        settingTypes.put("FlatGrid", Boolean.class);
        settingTypes.put("GaplessPlayback", Boolean.class);
        settingTypes.put("LoudnessNorm", Boolean.class);
        settingTypes.put("RespectAudioDucking", Boolean.class);
        settingTypes.put("RespectAudioFocus", Boolean.class);
        settingTypes.put("HeadsetAutoplay", Boolean.class);
        settingTypes.put("BluetoothAutoplay", Boolean.class);
        settingTypes.put("LastFmScrobble", Boolean.class);
        settingTypes.put("Bookmarking", Boolean.class);
        settingTypes.put("BookmarkThreshold", Integer.class);
        settingTypes.put("PodcastDownloadCount", Integer.class);
        settingTypes.put("PodcastRefreshInterval", Integer.class);
    }

    /**
     * Fire-and-forget upload of one setting; the caller has already saved it locally, so a skipped
     * or failed upload only leaves the cloud copy behind and is logged, never reported back.
     */
    public static void saveSettingToCloud(final Context context, final String key, Object value) {
        // Cloud sync is gated on this access check and on a signed-in Firebase user; without
        // either, the method returns quietly.
        if (!PremiumUtils.hasChromecastAccess(context)) {
            return;
        }

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            return;
        }

        HashMap<String, Object> settingMap = new HashMap<>();
        settingMap.put(key, value);

        // Document path users/{uid}/settings/{packageName}, so each app package keeps its own
        // settings document per user.
        DocumentReference settingsRef = com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("users")
                .document(firebaseUser.getUid()).collection("settings")
                .document(context.getPackageName());

        // SetOptions.merge() updates only the given key and keeps the other fields already in the
        // document; without it one call would wipe the rest.
        settingsRef.set(settingMap, SetOptions.merge())
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (!task.isSuccessful()) {
                            Log.e("SettingsUtils", "error saving setting", task.getException());
                        }
                    }
                });
    }

    /**
     * One-time reconciliation after sign-in: if the user's cloud document exists its known keys
     * overwrite local values, otherwise the local values listed in settingTypes are uploaded to
     * create it.
     */
    public static void syncSettingsToCloud(final Context context) {
        if (!PremiumUtils.hasChromecastAccess(context)) {
            return;
        }

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            return;
        }

        // Once set to true this flag stops every later call, so the download or upload happens at
        // most once per install unless the flag is cleared elsewhere.
        if (SettingsStore.getBoolean(context, "FirebaseSettingsSync", false)) {
            return;
        }

        final DocumentReference settingsRef = com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("users")
                .document(firebaseUser.getUid()).collection("settings")
                .document(context.getPackageName());

        // The read is asynchronous; everything below runs in the completion callback, after this
        // method has returned.
        settingsRef.get()
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful()) {
                            // The flag is set as soon as the read succeeds, before the values are
                            // applied, so a failure in the loop below is not retried on the next
                            // call; a failed read leaves the flag unset and the next call tries
                            // again.
                            SettingsStore.putBoolean(context, "FirebaseSettingsSync", true);

                            DocumentSnapshot doc = (DocumentSnapshot) task.getResult();
                            if (doc.exists()) {
                                // Keys in the document that are not in settingTypes are skipped,
                                // so fields written by other code do not end up in local settings.
                                Map<String, Object> data = doc.getData();
                                for (String key : data.keySet()) {
                                    Class type = settingTypes.get(key);
                                    if (type == null) {
                                        continue;
                                    }
                                    if (type.equals(String.class)) {
                                        SettingsStore.putString(context, key, (String)data.get(key));
                                    }
                                    else if (type.equals(String[].class)) {
                                        Set<String> set = new HashSet<String>();
                                        // Firestore returns arrays as lists; they are copied into
                                        // a set because the local store keeps this setting as a
                                        // string set, which drops duplicates and order.
                                        set.addAll((List<String>) data.get(key));
                                        SettingsStore.putStringSet(context, key, set);
                                    }
                                    else if (type.equals(Integer.class)) {
                                        // Whole numbers read from Firestore come back as Long, so
                                        // both Integer and Long are accepted and narrowed with
                                        // intValue(); a value of any other type is ignored and the
                                        // local value stays.
                                        Object value = data.get(key);
                                        if (value instanceof Integer) {
                                            SettingsStore.putInt(context, key, (Integer)value);
                                        } else if (value instanceof Long) {
                                            SettingsStore.putInt(context, key, ((Long) value).intValue());
                                        }
                                    }
                                    else if (type.equals(Boolean.class)) {
                                        SettingsStore.putBoolean(context, key, (Boolean)data.get(key));
                                    }
                                    else if (type.equals(Long.class)) {
                                        SettingsStore.putLong(context, key, (Long)data.get(key));
                                    }
                                }
                            }
                            else {
                                // No cloud document yet: build one from local values, adding only
                                // keys that are actually stored so unset settings keep their code
                                // defaults on other devices.
                                HashMap<String, Object> settingMap = new HashMap<>();
                                for (String key : settingTypes.keySet()) {
                                    if (SettingsStore.containsKey(context, key)) {
                                        Class type = settingTypes.get(key);
                                        if (type.equals(String.class)) {
                                            String value = SettingsStore.getString(context, key, null);
                                            if (value != null) {
                                                settingMap.put(key, value);
                                            }
                                        }
                                        else if (type.equals(String[].class)) {
                                            Set<String> set = SettingsStore.getStringSet(context, key, null);
                                            if (set != null) {
                                                // The set is turned into a list, the form the
                                                // download branch casts back from.
                                                settingMap.put(key, Arrays.asList(set.toArray()));
                                            }
                                        }
                                        else if (type.equals(Integer.class)) {
                                            // containsKey was checked above, so the 0 default is
                                            // not expected to be used here.
                                            settingMap.put(key, SettingsStore.getInt(context, key, 0));
                                        }
                                        else if (type.equals(Boolean.class)) {
                                            boolean value = SettingsStore.getBoolean(context, key, false);
                                            // LastFmScrobble is uploaded only when true; a stored
                                            // false is left out of the new document, while every
                                            // other boolean is sent as stored.
                                            if (!"LastFmScrobble".equals(key) || value) {
                                                settingMap.put(key, value);
                                            }
                                        }
                                        else if (type.equals(Long.class)) {
                                            settingMap.put(key, SettingsStore.getLong(context, key, 0));
                                        }
                                    }
                                }
                                // Nothing is written when no listed setting is stored locally, so
                                // no empty document is created.
                                if (settingMap.size() > 0) {
                                    // Plain set without merge: the document does not exist in this
                                    // branch, so this creates it with exactly these fields.
                                    settingsRef.set(settingMap)
                                            .addOnCompleteListener(new OnCompleteListener() {
                                                @Override
                                                public void onComplete(Task task) {
                                                    if (!task.isSuccessful()) {
                                                        Log.e("SettingsUtils", "error saving settings", task.getException());
                                                    }
                                                }
                                            });
                                }
                            }
                        }
                        else {
                            Log.e("SettingsUtils", "error getting settings", task.getException());
                        }
                    }
                });
    }

    /**
     * Each put*Setting helper writes locally first and then calls saveSettingToCloud, so the local
     * value is kept even when the cloud write is skipped or fails.
     */
    public static void putStringSetSetting(Context context, String key, Set<String> set) {
        SettingsStore.putStringSet(context, key, set);
        // Sets are converted to lists before upload, matching how syncSettingsToCloud reads this
        // type back.
        saveSettingToCloud(context, key, Arrays.asList(set.toArray()));
    }

    public static void putBooleanSetting(Context context, String key, boolean value) {
        SettingsStore.putBoolean(context, key, value);
        saveSettingToCloud(context, key, value);
    }

    public static void putIntSetting(Context context, String key, int value) {
        SettingsStore.putInt(context, key, value);
        saveSettingToCloud(context, key, value);
    }

    public static void putStringSetting(Context context, String key, String value) {
        SettingsStore.putString(context, key, value);
        saveSettingToCloud(context, key, value);
    }

    public static int getGridColumns(Context context) {
        // Picks the stored or resource-derived column count for the orientation the device is in
        // right now.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? getLandscapeGridColumns(context) : getPortraitGridColumns(context);
    }

    public static void setGridColumns(Context context, int portrait, int landscape) {
        putIntSetting(context, "GridColumnsP", portrait);
        putIntSetting(context, "GridColumnsL", landscape);
    }

    public static String getAppTheme(Context context) {
        return SettingsStore.getString(context, "AppTheme", App.isClassicBuild ? "dark" : "light");
    }

    /**
     * Maps the stored theme name to a style resource; a name outside the five handled here falls
     * through to null, so callers must handle a null result.
     */
    public static Integer getThemeResId(Context context) {
        String theme = getAppTheme(context);
        if ("light".equals(theme)) return R.style.Theme_CloudPlayer;
        else if ("dark".equals(theme)) return R.style.Theme_CloudPlayer_Dark;
        else if ("black".equals(theme)) return R.style.Theme_CloudPlayer_Black;
        else if ("red".equals(theme)) return R.style.Theme_CloudPlayer_Red;
        else if ("blue".equals(theme)) return R.style.Theme_CloudPlayer_Blue;
        return null;
    }

    public static boolean isDarkTheme(Context context) {
        String theme = getAppTheme(context);
        // Only "dark" and "black" count as dark; the coloured themes and "light" report false.
        return "dark".equals(theme) || "black".equals(theme);
    }

    public static void setAppTheme(Context context, String theme) {
        putStringSetting(context, "AppTheme", theme);
    }

    public static int getPortraitGridColumns(Context context) {
        return getGridColumnsForKey(context, "GridColumnsP", false);
    }

    public static int getLandscapeGridColumns(Context context) {
        return getGridColumnsForKey(context, "GridColumnsL", true);
    }

    /**
     * Returns the stored column count for the key, otherwise asks the resources what grid_columns
     * would be in the requested orientation, even if the device is in the other one right now.
     */
    public static int getGridColumnsForKey(Context context, String key, boolean isLandscape) {
        int defaultValue = isLandscape ? 3 : 2;
        // The isLandscape default (3 or 2) is only a fallback for getInt; when the key is absent
        // the resource path below is used instead.
        if (SettingsStore.contains(context, key)) {
            return SettingsStore.getInt(context, key, defaultValue);
        }

        // no stored value
        // delegate to the resource configuration
        Configuration currentConfiguration = context.getResources().getConfiguration();
        // A copy of the current configuration is edited, so only the screen size changes and the
        // context's own configuration is left as it is.
        Configuration newConfiguration = new Configuration();
        newConfiguration.setTo(currentConfiguration);

        // The short and long sides are swapped into place for the target orientation. Example: a
        // 411 x 731 dp screen asked for landscape gets width 731 and height 411, and for portrait
        // width 411 and height 731, whichever way the device is held.
        int smallestScreenWidth = Math.min(currentConfiguration.screenWidthDp, currentConfiguration.screenHeightDp);
        int largestScreenWidth = Math.max(currentConfiguration.screenWidthDp, currentConfiguration.screenHeightDp);
        newConfiguration.screenHeightDp = isLandscape ? smallestScreenWidth : largestScreenWidth;
        newConfiguration.screenWidthDp = isLandscape ? largestScreenWidth : smallestScreenWidth;

        // createConfigurationContext resolves resources for the edited size, so
        // R.integer.grid_columns is taken from whichever size-qualified resource matches that
        // width and height.
        return context.createConfigurationContext(newConfiguration).getResources().getInteger(R.integer.grid_columns);
    }

    public static String getDefaultScreen(Context context) {
        return SettingsStore.getString(context, "DefaultScreen", "albums");
    }

    public static void setDefaultScreen(Context context, String defaultScreen) {
        putStringSetting(context, "DefaultScreen", defaultScreen);

        if ("videos".equals(defaultScreen)) {
            MediaLibraryService.library.onVideosEnabled(context);
        }

        Bundle params = new Bundle();
        params.putString("name", defaultScreen);
        App.logEventWithParams(context, "dt_default_screen_set", params);
    }

    /**
     * Returns the stored set of enabled screen tags, or a default built from navTags when nothing
     * is stored.
     */
    public static Set<String> getEnabledScreens(Context context) {
        Set<String> enabledScreens = SettingsStore.getStringSet(context, "EnabledScreens", null);
        if (enabledScreens != null) {
            return enabledScreens;
        }

        // default
        int screenCount = navTags.length - (App.isClassicBuild ? 0 : 1);
        // The default drops the last navTags entry unless the build is classic. Non-classic: 9
        // tags minus 1 gives the first 8, albums through radio, without videos; classic: all 10
        // including podcasts and videos.
        return new HashSet<String>(Arrays.asList(Arrays.copyOf(navTags, screenCount)));
    }

    /**
     * Saving the new set and telling the media library when videos becomes enabled are done
     * together here.
     */
    public static void setEnabledScreens(Context context, Set<String> screens) {
        // Read before the write below, otherwise the old set would already equal the new one and
        // the videos check could never fire.
        Set<String> oldScreens = getEnabledScreens(context);
        putStringSetSetting(context, "EnabledScreens", screens);

        // if the user enabled videos
        if (!oldScreens.contains("videos") && screens.contains("videos")) {
            MediaLibraryService.library.onVideosEnabled(context);
        }
    }

    /**
     * Videos count as enabled either through the enabled set or by being the default screen, even
     * when "videos" is missing from the set.
     */
    public static boolean isVideosScreenEnabled(Context context) {
        Set<String> enabledScreens = getEnabledScreens(context);
        return enabledScreens.contains("videos") || "videos".equals(getDefaultScreen(context));
    }

    /**
     * PlaylistAutoImport, like SkipSilence, LocalMediaImport, DownloadedOnly, PlaybackSpeed and
     * RememberShuffle, is saved with SettingsStore directly and is not in settingTypes, so it is
     * never synced to the cloud.
     */
    public static boolean isPlaylistAutoImport(Context context) {
        return SettingsStore.getBoolean(context, "PlaylistAutoImport", false);
    }

    public static void setPlaylistAutoImport(Context context, boolean enabled) {
        SettingsStore.putBoolean(context, "PlaylistAutoImport", enabled);
    }

    /**
     * The stored flag only takes effect in the classic build or with some premium access;
     * otherwise this reads false whatever is stored.
     */
    public static boolean isLockPlayer(Context context) {
        return SettingsStore.getBoolean(context, "LockPlayer", false) && (App.isClassicBuild || PremiumUtils.hasAnyAccess(context));
    }

    public static void setLockPlayer(Context context, boolean locked) {
        putBooleanSetting(context, "LockPlayer", locked);
    }

    public static boolean isDownloadArtwork(Context context) {
        return SettingsStore.getBoolean(context, "DownloadArtwork", false);
    }

    /**
     * True when either ArtworkSupport reports enabled or the user turned on artwork download;
     * isDataUseAllowed reports the same value.
     */
    public static boolean isArtworkEnabled(Context context) {
        return ArtworkSupport.isEnabled(context) || isDownloadArtwork(context);
    }

    /**
     * Network data use is consented: the same artwork/data flag that the settings screen's
     * checkDataUseConsent tests.
     */
    public static boolean isDataUseAllowed(Context context) {
        return isArtworkEnabled(context);
    }

    /** The device's own files may be scanned into the library (Settings > local media import). */
    public static boolean isLibraryScanAllowed(Context context) {
        return isLocalMediaImport(context);
    }

    /** The signed-in account's user id, or null when signed out. */
    public static String getUserId(Context context) {
        // The context is not used; the answer comes only from the current Firebase user.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user != null ? user.getUid() : null;
    }

    public static void setDownloadArtwork(Context context, boolean download) {
        putBooleanSetting(context, "DownloadArtwork", download);
    }

    /**
     * Default 100 when the key is unset; the unit is whatever the cache code reading it expects.
     */
    public static int getStreamingCache(Context context) {
        return SettingsStore.getInt(context, "StreamingCache", 100);
    }

    public static void setStreamingCache(Context context, int streamingCache) {
        putIntSetting(context, "StreamingCache", streamingCache);
        // notify listeners of the new cache size
        Intent intent = new Intent("StreamingCacheSizeChanged");
        // The broadcast carries no extras and stays inside the app process, so receivers must call
        // getStreamingCache to read the new size.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Defaults to on, but reads false without any premium access, whatever is stored.
     */
    public static boolean isGaplessPlayback(Context context) {
        return SettingsStore.getBoolean(context, "GaplessPlayback", true) && PremiumUtils.hasAnyAccess(context);
    }

    public static void setGaplessPlayback(Context context, boolean gapless) {
        putBooleanSetting(context, "GaplessPlayback", gapless);
    }

    /**
     * The stored flag is ANDed with loudness access, so losing access turns the feature off
     * without changing the stored value.
     */
    public static boolean isLoudnessNorm(Context context) {
        return SettingsStore.getBoolean(context, "LoudnessNorm", false) && PremiumUtils.hasLoudnessAccess(context);
    }

    public static void setLoudnessNorm(Context context, boolean norm) {
        putBooleanSetting(context, "LoudnessNorm", norm);

        // Loudness normalisation lives in two places: the boolean setting above and the parameters
        // inside the audio config, and both are updated here.
        SuperSoundProcessor.Config config = getSuperSoundConfig(context);
        // Enabling passes (-16.0, 11.0, -1.5) to setLoudnessNormalization and disabling passes
        // zeros; the builder starts from the current config so the other audio settings are kept.
        config = new SuperSoundProcessor.Config.Builder(config).setLoudnessNormalization(norm ? -16.0 : 0.0, norm ? 11.0 : 0.0, norm ? -1.5 : 0.0).build();
        setSuperSoundConfig(context, config);
        if (norm) App.logEvent(context, "dt_loudness_enabled");
    }

    public static boolean isSkipSilence(Context context) {
        return SettingsStore.getBoolean(context, "SkipSilence", false);
    }

    public static void setSkipSilence(Context context, boolean skip) {
        SettingsStore.putBoolean(context, "SkipSilence", skip);
    }

    public static boolean isRespectAudioDucking(Context context) {
        return SettingsStore.getBoolean(context, "RespectAudioDucking", true);
    }

    public static void setRespectAudioDucking(Context context, boolean respect) {
        putBooleanSetting(context, "RespectAudioDucking", respect);
    }

    public static boolean isRespectAudioFocus(Context context) {
        return SettingsStore.getBoolean(context, "RespectAudioFocus", true);
    }

    public static void setRespectAudioFocus(Context context, boolean respect) {
        putBooleanSetting(context, "RespectAudioFocus", respect);
    }

    public static boolean isHeadsetAutoplay(Context context) {
        return SettingsStore.getBoolean(context, "HeadsetAutoplay", false);
    }

    public static void setHeadsetAutoplay(Context context, boolean autoplay) {
        putBooleanSetting(context, "HeadsetAutoplay", autoplay);
    }

    /**
     * Bluetooth autoplay needs both the stored flag and the runtime permissions checked here; a
     * missing permission makes this false even if the user turned it on.
     */
    public static boolean isBluetoothAutoplayAllowed(Context context) {
        boolean permissionGranted = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S), so it is added to
        // the check only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionGranted &= context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return SettingsStore.getBoolean(context, "BluetoothAutoplay", false) && permissionGranted;
    }

    public static void setBluetoothAutoplay(Context context, boolean autoplay) {
        putBooleanSetting(context, "BluetoothAutoplay", autoplay);
    }

    public static boolean isLastFmScrobbleEnabled(Context context) {
        // When the user has never chosen, presence of any of the listed packages turns scrobbling
        // on and stores that choice, which also uploads it through putBooleanSetting.
        if (!SettingsStore.contains(context, "LastFmScrobble")) {
            // check for lastfm installs
            final String[] lastFmPackages = new String[]{"fm.last.android", "com.adam.aslfms", "fr.outadev.lastfm.scrobb"};
            // The first installed package found ends the search; if none is installed nothing is
            // stored, so the package check repeats on every call until a value is saved.
            for (String packageName : lastFmPackages) {
                if (InstallInfo.isInstalled(context, packageName)) {
                    // lastfm app is installed, default to enabled
                    setLastFmScrobble(context, true);
                    return true;
                }
            }
        }
        // Reached when the key is stored or no listed package is installed; in the latter case the
        // result is false.
        return SettingsStore.getBoolean(context, "LastFmScrobble", false);
    }

    public static void setLastFmScrobble(Context context, boolean scrobble) {
        putBooleanSetting(context, "LastFmScrobble", scrobble);
    }

    /**
     * Uses getBooleanDefault rather than getBoolean with a default of true; isLibraryScanAllowed
     * returns this same value.
     */
    public static boolean isLocalMediaImport(Context context) {
        return SettingsStore.getBooleanDefault(context, "LocalMediaImport", true);
    }

    public static void setLocalMediaImport(Context context, boolean localMediaImport) {
        SettingsStore.putBoolean(context, "LocalMediaImport", localMediaImport);
    }

    public static boolean isDownloadedOnly(Context context) {
        return SettingsStore.getBoolean(context, "DownloadedOnly", false);
    }

    public static void setDownloadedOnly(Context context, boolean downloadedOnly) {
        SettingsStore.putBoolean(context, "DownloadedOnly", downloadedOnly);
    }

    public static boolean isDefaultToListView(Context context) {
        return SettingsStore.getBoolean(context, "DefaultToListView", false);
    }

    /**
     * Changing the global default also clears the per-screen view choices for albums, artists and
     * playlists, so those three screens follow the new default instead of an older override.
     */
    public static void setDefaultToListView(Context context, boolean listView) {
        putBooleanSetting(context, "DefaultToListView", listView);
        SettingsStore.clearKeys(context, new String[]{ "AlbumsListView", "ArtistsListView", "PlaylistsListView" });
    }

    public static boolean isPortraitLock(Context context) {
        return SettingsStore.getBoolean(context, "PortraitLock", false);
    }

    public static void setPortraitLock(Context context, boolean lock) {
        putBooleanSetting(context, "PortraitLock", lock);
    }

    /**
     * The stored choice only counts with some premium access.
     */
    public static boolean isFlatGrid(Context context) {
        return SettingsStore.getBoolean(context, "FlatGrid", false) && PremiumUtils.hasAnyAccess(context);
    }

    public static void setFlatGrid(Context context, boolean flatGrid) {
        putBooleanSetting(context, "FlatGrid", flatGrid);
    }

    public static float getPlaybackSpeed(Context context) {
        return SettingsStore.getFloat(context, "PlaybackSpeed", 1f);
    }

    public static void setPlaybackSpeed(Context context, float speed) {
        SettingsStore.putFloat(context, "PlaybackSpeed", speed);
    }

    public static boolean isRememberShuffle(Context context) {
        return SettingsStore.getBoolean(context, "RememberShuffle", false);
    }

    public static void setRememberShuffle(Context context, boolean remember) {
        SettingsStore.putBoolean(context, "RememberShuffle", remember);
    }

    public static boolean isBookmarking(Context context) {
        return SettingsStore.getBoolean(context, "Bookmarking", true);
    }

    public static void setBookmarking(Context context, boolean bookmarking) {
        putBooleanSetting(context, "Bookmarking", bookmarking);
    }

    public static int getBookmarkThreshold(Context context) {
        return SettingsStore.getInt(context, "BookmarkThreshold", 10);
    }

    public static void setBookmarkThreshold(Context context, int bookmarkThreshold) {
        putIntSetting(context, "BookmarkThreshold", bookmarkThreshold);
    }

    /**
     * Returns the screen names from the string array resource, trimmed by one entry when
     * debugBuild is false.
     */
    public static String[] getAvailableScreens(Context context) {
        String[] availableScreens = context.getResources().getStringArray(R.array.Ascreens);
        if (debugBuild) {
            return availableScreens;
        }
        // Copies all but the last entry and then puts the last entry into the final slot, so the
        // second-to-last is the one removed. Example: [a..j] becomes [a..h, j].
        String[] screens = Arrays.copyOf(availableScreens, availableScreens.length - 1);
        screens[screens.length - 1] = availableScreens[availableScreens.length - 1];
        return screens;
    }

    /**
     * getSuperSoundConfig never returns null in the code shown, so the null branch falls back to
     * false.
     */
    public static boolean isEqEnabled(Context context) {
        SuperSoundProcessor.Config cfg = getSuperSoundConfig(context);
        return cfg != null ? cfg.isEqEnabled() : false;
    }

    /**
     * Returns true only when the value actually changed and was saved; asking for the current
     * state writes nothing, sends no broadcast and returns false.
     */
    public static boolean setEqEnabled(Context context, boolean enabled) {
        SuperSoundProcessor.Config cfg = getSuperSoundConfig(context);
        if (cfg != null && cfg.isEqEnabled() != enabled) {
            cfg = new SuperSoundProcessor.Config.Builder(cfg).setEqEnabled(enabled).build();

            setSuperSoundConfig(context, cfg);
            if (enabled) {
                App.logEvent(context, "dt_eq_enabled");
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the audio config, loading it once from stored JSON into the static cache; callers
     * get the cached instance and should change it through a builder and setSuperSoundConfig.
     */
    public static SuperSoundProcessor.Config getSuperSoundConfig(Context context) {
        // Without music access a fresh default config is returned on every call and the cache is
        // neither read nor filled, so the stored config comes back once access returns.
        if (!PremiumUtils.hasMusicAccess(context)) {
            return new SuperSoundProcessor.Config.Builder().build();
        }

        // Cache is filled on first use with access; stored JSON that fromJson cannot turn into a
        // config falls back to a default, so the result here is never null.
        if (superSoundConfig == null) {
            String configJson = SettingsStore.getString(context, "SuperSoundConfig", null);
            superSoundConfig = configJson != null ? SuperSoundProcessor.Config.fromJson(configJson) : null;

            if (superSoundConfig == null) {
                superSoundConfig = new SuperSoundProcessor.Config.Builder().build();
            }
        }
        return superSoundConfig;
    }

    /**
     * Persists the config as JSON, replaces the cached instance and sends an in-process
     * "SuperSoundConfigChanged" broadcast with no extras; receivers must call getSuperSoundConfig
     * for the new values.
     */
    public static void setSuperSoundConfig(Context context, SuperSoundProcessor.Config config) {
        // Store is written before the cache is replaced, so a later cold start loads the same
        // config that was in use.
        SettingsStore.putString(context, "SuperSoundConfig", config.toJson());
        superSoundConfig = config;

        Intent intent = new Intent("SuperSoundConfigChanged");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static String getUserEmail(Context context) {
        return SettingsStore.getString(context, "UserEmail", null);
    }

    public static void setUserEmail(Context context, String userEmail) {
        SettingsStore.putString(context, "UserEmail", userEmail);
    }

    /**
     * Stored by setDropboxUserId, and read back by clearDropboxAccount to find which account
     * record to remove.
     */
    public static String getDropboxUserId(Context context) {
        return SettingsStore.getString(context, "DropboxUserId", null);
    }

    /**
     * Passing null removes the key instead of storing a null string; the OneDrive and Google Drive
     * user id setters follow the same rule.
     */
    public static void setDropboxUserId(Context context, String userId) {
        if (userId == null) {
            SettingsStore.remove(context, "DropboxUserId");
        } else {
            SettingsStore.putString(context, "DropboxUserId", userId);
        }
    }

    /**
     * Takes tokens from an Intent after a OneDrive sign-in and stores them; returns false without
     * writing anything when either token is missing or empty.
     */
    public static boolean storeOneDriveTokens(Context context, Intent intent) {
        String refreshToken = intent.getStringExtra("refresh_token");
        String accessToken = intent.getStringExtra("access_token");
        long expires = intent.getLongExtra("expires", -1);
        // The expiry is not checked; a missing "expires" extra is stored as -1.
        if (TextUtils.isEmpty(refreshToken) || TextUtils.isEmpty(accessToken)) {
            return false;
        }
        SettingsStore.putString(context, "OneDriveRefreshToken", refreshToken);
        SettingsStore.putString(context, "OneDriveAccessToken", accessToken);
        SettingsStore.putLong(context, "OneDriveExpires", expires);
        SettingsStore.putBoolean(context, "OneDriveGraphApi", true);

        // Drops the cached client so the next getOneDriveClient builds one with the new tokens
        // rather than keep using the old ones.
        oneDriveClient = null;
        String oneDriveUserId = getOneDriveUserId(context);
        // The account record can only be written once the user id is known; when the id arrives
        // later, setOneDriveUserId writes the record instead, so either order of the two calls
        // produces one.
        if (!TextUtils.isEmpty(oneDriveUserId)) {
            CloudAccount account = new CloudAccount(2, oneDriveUserId);
            account.refreshToken = refreshToken;
            storeAccountRecord(account, false);
        }
        return true;
    }

    /**
     * Linked means only that a refresh token is stored; it is not checked against the server.
     */
    public static boolean isOneDriveLinked(Context context) {
        return SettingsStore.getString(context, "OneDriveRefreshToken", null) != null;
    }

    /**
     * Builds the client from stored tokens on first call and then returns the cached one until
     * storeOneDriveTokens or clearOneDriveAccount resets it; returns null when no refresh token is
     * stored.
     */
    public static OneDriveClient getOneDriveClient(Context context) {
        if (oneDriveClient == null) {
            String refreshToken = SettingsStore.getString(context, "OneDriveRefreshToken", null);
            String accessToken = SettingsStore.getString(context, "OneDriveAccessToken", null);
            long expires = SettingsStore.getLong(context, "OneDriveExpires", -1);
            boolean graphApi = SettingsStore.getBoolean(context, "OneDriveGraphApi", false);

            // The access token may be null and expires -1; only the refresh token is required for
            // a client to be built.
            if (refreshToken != null) {
                oneDriveClient = new OneDriveClient(context, refreshToken, accessToken, expires, graphApi);
            }
        }
        return oneDriveClient;
    }

    public static String getOneDriveAccountName(Context context) {
        return SettingsStore.getString(context, "OneDriveAccountName", null);
    }

    public static void setOneDriveAccountName(Context context, String accountName) {
        SettingsStore.putString(context, "OneDriveAccountName", accountName);
    }

    public static String getOneDriveUserId(Context context) {
        return SettingsStore.getString(context, "OneDriveUserId", null);
    }

    public static void setOneDriveUserId(Context context, String userId) {
        if (userId == null) {
            SettingsStore.remove(context, "OneDriveUserId");
        } else {
            SettingsStore.putString(context, "OneDriveUserId", userId);

            // Pairs the new user id with an already stored refresh token to write the type 2
            // account record, the counterpart of the same step in storeOneDriveTokens.
            String refreshToken = SettingsStore.getString(context, "OneDriveRefreshToken", null);
            if (!TextUtils.isEmpty(refreshToken)) {
                CloudAccount account = new CloudAccount(2, userId);
                account.refreshToken = refreshToken;
                storeAccountRecord(account, false);
            }
        }
    }

    /**
     * Change tokens are kept per root id under a prefixed key, e.g. root "abc" is stored as
     * "OneDriveChangeToken-abc".
     */
    public static String getOneDriveChangeTokenKey(String rootId) {
        return "OneDriveChangeToken-" + rootId;
    }

    public static String getOneDriveChangeToken(Context context, String rootId) {
        return SettingsStore.getString(context, getOneDriveChangeTokenKey(rootId), null);
    }

    public static void setOneDriveChangeToken(Context context, String rootId, String changeToken) {
        String key = getOneDriveChangeTokenKey(rootId);
        if (changeToken == null) {
            SettingsStore.remove(context, key);
        } else {
            SettingsStore.putString(context, key, changeToken);
        }
    }

    /**
     * The user id is read first because the account record in the database is matched by it.
     */
    public static void clearOneDriveAccount(Context context) {
        String userId = getOneDriveUserId(context);
        if (!TextUtils.isEmpty(userId)) {
            CloudAccount account = new CloudAccount(2, userId);
            storeAccountRecord(account, true);
        }
        // Removes the token, expiry, API flag and account name keys; OneDriveUserId and per-root
        // change tokens are not in this list.
        SettingsStore.removeAll(context, new String[] { "OneDriveRefreshToken", "OneDriveAccessToken", "OneDriveExpires", "OneDriveGraphApi", "OneDriveAccountName" });
        oneDriveClient = null;
    }

    /**
     * Stores the serialized credential, the user id and a type 1 account record carrying both
     * tokens; getDropboxClient later rebuilds the credential from the stored string.
     */
    public static void storeDropboxCredential(Context context, String userid, DbxCredential credential) {
        SettingsStore.putString(context, "DropboxCredential", credential.toString());
        // kept so that clearDropboxAccount can remove the account record again
        setDropboxUserId(context, userid);
        CloudAccount account = new CloudAccount(1, userid);
        account.accessToken = credential.getAccessToken();
        account.refreshToken = credential.getRefreshToken();
        storeAccountRecord(account, false);
    }

    public static boolean isDropboxLinked(Context context) {
        // && binds tighter than ||: linked means a stored credential, or both the legacy access
        // key and secret.
        return SettingsStore.getString(context, "DropboxCredential", null) != null ||
                SettingsStore.getString(context, "DropboxAccessKey", null) != null &&
                        SettingsStore.getString(context, "DropboxAccessSecret", null) != null;
    }

    /**
     * Lazily builds and caches the Dropbox client, preferring the serialized credential over the
     * legacy key/secret pair; returns null when neither yields a client.
     */
    public static DbxClientV2 getDropboxClient(Context context) {
        if (dropboxClient == null) {
            // The request config is built on each call while no client is cached, and routes
            // requests through the requestor returned by CloudHosts.dropboxRequestor.
            DbxRequestConfig clientBuilder = DbxRequestConfig.newBuilder("CloudPlayer")
                    // the SDK's OkHttp requestor; a stand-in server (setting, see CloudHosts) is
                    // reached through it
                    .withHttpRequestor(CloudHosts.dropboxRequestor(context))
                    .build();
            String credentialString = SettingsStore.getString(context, "DropboxCredential", null);
            if (credentialString != null) {
                try {
                    // A credential string that fails to parse is logged and leaves dropboxClient
                    // null, so the method returns null and tries the parse again on the next call.
                    DbxCredential dropboxCredential = DbxCredential.Reader.readFully(credentialString);
                    dropboxClient = new DbxClientV2(clientBuilder, dropboxCredential);
                } catch (Exception e) {
                    Log.e("SettingsUtils", "error parsing Dropbox credential", e);
                }
            } else {
                String accessKey = SettingsStore.getString(context, "DropboxAccessKey", null);
                String accessSecret = SettingsStore.getString(context, "DropboxAccessSecret", null);
                // Both legacy values must be non-empty; otherwise null is returned and nothing is
                // cached.
                if (TextUtils.isEmpty(accessKey) || TextUtils.isEmpty(accessSecret)) {
                    return null;
                } else {
                    // create the client
                    dropboxClient = new DbxClientV2(clientBuilder, accessKey.equals("oauth2:") ? accessSecret : ".");
                }
            }
        }
        return dropboxClient;
    }

    public static String getDropboxAccountName(Context context) {
        return SettingsStore.getString(context, "DropboxAccountName", null);
    }

    public static void setDropboxAccountName(Context context, String accountName) {
        SettingsStore.putString(context, "DropboxAccountName", accountName);
    }

    /**
     * Cursors are kept per caller-chosen key, e.g. "music" is stored as "DropboxCursor-music".
     */
    public static String getDropboxCursorKey(String cursorKey) {
        return "DropboxCursor-" + cursorKey;
    }

    public static String getDropboxCursor(Context context, String cursorKey) {
        return SettingsStore.getString(context, getDropboxCursorKey(cursorKey), null);
    }

    public static void setDropboxCursor(Context context, String cursorKey, String cursor) {
        String key = getDropboxCursorKey(cursorKey);
        if (cursor == null) {
            SettingsStore.remove(context, key);
        } else {
            SettingsStore.putString(context, key, cursor);
        }
    }

    /**
     * Removes the remote account record by stored user id, then deletes the local credential keys
     * and drops the cached client so no later call reuses it.
     */
    public static void clearDropboxAccount(Context context) {
        String userId = getDropboxUserId(context);
        if (!TextUtils.isEmpty(userId)) {
            CloudAccount account = new CloudAccount(1, userId);
            storeAccountRecord(account, true);
        }
        // DropboxUserId and saved cursors are not in this list and remain in the store.
        SettingsStore.removeAll(context, new String[]{"DropboxCredential", "DropboxAccessKey", "DropboxAccessSecret", "DropboxAccountName"});
        dropboxClient = null;
    }

    public static void setUserName(Context context, String userName) {
        SettingsStore.putString(context, "UserName", userName);
    }

    /**
     * Result is always false without AirSync access; with access the stored choice wins, and only
     * when nothing is stored does the expiry rule decide.
     */
    public static boolean isAirSyncEnabled(Context context) {
        boolean hasAirSync = PremiumUtils.hasAirsyncAccess(context);
        boolean defaultEnabled = false;
        if (hasAirSync) {
            // enabled by default when the expiry is unknown or before the cutoff time
            Long latestExpiry = PremiumUtils.getLatestExpiry(context);
            // An unknown expiry (null) or one below 1728227998000L makes the feature default to
            // enabled; a later expiry makes it default to disabled.
            defaultEnabled = latestExpiry == null || latestExpiry < 1728227998000L;
        }
        return SettingsStore.getBoolean(context, "AirSyncEnabled", defaultEnabled) && hasAirSync;
    }

    /**
     * Written with SettingsStore only, so this choice is not synced to the cloud.
     */
    public static void setAirSyncEnabled(Context context, boolean enabled) {
        SettingsStore.putBoolean(context, "AirSyncEnabled", enabled);
        if (enabled) {
            App.logEvent(context, "dt_airsync_enabled");
        }
    }

    /**
     * Default 1 when unset; the refresh interval below defaults to 12 and its setter names the
     * value in hours.
     */
    public static int getPodcastDownloadCount(Context context) {
        return SettingsStore.getInt(context, "PodcastDownloadCount", 1);
    }

    public static void setPodcastDownloadCount(Context context, int downloadCount) {
        putIntSetting(context, "PodcastDownloadCount", downloadCount);
    }

    public static int getPodcastRefreshInterval(Context context) {
        return SettingsStore.getInt(context, "PodcastRefreshInterval", 12);
    }

    public static void setPodcastRefreshInterval(Context context, int hours) {
        putIntSetting(context, "PodcastRefreshInterval", hours);
    }

    /**
     * Restores a CloudAccount, for example one read from the database, into local settings so the
     * matching getter can build a client; the cached static clients are not reset here.
     */
    public static void storeAccount(Context context, CloudAccount account) {
        // Every stored key is tied to the user id, so an account without one is logged and
        // ignored.
        if (TextUtils.isEmpty(account.userid)) {
            Log.e("SettingsUtils", "storeAccount: null userid");
            return;
        }

        // The type codes follow the rest of this class: 1 Dropbox, 2 OneDrive, 3 Google Drive; any
        // other type stores nothing.
        switch (account.type) {
            case 3: { // Google Drive
                SettingsStore.putString(context, "GoogleDriveUserId", account.userid);
                SettingsStore.putBoolean(context, "GoogleDriveLinked", true);
                break;
            }
            case 2: { // OneDrive
                // OneDrive needs a refresh token; without it nothing is written, so the account
                // stays unlinked locally.
                String refreshToken = account.getRefreshToken();
                if (!TextUtils.isEmpty(refreshToken)) {
                    SettingsStore.putString(context, "OneDriveUserId", account.userid);
                    SettingsStore.putString(context, "OneDriveRefreshToken", refreshToken);
                    SettingsStore.putBoolean(context, "OneDriveGraphApi", true);
                } else {
                    Log.e("SettingsUtils", "storeAccount: missing token for OneDrive");
                }
                break;
            }
            case 1: { // Dropbox
                String accessToken = account.getAccessToken();
                String refreshToken = account.getRefreshToken();
                if (!TextUtils.isEmpty(accessToken)) {
                    SettingsStore.putString(context, "DropboxUserId", account.userid);
                    // Without a refresh token the credential holds only the access token; with
                    // one, the expiry is set 1000 * 60 * 5 = 300000 ms (five minutes) from now.
                    DbxCredential credential = TextUtils.isEmpty(refreshToken) ?
                            new DbxCredential(accessToken) :
                            new DbxCredential(accessToken, System.currentTimeMillis() + 1000 * 60 * 5, refreshToken, "YOUR_DROPBOX_APP_KEY");
                    SettingsStore.putString(context, "DropboxCredential", credential.toString());
                } else {
                    Log.e("SettingsUtils", "storeAccount: missing token for Dropbox");
                }
                break;
            }
        }
    }

    /**
     * Adds, updates or removes the user's record for one account in the Realtime Database under
     * users/{uid}/accounts; does nothing when no Firebase user is signed in, and all work happens
     * in asynchronous callbacks.
     */
    public static void storeAccountRecord(CloudAccount account, final boolean remove) {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null) {
            return;
        }
        final String uid = currentUser.getUid();
        // Records are stored under push keys, so an account is found by querying its fields rather
        // than by a known path.
        final DatabaseReference accountsRef = FirebaseDatabase.getInstance().getReference().child("users").child(uid).child("accounts");
        // Fetches only records of the same type once, without a lasting listener; the user id is
        // then compared on the client.
        accountsRef.orderByChild("type").equalTo(account.type).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("SettingsUtils", "error getting accounts", databaseError.toException());
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String accountKey = null;
                // Children that cannot be read as CloudAccount or have no user id are skipped.
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    CloudAccount existing = snapshot.getValue(CloudAccount.class);
                    if (existing == null || TextUtils.isEmpty(existing.userid)) {
                        continue;
                    }
                    // The first record with the same user id is the one updated or removed; later
                    // duplicates of it are left as they are.
                    if (existing.userid.equals(account.userid)) {
                        // On update, a dateAdded the caller did not set is copied from the
                        // existing record, so rewriting the record keeps its first added date.
                        if (!remove) {
                            // update the date added
                            if (account.dateAdded == null) {
                                account.dateAdded = existing.dateAdded;
                            }
                        }

                        accountKey = snapshot.getKey();
                        break;
                    }
                }
                // Removing an account that has no record is a no-op.
                if (remove) {
                    if (accountKey != null) {
                        accountsRef.child(accountKey).removeValue(new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                if (databaseError != null) {
                                    Log.e("SettingsUtils", "error removing account", databaseError.toException());
                                }
                            }
                        });
                    }
                } else {
                    if (accountKey == null) {
                        // No matching record: push() makes a new unique key, so a new account is
                        // added beside existing ones of the same type.
                        accountKey = accountsRef.push().getKey();
                    }
                    // setValue replaces the whole child with account.toMap(), so fields missing
                    // from the map are dropped from the record.
                    accountsRef.child(accountKey).setValue(account.toMap(), new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError != null) {
                                Log.e("SettingsUtils", "error saving account", databaseError.toException());
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Linked status comes from a stored flag set by setGoogleDriveUserId or storeAccount, not from
     * a token check.
     */
    public static boolean isGoogleDriveLinked(Context context) {
        return SettingsStore.getBoolean(context, "GoogleDriveLinked", false);
    }

    /**
     * The client is built only when the linked flag is set and a user id is stored; otherwise null
     * is returned and nothing is cached.
     */
    public static GoogleDriveClient getGoogleDriveClient(Context context) {
        if (googleDriveClient == null && isGoogleDriveLinked(context)) {
            String userId = SettingsStore.getString(context, "GoogleDriveUserId", null);
            if (userId != null) {
                googleDriveClient = new GoogleDriveClient(context, userId);
            }
        }
        return googleDriveClient;
    }

    /**
     * True when any one of the three services reports linked by its own rule.
     */
    public static boolean isAnyCloudLinked(Context context) {
        return isDropboxLinked(context) || isOneDriveLinked(context) || isGoogleDriveLinked(context);
    }

    public static String getGoogleDriveAccountName(Context context) {
        return SettingsStore.getString(context, "GoogleDriveAccountName", null);
    }

    public static void setGoogleDriveAccountName(Context context, String accountName) {
        SettingsStore.putString(context, "GoogleDriveAccountName", accountName);
    }

    public static String getGoogleDriveUserId(Context context) {
        return SettingsStore.getString(context, "GoogleDriveUserId", null);
    }

    public static void setGoogleDriveUserId(Context context, String userId) {
        if (userId == null) {
            SettingsStore.remove(context, "GoogleDriveUserId");
        } else {
            SettingsStore.putString(context, "GoogleDriveUserId", userId);
            SettingsStore.putBoolean(context, "GoogleDriveLinked", true);
            // Each non-null id also marks Drive as linked and writes or updates the type 3 account
            // record.
            storeAccountRecord(new CloudAccount(3, userId), false);
        }
    }

    public static String getGoogleDriveChangeTokenKey(String rootId) {
        return "GoogleDriveChangeToken-" + rootId;
    }

    /**
     * Returns null when no token was stored for the root, so callers can tell "never synced" apart
     * from a stored value of 0.
     */
    public static Long getGoogleDriveChangeToken(Context context, String rootId) {
        String key = getGoogleDriveChangeTokenKey(rootId);
        return !SettingsStore.contains(context, key) ? null : SettingsStore.getLong(context, key, 0);
    }

    /**
     * A null token removes the key, which makes getGoogleDriveChangeToken return null again.
     */
    public static void setGoogleDriveChangeToken(Context context, String rootId, Long changeToken) {
        String key = getGoogleDriveChangeTokenKey(rootId);
        if (changeToken == null) {
            SettingsStore.remove(context, key);
        } else {
            SettingsStore.putLong(context, key, changeToken);
        }
    }

    /**
     * Removes the remote record for the stored user id, then clears the local flag and account
     * name and drops the cached client.
     */
    public static void clearGoogleDriveAccount(Context context) {
        String userId = getGoogleDriveUserId(context);
        if (!TextUtils.isEmpty(userId)) {
            storeAccountRecord(new CloudAccount(3, userId), true);
        }
        // GoogleDriveUserId stays stored, but with GoogleDriveLinked removed isGoogleDriveLinked
        // reads false and getGoogleDriveClient returns null.
        SettingsStore.removeAll(context, new String[]{"GoogleDriveAccountName", "GoogleDriveLinked"});
        googleDriveClient = null;
    }
}
