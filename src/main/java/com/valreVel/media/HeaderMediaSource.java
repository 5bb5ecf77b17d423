package com.valreVel.media;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.WrappingMediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;

import java.util.Map;

/**
 * The media source for the types the player sends past its cache (radio streams of any format,
 * WMA, DSD, WAV, AIFF, tracker modules, WavPack, DTS): the item's address read directly, with the
 * request headers that come with it (http), through every extractor media3 has.
 * Formats no extractor knows end in a playback error, which the player reports.
 */
public class HeaderMediaSource extends WrappingMediaSource {
    public HeaderMediaSource(Context context, MediaItem mediaItem, Map<String, String> headers) {
        super(createSource(context, mediaItem, headers));
    }

    private static MediaSource createSource(Context context, MediaItem mediaItem, Map<String, String> headers) {
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true);
        if (headers != null && !headers.isEmpty()) {
            httpFactory.setDefaultRequestProperties(headers);
        }
        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory()
                .setConstantBitrateSeekingEnabled(true);
        return new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(context, httpFactory), extractors)
                .createMediaSource(mediaItem);
    }
}
