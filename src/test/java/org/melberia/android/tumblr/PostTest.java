/*
 * Tests Post parsing and behaviour. Photo size selection picks large and medium from alt_sizes,
 * and falls back to large when original_size is missing. Also covered: GIF detection, video
 * fields, defaults for missing JSON keys, HTML and newline stripping, and ordering and equality by
 * id. The later tests load photos into the disk cache from the local server and from a chunked
 * HttpServer response, and check that DiskResponseCache removes the least recently used file once
 * its size limit is passed.
 */
package org.melberia.android.tumblr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.melberia.android.Harness;

public class PostTest extends Harness {
    private static String size(int width, String url) {
        return "{\"width\":" + width + ",\"height\":10,\"url\":\"" + url + "\"}";
    }

    /**
     * original_size is left out when original is null, and the alt sizes are joined into the
     * alt_sizes array.
     */
    private static Post photoPost(long id, String original, String... alt) throws JSONException {
        return new Post(new JSONObject("{\"id\":" + id + ",\"reblog_key\":\"k\",\"type\":\"photo\",\"photos\":[{"
                + (original == null ? "" : "\"original_size\":" + original + ",")
                + "\"alt_sizes\":[" + String.join(",", alt) + "]}]}"));
    }

    @Test
    public void photoSizesGifAndTextHelpers() throws Exception {
        Post.Photo photo = photoPost(1, size(1280, "http://h/o.jpg"), size(1280, "http://h/1280.jpg"),
                size(500, "http://h/500.jpg"), size(250, "http://h/250.jpg"), size(100, "http://h/100.jpg"),
                size(75, "http://h/75.jpg")).photos.get(0);
        // From alt widths 1280, 500, 250, 100 and 75, large is the 500 entry and medium the 100
        // entry; original comes from original_size.
        assertEquals("http://h/500.jpg", photo.large.url);
        assertEquals("http://h/100.jpg", photo.medium.url);
        assertEquals("http://h/o.jpg", photo.original.url);

        Post small = photoPost(2, null, size(90, "http://h/a.GIF"), size(50, "http://h/b.gif"));
        assertEquals("http://h/a.GIF", small.photos.get(0).large.url);
        assertEquals("http://h/b.gif", small.photos.get(0).medium.url);
        // Without original_size, original is the very object chosen as large.
        assertSame(small.photos.get(0).large, small.photos.get(0).original);
        assertTrue(small.hasGifPhoto());
        // The ".GIF" ending counts regardless of case, but a URL with "?x" after ".gif" is not
        // treated as a GIF.
        assertFalse(photoPost(3, null, size(90, "http://h/a.gif?x")).hasGifPhoto());
        try {
            // An original_size with an empty alt_sizes array makes the constructor throw
            // JSONException.
            photoPost(4, size(90, "http://h/o.jpg"));
            throw new AssertionError("no JSONException");
        } catch (JSONException expected) {
        }

        Post video = new Post(new JSONObject("{\"id\":5,\"reblog_key\":\"k\",\"type\":\"video\",\"liked\":true,"
                + "\"player\":[{\"embed_code\":\"small\"},{\"embed_code\":\"big\"}]}"));
        assertNull(video.photos);
        assertFalse(video.hasGifPhoto());
        assertTrue(video.liked);
        // The last player entry's embed code is returned; a post without a player gives "".
        assertEquals("big", video.getPlayerEmbedCode());
        assertEquals("", small.getPlayerEmbedCode());
        assertEquals("", small.getJsonStringOrEmpty("caption"));
        // A missing key gives "" from getJsonStringOrEmpty and 0 from getJsonInt.
        assertEquals(0, small.getJsonInt("timestamp"));

        assertEquals("a bc", Post.stripNewlines(Post.stripHtml("<p class=\"x\">a <b>b</b>\r\nc</p>")));
        assertNull(Post.stripHtml(null));
        assertNull(Post.stripNewlines(null));
    }

    @Test
    public void postsOrderNewestFirstAndEqualById() throws Exception {
        Post a = photoPost(7, null, size(90, "http://h/a.jpg"));
        Post b = photoPost(9, null, size(90, "http://h/b.jpg"));
        Post c = photoPost(8, null, size(90, "http://h/c.jpg"));
        ArrayList<Post> posts = new ArrayList<Post>(Arrays.asList(a, b, c));
        Collections.sort(posts);
        // Sorting puts higher ids first: 9, 8, 7.
        assertEquals(Arrays.asList(b, c, a), posts);
        // Equality looks only at the id; a different photo URL does not matter.
        assertEquals(a, photoPost(7, null, size(90, "http://h/other.jpg")));
        assertFalse(a.equals("7"));
        assertEquals(0, a.compareTo(null));
    }

