package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.dropbox.core.DbxHost;
import com.dropbox.core.http.OkHttp3Requestor;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Where the cloud-storage clients send their requests. By default each uses its service's own
 * URL. The setting "CloudStandInUrl" (e.g. "http://127.0.0.1:8089/") sends every request to one
 * stand-in server instead, with the original host as the first path segment
 * ("https://graph.microsoft.com/v1.0/me/" becomes "http://127.0.0.1:8089/graph.microsoft.com/v1.0/me/").
 * The Dropbox SDK gets the same through its HTTP requestor (dropboxRequestor).
 */
public final class CloudHosts {
    public static final String KEY_STAND_IN_URL = "CloudStandInUrl";
    public static final String KEY_DROPBOX_HOST = "DropboxStandInHost";

    private CloudHosts() {
    }

    public static String resolve(Context context, String defaultUrl) {
        String standIn = context != null ? SettingsStore.getString(context, KEY_STAND_IN_URL, null) : null;
        if (TextUtils.isEmpty(standIn)) {
            return defaultUrl;
        }
        Uri uri = Uri.parse(defaultUrl);
        String path = uri.getEncodedPath() != null ? uri.getEncodedPath() : "/";
        String query = uri.getEncodedQuery() != null ? "?" + uri.getEncodedQuery() : "";
        return (standIn.endsWith("/") ? standIn : standIn + "/") + uri.getHost() + path + query;
    }

    /**
     * The Dropbox SDK's hosts: DbxHost.DEFAULT unless the setting "DropboxStandInHost" names one
     * host:port for all of them (the SDK speaks https to it). The stand-in server of this project
     * is reached through dropboxRequestor instead, which needs no TLS.
     */
    public static DbxHost getDropboxHost(Context context) {
        String host = context != null ? SettingsStore.getString(context, KEY_DROPBOX_HOST, null) : null;
        if (TextUtils.isEmpty(host)) {
            return DbxHost.DEFAULT;
        }
        return new DbxHost(host, host, host, host);
    }

    /**
     * The Dropbox SDK's HTTP requestor: the SDK's own OkHttp client, which sends requests to the
     * stand-in server when "CloudStandInUrl" is set.
     */
    public static OkHttp3Requestor dropboxRequestor(Context context) {
        final String standIn = context != null ? SettingsStore.getString(context, KEY_STAND_IN_URL, null) : null;
        OkHttpClient client = OkHttp3Requestor.defaultOkHttpClient();
        if (!TextUtils.isEmpty(standIn)) {
            client = client.newBuilder().addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    HttpUrl url = HttpUrl.get(resolveUrl(standIn, request.url().toString()));
                    return chain.proceed(request.newBuilder().url(url).build());
                }
            }).build();
        }
        return new OkHttp3Requestor(client);
    }

    private static String resolveUrl(String standIn, String defaultUrl) {
        HttpUrl url = HttpUrl.get(defaultUrl);
        String query = url.encodedQuery() != null ? "?" + url.encodedQuery() : "";
        return (standIn.endsWith("/") ? standIn : standIn + "/") + url.host() + url.encodedPath() + query;
    }
}
