package com.valreVel.cloudPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.server.DlnaRenderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The local media server (AudioPlayerService.MediaServer) that feeds a DLNA renderer serves
 * the playing file over HTTP: whole, by byte range, revalidated by ETag, and nothing else.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MediaServerTest {
    private DlnaRenderer renderer;
    private File song;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Reuses the DLNA route test's setup so discovery and networking are configured the same
        // way here.
        new DlnaRouteTest().setUp();
        renderer = new DlnaRenderer("Den Speaker");
        song = TestMedia.wav(new File(TestMedia.storage(), "Music/Served/Song.wav"), 4000,
                new TestMedia.Tags("Served", "Band", "Album", "Rock", "Bach", 1, 2001));
        // Folder art beside the song; servesThePlayingFile later fetches it through the renderer's
        // metadata.
        Files.write(new File(song.getParentFile(), "cover.png").toPath(), TestMedia.png(64, 0xFF0000));
        DlnaRouteTest.playOnRenderer(renderer, song);
        // The URL handed to the renderer, which serves as the base for every request in the tests.
        url = renderer.currentUri;
    }

    @After
    public void tearDown() {
        renderer.close();
    }

    /**
     * Sets at most one request header; a null header name sends the request plain.
     */
    private static HttpURLConnection get(String url, String header, String value) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (header != null) c.setRequestProperty(header, value);
        return c;
    }

    /**
     * Reads the whole body and closes the stream.
     */
    private static byte[] body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void servesThePlayingFile() throws Exception {
        HttpURLConnection c = get(url, null, null);
        assertEquals(200, c.getResponseCode());
        assertArrayEquals(Files.readAllBytes(song.toPath()), body(c));
        // In DLNA, DLNA.ORG_OP=01 advertises byte-range seeking but not time seeking, which
        // matches the Range test below.
        assertEquals("Streaming", c.getHeaderField("transferMode.dlna.org"));
        assertTrue(c.getHeaderField("contentFeatures.dlna.org").contains("DLNA.ORG_OP=01"));
        // the song's (folder) art, by the artwork URL the renderer was given
        java.util.regex.Matcher art = java.util.regex.Pattern.compile("<upnp:albumArtURI>(.*?)</upnp:albumArtURI>").matcher(renderer.currentMetadata);
        assertTrue(renderer.currentMetadata, art.find());
        // The non-greedy pattern captures the first album-art URL in the metadata.
        HttpURLConnection image = get(art.group(1), null, null);
        assertEquals(200, image.getResponseCode());
        assertTrue(AirPlayRouteTest.isImage(body(image)));
    }

    @Test
    public void rangesEtagAndUnknownPaths() throws Exception {
        byte[] file = Files.readAllBytes(song.toPath());
        // The range is inclusive: bytes 100 to 199 are 100 bytes. That matches copyOfRange(100,
        // 200), whose end is exclusive, and the total after the slash is the file length.
        HttpURLConnection part = get(url, "Range", "bytes=100-199");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 100-199/" + file.length, part.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(file, 100, 200), body(part));
        // A range starting at file.length begins one byte past the end, so it cannot be satisfied
        // and returns 416.
        assertEquals(416, get(url, "Range", "bytes=" + file.length + "-").getResponseCode());
        String etag = get(url, null, null).getHeaderField("ETag");
        // Sending back the ETag from a fresh full request must give 304 with no body.
        assertEquals(304, get(url, "If-None-Match", etag).getResponseCode());
        // only the current token serves: another token, or no artwork token yet, is a 404
        assertEquals(404, get(url.replaceAll("/media/.*", "/media/other"), null, null).getResponseCode());
        assertEquals(404, get(url.replaceAll("/media/.*", "/artwork/x"), null, null).getResponseCode());
    }
}
