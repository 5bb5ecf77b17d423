package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.sync.SyncService;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.Picasso;

import androidx.appcompat.app.AppCompatDelegate;

import okhttp3.OkHttpClient;

import java.io.File;
import java.util.concurrent.TimeUnit;

import unnamed.BackgroundExecutor;
import unnamed.FileUtils;
import unnamed.InstallInfo;
import unnamed.InstallVerifier;
import unnamed.Logger;
import unnamed.PremiumUtils;
import unnamed.SettingsStore;

/**
 * Application object that sets up process-wide services and tracks the activity that was last
 * resumed. onCreate loads the list preferences, then sets up file logging, notification channels,
 * lifecycle callbacks, the API-level and version checks, the artwork cache, analytics properties,
 * remote config and the Wi-Fi receiver. The HTTP client and the image loader are static and built
 * on first use. currentActivity is set on resume and cleared when that same activity is destroyed,
 * and createRestartIntent reads it to choose what to relaunch.
 */
public class App extends Application {
    public static OkHttpClient httpClient;
    public static Picasso imageLoader;
    public boolean syncDone = false;
    public Activity currentActivity = null;
    /**
     * Built with the application and registered for Wi-Fi state broadcasts at the end of onCreate.
     */
    public BroadcastReceiver wifiReceiver = new WifiStateReceiver(this);
    public static ListPreferences appState;
    /** Set while artwork look-ups wait for Wi-Fi; ArtworkService resumes them. */
    public static boolean artworkDeferred = false;
    /** Artwork is downloaded on Wi-Fi only while set. */
    public static boolean wifiOnly = false;
    /** Suppresses the sign-in/out toasts while set. */
    public static boolean quietMode = false;
    /**
     * Both flags are compile-time constants, so code under isClassicBuild (sync, podcast updates)
     * and under !adsDisabled (ads set-up) never runs, while the !isClassicBuild branch in
     * setTrialStateProperty always runs.
     */
    public static final boolean isClassicBuild = false;
    public static final boolean adsDisabled = true;

    static {
        // Runs once when the class loads, before any activity inflates vector resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public static void logEvent(Context context, String event) {
        logEventWithParams(context, event, null);
    }

    /**
     * Analytics failures are logged and swallowed, so callers never see them; the trial-state
     * property is refreshed before each event so it goes out with it.
     */
    public static void logEventWithParams(Context context, String event, Bundle params) {
        try {
            FirebaseAnalytics fba = FirebaseAnalytics.getInstance(context);
            setTrialStateProperty(context, fba);
            fba.logEvent(event, params);
        } catch (Exception e) {
            Logger.error("App", "fbLog error", e);
        }
    }

    public static OkHttpClient getHttpClient() {
        // Built on the first call with 10-second connect, read and write timeouts, then reused for
        // every later call.
        if (httpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(10L, TimeUnit.SECONDS).readTimeout(10L, TimeUnit.SECONDS).writeTimeout(10L, TimeUnit.SECONDS);
            httpClient = builder.build();
        }
        return httpClient;
    }

