package com.valreVel.media;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.WrappingMediaSource;

/**
 * Media source for one URI of a given content type (progressive files and streams, HLS, DASH),
 * chosen by the default factory from the URI and type.
 */
public class MediaItemSource extends WrappingMediaSource {
    public MediaItemSource(Context context, Uri uri, String mimeType) {
        super(new DefaultMediaSourceFactory(context).createMediaSource(
                new MediaItem.Builder().setUri(uri).setMimeType(mimeType).build()));
    }
}
