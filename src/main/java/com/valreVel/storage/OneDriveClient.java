/*
 * Talks to the OneDrive personal and business REST APIs for one signed-in account: it refreshes
 * OAuth tokens, exchanges auth codes, reads drive info, lists changes with delta queries, resolves
 * item paths and download URLs, and deletes items. Token state lives in the public fields, and
 * each drive request method first checks expiresAt and refreshes the token if needed, then builds
 * a WebserviceClient with the bearer token. The business flag picks the base URLs, endpoint names
 * and request shapes throughout. Token responses are parsed into an Intent whose extras are both
 * persisted through SettingsUtils and copied into the fields by saveTokens. fetchChanges writes
 * its results and paging cursors back into the RootPathResolver it is given, so callers page
 * through deltas by calling it again with the same resolver.
 */
package com.valreVel.storage;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.cloudPlayerPro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonParams;
import unnamed.BytesCipher;
import unnamed.FileUtils2;
import unnamed.WebserviceClient;
import unnamed.PathResolver;
import unnamed.Logger;
import unnamed.CloudHosts;

public class OneDriveClient {

  private static final String TAG = "OneDriveClient";

  private static final String CLIENT_ID = "YOUR_ONEDRIVE_CLIENT_ID";
  private static final String CLIENT_SECRET = "YOUR_ONEDRIVE_CLIENT_SECRET";
  /**
   * The personal redirect URI is used only in the refresh body; the business one is used in the
   * refresh body, the auth-code exchange and the authorize URL, and these must match for the token
   * endpoint to accept the request.
   */
  private static final String REDIRECT_URI_PERSONAL = "https://login.live.com/oauth20_desktop.srf";
  private static final String REDIRECT_URI_BUSINESS = "https://login.microsoftonline.com/common/oauth2/nativeclient";

  private static final String BUSINESS_CLIENT_ID = "YOUR_ONEDRIVE_BUSINESS_CLIENT_ID";
  /**
   * Sent only in the authorize URL; offline_access is the scope that makes the token endpoint
   * return a refresh token alongside the access token.
   */
  private static final String BUSINESS_SCOPES = "https://graph.microsoft.com/files.readwrite offline_access";

  /**
   * The four base URLs are never used directly: each passes through CloudHosts.resolve with the
   * context before a client is built.
   */
  private static final String BASE_TOKEN_URL_PERSONAL = "https://login.live.com/";
  private static final String BASE_API_URL_PERSONAL = "https://api.onedrive.com/v1.0/";
  private static final String BASE_TOKEN_URL_BUSINESS = "https://login.microsoftonline.com/common/oauth2/v2.0/";
  private static final String BASE_API_URL_BUSINESS = "https://graph.microsoft.com/v1.0/me/";

  /**
   * Subtracted from expires_in so the stored expiry comes early, for example expires_in 3600 gives
   * now plus 3570 seconds, and the token is refreshed before the server would reject it.
   */
  private static final int EXPIRATION_FUDGE_SECS = 30;

  public Context context;
  public String refreshToken;
  public String accessToken;
  /**
   * Absolute expiry in epoch milliseconds, compared against System.currentTimeMillis(); any value
   * at or before now, including -1, forces a refresh on the next request.
   */
  public long expiresAt;
  public boolean business;

  public OneDriveClient(Context context, String refreshToken, String accessToken, long expiresAt, boolean business) {
    this.context = context;
    this.expiresAt = expiresAt;
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
    this.business = business;
  }

  /**
   * Resolved on every call, so changing business switches the API host for the next request.
   */
  public final String apiBaseUrl() {
    return CloudHosts.resolve(context, business ? BASE_API_URL_BUSINESS : BASE_API_URL_PERSONAL);
  }

  /**
   * Each refreshAccessTokenAsync call invokes exactly one of these two methods, never both.
   */
  public interface RefreshCallback {
    void onRefreshed();

    void onFailure();
  }

