/*
 * Builds one UriRefreshHttpDataSource per request from the service's HTTP client and the factory's
 * default properties, then adds every header that came with the item's uri. The factory passes
 * itself so that the data source can reach mediaItem when a 401 calls for a refreshed uri.
 */
package com.valreVel.cloudPlayer;

import android.net.Uri;
import android.util.Pair;

import androidx.media3.datasource.HttpDataSource;

import java.util.Map;
import java.util.Set;

import unnamed.MediaItem;

public class AuthorizedHttpSourceFactory extends HttpDataSource.BaseFactory {
    /**
     * Read by UriRefreshHttpDataSource to call refreshUriWithHeaders after a 401.
     */
    public final MediaItem mediaItem;
    public final Pair<Uri, Map<String, String>> pair;
    public final AudioPlayerService service;

    public AuthorizedHttpSourceFactory(AudioPlayerService service, MediaItem item, Pair<Uri, Map<String, String>> uriPair) {
        super();
        this.mediaItem = item;
        this.pair = uriPair;
        this.service = service;
    }

    @Override
    public HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        UriRefreshHttpDataSource dataSource = new UriRefreshHttpDataSource(this, service.httpClient, "Sample Player", null, defaultRequestProperties);

        // the headers that come with the item's uri go on every request
        if (pair.second != null && pair.second.size() > 0) {
            Set<String> headerKeys = pair.second.keySet();
            for (String key : headerKeys) {
                String value = pair.second.get(key);
                dataSource.setRequestProperty(key, value);
            }
        }

        return dataSource;
    }
}
