// Stand-in for the internet-radio directory the app browses (RadioTimeHelper), which can't be had
// here: a small HTTP server on 127.0.0.1 over categories and stations given to it, answering the
// directory's JSON API and serving the playlists and short audio streams the stations point to.
// The app's setting "RadioDirectoryUrl" (getBaseUrl() without the trailing slash) points the
// client here; "RadioPartnerId" may be set to any value (the stand-in ignores it).
//   GET /Browse.ashx?render=json&...            root: one link per category (plus a "podcast" link
//                                               the app drops at the root);
//   GET /Browse.ashx?c=<key>&render=json        a category: its stations grouped under a header
//                                               (an outline with "children");
//   GET /Search.ashx?query=<text>&render=json   stations whose name, slogan or genre contains the text;
//   GET /Describe.ashx?id=<guide_id>&render=json the station's details (body[0]);
//   GET /Tune.ashx?id=<guide_id>                audio/x-mpegurl: the station's .pls address;
//   GET /playlists/<guide_id>.pls               a PLS playlist whose File1 is the stream;
//   GET /stream/<guide_id>.wav                  a few seconds of audio (Content-Length set);
//   GET /logo/<guide_id>.png                    the station logo.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RadioStandInServer implements AutoCloseable {

    public static final class Station {
        public final String guideId;
        public final String name;
        public final String slogan;
        public final String genre;
        public final String frequency;
        public final int bitrate;
        public final String category;
        public final byte[] audio;
        final int color;

        Station(String guideId, String name, String slogan, String genre, String frequency, int bitrate,
                String category, byte[] audio, int color) {
            this.guideId = guideId;
            this.name = name;
            this.slogan = slogan;
            this.genre = genre;
            this.frequency = frequency;
            this.bitrate = bitrate;
            this.category = category;
            this.audio = audio;
            this.color = color;
        }
    }

    private final HttpServer server;
    /** Category key to its title, in order. */
    private final Map<String, String> categories = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private final Map<String, Station> stations = Collections.synchronizedMap(new LinkedHashMap<String, Station>());
    /** Every request path with its query, in arrival order (for tests). */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** When set, every directory request answers 503 (to show the app's network error). */
    public volatile boolean directoryDown = false;

    public RadioStandInServer() throws IOException {
        this(0);
    }

    public RadioStandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value for the app's "RadioDirectoryUrl" setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void addCategory(String key, String title) {
        categories.put(key, title);
    }

    /** Adds a station in a category (added first) with a generated audio stream. */
    public Station addStation(String guideId, String name, String slogan, String genre, String frequency,
                              int bitrate, String category) {
        int color = Color.HSBtoRGB((stations.size() * 0.17f) % 1f, 0.7f, 0.8f);
        Station s = new Station(guideId, name, slogan, genre, frequency, bitrate, category,
                Sounds.wav(5, 330 + 55 * stations.size()), color);
        stations.put(guideId, s);
        return s;
    }

    /** A few categories and stations for the start command. */
    public void addSamples() {
        addCategory("music", "Music");
        addCategory("news", "News");
        addStation("s1001", "Jazz FM", "Smooth jazz all day", "Jazz", "101.1", 128, "music");
        addStation("s1002", "Rock Radio", "Classic rock", "Rock", "98.5", 192, "music");
        addStation("s1003", "City News", "News every hour", "News", "88.0", 64, "news");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            requests.add(path + (query != null ? "?" + query : ""));
            boolean api = path.endsWith(".ashx");
            if (api && directoryDown) {
                PodcastStandInServer.send(ex, 503, "text/plain", "directory unavailable".getBytes(StandardCharsets.UTF_8));
                return;
            }
            switch (path) {
                case "/Browse.ashx":
                    json(ex, browse(PodcastStandInServer.param(query, "c")));
                    return;
                case "/Search.ashx":
                    json(ex, search(PodcastStandInServer.param(query, "query")));
                    return;
                case "/Describe.ashx":
                    json(ex, describe(PodcastStandInServer.param(query, "id")));
                    return;
                case "/Tune.ashx": {
                    Station s = stations.get(PodcastStandInServer.param(query, "id"));
                    if (s == null) {
                        PodcastStandInServer.send(ex, 404, "text/plain", "no such station".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    PodcastStandInServer.send(ex, 200, "audio/x-mpegurl",
                            (getBaseUrl() + "/playlists/" + s.guideId + ".pls\n").getBytes(StandardCharsets.UTF_8));
                    return;
                }
                default:
                    break;
            }
            Station s = stationFor(path, "/playlists/", ".pls");
            if (s != null) {
                String pls = "[playlist]\nNumberOfEntries=1\nFile1=" + getBaseUrl() + "/stream/" + s.guideId
                        + ".wav\nTitle1=" + s.name + "\nLength1=-1\nVersion=2\n";
                PodcastStandInServer.send(ex, 200, "audio/x-scpls", pls.getBytes(StandardCharsets.UTF_8));
                return;
            }
            s = stationFor(path, "/stream/", ".wav");
            if (s != null) {
                PodcastStandInServer.send(ex, 200, "audio/wav", s.audio);
                return;
            }
            s = stationFor(path, "/logo/", ".png");
            if (s != null) {
                PodcastStandInServer.send(ex, 200, "image/png", PodcastStandInServer.png(s.color));
                return;
            }
            PodcastStandInServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            PodcastStandInServer.send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Station stationFor(String path, String prefix, String suffix) {
        if (!path.startsWith(prefix) || !path.endsWith(suffix)) {
            return null;
        }
        return stations.get(path.substring(prefix.length(), path.length() - suffix.length()));
    }

    private JSONObject browse(String categoryKey) throws JSONException {
        JSONArray body = new JSONArray();
        if (categoryKey == null) {
            synchronized (categories) {
                for (Map.Entry<String, String> c : categories.entrySet()) {
                    body.put(link(c.getValue(), c.getKey()));
                }
            }
            body.put(link("Podcasts", "podcast"));
            return result("Browse", body);
        }
        String title = categories.get(categoryKey);
        if (title == null) {
            return result("Browse", body);
        }
        JSONArray children = new JSONArray();
        synchronized (stations) {
            for (Station s : stations.values()) {
                if (categoryKey.equals(s.category)) {
                    children.put(outline(s));
                }
            }
        }
        JSONObject group = new JSONObject();
        group.put("element", "outline");
        group.put("text", "Stations");
        group.put("key", "stations");
        group.put("children", children);
        body.put(group);
        return result(title, body);
    }

    private JSONObject search(String text) throws JSONException {
        String t = text == null ? "" : text.toLowerCase(Locale.ROOT);
        JSONArray body = new JSONArray();
        synchronized (stations) {
            for (Station s : stations.values()) {
                if (s.name.toLowerCase(Locale.ROOT).contains(t) || s.slogan.toLowerCase(Locale.ROOT).contains(t)
                        || s.genre.toLowerCase(Locale.ROOT).contains(t)) {
                    body.put(outline(s));
                }
            }
        }
        return result("Search", body);
    }

    private JSONObject describe(String guideId) throws JSONException {
        JSONArray body = new JSONArray();
        Station s = guideId != null ? stations.get(guideId) : null;
        if (s != null) {
            JSONObject o = new JSONObject();
            o.put("element", "station");
            o.put("guide_id", s.guideId);
            o.put("name", s.name);
            o.put("slogan", s.slogan);
            o.put("frequency", s.frequency);
            o.put("genre_name", s.genre);
            o.put("logo", getBaseUrl() + "/logo/" + s.guideId + ".png");
            o.put("location", "Here");
            o.put("url", "");
            body.put(o);
        }
        return result("Describe", body);
    }

    private JSONObject link(String text, String key) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("element", "outline");
        o.put("type", "link");
        o.put("text", text);
        o.put("key", key);
        // Links carry a query string: the client appends "&render=json".
        o.put("URL", getBaseUrl() + "/Browse.ashx?c=" + key + "&partnerId=standin");
        return o;
    }

    private JSONObject outline(Station s) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("element", "outline");
        o.put("type", "audio");
        o.put("text", s.name);
        o.put("URL", getBaseUrl() + "/Tune.ashx?id=" + s.guideId);
        o.put("bitrate", String.valueOf(s.bitrate));
        o.put("guide_id", s.guideId);
        o.put("subtext", s.slogan);
        o.put("formats", "mp3");
        o.put("image", getBaseUrl() + "/logo/" + s.guideId + ".png");
        o.put("item", "station");
        return o;
    }

    private static JSONObject result(String title, JSONArray body) throws JSONException {
        JSONObject head = new JSONObject();
        head.put("title", title);
        head.put("status", "200");
        JSONObject o = new JSONObject();
        o.put("head", head);
        o.put("body", body);
        return o;
    }

    private static void json(HttpExchange ex, JSONObject o) throws IOException {
        PodcastStandInServer.send(ex, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs the server with the sample stations until stopped: java stubs.server.RadioStandInServer [port]. */
    public static void main(String[] args) throws Exception {
        RadioStandInServer s = new RadioStandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.addSamples();
        System.out.println("RadioDirectoryUrl=" + s.getBaseUrl());
        Thread.currentThread().join();
    }
}
