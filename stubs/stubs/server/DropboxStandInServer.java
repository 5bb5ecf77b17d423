// Stand-in for the Dropbox API servers (api.dropboxapi.com, content.dropboxapi.com and the OAuth
// token endpoint), which can't be had here: served by CloudStandInServer on 127.0.0.1 over the
// files of a local folder. The served Dropbox SDK reaches it through its HTTP requestor, which
// unnamed.CloudHosts.dropboxRequestor points at the stand-in (setting "CloudStandInUrl"); paths
// arrive here with the original host stripped. Answers: users/get_current_account,
// users/get_space_usage, files/list_folder (+continue), files/get_temporary_link, files/delete_v2,
// files/download, and oauth2/token (code exchange and refresh; revokeTokens() refuses them).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class DropboxStandInServer {
    public final File root;
    public final String displayName;
    public final long allocated;
    private final String baseUrl;
    private volatile String accessToken = "sl." + UUID.randomUUID();
    private volatile String refreshToken = "rt." + UUID.randomUUID();
    private volatile boolean revoked;
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** baseUrl: where the serving CloudStandInServer is reached (for temporary links). */
    public DropboxStandInServer(File root, String displayName, long allocated, String baseUrl) {
        this.root = root;
        this.displayName = displayName;
        this.allocated = allocated;
        this.baseUrl = baseUrl;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /** The tokens stop working: API calls get 401 expired_access_token, refreshes 400. */
    public void revokeTokens() {
        revoked = true;
    }

    /** A temporary link's download. */
    void downloadById(HttpExchange ex, String id) throws IOException {
        download(ex, fileOf("id:" + id));
    }

    // ---- files ----

    private File fileOf(String path) {
        String p = path == null ? "" : path;
        if (p.startsWith("id:")) {
            List<File> all = new ArrayList<File>();
            walk(root, all);
            for (File f : all) {
                if (idOf(f).equals(p)) {
                    return f;
                }
            }
            return null;
        }
        return new File(root, p.startsWith("/") ? p.substring(1) : p);
    }

    private String displayPath(File f) {
        return "/" + root.toURI().relativize(f.toURI()).getPath().replaceAll("/$", "");
    }

    private String idOf(File f) {
        // The id comes from the path alone, so a renamed or moved file gets a new id, whereas a
        // Dropbox id stays with its file.
        return "id:" + CloudStandInServer.idOf(displayPath(f));
    }

    private void walk(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        java.util.Arrays.sort(children);
        for (File c : children) {
            out.add(c);
            if (c.isDirectory()) {
                walk(c, out);
            }
        }
    }

    private static String time(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private JSONObject metadata(File f) throws Exception {
        JSONObject m = new JSONObject();
        m.put(".tag", f.isDirectory() ? "folder" : "file");
        m.put("name", f.getName());
        m.put("id", idOf(f));
        m.put("path_lower", displayPath(f).toLowerCase(Locale.US));
        m.put("path_display", displayPath(f));
        // File entries carry no content_hash, which Dropbox file metadata includes.
        if (f.isFile()) {
            m.put("client_modified", time(f.lastModified()));
            m.put("server_modified", time(f.lastModified()));
            m.put("rev", String.format(Locale.US, "%09x", Math.abs(f.lastModified()) & 0xfffffffffL));
            m.put("size", f.length());
        }
        return m;
    }

    // ---- HTTP ----

    private static String body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
        ex.close();
    }

    private static void json(HttpExchange ex, int status, JSONObject json) throws IOException {
        send(ex, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, String tag, String inner) throws Exception {
        JSONObject err = new JSONObject().put(".tag", tag);
        if (inner != null) {
            err.put(tag, new JSONObject().put(".tag", inner));
        }
        json(ex, 409, new JSONObject().put("error_summary", tag + "/" + (inner != null ? inner + "/" : "")).put("error", err));
    }

    /** Handles one request; path is the request path without the original host. */
    void handle(HttpExchange ex, String path) throws IOException {
        try {
            requests.add(ex.getRequestMethod() + " " + path);
            if (path.equals("/oauth2/token")) {
                token(ex);
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (revoked || auth == null || !auth.equals("Bearer " + accessToken)) {
                // Every token mismatch is reported as expired_access_token; Dropbox answers an
                // unknown token with invalid_access_token instead.
                json(ex, 401, new JSONObject().put("error_summary", "expired_access_token/")
                        .put("error", new JSONObject().put(".tag", "expired_access_token")));
                return;
            }
            String arg = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
            String text = body(ex);
            JSONObject in = arg != null ? new JSONObject(arg) : (text.isEmpty() || "null".equals(text) ? new JSONObject() : new JSONObject(text));
            switch (path) {
                case "/2/users/get_current_account": {
                    String[] parts = displayName.split(" ", 2);
                    String accountId = "dbid:" + String.format(Locale.US, "%-35s", CloudStandInServer.idOf(displayName)).replace(' ', 'A');
                    json(ex, 200, new JSONObject().put("account_id", accountId)
                            .put("name", new JSONObject().put("given_name", parts[0]).put("surname", parts.length > 1 ? parts[1] : "")
                                    .put("familiar_name", parts[0]).put("display_name", displayName).put("abbreviated_name", parts[0].substring(0, 1)))
                            .put("email", "standin@example.invalid").put("email_verified", true).put("disabled", false)
                            .put("locale", "en").put("referral_link", "https://127.0.0.1/referral").put("is_paired", false)
                            .put("account_type", new JSONObject().put(".tag", "basic"))
                            .put("root_info", new JSONObject().put(".tag", "user").put("root_namespace_id", "1").put("home_namespace_id", "1")));
                    return;
                }
                case "/2/users/get_space_usage": {
                    long used = 0;
                    List<File> all = new ArrayList<File>();
                    walk(root, all);
                    for (File f : all) {
                        used += f.isFile() ? f.length() : 0;
                    }
                    json(ex, 200, new JSONObject().put("used", used)
                            .put("allocation", new JSONObject().put(".tag", "individual").put("allocated", allocated)));
                    return;
                }
                case "/2/files/list_folder":
                case "/2/files/list_folder/continue": {
                    File dir = fileOf(in.optString("path", ""));
                    if (path.endsWith("continue") || dir == null || !dir.isDirectory()) {
                        if (!path.endsWith("continue")) {
                            error(ex, "path", "not_found");
                            return;
                        }
                        dir = root;
                    }
                    List<File> all = new ArrayList<File>();
                    if (in.optBoolean("recursive", false) || path.endsWith("continue")) {
                        walk(dir, all);
                    } else {
                        File[] children = dir.listFiles();
                        if (children != null) {
                            Collections.addAll(all, children);
                        }
                    }
                    JSONArray entries = new JSONArray();
                    for (File f : all) {
                        entries.put(metadata(f));
                    }
                    // The cursor is ignored: continue always returns no entries, whereas Dropbox
                    // returns the changes made since that cursor.
                    json(ex, 200, new JSONObject().put("entries", path.endsWith("continue") ? new JSONArray() : entries)
                            .put("cursor", "cursor-" + UUID.randomUUID()).put("has_more", false));
                    return;
                }
                case "/2/files/get_temporary_link": {
                    File f = fileOf(in.optString("path"));
                    if (f == null || !f.isFile()) {
                        error(ex, "path", "not_found");
                        return;
                    }
                    json(ex, 200, new JSONObject().put("metadata", metadata(f))
                            .put("link", baseUrl + "dropbox-download/" + idOf(f).substring(3)));
                    return;
                }
                case "/2/files/delete_v2": {
                    File f = fileOf(in.optString("path"));
                    if (f == null || !f.exists()) {
                        error(ex, "path_lookup", "not_found");
                        return;
                    }
                    JSONObject m = metadata(f);
                    // Files.delete refuses a non-empty folder, which ends in a 500 here, while
                    // Dropbox deletes a folder together with its contents.
                    Files.delete(f.toPath());
                    json(ex, 200, new JSONObject().put("metadata", m));
                    return;
                }
                case "/2/files/download": {
                    File f = fileOf(in.optString("path"));
                    if (f == null || !f.isFile()) {
                        error(ex, "path", "not_found");
                        return;
                    }
                    ex.getResponseHeaders().set("Dropbox-API-Result", metadata(f).toString());
                    download(ex, f);
                    return;
                }
                default:
                    send(ex, 404, null, new byte[0]);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void token(HttpExchange ex) throws Exception {
        String form = body(ex);
        String query = ex.getRequestURI().getRawQuery();
        String all = form + "&" + (query != null ? query : "");
        boolean refresh = all.contains("grant_type=refresh_token");
        // The authorization code, client id and secret are not checked, so any exchange that is
        // not a refresh gets a token, even after revokeTokens(), though API calls stay refused
        // while revoked is set.
        if (refresh && (revoked || !all.contains("refresh_token=" + refreshToken))) {
            json(ex, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "refresh token is invalid or revoked"));
            return;
        }
        // Each exchange replaces the access token, so the previous one stops working at once;
        // Dropbox keeps issued short-lived tokens valid until they expire, and nothing here
        // expires by time despite expires_in.
        accessToken = "sl." + UUID.randomUUID();
        JSONObject reply = new JSONObject().put("access_token", accessToken).put("token_type", "bearer").put("expires_in", 14400);
        if (!refresh) {
            reply.put("refresh_token", refreshToken).put("uid", "12345").put("account_id", "dbid:" + UUID.randomUUID()).put("scope", "files.content.read");
        }
        json(ex, 200, reply);
    }

    void download(HttpExchange ex, File f) throws IOException {
        if (f == null || !f.isFile()) {
            send(ex, 404, null, new byte[0]);
            return;
        }
        // The whole file always comes with 200 and a Range header is ignored, unlike the Dropbox
        // download endpoint, which honours ranges.
        send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
    }
}
