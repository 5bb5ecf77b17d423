// Stand-in for the podcast services the app talks to, which can't be had here: the podcast
// directory (search and categories, the service behind unnamed.PodcastSearchHelper), podcast RSS
// feeds, their artwork and their episode files. A small HTTP server on 127.0.0.1 over podcasts
// given to it (addPodcast / addEpisode); the feeds are built from that data on every request, so
// an episode added later shows up at the next refresh.
// The app's setting "PodcastDirectoryUrl" (PodcastSearchHelper.KEY_DIRECTORY_URL) points the
// directory here (getDirectoryUrl()); feeds are reached by the URLs the directory lists or the
// user types (getFeedUrl(name)).
//   GET /dir/podcasts/search?term=<text>&offset=<n>&limit=<n>  podcasts whose title, author or
//       description contains the text (ignoring case), as a JSON array (feed_url, title,
//       description, image_url, author);
//   GET /dir/podcasts/category/<id>?offset=<n>&limit=<n>        podcasts of that category;
//   GET /feeds/<name>.xml                                       the podcast's RSS 2.0 feed;
//   GET /files/<name>/<n>.<ext>                                 episode n's file (Content-Length set);
//   GET /art/<name>.png                                         the podcast's artwork (PNG).
// A podcast added with a user name and password answers its feed and files with 401 and a Basic
// or Digest challenge until the right credentials come. While holdFiles is set, an episode file
// stops after its first half until the latch opens (a download seen in progress).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class PodcastStandInServer implements AutoCloseable {

    /** How a protected feed asks for its credentials. */
    public enum Auth { NONE, BASIC, DIGEST }

    public static final class Episode {
        public final String title;
        public final String description;
        public final long publishedMs;
        public final int durationSeconds;
        public final String mimeType;
        public final String extension;
        public final byte[] data;

        public Episode(String title, String description, long publishedMs, int durationSeconds,
                       String mimeType, String extension, byte[] data) {
            this.title = title;
            this.description = description;
            this.publishedMs = publishedMs;
            this.durationSeconds = durationSeconds;
            this.mimeType = mimeType;
            this.extension = extension;
            this.data = data;
        }
    }

    public static final class Podcast {
        public final String name;
        public final String title;
        public final String author;
        public final String description;
        public final int categoryId;
        public final Auth auth;
        public final String username;
        public final String password;
        public final int color;
        public final List<Episode> episodes = Collections.synchronizedList(new ArrayList<Episode>());

        Podcast(String name, String title, String author, String description, int categoryId, Auth auth,
                String username, String password, int color) {
            this.name = name;
            this.title = title;
            this.author = author;
            this.description = description;
            this.categoryId = categoryId;
            this.auth = auth;
            this.username = username;
            this.password = password;
            this.color = color;
        }
    }

    private static final String REALM = "podcasts";

    private final HttpServer server;
    private final Map<String, Podcast> podcasts = Collections.synchronizedMap(new LinkedHashMap<String, Podcast>());
    private final List<String> nonces = Collections.synchronizedList(new ArrayList<String>());
    /** Every request path with its query, in arrival order (for tests). */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** When set, every directory request answers 503 (to show the app's network error). */
    public volatile boolean directoryDown = false;
    /** While set, an episode file is sent up to its half and the rest only once this opens (a download in progress). */
    public volatile CountDownLatch holdFiles = null;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public PodcastStandInServer() throws IOException {
        this(0);
    }

    public PodcastStandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The value for the app's "PodcastDirectoryUrl" setting. */
    public String getDirectoryUrl() {
        return getBaseUrl() + "dir/";
    }

    public String getFeedUrl(String name) {
        return getBaseUrl() + "feeds/" + name + ".xml";
    }

    /** Adds an open podcast in a directory category (PodcastProviderUtil ids, e.g. 1310 music). */
    public Podcast addPodcast(String name, String title, String author, String description, int categoryId) {
        return addPodcast(name, title, author, description, categoryId, Auth.NONE, null, null);
    }

    /** Adds a podcast whose feed and files need the given credentials (Basic or Digest). */
    public Podcast addPodcast(String name, String title, String author, String description, int categoryId,
                              Auth auth, String username, String password) {
        int color = Color.HSBtoRGB((podcasts.size() * 0.23f) % 1f, 0.6f, 0.8f);
        Podcast p = new Podcast(name, title, author, description, categoryId, auth, username, password, color);
        podcasts.put(name, p);
        return p;
    }

    /** Adds an episode with a generated WAV file of the given length. */
    public Episode addEpisode(String podcastName, String title, String description, long publishedMs, int durationSeconds) {
        return addEpisode(podcastName, new Episode(title, description, publishedMs, durationSeconds,
                "audio/wav", "wav", Sounds.wav(durationSeconds, 440 + 110 * podcasts.get(podcastName).episodes.size())));
    }

    public Episode addEpisode(String podcastName, Episode episode) {
        Podcast p = podcasts.get(podcastName);
        if (p == null) {
            throw new IllegalArgumentException("no podcast " + podcastName);
        }
        p.episodes.add(episode);
        return episode;
    }

    /** A few podcasts (one behind Digest, one behind Basic) for the start command. */
    public void addSamples() {
        long day = 24L * 3600 * 1000;
        long now = System.currentTimeMillis();
        addPodcast("jazz", "Jazz Hour", "Radio Club", "Weekly jazz records and their stories.", 1310);
        addEpisode("jazz", "Blue notes", "<p>Records from <b>1959</b>.</p>", now - 7 * day, 6);
        addEpisode("jazz", "Big bands", "<p>Swing orchestras.</p>", now - 2 * day, 5);
        addPodcast("tech", "Tech Weekly", "Ada Lovelace", "News about computers and phones.", 1318);
        addEpisode("tech", "New phones", "Phones of the year.", now - 3 * day, 4);
        addEpisode("tech", "Old computers", "A museum visit.", now - day, 4);
        addPodcast("science", "Science Now", "Lab People", "Science news.", 1315);
        addEpisode("science", "Stars", "How stars are born.", now - 4 * day, 3);
        addPodcast("members", "Members Only", "Club", "A feed that needs a password (Digest).", 1324,
                Auth.DIGEST, "member", "secret");
        addEpisode("members", "Welcome", "For members.", now - day, 3);
        addPodcast("private", "Private Notes", "Club", "A feed that needs a password (Basic).", 1324,
                Auth.BASIC, "member", "secret");
        addEpisode("private", "Hello", "For members.", now - day, 3);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            requests.add(ex.getRequestMethod() + " " + path + (query != null ? "?" + query : ""));
            if (path.startsWith("/dir/")) {
                if (directoryDown) {
                    send(ex, 503, "text/plain", "directory unavailable".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                handleDirectory(ex, path.substring("/dir/".length()), query);
                return;
            }
            if (path.startsWith("/feeds/") && path.endsWith(".xml")) {
                Podcast p = podcasts.get(path.substring("/feeds/".length(), path.length() - 4));
                if (p == null) {
                    send(ex, 404, "text/plain", "no such feed".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                if (!authorized(ex, p)) {
                    return;
                }
                send(ex, 200, "application/rss+xml; charset=utf-8", rss(p).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/files/")) {
                String[] parts = path.split("/");
                Podcast p = parts.length == 4 ? podcasts.get(parts[2]) : null;
                int n = -1;
                if (p != null) {
                    try {
                        n = Integer.parseInt(parts[3].substring(0, parts[3].indexOf('.')));
                    } catch (Exception e) {
                        n = -1;
                    }
                }
                if (p == null || n < 0 || n >= p.episodes.size()) {
                    send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                if (!authorized(ex, p)) {
                    return;
                }
                sendFile(ex, p.episodes.get(n));
                return;
            }
            if (path.startsWith("/art/") && path.endsWith(".png")) {
                Podcast p = podcasts.get(path.substring("/art/".length(), path.length() - 4));
                if (p == null) {
                    send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(ex, 200, "image/png", png(p.color));
                return;
            }
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handleDirectory(HttpExchange ex, String path, String query) throws IOException, JSONException {
        int offset = intParam(query, "offset", 0);
        int limit = intParam(query, "limit", 20);
        List<Podcast> matches = new ArrayList<>();
        if (path.equals("podcasts/search")) {
            String term = param(query, "term");
            String t = term == null ? "" : term.toLowerCase(Locale.ROOT);
            synchronized (podcasts) {
                for (Podcast p : podcasts.values()) {
                    if (p.title.toLowerCase(Locale.ROOT).contains(t) || p.author.toLowerCase(Locale.ROOT).contains(t)
                            || p.description.toLowerCase(Locale.ROOT).contains(t)) {
                        matches.add(p);
                    }
                }
            }
        } else if (path.startsWith("podcasts/category/")) {
            int id;
            try {
                id = Integer.parseInt(path.substring("podcasts/category/".length()));
            } catch (NumberFormatException e) {
                send(ex, 400, "text/plain", "bad category".getBytes(StandardCharsets.UTF_8));
                return;
            }
            synchronized (podcasts) {
                for (Podcast p : podcasts.values()) {
                    if (p.categoryId == id) {
                        matches.add(p);
                    }
                }
            }
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONArray out = new JSONArray();
        for (int i = offset; i < matches.size() && i < offset + limit; i++) {
            Podcast p = matches.get(i);
            JSONObject o = new JSONObject();
            o.put("feed_url", getFeedUrl(p.name));
            o.put("title", p.title);
            o.put("description", p.description);
            o.put("image_url", getBaseUrl() + "art/" + p.name + ".png");
            o.put("author", p.author);
            out.put(o);
        }
        send(ex, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String rss(Podcast p) {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n");
        sb.append("<title>").append(xml(p.title)).append("</title>\n");
        sb.append("<link>").append(getBaseUrl()).append("</link>\n");
        sb.append("<description>").append(xml(p.description)).append("</description>\n");
        sb.append("<itunes:author>").append(xml(p.author)).append("</itunes:author>\n");
        sb.append("<itunes:image href=\"").append(getBaseUrl()).append("art/").append(p.name).append(".png\"/>\n");
        synchronized (p.episodes) {
            for (int i = 0; i < p.episodes.size(); i++) {
                Episode e = p.episodes.get(i);
                String url = getBaseUrl() + "files/" + p.name + "/" + i + "." + e.extension;
                sb.append("<item>\n");
                sb.append("<title>").append(xml(e.title)).append("</title>\n");
                sb.append("<description>").append(xml(e.description)).append("</description>\n");
                sb.append("<pubDate>").append(rfc822.format(new Date(e.publishedMs))).append("</pubDate>\n");
                sb.append("<guid>").append(url).append("</guid>\n");
                sb.append("<enclosure url=\"").append(url).append("\" length=\"").append(e.data.length)
                        .append("\" type=\"").append(e.mimeType).append("\"/>\n");
                int d = e.durationSeconds;
                sb.append("<itunes:duration>").append(String.format(Locale.US, "%d:%02d:%02d", d / 3600, (d / 60) % 60, d % 60))
                        .append("</itunes:duration>\n");
                sb.append("</item>\n");
            }
        }
        sb.append("</channel>\n</rss>\n");
        return sb.toString();
    }

    // ---- authentication ----

    private boolean authorized(HttpExchange ex, Podcast p) throws IOException {
        if (p.auth == Auth.NONE) {
            return true;
        }
        String header = ex.getRequestHeaders().getFirst("Authorization");
        boolean ok = false;
        if (header != null) {
            if (p.auth == Auth.BASIC && header.startsWith("Basic ")) {
                String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                ok = decoded.equals(p.username + ":" + p.password);
            } else if (p.auth == Auth.DIGEST && header.startsWith("Digest ")) {
                ok = checkDigest(ex.getRequestMethod(), header.substring(7), p);
            }
        }
        if (ok) {
            return true;
        }
        if (p.auth == Auth.BASIC) {
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
        } else {
            String nonce = UUID.randomUUID().toString().replace("-", "");
            nonces.add(nonce);
            ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\""
                    + nonce + "\", opaque=\"" + md5hex(REALM) + "\", algorithm=MD5");
        }
        send(ex, 401, "text/plain", "credentials required".getBytes(StandardCharsets.UTF_8));
        return false;
    }

    private boolean checkDigest(String method, String header, Podcast p) {
        Map<String, String> f = new LinkedHashMap<>();
        for (String part : splitParams(header)) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                String v = part.substring(eq + 1).trim();
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
                    v = v.substring(1, v.length() - 1);
                }
                f.put(part.substring(0, eq).trim(), v);
            }
        }
        // Nonces are kept and accepted without limit, and neither nc nor opaque is compared, so no
        // stale nonce or repeated count is refused, which HTTP Digest lets a server do.
        if (!p.username.equals(f.get("username")) || !nonces.contains(f.get("nonce")) || f.get("uri") == null) {
            return false;
        }
        String ha1 = md5hex(p.username + ":" + REALM + ":" + p.password);
        // The uri field is hashed as sent and not compared with the request's own URI, which HTTP
        // Digest servers are to check.
        String ha2 = md5hex(method + ":" + f.get("uri"));
        // A qop of auth-int is treated like auth: HA2 leaves out the body hash that auth-int adds,
        // so such a response does not match.
        String expected = f.get("qop") != null
                ? md5hex(ha1 + ":" + f.get("nonce") + ":" + f.get("nc") + ":" + f.get("cnonce") + ":" + f.get("qop") + ":" + ha2)
                : md5hex(ha1 + ":" + f.get("nonce") + ":" + ha2);
        return expected.equalsIgnoreCase(f.get("response"));
    }

    private static List<String> splitParams(String s) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (char c : s.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            }
            if (c == ',' && !quoted) {
                out.add(cur.toString().trim());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0) {
            out.add(cur.toString().trim());
        }
        return out;
    }

    static String md5hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers ----

    static byte[] png(int rgb) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            if (key.equals(name)) {
                try {
                    return URLDecoder.decode(eq >= 0 ? pair.substring(eq + 1) : "", "UTF-8");
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static int intParam(String query, String name, int def) {
        try {
            String v = param(query, name);
            return v == null ? def : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    /**
     * Range and conditional request headers are ignored: the whole file goes out with 200, never
     * as a 206 partial answer.
     */
    private void sendFile(HttpExchange ex, Episode e) throws IOException {
        CountDownLatch hold = holdFiles;
        if (hold == null) {
            send(ex, 200, e.mimeType, e.data);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", e.mimeType);
        ex.sendResponseHeaders(200, e.data.length);
        try (OutputStream os = ex.getResponseBody()) {
            int half = e.data.length / 2;
            os.write(e.data, 0, half);
            os.flush();
            hold.await(20, TimeUnit.SECONDS);
            os.write(e.data, half, e.data.length - half);
        } catch (IOException | InterruptedException gone) {
            // the client closed the connection (a download paused or cancelled)
        }
        ex.close();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Runs the server with the sample podcasts until stopped: java stubs.server.PodcastStandInServer [port]. */
    public static void main(String[] args) throws Exception {
        PodcastStandInServer s = new PodcastStandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.addSamples();
        System.out.println("PodcastDirectoryUrl=" + s.getDirectoryUrl());
        Thread.currentThread().join();
    }
}