    public static Picasso getImageLoader(Context context) {
        if (imageLoader == null) {
            // Uses the application context, so the cached loader is not tied to whatever context
            // the first caller passes.
            imageLoader = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return imageLoader;
    }

    public static void createNotificationChannels(Context context) {
        // Returns quietly if the service is unavailable; all three channels use importance 2
        // (IMPORTANCE_LOW).
        NotificationManager nm = (NotificationManager) context.getSystemService("notification");
        if (nm == null) {
            return;
        }
        nm.createNotificationChannel(new NotificationChannel("general", context.getString(R.string.general), 2));
        NotificationChannel nc = new NotificationChannel("playback", context.getString(R.string.playback), 2);
        nc.setShowBadge(false);
        // 1 is VISIBILITY_PUBLIC, so playback notifications show in full on the lock screen.
        nc.setLockscreenVisibility(1);
        nm.createNotificationChannel(nc);
        nm.createNotificationChannel(new NotificationChannel("downloads", context.getString(R.string.downloads), 2));
    }

    /**
     * Maps two flags to a code: expired and filler active gives "2", expired alone gives "1", not
     * expired but fill active gives "3", anything else gives "0".
     */
    public static void setTrialStateProperty(Context context, FirebaseAnalytics fba) {
        if (!isClassicBuild) {
            if (PremiumUtils.isAdFillExpired(context)) {
                if (PremiumUtils.isAdFillerActive(context)) {
                    fba.setUserProperty("TrialState", "2");
                    return;
                } else {
                    fba.setUserProperty("TrialState", "1");
                    return;
                }
            }
            if (PremiumUtils.isAdFillActive(context)) {
                fba.setUserProperty("TrialState", "3");
            } else {
                fba.setUserProperty("TrialState", "0");
            }
        }
    }

    public final void checkApiLevel(Context context) {
        // The default of -1 never matches a real level, so the first launch stores the level and
        // calls onApiLevelChanged with -1 as the old value.
        int prevLevel = SettingsStore.getInt(context, "ApiLevel", -1);
        int currentLevel = Build.VERSION.SDK_INT;
        if (prevLevel != currentLevel) {
            SettingsStore.putInt(context, "ApiLevel", currentLevel);
            onApiLevelChanged(context, prevLevel, currentLevel);
        }
    }

    public final void checkAppVersion(Context context) {
        // Same pattern as the API-level check: a fresh install reaches onAppUpgraded with
        // oldVersion -1, and a version change from 41 to 42 passes 41 and 42.
        int prevVersion = SettingsStore.getInt(context, "AppVersion", -1);
        int currentVersion = InstallInfo.getVersionCode(context, context.getPackageName());
        if (prevVersion != currentVersion) {
            SettingsStore.putInt(context, "AppVersion", currentVersion);
            onAppUpgraded(context, prevVersion, currentVersion);
        }
    }

    public Intent createRestartIntent() {
        // An activity that is not a BasePlayerActivity restarts at HomeActivity with the task
        // cleared; otherwise the tracked class is relaunched, or HomeActivity when nothing is
        // tracked.
        Class<?> currentActivityClass = getCurrentActivityClass();
        Context context = getApplicationContext();
        if (currentActivityClass != null && !BasePlayerActivity.class.isAssignableFrom(currentActivityClass)) {
            Intent intent = new Intent(context, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            return intent;
        }
        Intent intent = new Intent(context, currentActivityClass != null ? currentActivityClass : HomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance on top of the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public Class<?> getCurrentActivityClass() {
        Activity activity = this.currentActivity;
        if (activity != null) {
            return activity.getClass();
        }
        return null;
    }

    public void handleActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public void handleActivityDestroyed(Activity activity) {
        // Clears only when the tracked activity is the one destroyed, so a late destroy of an
        // older activity after a newer one has resumed leaves the newer one in place.
        if (this.currentActivity == activity) {
            this.currentActivity = null;
        }
    }

    public void handleActivityPaused(Activity activity) {
    }

    public void handleActivityResumed(Activity activity) {
        this.currentActivity = activity;
        // syncDone limits this to once per process; with isClassicBuild false the block never
        // runs.
        if (isClassicBuild && !this.syncDone) {
            Context appContext = getApplicationContext();
            if (SettingsUtils.isAirSyncEnabled(appContext)) {
                SyncService.startSyncService(appContext);
            }
            this.syncDone = true;
        }
    }

    public void handleActivityStarted(Activity activity) {
    }

    public void handleActivityStopped(Activity activity) {
    }

    public final void onApiLevelChanged(Context context, int oldLevel, int newLevel) {
    }

    public final void onAppUpgraded(Context context, int oldVersion, int newVersion) {
        // The upgrade time is stored on every change, a fresh install included, but media is
        // reprocessed only when there was a previous version.
        SettingsStore.putLong(context, "LastUpgradeTime", System.currentTimeMillis());
        if (oldVersion != -1) {
            ArtworkService.Companion.processMedia(context);
        }
    }

    @Override // android.content.ContextWrapper
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        final Context context = getApplicationContext();
        appState = new ListPreferences(context);
        try {
            File dir = FileUtils.getAppDir(context);
            File log_dir = new File(dir, "logs");
            log_dir.mkdirs();
            StringBuilder pattern = new StringBuilder();
            String str = "classicPlayer";
            // The file name keeps its %g and %u placeholders for the logger to fill, for example
            // "cloudPlayer.%g.%u.log".
            pattern.append(isClassicBuild ? str : "cloudPlayer").append(".%g.%u.log");
            Logger.initFileLogging(new File(log_dir, pattern.toString()).getPath());
        } catch (Exception e) {
            // A logging set-up failure is logged and startup goes on.
            Logger.error("App", "error configuring file logger", e);
        }
        createNotificationChannels(context);
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                App.this.handleActivityCreated(activity, savedInstanceState);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                App.this.handleActivityStarted(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                App.this.handleActivityResumed(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                App.this.handleActivityStopped(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                App.this.handleActivityDestroyed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                App.this.handleActivityPaused(activity);
            }
        });
        // These run on every process start, but each acts only when the stored value differs from
        // the current one.
        checkApiLevel(context);
        checkAppVersion(context);
        ArtworkCache.initialize(context);
        // Analytics user properties are skipped on test devices; unverified installs are also
        // tagged with "oneeye" set to "1".
        if (!InstallInfo.isTestDevice(context)) {
            FirebaseAnalytics fba = FirebaseAnalytics.getInstance(context);
            if (!InstallVerifier.isVerified(context)) {
                fba.setUserProperty("oneeye", "1");
            }
            setTrialStateProperty(context, fba);
        }
        try {
            // Defaults come from the XML resource, then values are fetched and activated without
            // waiting; any exception is logged so startup continues.
            FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
            rc.setDefaultsAsync(R.xml.remote_config_defaults);
            rc.fetchAndActivate();
        } catch (Exception e2) {
            Logger.error("App", "frc error", e2);
        }
        if (!adsDisabled) {
            // Ads would start on the background executor with errors ignored, but this is not
            // reached while adsDisabled is true.
            BackgroundExecutor.get().execute(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    try {
                        MobileAds.initialize(context);
                    } catch (Exception e3) {
                    }
                }
            });
        }
        if (isClassicBuild) {
            PodcastUpdateService.schedulePeriodicUpdate(context);
        }
        registerReceiver(this.wifiReceiver, new IntentFilter("android.net.wifi.STATE_CHANGE"));
    }

    @Override // android.app.Application, android.content.ComponentCallbacks
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override // android.app.Application
    public void onTerminate() {
        super.onTerminate();
    }
}
