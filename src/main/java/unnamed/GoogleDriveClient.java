package unnamed;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Google Drive client for one Google account: gets an OAuth token for the Drive scope through
 * Google Play services (asking for consent throws UserRecoverableAuthException), reads the
 * account's name and storage, and deletes files, over the Drive REST API (v3).
 */
public class GoogleDriveClient {
    private static final String TAG = "GoogleDriveClient";
    public static final String SCOPE = "oauth2:https://www.googleapis.com/auth/drive";
    private static final String BASE_URL = "https://www.googleapis.com/drive/v3/";
    private static final String TOKEN_URL = "https://oauth2.googleapis.com/token";
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface ConnectCallback {
        void onSuccess(String token);

        void onError(Exception e);
    }

    public interface AboutCallback {
        void onSuccess(DriveAbout about);

        void onError();
    }

    /** The account's display name and total storage in bytes (-1 when unlimited or unknown). */
    public static class DriveAbout {
        public String displayName;
        public long totalSpace;

        public DriveAbout(String displayName, long totalSpace) {
            this.displayName = displayName;
            this.totalSpace = totalSpace;
        }
    }

    public final Context context;
    public final String accountName;
    private final OkHttpClient httpClient = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public GoogleDriveClient(Context context, String accountName) {
        this.context = context.getApplicationContext();
        this.accountName = accountName;
    }

    private String baseUrl() {
        return CloudHosts.resolve(context, BASE_URL);
    }

    /**
     * An OAuth token for the Drive scope from Google Play services. On a test machine, where the
     * setting "CloudStandInUrl" points the cloud clients at a stand-in server, the token comes
     * from that server's token endpoint instead (Play services' sign-in can't run there).
     */
    public String getToken() throws Exception {
        String tokenUrl = CloudHosts.resolve(context, TOKEN_URL);
        if (!TOKEN_URL.equals(tokenUrl)) {
            Request request = new Request.Builder().url(tokenUrl)
                    .post(okhttp3.RequestBody.create("grant_type=account&account=" + Uri.encode(accountName) + "&scope=" + Uri.encode(SCOPE),
                            okhttp3.MediaType.get("application/x-www-form-urlencoded")))
                    .build();
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new java.io.IOException("token error " + response.code());
                }
                return new JSONObject(response.body().string()).getString("access_token");
            }
        }
        return GoogleAuthUtil.getToken(context, new Account(accountName, "com.google"), SCOPE);
    }

    /** Gets a token for the account on a background thread; the result comes on the main thread. */
    public void connect(final ConnectCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String token = getToken();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(token);
                        }
                    });
                } catch (final Exception e) {
                    Logger.errorWithCause(TAG, "connect error", e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        });
    }

    /** Reads the account's name and storage on a background thread; the result comes on the main thread. */
    public void fetchAbout(final AboutCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                DriveAbout about = null;
                try {
                    Request request = new Request.Builder()
                            .url(baseUrl() + "about?fields=" + Uri.encode("user(displayName,emailAddress),storageQuota(limit)"))
                            .header("Authorization", "Bearer " + getToken())
                            .build();
                    try (Response response = httpClient.newCall(request).execute()) {
                        if (response.isSuccessful() && response.body() != null) {
                            JSONObject json = new JSONObject(response.body().string());
                            JSONObject user = json.optJSONObject("user");
                            JSONObject quota = json.optJSONObject("storageQuota");
                            String name = user != null ? user.optString("displayName", accountName) : accountName;
                            long limit = quota != null ? Long.parseLong(quota.optString("limit", "-1")) : -1;
                            about = new DriveAbout(name, limit);
                        } else {
                            Logger.error(TAG, "about error " + response.code());
                        }
                    }
                } catch (Exception e) {
                    Logger.errorWithCause(TAG, "about error", e);
                }
                final DriveAbout result = about;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onError();
                        }
                    }
                });
            }
        });
    }

    /** The download address of a file with the auth header it needs (blocking: gets a token). */
    public android.util.Pair<Uri, java.util.Map<String, String>> getContentSource(String fileId) throws Exception {
        java.util.Map<String, String> headers = new java.util.HashMap<>();
        headers.put("Authorization", "Bearer " + getToken());
        return new android.util.Pair<>(Uri.parse(baseUrl() + "files/" + Uri.encode(fileId) + "?alt=media"), headers);
    }

    /** One audio file of the account. */
    public static class DriveFile {
        public final String id;
        public final String name;
        public final String mimeType;
        public final long size;

        public DriveFile(String id, String name, String mimeType, long size) {
            this.id = id;
            this.name = name;
            this.mimeType = mimeType;
            this.size = size;
        }
    }

    /** The account's audio files that are not in the trash (blocking). */
    public List<DriveFile> listAudioFiles() throws Exception {
        List<DriveFile> files = new ArrayList<DriveFile>();
        String token = getToken();
        String pageToken = null;
        do {
            String url = baseUrl() + "files?q=" + Uri.encode("mimeType contains 'audio/' and trashed = false")
                    + "&fields=" + Uri.encode("nextPageToken,files(id,name,mimeType,size)") + "&pageSize=1000"
                    + (pageToken != null ? "&pageToken=" + Uri.encode(pageToken) : "");
            Request request = new Request.Builder().url(url).header("Authorization", "Bearer " + token).build();
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new java.io.IOException("list error " + response.code());
                }
                JSONObject json = new JSONObject(response.body().string());
                JSONArray array = json.optJSONArray("files");
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject f = array.getJSONObject(i);
                    files.add(new DriveFile(f.getString("id"), f.optString("name"), f.optString("mimeType", null),
                            Long.parseLong(f.optString("size", "0"))));
                }
                pageToken = json.optString("nextPageToken", null);
            }
        } while (pageToken != null && pageToken.length() > 0);
        return files;
    }

    /** Deletes a file by id (blocking); a file that is already gone counts as deleted. */
    public boolean deleteFile(String fileId) throws Exception {
        Request request = new Request.Builder()
                .url(baseUrl() + "files/" + Uri.encode(fileId))
                .header("Authorization", "Bearer " + getToken())
                .delete()
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful() || response.code() == 404) {
                return true;
            }
            Logger.error(TAG, "delete error " + response.code());
            return false;
        }
    }
}