  /**
   * Builds a form-urlencoded refresh_token grant; the business form carries no client_secret,
   * while the personal form adds one. Uri.encode escapes the refresh token, so a token containing
   * "a/b" is sent as "a%2Fb".
   */
  public String buildRefreshBody() {
    if (business) {
      return String.format(
          "client_id=%s&redirect_uri=%s" +
              "&refresh_token=%s" +
              "&grant_type=refresh_token",
          Uri.encode(BUSINESS_CLIENT_ID),
          Uri.encode(REDIRECT_URI_BUSINESS),
          Uri.encode(refreshToken));
    }
    return String.format(
        "client_id=%s&redirect_uri=%s" +
            "&client_secret=%s" +
            "&refresh_token=%s" +
            "&grant_type=refresh_token",
        CLIENT_ID,
        Uri.encode(REDIRECT_URI_PERSONAL),
        CLIENT_SECRET,
        Uri.encode(refreshToken));
  }

  /**
   * Blocking refresh used by the synchronous request methods. It returns true only when the
   * response parses and SettingsUtils stores it; on any failure the fields keep their old tokens.
   */
  public boolean refreshAccessToken() {

    String refreshBody = buildRefreshBody();
    // A name relative to the resolved token base URL, which differs by account type.
    String endpoint = business ? "token" : "oauth20_token.srf";
    String baseUrl = CloudHosts.resolve(context, business ? BASE_TOKEN_URL_BUSINESS : BASE_TOKEN_URL_PERSONAL);
    WebserviceClient client = new WebserviceClient(context, baseUrl, 1);
    WebserviceClient.Response r = client.postWithRetries(endpoint, null, "application/x-www-form-urlencoded", refreshBody);
    if (r != null && r.isSuccess()) {
      Intent intent = parseTokenResponse(r.getText());
      // Tokens are persisted before saveTokens, so if storing fails the in-memory fields are not
      // changed either.
      if (intent == null || !SettingsUtils.storeOneDriveTokens(context, intent)) {
        Logger.error(TAG, "invalid token response");
        return false;
      }
      saveTokens(intent);
      return true;
    }

    Logger.error(TAG, "error refreshing access token" + (r != null ? " " + r.statusCode : ""));
    // A 400 from the token endpoint is taken to mean the refresh token is no longer accepted, so
    // only then is the user prompted to sign in again; network errors and other statuses just
    // return false.
    if (r != null && r.statusCode == 400) {
      // ask the user to sign in again
      NotificationManagerCompat tm = NotificationManagerCompat.from(context);
      String channel = "general";
      // A fixed notification id means repeated failures replace one notification rather than
      // stacking; tapping it opens createAuthIntent with scanDelay 0, so no scanFlags extra is
      // added.
      tm.notify(67554999, new NotificationCompat.Builder(context, channel)
          .setSmallIcon(R.drawable.ic_stat_error_outline)
          .setContentTitle(context.getString(R.string.auth_expired, context.getString(R.string.onedrive)))
          .setContentText(context.getString(R.string.tap_to_reauth))
          .setContentIntent(PendingIntent.getActivity(context, 0, createAuthIntent(context, 0), PendingIntent.FLAG_IMMUTABLE))
          .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
          .setOngoing(true)
          .setAutoCancel(true)
          .setShowWhen(false)
          .setLocalOnly(true)
          .build());
    }
    return false;
  }

  /**
   * Same request and storage steps as refreshAccessToken, but the result goes to the callback and
   * a 400 posts no notification.
   */
  public void refreshAccessTokenAsync(final RefreshCallback callback) {

    String refreshBody = buildRefreshBody();
    String endpoint = business ? "token" : "oauth20_token.srf";
    String baseUrl = CloudHosts.resolve(context, business ? BASE_TOKEN_URL_BUSINESS : BASE_TOKEN_URL_PERSONAL);
    WebserviceClient client = new WebserviceClient(context, baseUrl, 1);
    client.postAsync(endpoint, null, "application/x-www-form-urlencoded", refreshBody, new WebserviceClient.Callback() {
      @Override
      public void onResponse(WebserviceClient.Response r) {
        if (r != null && r.isSuccess()) {
          Intent intent = parseTokenResponse(r.getText());
          if (intent == null || !SettingsUtils.storeOneDriveTokens(context, intent)) {
            Logger.error(TAG, "invalid token response");
            callback.onFailure();
            return;
          }
          saveTokens(intent);
          callback.onRefreshed();
          return;
        }
        Logger.error(TAG, "error refreshing access token" + (r != null ? " " + r.statusCode : ""));
        callback.onFailure();
      }
    });
  }

