// Stand-in for the online album-artwork search service (term search over album titles, answered
// as JSON with "collectionName", "artistName" and "artworkUrl100"), which can't be had here: a
// small HTTP server on 127.0.0.1 over albums given to it, which also serves their cover images.
// The app's setting "AlbumSearchUrl" (ArtworkUtils.ALBUM_SEARCH_URL_KEY) points the search here.
// GET /search?term=<text>&... lists the albums whose title contains the text (ignoring case);
// GET /art/<n>/<size>.jpg returns album n's image (the same bytes for every size the client asks).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AlbumSearchServer implements AutoCloseable {

    /** One album the server knows: its title, artist and cover image (JPEG or PNG bytes). */
    public static final class Album {
        public final String title;
        public final String artist;
        public final byte[] image;

        public Album(String title, String artist, byte[] image) {
            this.title = title;
            this.artist = artist;
            this.image = image;
        }
    }

    private final HttpServer server;
    private final List<Album> albums = Collections.synchronizedList(new ArrayList<Album>());
    /** Every request path with its query, in arrival order (for tests). */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public AlbumSearchServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value for the app's "AlbumSearchUrl" setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Adds an album; returns its number (used in its image URL). */
    public int addAlbum(String title, String artist, byte[] image) {
        synchronized (albums) {
            albums.add(new Album(title, artist, image));
            return albums.size() - 1;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            requests.add(path + (query != null ? "?" + query : ""));
            if (path.equals("/search")) {
                String term = param(query, "term");
                send(ex, 200, "application/json", search(term == null ? "" : term).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/art/")) {
                String[] parts = path.split("/");
                int n;
                try {
                    n = Integer.parseInt(parts[2]);
                } catch (Exception e) {
                    n = -1;
                }
                Album album = null;
                synchronized (albums) {
                    if (n >= 0 && n < albums.size()) {
                        album = albums.get(n);
                    }
                }
                if (album != null) {
                    send(ex, 200, "image/jpeg", album.image);
                    return;
                }
            }
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private String search(String term) throws JSONException {
        String needle = term.toLowerCase(Locale.ROOT);
        JSONArray results = new JSONArray();
        synchronized (albums) {
            for (int i = 0; i < albums.size(); i++) {
                Album a = albums.get(i);
                if (a.title.toLowerCase(Locale.ROOT).contains(needle)) {
                    JSONObject o = new JSONObject();
                    o.put("collectionName", a.title);
                    o.put("artistName", a.artist);
                    o.put("artworkUrl100", getBaseUrl() + "art/" + i + "/100x100bb.jpg");
                    results.put(o);
                }
            }
        }
        JSONObject root = new JSONObject();
        root.put("resultCount", results.length());
        root.put("results", results);
        return root.toString();
    }

    private static String param(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
