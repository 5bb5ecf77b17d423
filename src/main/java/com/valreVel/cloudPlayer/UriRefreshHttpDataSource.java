package com.valreVel.cloudPlayer;

import android.net.Uri;
import android.util.Pair;

import androidx.media3.datasource.HttpDataSource;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import unnamed.Hs;
import unnamed.Logger;
import unnamed.Ve;
import unnamed.od0;
import unnamed.qf;

/**
 * An HTTP data source that, on a 401, fetches a new uri and headers for the factory's item and
 * retries once.
 */
public class UriRefreshHttpDataSource extends od0 {
    public final AuthorizedHttpSourceFactory factory;
    public UriRefreshHttpDataSource(AuthorizedHttpSourceFactory factory, qf.a client, String userAgent, Ve predicate, HttpDataSource.RequestProperties defaultRequestProperties) {
        super(client, userAgent, predicate, defaultRequestProperties);

        this.factory = factory;
    }

    @Override
    public long a(Hs dataSpec) throws HttpDataSource.HttpDataSourceException {
        try {
            long result = super.a(dataSpec);
            return result;
        }
        catch (HttpDataSource.InvalidResponseCodeException invalidResponseCodeException) {
            // on 401, fetch a fresh uri and headers for the item and retry once
            if (invalidResponseCodeException.responseCode == 401) {
                Pair<Uri, Map<String, String>> pair = factory.mediaItem.refreshUriWithHeaders();
                if (pair != null) {
                    boolean uriReplaced = false;
                    try {
                        // the data spec has no setter, so its uri field is replaced by reflection
                        Field[] fields = dataSpec.getClass().getDeclaredFields();
                        for(Field field : fields) {
                            if(Uri.class.isAssignableFrom(field.getType())) {
                                field.setAccessible(true);
                                field.set(dataSpec, pair.first);
                                uriReplaced = true;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Logger.error("AudioPlayerService", "uri override error", e);
                        // If reflection fails, the original 401 is rethrown, not the reflection
                        // error.
                        throw invalidResponseCodeException;
                    }

                    if (uriReplaced) {
                        if (pair.second != null && pair.second.size() > 0) {
                            Set<String> headerKeys = pair.second.keySet();
                            for (String key : headerKeys) {
                                String value = pair.second.get(key);
                                w(key, value);
                            }
                        }

                        // The retry is not wrapped, so a second 401 propagates and no further
                        // refresh happens.
                        return super.a(dataSpec);
                    }
                }
            }

            // Reached for any other response code, when the refresh returned null, or when no Uri
            // field was found.
            throw invalidResponseCodeException;
        }
    }
}