  /**
   * Builds the authorize URL with the business client id, scopes and redirect URI for either
   * account type and hands it to OneDriveActivity as the intent data. Uri.encode turns the space
   * in the scope list into %20.
   */
  public static Intent createAuthIntent(Context context, int scanDelay) {
    Intent intent = new Intent(context, OneDriveActivity.class);
    intent.setData(Uri.parse(String.format(CloudHosts.resolve(context, "https://login.microsoftonline.com/common/oauth2/v2.0/") + "authorize?client_id=%s&scope=%s&response_type=code&redirect_uri=%s", BUSINESS_CLIENT_ID, Uri.encode(BUSINESS_SCOPES), Uri.encode(REDIRECT_URI_BUSINESS))));
    // A zero scanDelay adds no extra, so the receiver sees the same result as when the key is
    // absent.
    if (scanDelay != 0) {
      intent.putExtra("scanFlags", scanDelay);
    }
    return intent;
  }

  public static void startAuth(Activity context, int scanDelay, int requestCode) {
    // The outcome comes back through the activity's onActivityResult under requestCode.
    context.startActivityForResult(createAuthIntent(context, scanDelay), requestCode);
  }

  public interface TokenCallback {
    void onSuccess(Intent intent);

    void onError();
  }

  /**
   * Static, so it works before any client exists. The parsed Intent goes to tcb as it is: this
   * method neither persists it nor calls saveTokens, so the receiver has to store it.
   */
  public static void exchangeAuthCode(Context context, String code, final TokenCallback tcb) {
    String body = String.format(
        "client_id=%s&redirect_uri=%s" +
            "&code=%s" +
            "&grant_type=authorization_code",
        Uri.encode(BUSINESS_CLIENT_ID),
        Uri.encode(REDIRECT_URI_BUSINESS),
        Uri.encode(code));
    WebserviceClient client = new WebserviceClient(context, CloudHosts.resolve(context, BASE_TOKEN_URL_BUSINESS), 1);
    client.postAsync("token", null, "application/x-www-form-urlencoded", body, new WebserviceClient.Callback() {
      @Override
      public void onResponse(WebserviceClient.Response r) {
        if (r != null && r.isSuccess()) {
          Intent intent = parseTokenResponse(r.getText());
          if (intent == null) {
            tcb.onError();
          } else {
            tcb.onSuccess(intent);
          }
        } else {
          Logger.error(TAG, "error exchanging auth code for token" + (r != null ? " " + r.statusCode : ""));
          tcb.onError();
        }
      }
    });
  }

  /**
   * Returns null if any of the five fields is missing or expires_in is not numeric, since every
   * failure lands in the catch. getString also accepts a numeric expires_in because org.json turns
   * it into a string.
   */
  public static Intent parseTokenResponse(String responseStr) {
    try {
      Intent response = new Intent();
      JSONObject json = new JSONObject(responseStr);
      // absolute expiry time, set a little early
      long expiresIn = System.currentTimeMillis() + (Long.parseLong(json.getString("expires_in")) - EXPIRATION_FUDGE_SECS) * 1000L;
      response.putExtra("refresh_token", json.getString("refresh_token"));
      response.putExtra("access_token", json.getString("access_token"));
      response.putExtra("token_type", json.getString("token_type"));
      // Stored as epoch milliseconds, for example now=T and expires_in 3600 gives T + 3,570,000,
      // which saveTokens then copies into expiresAt.
      response.putExtra("expires", expiresIn);
      response.putExtra("scope", json.getString("scope"));
      return response;
    } catch (Exception e) {
      Logger.errorWithCause(TAG, "error parsing token response", e);
      return null;
    }
  }

