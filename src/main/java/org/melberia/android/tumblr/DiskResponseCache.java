/*
 * Caches HTTP response bodies as files in one directory for java.net's ResponseCache. get serves a
 * stored file as the body, with no headers. put returns a CacheRequest that writes the body to the
 * same file. Files are named by the hash of the URL path plus its extension, so the query string
 * and host play no part. A file written by put counts toward the size limit only once recordAccess
 * is called for its URI.
 */
package org.melberia.android.tumblr;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class DiskResponseCache extends ResponseCache {

    private final File cacheDir;

    /**
     * Maps each tracked file to its last access time in milliseconds; iterating it needs a lock on
     * the map itself, which evictOldest takes.
     */
    private final Map<File, Long> lastAccessTimes = Collections.synchronizedMap(new HashMap<File, Long>());

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes.
     */
    private final int maxSize = 100 * 1024 * 1024;

    private final AtomicInteger currentSize = new AtomicInteger();

    public DiskResponseCache(File cacheDir) {
        this.cacheDir = cacheDir;
        ensureCacheDir();
        String path = cacheDir.getAbsolutePath();
        // An empty .nomedia file keeps Android's media scanner from listing the cached files; it
        // is counted like any other file.
        path += "/.nomedia";
        File file = new File(path);
        if (!file.exists())
            try {
                file.createNewFile();
            }catch (IOException e) {
            }
        // The scan runs on its own thread, so currentSize reads low until it has added up the
        // files already on disk.
        scanExistingFiles();
    }

    private int sizeOf(File file) {
        return (int) file.length();
    }

    private String fileNameFor(String url) {
        int index = url.lastIndexOf(".");
        // A dot counts as an extension only after the last slash: "/img/p.png" keeps ".png", while
        // "/a.b/c" gets none.
        String ext = index > url.lastIndexOf("/") ? url.substring(index) : "";
        return Integer.toString(url.hashCode()) + ext;
    }

    private void scanExistingFiles() {
        new Thread(new Runnable() {
            public void run() {
                File[] files = cacheDir.listFiles();
                if (files != null) {
                    int size = 0;
                    for (File file : files) {
                        size += sizeOf(file);
                        lastAccessTimes.put(file, file.lastModified());
                    }
                    currentSize.addAndGet(size);
                }
            }
        }).start();
    }

    private int evictOldest() {
        if (lastAccessTimes.isEmpty())
            return 0;

        Set<Map.Entry<File, Long>> set = lastAccessTimes.entrySet();

        File file = null;
        Long time = null;
        synchronized (lastAccessTimes) {
            // A linear pass under the map's lock picks the entry with the smallest time.
            for (Map.Entry<File, Long> entry : set) {
                if (file == null) {
                    file = entry.getKey();
                    time = entry.getValue();
                    continue;
                }
                Long entryTime = entry.getValue();
                if (entryTime < time) {
                    file = entry.getKey();
                    time = entryTime;
                }
            }
        }
        int size = sizeOf(file);
        // dropped even when the delete fails (a file already gone), so each call shrinks the map
        file.delete();
        lastAccessTimes.remove(file);
        return size;
    }

    private void ensureCacheDir() {
        if (!cacheDir.exists())
            cacheDir.mkdirs();
    }

    // Evicts the least recently used files until the accessed file fits. A file already tracked
    // is counted in the size once.
    public void recordAccess(URI uri) {
        File file = new File(cacheDir, fileNameFor(uri.getPath()));
        if (file.exists()) {
            // For example, with 100 MiB minus 1 KiB counted and an untracked 4 KiB file, old files
            // are evicted until 4 KiB more fits, and then 4 KiB is added.
            int fileSize = lastAccessTimes.containsKey(file) ? 0 : sizeOf(file);
            int curSize = currentSize.get();
            Log.d("cache", curSize + " / " + maxSize);
            while (curSize + fileSize > maxSize) {
                int evictedSize = evictOldest();
                // an empty file such as .nomedia frees nothing, but the files after it still can
                if (evictedSize == 0 && lastAccessTimes.isEmpty())
                    break;
                curSize = currentSize.addAndGet(-evictedSize);
                Log.d("cache", curSize + " / " + maxSize);
            }
            curSize = currentSize.addAndGet(fileSize);
            Log.d("cache", curSize + " / " + maxSize);

            Long time = System.currentTimeMillis();
            file.setLastModified(time);
            lastAccessTimes.put(file, time);
        }
    }

    /**
     * Stops at the first file it cannot delete and returns false, leaving the size and access
     * times as they were, even for files already removed; .nomedia is deleted too.
     */
    public boolean clear() {
        String[] files = cacheDir.list();
        for (int i = 0; i < files.length; i++) {
            File file = new File(cacheDir, files[i]);
            boolean deleted = file.delete();
            if (!deleted) {
                return false;
            }
        }
        lastAccessTimes.clear();
        currentSize.set(0);
        return true;
    }

    /**
     * Always returns the File, whether or not it exists; an existing one gets a fresh access time,
     * but its size is not added here.
     */
    public File getCachedFile(URI uri) {
        File file = new File(cacheDir, fileNameFor(uri.getPath()));
        if (file.exists()) {
            Long time = System.currentTimeMillis();
            file.setLastModified(time);
            lastAccessTimes.put(file, time);
        }
        return file;
    }

    @Override
    public CacheResponse get(URI uri, String requestMethod, Map<String, List<String>> requestHeaders) {
        ensureCacheDir();
        final File cacheFile = new File(cacheDir, fileNameFor(uri.getPath()));
        if (cacheFile.exists()) {
            return new CacheResponse() {
                public Map<String, List<String>> getHeaders() {
                    return null;
                }

                public InputStream getBody() throws FileNotFoundException {
                    return new FileInputStream(cacheFile);
                }
            };
        }
        return null;
    }

    @Override
    public CacheRequest put(URI uri, URLConnection conn) {
        ensureCacheDir();
        // The name comes from the connection's URL path rather than from uri; abort deletes
        // whatever was written, so a partial body is not served later.
        final File cacheFile = new File(cacheDir, fileNameFor(conn.getURL().getPath()));

        return new CacheRequest() {

            public void abort() {
                cacheFile.delete();
            }

            public OutputStream getBody() throws FileNotFoundException {
                return new FileOutputStream(cacheFile);
            }

        };
    }

}
