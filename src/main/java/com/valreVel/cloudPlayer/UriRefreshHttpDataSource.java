/*
 * Wraps a media3 OkHttp data source and forwards each HttpDataSource call to it. Only open adds
 * behaviour. When the wrapped open fails with a 401, open asks the factory's media item for a new
 * uri and headers, puts the uri into the DataSpec, sets the headers on the wrapped source and
 * calls open a second time. If the second attempt fails, its exception goes to the caller and no
 * further refresh is tried. Any other failure, and a 401 with no refreshed pair, rethrows the
 * original exception.
 */
package com.valreVel.cloudPlayer;

import android.net.Uri;
import android.util.Pair;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import com.google.common.base.Predicate;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import unnamed.Logger;

/**
 * An HTTP data source that, on a 401, fetches a new uri and headers for the factory's item and
 * retries once. The requests themselves go through media3's OkHttp data source, which this one
 * wraps (media3 offers it only through its factory).
 */
public class UriRefreshHttpDataSource implements HttpDataSource {
    public final AuthorizedHttpSourceFactory factory;
    private final HttpDataSource delegate;
    /**
     * The default request properties are copied as a snapshot when the source is built, so later
     * changes to the factory's defaults do not reach this source.
     */
    public UriRefreshHttpDataSource(AuthorizedHttpSourceFactory factory, Call.Factory client, String userAgent, Predicate<String> predicate, HttpDataSource.RequestProperties defaultRequestProperties) {
        this.delegate = new OkHttpDataSource.Factory(client).setUserAgent(userAgent).setContentTypePredicate(predicate)
                .setDefaultRequestProperties(defaultRequestProperties.getSnapshot()).createDataSource();

        this.factory = factory;
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSource.HttpDataSourceException {
        try {
            return delegate.open(dataSpec);
        }
        catch (HttpDataSource.InvalidResponseCodeException invalidResponseCodeException) {
            // on 401, fetch a fresh uri and headers for the item and retry once
            if (invalidResponseCodeException.responseCode == 401) {
                Pair<Uri, Map<String, String>> pair = factory.mediaItem.refreshUriWithHeaders();
                // A null pair means no refresh is possible, and the 401 is rethrown below.
                if (pair != null) {
                    boolean uriReplaced = false;
                    try {
                        // the data spec has no setter, so its uri field is replaced by reflection
                        Field[] fields = dataSpec.getClass().getDeclaredFields();
                        for(Field field : fields) {
                            // Only the first declared field whose type is Uri is replaced. If
                            // there is none, uriReplaced stays false and the original 401 is
                            // thrown.
                            if(Uri.class.isAssignableFrom(field.getType())) {
                                field.setAccessible(true);
                                field.set(dataSpec, pair.first);
                                uriReplaced = true;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Logger.error("AudioPlayerService", "uri override error", e);
                        // Reflection errors give the caller the original 401 rather than the
                        // reflection exception.
                        throw invalidResponseCodeException;
                    }

                    if (uriReplaced) {
                        if (pair.second != null && pair.second.size() > 0) {
                            Set<String> headerKeys = pair.second.keySet();
                            for (String key : headerKeys) {
                                String value = pair.second.get(key);
                                // Set on the wrapped source, so these headers also apply to later
                                // opens through this instance.
                                setRequestProperty(key, value);
                            }
                        }

                        // The second attempt is not wrapped in the catch, so a second 401 goes to
                        // the caller.
                        return delegate.open(dataSpec);
                    }
                }
            }

            throw invalidResponseCodeException;
        }
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        delegate.addTransferListener(transferListener);
    }

    @Override
    public Uri getUri() {
        // After a refreshed retry this reports the new uri, because the wrapped source opened the
        // updated DataSpec.
        return delegate.getUri();
    }

    @Override
    public void close() throws HttpDataSource.HttpDataSourceException {
        delegate.close();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws HttpDataSource.HttpDataSourceException {
        return delegate.read(buffer, offset, length);
    }

    @Override
    public void setRequestProperty(String name, String value) {
        delegate.setRequestProperty(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        delegate.clearRequestProperty(name);
    }

    @Override
    public void clearAllRequestProperties() {
        delegate.clearAllRequestProperties();
    }

    @Override
    public int getResponseCode() {
        return delegate.getResponseCode();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return delegate.getResponseHeaders();
    }
}