  public final void saveTokens(Intent data) {
    refreshToken = data.getStringExtra("refresh_token");
    accessToken = data.getStringExtra("access_token");
    // If the extra is missing, expiresAt becomes -1, which is always in the past, so the next
    // request refreshes first.
    expiresAt = data.getLongExtra("expires", -1);
  }

  /**
   * Also serves as the cursor and result holder for fetchChanges, which reads nextLink,
   * changeToken and folders and writes those back together with items and deletedIds.
   */
  public static class RootPathResolver extends PathResolver {
    public String resolvePath(String path) {
      return getPath(path, "root");
    }
  }

  /**
   * A non-static inner class, so getContentSource can reach the enclosing client's tokens; the
   * constructor leaves path and lastModified at their defaults.
   */
  public class DriveItem {
    public String id = null;
    public String name = null;
    public String parentId = null;
    public long size = 0;
    public String path = null;
    public long lastModified = 0;
    public String mimeType = null;
    public MediaMetadataCompat audioMetadata = null;

    public DriveItem(String id, String name, String parentId, long size, String mimeType, MediaMetadataCompat audioMetadata) {
      this.id = id;
      this.name = name;
      this.parentId = parentId;
      this.size = size;
      this.mimeType = mimeType;
      this.audioMetadata = audioMetadata;
    }

    /**
     * Each call performs a network request through getContentUri, possibly with a token refresh,
     * and returns null when no redirect URL is obtained.
     */
    public Pair getContentSource() {
      Uri uri = getContentUri(id);
      if (uri == null) {
        return null;
      }

      return new Pair(uri, null);
    }
  }

