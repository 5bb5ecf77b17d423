/*
 * Draws the home-screen player widgets for three layouts and keeps them in step with playback.
 * Playback changes arrive through updateAllWidgets as partial WidgetState objects. These are
 * merged into the static sharedState, and then updateWidget redraws every placed widget of each
 * provider class from that merged state. When nothing is known yet, or playback reaches
 * STATE_NONE, applyWidgetViews draws the idle look: every control opens HomeActivity and the
 * artwork is a default image. That default image is built once per cache slot and shared under
 * cacheLock, while track artwork is scaled, rounded and recycled on each update. onUpdate draws
 * the idle look and sends a local update-request broadcast once the media session connects.
 */
package com.valreVel.cloudPlayer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valreVel.cloudPlayerPro.R;

public abstract class BaseWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "BaseWidgetProvider";

    /**
     * cacheLock guards every read and write of artworkCache. Slot 0 holds the default artwork for
     * the light small layout, slot 1 for the large layout, slot 2 for the dark small layout.
     */
    public static Object cacheLock = new Object();
    /**
     * Created lazily with three slots by getArtworkBitmap. A filled slot is shared by every widget
     * of that slot's layouts, so callers must not recycle the bitmap it hands out.
     */
    public static Bitmap[] artworkCache;

    /**
     * Snapshot of the player as the widgets last saw it. Any field may be null: here that means
     * the part was never reported, and in an update object it means the part is left unchanged.
     */
    public static class WidgetState {
        public PlaybackStateCompat playbackState;
        public MediaMetadataCompat metadata;
        public Integer repeatMode;
        public Boolean shuffleEnabled;

        public WidgetState() {
        }

        public WidgetState(PlaybackStateCompat state, MediaMetadataCompat metadata, Integer repeatMode, Boolean shuffleEnabled) {
            playbackState = state;
            this.metadata = metadata;
            this.repeatMode = repeatMode;
            this.shuffleEnabled = shuffleEnabled;
        }

        /**
         * The narrower constructors build partial updates that carry only the named field and
         * leave the others null, so merge keeps their old values.
         */
        public WidgetState(MediaMetadataCompat metadata) {
            this(null, metadata, null, null);
        }

        public WidgetState(PlaybackStateCompat state, Integer repeatMode, Boolean shuffleEnabled) {
            this(state, null, repeatMode, shuffleEnabled);
        }

        public WidgetState(Integer repeatMode) {
            this(null, null, repeatMode, null);
        }

        public WidgetState(Boolean shuffleEnabled) {
            this(null, null, null, shuffleEnabled);
        }

        /**
         * Overwrites only the fields that are non-null in state. For example, merging new
         * WidgetState(true) into a state holding metadata and REPEAT_MODE_ONE keeps both and only
         * turns shuffle on.
         */
        public void merge(WidgetState state) {
            if (state.playbackState != null) playbackState = state.playbackState;
            if (state.metadata != null) metadata = state.metadata;
            if (state.repeatMode != null) repeatMode = state.repeatMode;
            if (state.shuffleEnabled != null) shuffleEnabled = state.shuffleEnabled;
        }
    }

    /**
     * Merged state that all widgets are drawn from. It is null until the first updateAllWidgets
     * call and is reset to null once playback reaches STATE_NONE. updateWidget reads it without a
     * null check, so it relies on updateAllWidgets having set it.
     */
    public static WidgetState sharedState;

    /**
     * Layout resource drawn by the concrete provider; onUpdate and onDisabled use it to pick the
     * layout and the cache slot.
     */
    public abstract int getLayoutId();

    public static boolean isLargeLayout(int layoutId) {
        return layoutId == R.layout.large_widget;
    }

    public static boolean isDarkLayout(int layoutId) {
        // The large layout also counts as dark, which decides its background fill and its white
        // icons.
        return layoutId == R.layout.small_dark_widget || layoutId == R.layout.large_widget;
    }

    public static int getCacheIndex(int layoutId) {
        // Large is tested first because it is also dark: large_widget maps to 1, small_dark_widget
        // to 2, and anything else to 0.
        return isLargeLayout(layoutId) ? 1 : (isDarkLayout(layoutId) ? 2 : 0);
    }

    public static PendingIntent getForegroundServicePendingIntent(Context context, Intent intent) {
        // Request code 0 is shared by all buttons; their PendingIntents stay distinct because each
        // Intent carries a different action.
        return PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns the artwork bounds in pixels as a Rect anchored at 0,0, with right as width and
     * bottom as height. The size is the host-reported dp size converted to pixels, minus the
     * nine-patch background's padding. Returns null when the host has not reported a size or no
     * positive size can be derived.
     */
    public static Rect getArtworkSize(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int layoutId) {
        // retrieve widget padding Rect
        Rect paddingRect = new Rect();

        Resources res = context.getResources();
        NinePatchDrawable patch = (NinePatchDrawable) res.getDrawable(R.drawable.small_widget_background);
        patch.getPadding(paddingRect);
        // Total horizontal and vertical padding of the background, subtracted so the artwork fits
        // inside it.
        final int patchWidth = paddingRect.left + paddingRect.right;
        final int patchHeight = paddingRect.top + paddingRect.bottom;

        // now get the size
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        final int minWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        final int maxHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        // getInt returns 0 for a missing key, so an unset option leaves nothing to compute from.
        if (minWidthDp == 0 || maxHeightDp == 0) {
            Log.e(TAG, "getArtworkSize: minWidthDp=" + minWidthDp + ", maxHeightDp=" + maxHeightDp);
            return null;
        }

        float minWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minWidthDp, res.getDisplayMetrics());
        float maxHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxHeightDp, res.getDisplayMetrics());
        Rect size = new Rect();
        // Large: width comes from the minimum width and height from the maximum height, capped so
        // the image is never taller than wide. Small: a square whose side is the usable height.
        // For example, 110dp at density 2.0 is 220px, and minus 16px of padding that gives
        // 204x204.
        if (isLargeLayout(layoutId)) {
            size.right = (int) minWidth - patchWidth;
            size.bottom = (int) maxHeight - patchHeight;
            if (size.bottom > size.right) size.bottom = size.right;
        }
        else {
            size.right = size.bottom = (int) maxHeight - patchHeight;
        }

        // sanity-check the computed size: no more than 90% of the display
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        int minDimension = Math.min(displaySize.x, displaySize.y);
        // Step the shrunk width is rounded to.
        final int padding = 20;
        // A non-positive size falls back to a square of 90% of the display's shorter side.
        if (size.right <= 0 || size.bottom <= 0) {
            Log.d(TAG, "sanity check caught bug (0 size)");
            size.right = size.bottom = (int) (minDimension * 0.9f);
        } else if (size.right > minDimension) {
            Log.d(TAG, "sanity check caught bug (width > display)");
            float widthToHeight = (float) size.bottom / size.right;
            size.right = (int) (minDimension * 0.9f);
            size.right += padding - (size.right % padding);      // quantize to 20px
            size.bottom = (int) (size.right * widthToHeight);
        }

        // final check after all those sanity checks and fixes
        if (size.right <= 0 || size.bottom <= 0) {
            Log.e(TAG, "getArtworkSize: size=" + size + ", displaySize=" + minDimension);
            return null;
        }
        return size;
    }

    /**
     * Copies source into a new ARGB_8888 bitmap of the same size with corners of radius corners;
     * source is not recycled here, and both callers recycle it afterwards. On small layouts a
     * plain rect over the right-hand strip, corners pixels wide, squares off the right corners, so
     * only the left ones stay round. For example, 200x200 with 16 draws a rounded rect over
     * 0..200, then a square fill from x=184. On the large layout the rounded rect ends corners
     * pixels above the bottom, so that bottom strip stays transparent.
     */
    public static Bitmap createRoundedArtwork(Bitmap source, int corners, int layoutId) {
        final boolean largeLayout = isLargeLayout(layoutId);
        final int width = source.getWidth();
        final int height = source.getHeight();
        Bitmap cached = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cached);
        // The drawn shapes lie within the source's bounds, so the shader paints it pixel for pixel
        // and the tile mode does not come into play.
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        paint.setShader(shader);
        canvas.drawRoundRect(new RectF(0, 0, width, largeLayout ? height - corners : height), corners, corners, paint);
        if (!largeLayout) canvas.drawRect(new RectF(width - corners, 0, width, height), paint);
        return cached;
    }

    /**
     * Returns the shared default artwork for the layout's slot, building it at the given size on
     * first use. Later calls get the cached bitmap whatever size they pass, until
     * clearArtworkCache empties the slot. Building inside the lock keeps two threads from filling
     * the same slot twice.
     */
    public static Bitmap getArtworkBitmap(Context context, Rect size, int layoutId) {
        int cacheIndex = getCacheIndex(layoutId);
        synchronized (cacheLock) {
            if (artworkCache == null) {
                artworkCache = new Bitmap[3];
            }
            else if (artworkCache[cacheIndex] != null) {
                return artworkCache[cacheIndex];
            }

            Resources res = context.getResources();
            int cornerRadius = res.getDimensionPixelSize(R.dimen.widget_corner_radius);
            Bitmap decoded = Bitmap.createBitmap(size.right, size.bottom, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(decoded);
            // Light small layouts get an opaque backdrop behind the default image; dark layouts,
            // the large one included, leave it transparent.
            if (!isDarkLayout(layoutId)) canvas.drawARGB(0xff, 0x38, 0x41, 0x4A);
            Drawable drawable = ResourcesCompat.getDrawable(res, R.drawable.default_album_artwork, null);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            artworkCache[cacheIndex] = createRoundedArtwork(decoded, cornerRadius, layoutId);
            // The unrounded intermediate is no longer needed once createRoundedArtwork has copied
            // it.
            decoded.recycle();
            return artworkCache[cacheIndex];
        }
    }

    /**
     * Empties only this layout's slot under the lock, then recycles the bitmap after releasing the
     * lock; getArtworkBitmap rebuilds it on the next call. Does nothing when the cache was never
     * created or the slot is already empty.
     */
    public static void clearArtworkCache(int layoutId) {
        Bitmap recycle = null;

        int cacheIndex = getCacheIndex(layoutId);
        synchronized (cacheLock) {
            if (artworkCache != null) {
                recycle = artworkCache[cacheIndex];
                artworkCache[cacheIndex] = null;
            }
        }

        if (recycle != null) {
            recycle.recycle();
        }
    }

    /**
     * Fills remoteViews with the idle look. Every control and the artwork open HomeActivity, and
     * the artwork shows the default image when a size is known. The play/pause button shows the
     * play icon for the layout's theme and size, and the title is cleared. It does not push the
     * views; callers pass them to updateAppWidget.
     */
    public static void applyWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int layoutId, RemoteViews remoteViews) {
        int[] onClickLaunchElements = new int[] { R.id.button_repeat, R.id.button_prev, R.id.button_playpause, R.id.button_next, R.id.button_shuffle, R.id.artwork };
        PendingIntent launchIntent = PendingIntent.getActivity(context, 0, new Intent(context, HomeActivity.class), PendingIntent.FLAG_IMMUTABLE);
        for (int i = 0; i < onClickLaunchElements.length; ++i) {
            remoteViews.setOnClickPendingIntent(onClickLaunchElements[i], launchIntent);
        }

        Rect size = getArtworkSize(context, appWidgetManager, appWidgetId, layoutId);
        // Without a known size, the artwork view keeps whatever the layout resource defines.
        Bitmap artwork = size != null ? getArtworkBitmap(context, size, layoutId) : null;
        if (artwork != null) {
            remoteViews.setImageViewBitmap(R.id.artwork, artwork);
        }

        // default playpause icon
        final boolean isDark = isDarkLayout(layoutId);
        final boolean isLarge = isLargeLayout(layoutId);
        remoteViews.setImageViewResource(R.id.button_playpause, isDark ? (isLarge ? R.drawable.ic_play_arrow_white_48dp : R.drawable.ic_play_arrow_white_36dp) : (isLarge ? R.drawable.ic_play_arrow_black_48dp : R.drawable.ic_play_arrow_black_36dp));
        remoteViews.setTextViewText(R.id.title, null);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        StringBuilder ids = new StringBuilder();
        for(int appWidgetId : appWidgetIds) {
            ids.append(appWidgetId + ", ");
        }
        Log.d(TAG, "onUpdate appWidgetIds=" + ids.toString());

        int layoutId = getLayoutId();
        RemoteViews remoteViews;
        for (int appWidgetId : appWidgetIds) {
            // A fresh RemoteViews per widget, because each widget gets its own artwork size.
            remoteViews = new RemoteViews(context.getPackageName(), layoutId);

            applyWidgetViews(context, appWidgetManager, appWidgetId, layoutId, remoteViews);

            // Tell the AppWidgetManager to perform an update on the current application widget.
            try {
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            } catch (Exception | Error e) {
                // Errors as well as exceptions are caught, so one failing widget does not stop the
                // rest of the loop.
                Log.e(TAG, "updateAppWidget error", e);
            }
        }

        // tell the service we want an update
        MediaSessionConnection connection = MediaSessionConnection.Companion.getInstance(context);
        // observeForever needs no lifecycle owner, and LiveData delivers a value at once if one is
        // already set. The observer removes itself the first time the session reports connected,
        // so each onUpdate sends at most one request.
        connection.getConnectedState().observeForever(new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean connected) {
                onConnectedChanged(connected);
            }

            public void onConnectedChanged(Boolean connected) {
                if (connected != null && connected) {
                    connection.getConnectedState().removeObserver(this);

                    // send the request as a local broadcast
                    Intent intent = new Intent("com.valreVel.action.UPDATE_REQUEST");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // if you override onReceive, you need to super() it or you will not get widget
        // update callbacks
        super.onReceive(context, intent);
    }

    /**
     * Merges newState into sharedState and redraws every placed widget of the three provider
     * classes. Each class is paired with its layout by array index, so the two arrays must stay in
     * the same order.
     */
    public static void updateAllWidgets(Context context, WidgetState newState) {
        if (sharedState == null) {
            sharedState = new WidgetState();
        }
        // newState must be non-null; only its non-null fields change the shared state.
        sharedState.merge(newState);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // AppWidgetManager.getInstance may return null on devices without widget support; the
        // state is merged anyway.
        if (appWidgetManager != null) {
            Class[] widgetClasses = {SmallWidgetProvider.class, SmallDarkWidgetProvider.class, LargeWidgetProvider.class};
            int[] widgetLayouts = {R.layout.small_widget, R.layout.small_dark_widget, R.layout.large_widget};
            ComponentName[] widgets = new ComponentName[widgetClasses.length];
            for (int i = 0; i < widgetClasses.length; ++i) {
                widgets[i] = new ComponentName(context, widgetClasses[i]);
                int[] widgetIds = appWidgetManager.getAppWidgetIds(widgets[i]);
                for (int id : widgetIds) {
                    updateWidget(context, appWidgetManager, id, widgetLayouts[i]);
                }
            }
        }

        // if we are stopped, then clear all our data
        if (sharedState.playbackState != null) {
            // Cleared only after the widgets were drawn, so they first show the idle look and the
            // next update starts from an empty state.
            if (sharedState.playbackState.getState() == PlaybackStateCompat.STATE_NONE) {
                sharedState = null;
            }
        }
    }

    /**
     * Redraws one widget from sharedState, which must be non-null. Each part is drawn only when
     * its field is known: repeat and shuffle icons, play/pause icon and action, then title and
     * artwork. Parts with null fields keep what the layout resource defines.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int layoutId) {
        final long start = System.currentTimeMillis();
        final boolean isDark = isDarkLayout(layoutId);

        // if we are stopped, then clear all our views
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        // STATE_NONE takes the idle path of applyWidgetViews and returns before any player control
        // is bound.
        if (sharedState.playbackState != null) {
            if (sharedState.playbackState.getState() == PlaybackStateCompat.STATE_NONE) {
                applyWidgetViews(context, appWidgetManager, appWidgetId, layoutId, remoteViews);
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                return;
            }
        }

        // setup our button intents
        Intent controlIntent;
        PendingIntent launchPendingIntent;

        // Each button gets a new Intent whose action differs from the others, which keeps their
        // PendingIntents separate even with the same request code.
        controlIntent = new Intent(context, AudioPlayerService.class);
        controlIntent.setAction("com.valreVel.player.launch");
        launchPendingIntent = getForegroundServicePendingIntent(context, controlIntent);
        remoteViews.setOnClickPendingIntent(R.id.artwork, launchPendingIntent);

        controlIntent = new Intent(context, AudioPlayerService.class);
        controlIntent.setAction("com.valreVel.player.toggle_repeat");
        launchPendingIntent = getForegroundServicePendingIntent(context, controlIntent);
        remoteViews.setOnClickPendingIntent(R.id.button_repeat, launchPendingIntent);

        controlIntent = new Intent(context, AudioPlayerService.class);
        controlIntent.setAction("com.valreVel.player.previous");
        launchPendingIntent = getForegroundServicePendingIntent(context, controlIntent);
        remoteViews.setOnClickPendingIntent(R.id.button_prev, launchPendingIntent);

        controlIntent = new Intent(context, AudioPlayerService.class);
        controlIntent.setAction("com.valreVel.player.next");
        launchPendingIntent = getForegroundServicePendingIntent(context, controlIntent);
        remoteViews.setOnClickPendingIntent(R.id.button_next, launchPendingIntent);

        controlIntent = new Intent(context, AudioPlayerService.class);
        controlIntent.setAction("com.valreVel.player.toggle_shuffle");
        launchPendingIntent = getForegroundServicePendingIntent(context, controlIntent);
        remoteViews.setOnClickPendingIntent(R.id.button_shuffle, launchPendingIntent);

        // repeat icon
        if (sharedState.repeatMode != null) {
            // REPEAT_MODE_ALL and REPEAT_MODE_GROUP share one icon; only the off state has a black
            // variant for light layouts.
            final int repeat = sharedState.repeatMode;
            switch (repeat) {
                case PlaybackStateCompat.REPEAT_MODE_ONE:
                    remoteViews.setImageViewResource(R.id.button_repeat, R.drawable.button_repeat_one);
                    break;
                case PlaybackStateCompat.REPEAT_MODE_ALL:
                case PlaybackStateCompat.REPEAT_MODE_GROUP:
                    remoteViews.setImageViewResource(R.id.button_repeat, R.drawable.button_repeat_all);
                    break;
                default:
                    remoteViews.setImageViewResource(R.id.button_repeat, isDark ? R.drawable.button_repeat_none : R.drawable.button_repeat_none_black);
                    break;
            }
        }

        // shuffle icon
        if (sharedState.shuffleEnabled != null) {
            // As with repeat, only the off icon differs between dark and light layouts.
            remoteViews.setImageViewResource(R.id.button_shuffle, sharedState.shuffleEnabled ? R.drawable.button_shuffle_on : (isDark ? R.drawable.button_shuffle_off : R.drawable.button_shuffle_off_black));
        }

        // playpause icon
        final boolean isLarge = isLargeLayout(layoutId);
        if (sharedState.playbackState != null) {
            final int state = sharedState.playbackState.getState();
            // Buffering counts as playing, so while loading the button shows pause and sends the
            // pause action.
            final boolean isPlaying = state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING;
            remoteViews.setImageViewResource(R.id.button_playpause, isPlaying ? (isDark ? (isLarge ? R.drawable.ic_pause_white_48dp : R.drawable.ic_pause_white_36dp) : (isLarge ? R.drawable.ic_pause_black_48dp : R.drawable.ic_pause_black_36dp)) : (isDark ? (isLarge ? R.drawable.ic_play_arrow_white_48dp : R.drawable.ic_play_arrow_white_36dp) : (isLarge ? R.drawable.ic_play_arrow_black_48dp : R.drawable.ic_play_arrow_black_36dp)));

            controlIntent = new Intent(context, AudioPlayerService.class);
            controlIntent.setAction(isPlaying ? "com.valreVel.player.pause" : "com.valreVel.player.play");
            launchPendingIntent = getForegroundServicePendingIntent(context, controlIntent);
            remoteViews.setOnClickPendingIntent(R.id.button_playpause, launchPendingIntent);
        }

        // generated artwork, recycled after the update
        Bitmap artworkBitmap = null;
        if (sharedState.metadata != null) {
            // title & artist line
            String title = sharedState.metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            // A missing title becomes empty so the joined text and the span offsets below still
            // work.
            if (title == null) title = "";
            String artist = sharedState.metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
            // With an artist, the line reads title, dash, artist, and the thin typeface covers the
            // dash and artist. For example, title Intro and artist Band give "Intro - Band", with
            // the span over offsets 5 to 12.
            CharSequence titleText = artist != null ? title + " - " + artist:title;
            SpannableString titleSpannable = new SpannableString(titleText);
            if (artist != null) {
                titleSpannable.setSpan(new TypefaceSpan("sans-serif-thin"), title.length(), titleSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            remoteViews.setTextViewText(R.id.title, titleSpannable);

            // artwork
            final int corners = context.getResources().getDimensionPixelSize(R.dimen.widget_corner_radius);
            Rect size = getArtworkSize(context, appWidgetManager, appWidgetId, layoutId);
            boolean defaultArtwork = true;
            String artUri = sharedState.metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI);
            // ART_URI wins unless it is null or empty, in which case ALBUM_ART_URI is used.
            if (TextUtils.isEmpty(artUri)) {
                artUri = sharedState.metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
            }
            // Decoding needs both a URI and a size to scale to; without either, the default
            // artwork is used.
            if (artUri != null && size != null) {
                ArtworkCache artCache = ArtworkCache.initialize(context);
                ArtworkCache.CachedArtwork decoded = artCache.decodeArtwork(artUri, isLarge ? 1 : 0);
                if (decoded != null) {
                    try {
                        Bitmap artwork = decoded.getBitmap();
                        if (artwork != null) {
                            try {
                                // Scales to the exact artwork size and then rounds it. The scaled
                                // copy is recycled once rounded, while the rounded result stays
                                // alive until after updateAppWidget.
                                Bitmap artworkTmp = Bitmap.createScaledBitmap(artwork, size.right, size.bottom, true);
                                if (artworkTmp != null) {
                                    artworkBitmap = createRoundedArtwork(artworkTmp, corners, layoutId);
                                    artworkTmp.recycle();
                                    if (artworkBitmap != null) {
                                        remoteViews.setImageViewBitmap(R.id.artwork, artworkBitmap);
                                        defaultArtwork = false;
                                    }
                                }
                            }
                            catch (Exception e) {
                                Log.e(TAG, "error updating widget artwork", e);
                            }
                            catch (Error e) {
                                Log.e(TAG, "error updating widget artwork", e);
                            }
                        }
                    }
                    finally {
                        // Runs even when scaling throws, so the decoded artwork is marked inactive
                        // once it has been used.
                        decoded.setActive(false);
                    }
                }
            }

            // default artwork
            if (defaultArtwork && size != null) {
                // Reached when there is no URI, decoding gave nothing, or scaling failed; the
                // shared default bitmap is shown instead.
                remoteViews.setImageViewBitmap(R.id.artwork, getArtworkBitmap(context, size, layoutId));
            }
        }

        // Tell the AppWidgetManager to perform an update on the current application widget.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

        // clean up the generated bitmap
        if (artworkBitmap != null) {
            artworkBitmap.recycle();
        }

        final long now = System.currentTimeMillis();
        Log.d(TAG, "updateWidget took: " + (now - start) + "ms");
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Only logs; no redraw is triggered here.
        Log.d(TAG, "onAppWidgetOptionsChanged appWidgetId=" + appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        StringBuilder ids = new StringBuilder();
        for(int appWidgetId : appWidgetIds) {
            ids.append(appWidgetId + ", ");
        }
        Log.d(TAG, "onDeleted appWidgetIds=" + ids.toString());
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d(TAG, "onEnabled");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(TAG, "onDisabled");

        // Each layout has its own cache slot, so this clears only this layout's default artwork;
        // it is rebuilt on next use.
        clearArtworkCache(getLayoutId());
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
        Log.d(TAG, "onRestored");
    }
}