    @Test
    public void photoLoadsOverHttpIntoTheCache() throws Exception {
        Credentials alice = addAccount("alice", "alice-pass").accessToken;
        // Takes the fourth post of the raw dashboard response from the local server and builds a
        // Post from it directly.
        Post sunset = new Post(TumblrApi.request("GET", "https://api.tumblr.com/v2/user/dashboard", null, alice)
                .getJSONObject("response").getJSONArray("posts").getJSONObject(3));
        Post.PhotoImage large = sunset.photos.get(0).large;
        assertEquals(500, large.width);
        assertFalse(large.isCached());
        assertNull(large.getCachedFile());

        Bitmap[] loaded = new Bitmap[1];
        large.load((bitmap, error) -> loaded[0] = bitmap);
        waitFor(() -> loaded[0] != null);
        assertEquals(500, loaded[0].getWidth());
        assertTrue(large.isCached());
        assertTrue(large.getCachedFile().length() > 0);
        assertNotNull(large.getCachedBitmap());
        Bitmap[] cached = new Bitmap[1];
        large.load((bitmap, error) -> cached[0] = bitmap);
        // With the file already cached, the callback has run before load returns, so no waitFor is
        // needed.
        assertNotNull(cached[0]);

        // clearCache reports success, and afterwards the image is neither cached nor decodable
        // from the cache.
        assertTrue(TumblrApi.clearCache(app()));
        assertFalse(large.isCached());
        assertNull(large.getCachedBitmap());
    }

    @Test
    public void gifOfUnknownLengthLoadsIntoTheCache() throws Exception {
        byte[] gif = Files.readAllBytes(new File("stubs/seed/photos/dance.gif").toPath());
        // Port 0 lets the system pick a free port, read back below for the photo URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0); // chunked: no Content-Length
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(gif);
            }
        });
        server.start();
        try {
            Post.PhotoImage image = photoPost(6, null,
                    size(160, "http://127.0.0.1:" + server.getAddress().getPort() + "/dance.gif")).photos.get(0).large;
            Exception[] error = new Exception[1];
            boolean[] done = new boolean[1];
            image.load((bitmap, e) -> {
                error[0] = e;
                done[0] = true;
            });
            waitFor(() -> done[0]);
            assertNull(error[0]);
            // The cached file decodes to a bitmap 160 wide, the width the JSON gives, even though
            // the response had no length.
            assertEquals(160, image.getCachedBitmap().getWidth());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cacheEvictsTheLeastRecentlyUsedPastItsLimit() throws Exception {
        File folder = Files.createTempDirectory("cache").toFile();
        DiskResponseCache cache = new DiskResponseCache(folder);
        Thread.sleep(200); // its scan of the empty folder
        File first = cache.getCachedFile(new URI("http://h/first.jpg"));
        // 60 << 20 is 62,914,560 bytes. One such file stays in the cache; a second one brings the
        // total to 120 MiB, and the older file is removed.
        new RandomAccessFile(first, "rw").setLength(60 << 20);
        // Dated a minute back so it is clearly older; recording the same access twice still leaves
        // it in place.
        first.setLastModified(System.currentTimeMillis() - 60000);
        cache.recordAccess(new URI("http://h/first.jpg"));
        cache.recordAccess(new URI("http://h/first.jpg"));
        assertTrue(first.exists());
        File second = cache.getCachedFile(new URI("http://other/second.jpg"));
        new RandomAccessFile(second, "rw").setLength(60 << 20);
        cache.recordAccess(new URI("http://other/second.jpg"));
        assertFalse(first.exists());
        assertTrue(second.exists());
        // a tracked file that is gone, as getCachedBitmap drops an unreadable one, ends eviction
        assertTrue(second.delete());
        File third = cache.getCachedFile(new URI("http://h/third.jpg"));
        new RandomAccessFile(third, "rw").setLength(60 << 20);
        // The access runs on a daemon thread with a timed join, so a stuck eviction fails the
        // assertion below instead of blocking the test run.
        Thread evicting = new Thread(() -> cache.recordAccess(URI.create("http://h/third.jpg")));
        evicting.setDaemon(true);
        evicting.start();
        evicting.join(10000);
        assertFalse(evicting.isAlive());

        // clear removes every file, leaving the folder empty.
        assertTrue(cache.clear());
        assertEquals(0, folder.list().length);
    }
}