  /**
   * Processes one delta page per call. On false (refresh failure, HTTP error or parse error) the
   * resolver is left untouched; on true all five resolver fields are overwritten. items and
   * deletedIds hold only this page, while folders accumulates across calls.
   */
  public boolean fetchChanges(RootPathResolver pathResolver, List extensions, List excludedIds) {

    if (expiresAt <= System.currentTimeMillis()) {
      // Refreshes synchronously, so this method must not run on a thread that cannot block.
      if (!refreshAccessToken()) {
        Logger.error(TAG, "changes: error refreshing token");
        return false;
      }
    }

    WebserviceClient.Response response;
    if (business) {
      // continue from the next page link, else from the last delta link
      String deltaPath = pathResolver.nextLink;
      if (deltaPath == null) {
        deltaPath = (String) pathResolver.changeToken;
      }
      if (!TextUtils.isEmpty(deltaPath)) {
        // nextLink and the delta link are full URLs, so the client uses them as its base and calls
        // get() with no path.
        WebserviceClient client = new WebserviceClient(context, deltaPath, 1);
        client.setBearerToken(accessToken);
        response = client.get();
      } else {
        WebserviceClient client = new WebserviceClient(context, apiBaseUrl(), 1);
        client.setBearerToken(accessToken);
        response = client.get("drive/root/delta");
      }
      if (response == null || !response.isSuccess()) {
        Logger.error(TAG, "delta error" + (response != null ? " " + response.statusCode : ""));
        // A 410 means the saved cursor can no longer be used; the retry starts a full enumeration
        // from root, so items reported before will be reported again.
        if (response == null || response.statusCode != 410) {
          return false;
        }
        // 410: retry without the change token
        WebserviceClient client = new WebserviceClient(context, apiBaseUrl(), 1);
        Logger.info(TAG, "retrying delta request without change token");
        client.setBearerToken(accessToken);
        response = client.get("drive/root/delta");
        if (response == null || !response.isSuccess()) {
          Logger.error(TAG, "delta retry error" + (response != null ? " " + response.statusCode : ""));
          return false;
        }
      }
    } else {
      JsonParams params = JsonParams.create();
      if (pathResolver.changeToken != null) {
        // The personal API takes the cursor as a query parameter on the same view.delta path, not
        // as a full URL.
        params.put("token", (String) pathResolver.changeToken);
      }
      WebserviceClient client = new WebserviceClient(context, apiBaseUrl(), 1);
      client.setBearerToken(accessToken);
      response = client.getWithRetries("drive/root/view.delta", params);
      if (response == null || !response.isSuccess()) {
        Logger.error(TAG, "delta error" + (response != null ? " " + response.statusCode : ""));
        if (response == null || response.statusCode != 410) {
          return false;
        }
        // 410: retry without the change token
        params.removeParam("token");
        Logger.info(TAG, "retrying delta request without change token");
        // Reuses the same client, since its base URL does not depend on the cursor.
        response = client.getWithRetries("drive/root/view.delta", params);
        if (response == null || !response.isSuccess()) {
          Logger.error(TAG, "delta retry error" + (response != null ? " " + response.statusCode : ""));
          return false;
        }
      }
    }

    ArrayList<DriveItem> items = new ArrayList<DriveItem>();
    ArrayList<String> deletedIds = new ArrayList<String>();
    // Maps folder id to Pair(name, parentId) for folders seen in delta pages, or to Pair(fullPath,
    // null) for parents resolved through getItemPath; the resolver's own map is filled in place.
    HashMap<String, Pair> parentPaths = pathResolver.folders;
    if (parentPaths == null) {
      parentPaths = new HashMap<String, Pair>();
    }
    String changeToken = null;
    String nextLink = null;
    try {
      JSONObject responseJson = new JSONObject(response.getText());
      if (business) {
        // optString gives an empty string on pages that carry a nextLink instead of a deltaLink.
        // The next call checks nextLink first, and TextUtils.isEmpty sends an empty cursor back to
        // a root delta. The personal branch uses getString, so a missing token fails the whole
        // page.
        changeToken = responseJson.optString("@odata.deltaLink");
      } else {
        changeToken = responseJson.getString("@delta.token");
      }
      JSONArray valueJson = responseJson.getJSONArray("value");
      for (int i = 0; i < valueJson.length(); i++) {
        JSONObject itemJson = valueJson.getJSONObject(i);
        String id = itemJson.getString("id");
        // Null, not an empty string, when the name is absent, which the null checks below depend
        // on.
        String name = itemJson.optString("name", null);
        JSONObject parentReferenceJson = itemJson.optJSONObject("parentReference");
        // The facets are checked in order: folder, then deleted, then file, so each item lands in
        // exactly one bucket.
        if (itemJson.has("folder")) {
          String parentId = null;
          if (parentReferenceJson != null) {
            // optString returns an empty string, not null, when parentReference has no id, so the
            // check below only rejects folders that have no parentReference at all.
            parentId = parentReferenceJson.optString("id");
          }
          if (name != null && parentId != null) {
            parentPaths.put(id, new Pair(name, parentId));
          }
        } else if (itemJson.has("deleted")) {
          deletedIds.add(id);
        } else {
          // Matched against the lowercased id, for example "ABC!12" is looked up as "abc!12", so
          // excludedIds must hold lowercase ids to match.
          if (!excludedIds.contains(id.toLowerCase())) {
            String parentId = null;
            if (parentReferenceJson != null) {
              parentId = parentReferenceJson.optString("id");
            }
            if (name == null) {
              String itemStr = itemJson.toString(4);
              Logger.debug(TAG, "missing name: " + itemStr);
            }
            boolean matchesExt = false;
            if (name != null) {

              String ext = FileUtils2.getExtension(name);
              // An extension must be an exact member of the list; a name with no extension never
              // matches.
              if (ext != null) {
                matchesExt = extensions.contains(ext);
              }
            }

            if (matchesExt) {
              // -1 marks an absent size, and such items are skipped, as are names starting with a
              // dot.
              long size = itemJson.optLong("size", -1);
              if (size != -1 && name != null) {
                if (!name.startsWith(".")) {

                  MediaMetadataCompat audioMetadata = null;
                  // Only items with an audio facet get metadata. Missing strings come back as
                  // empty and missing numbers as 0, so only non-empty and positive values are put
                  // into the builder.
                  JSONObject audioJson = itemJson.optJSONObject("audio");
                  if (audioJson != null) {
                    MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                    String album = audioJson.optString("album");
                    if (!TextUtils.isEmpty(album)) {
                      builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
                    }
                    String albumArtist = audioJson.optString("albumArtist");
                    if (!TextUtils.isEmpty(albumArtist)) {
                      builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, albumArtist);
                    }
                    String artist = audioJson.optString("artist");
                    if (!TextUtils.isEmpty(artist)) {
                      builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
                    }
                    String composer = audioJson.optString("composers");
                    if (!TextUtils.isEmpty(composer)) {
                      builder.putString(MediaMetadataCompat.METADATA_KEY_COMPOSER, composer);
                    }
                    long disc = audioJson.optLong("disc");
                    if (disc > 0) {
                      builder.putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, disc);
                    }
                    // Copied unchanged into METADATA_KEY_DURATION, which MediaMetadataCompat
                    // treats as milliseconds.
                    long durationMs = audioJson.optLong("duration");
                    if (durationMs > 0) {
                      builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs);
                    }
                    String genre = audioJson.optString("genre");
                    if (!TextUtils.isEmpty(genre)) {
                      builder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre);
                    }
                    String title = audioJson.optString("title");
                    if (!TextUtils.isEmpty(title)) {
                      builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
                    }
                    long trackNum = audioJson.optLong("track");
                    if (trackNum > 0) {
                      builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNum);
                    }
                    long year = audioJson.optLong("year");
                    if (year > 0) {
                      builder.putLong(MediaMetadataCompat.METADATA_KEY_YEAR, year);
                    }

                    audioMetadata = builder.build();
                  }

                  JSONObject fileJson = itemJson.optJSONObject("file");
                  // Empty when the file facet has no mimeType, and null when there is no file
                  // facet.
                  String mimeType = fileJson != null ? fileJson.optString("mimeType") : null;
                  items.add(new DriveItem(id, name, parentId, size, mimeType, audioMetadata));
                }
              }
            }
          }
        }
      }
      // Null on the last page; the two-argument optString returns the fallback when the key is
      // absent.
      nextLink = responseJson.optString("@odata.nextLink", null);
      if (valueJson.length() == 0) {
        Logger.debug(TAG, "done (0 items left)");
      }
    } catch (Exception e) {
      Logger.errorWithCause(TAG, "error parsing delta response", e);
      return false;
    }

    // build missing folder paths
    for (DriveItem item : items) {
      // Makes one blocking request per unknown parent; a resolved path is cached at once, so
      // sibling files skip the request. For example, two files in an unseen folder F make one call
      // that stores Pair("Music/F", null). A failed lookup is not cached and is retried for the
      // next sibling.
      if (item.parentId != null && !parentPaths.containsKey(item.parentId)) {
        String path = getItemPath(item.parentId);
        if (path != null) {
          // save the full path
          parentPaths.put(item.parentId, new Pair(path, null));
        }
      }
    }

    // Written only after the whole page parsed, so a failed call never leaves a half-updated
    // cursor.
    pathResolver.folders = parentPaths;
    pathResolver.items = items;
    pathResolver.deletedIds = deletedIds;
    pathResolver.changeToken = changeToken;
    pathResolver.nextLink = nextLink;

    return true;
  }

  /**
   * Blocking lookup that returns null on any refresh, HTTP or parse failure; unlike fetchDriveInfo
   * it does not record the user id.
   */
  public DriveInfo getDriveInfo() {
    if (expiresAt <= System.currentTimeMillis()) {
      if (!refreshAccessToken()) {
        return null;
      }
    }
    WebserviceClient client = new WebserviceClient(context, apiBaseUrl(), 1);
    client.setBearerToken(accessToken);
    WebserviceClient.Response r = client.get("drive");
    if (r != null && r.isSuccess()) {
      DriveInfo driveInfo = null;
      try {
        driveInfo = new DriveInfo(r.getText());
      } catch (Exception e) {
        Logger.errorWithCause(TAG, "error parsing driveInfo response: " + r.getText(), e);
        return null;
      }
      return driveInfo;
    }

    Logger.error(TAG, "error getting drive info" + (r != null ? " " + r.statusCode : ""));
    return null;
  }

  /**
   * The id falls back from the drive id to the owner's user id, then to a hash of the owner's
   * email. The constructor throws JSONException if owner.user, the quota or its total or remaining
   * field is missing, or if an email is needed but absent.
   */
  public static class DriveInfo {
    public String id;
    public String displayName;
    public long totalSpace;
    public long remainingSpace;

    public DriveInfo(String json) throws JSONException {
      id = null;
      displayName = null;
      totalSpace = -1;
      remainingSpace = -1;
      JSONObject rootJson = new JSONObject(json);
      id = rootJson.optString("id", null);
      JSONObject ownerJson = rootJson.getJSONObject("owner");
      JSONObject userJson = ownerJson.getJSONObject("user");
      if (id == null) {
        id = userJson.optString("id", null);
      }
      if (id == null) {
        String email = userJson.getString("email");
        id = BytesCipher.hash(email);
      }
      displayName = userJson.optString("displayName", null);
      if (displayName == null) {
        // Used when the owner has no displayName, so callers always get a non-null label.
        displayName = "OneDrive";
      }
      JSONObject quotaJson = rootJson.getJSONObject("quota");
      totalSpace = quotaJson.getLong("total");
      remainingSpace = quotaJson.getLong("remaining");
    }

    @Override
    public String toString() {
      return "DriveInfo { userId=" + id + ", userDisplayName=[" + displayName + "], totalSpace=" + totalSpace + ", remainingSpace=" + remainingSpace + "}";
    }
  }

  public interface DriveInfoCallback {
    void onSuccess(DriveInfo driveInfo);

    void onError();
  }

  /**
   * Non-blocking: if the token has expired it refreshes asynchronously first and runs the request
   * only on success. Exactly one callback method fires per call, and the user id is saved before
   * onSuccess.
   */
  public void fetchDriveInfo(final DriveInfoCallback callback) {
    final Runnable r = new Runnable() {
      @Override
      public void run() {
        WebserviceClient client = new WebserviceClient(context, apiBaseUrl(), 1);
        client.setBearerToken(accessToken);
        client.getAsync("drive", new WebserviceClient.Callback() {
          @Override
          public void onResponse(WebserviceClient.Response r) {
            if (r == null || !r.isSuccess()) {
              Logger.error(TAG, "error getting drive info" + (r != null ? " " + r.statusCode : ""));
              callback.onError();
              return;
            }

            DriveInfo driveInfo = null;
            try {
              driveInfo = new DriveInfo(r.getText());
            } catch (Exception e) {
              Logger.errorWithCause(TAG, "error parsing driveInfo response", e);
            }
            if (driveInfo == null) {
              callback.onError();
              return;
            }
            // the drive owner's id keys the account record (written, and removed on unlink)
            SettingsUtils.setOneDriveUserId(context, driveInfo.id);
            callback.onSuccess(driveInfo);
          }
        });
      }
    };
    if (expiresAt <= System.currentTimeMillis()) {
      refreshAccessTokenAsync(new RefreshCallback() {
        @Override
        public void onRefreshed() {
          r.run();
        }

        @Override
        public void onFailure() {
          callback.onError();
        }
      });
    } else {
      r.run();
    }
  }

  /**
   * Returns the item's path relative to the drive root, or null on refresh failure, HTTP error,
   * parse error or an unrecognised parent path.
   */
  public String getItemPath(String id) {
    // this version assumes the path is / <- [relative path] <- [name]
    if (expiresAt <= System.currentTimeMillis()) {
      if (!refreshAccessToken()) {
        Logger.error(TAG, "getItemPath: error refreshing token");
        return null;
      }
    }
    WebserviceClient client = new WebserviceClient(context, apiBaseUrl(), 1);
    client.setBearerToken(accessToken);
    // The id is escaped with Uri.encode so ids containing reserved characters stay one path
    // segment.
    WebserviceClient.Response r = client.get("drive/items/" + Uri.encode(id));
    if (r != null && r.isSuccess()) {
      try {
        JSONObject json = new JSONObject(r.getText());
        String name = json.getString("name");
        JSONObject parentJson = json.optJSONObject("parentReference");
        if (parentJson != null) {
          // For example, parent path "/drive/root:/Music/Rock%20Live" and name "Song.mp3" give
          // "Music/Rock Live/Song.mp3", while parent path "/drive/root:" gives just "Song.mp3".
          // Only the parent part is decoded; the name is used as returned.
          String parentPath = parentJson.getString("path");
          if (parentPath.startsWith("/drive/root:")) {
            String relativePath = parentPath.substring(12); // ignore /drive/root:
            if (relativePath.length() == 0) {
              // parent is /
              return name;
            }
            if (relativePath.startsWith("/")) {
              // parent isn't /
              return Uri.decode(relativePath.substring(1)) + "/" + name;
            } else {
              // unhandled case
              Logger.debug(TAG, "getItemPath: unhandled path=" + parentPath);
            }
          } else {
            // unhandled case
            Logger.debug(TAG, "getItemPath: unhandled path=" + parentPath);
          }

        } else if ("root".equals(name)) {
          // root item: no parent reference and named root
          return name;
        }
      } catch (Exception e) {
        Logger.errorWithCause(TAG, "getItemPath: error parsing response", e);
      }
      return null;
    }

    Logger.error(TAG, "getItemPath error" + (r != null ? " " + r.statusCode : ""));
    return null;
  }

  /**
   * Blocking delete that returns false on refresh or HTTP failure.
   */
  public boolean deleteFile(String id) {
    if (expiresAt <= System.currentTimeMillis()) {
      if (!refreshAccessToken()) {
        Logger.error(TAG, "delete: error refreshing token");
        return false;
      }
    }
    WebserviceClient client = new WebserviceClient(context, apiBaseUrl(), 1);
    client.setBearerToken(accessToken);
    WebserviceClient.Response r = client.delete("drive/items/" + Uri.encode(id));
    // A 404 counts as success because the item is already gone, so retrying a delete does not
    // report an error.
    if (r != null && (r.isSuccess() || r.statusCode == 404)) {
      return true;
    }

    Logger.error(TAG, "item delete error" + (r != null ? " " + r.statusCode : ""));
    return false;
  }

  /**
   * Returns the download location for an item, or null on refresh failure or when the response is
   * not a redirect.
   */
  public Uri getContentUri(String id) {
    if (expiresAt <= System.currentTimeMillis()) {
      if (!refreshAccessToken()) {
        Logger.error(TAG, "getUri: error refreshing token");
        return null;
      }
    }
    WebserviceClient client = new WebserviceClient(context, apiBaseUrl(), 1);
    client.setBearerToken(accessToken);
    // With redirects disabled, the content request's redirect target is captured instead of
    // followed; a 200 or any other non-redirect response yields null.
    client.setMaxRedirects(0);
    WebserviceClient.Response r = client.get("drive/items/" + Uri.encode(id) + "/content");
    if (r != null && r.isRedirect()) {
      return Uri.parse(r.redirectUrl);
    }

    Logger.error(TAG, "item content error" + (r != null ? " " + r.statusCode : ""));
    return null;
  }
}
