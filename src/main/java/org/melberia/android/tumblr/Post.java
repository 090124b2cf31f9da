/*
 * Wraps one post's JSON, read either from the API or from a row of the local post table, and can
 * turn it back into a row for that table. Photo posts get a list of Photo objects, and each Photo
 * picks large, medium and original PhotoImage entries from its list of sizes. A PhotoImage
 * downloads its picture on a background AsyncTask, reports the result to listeners, and reads the
 * image back from the file TumblrApi.getCacheFile names for its url. Equality and ordering use
 * only the post id.
 */
package org.melberia.android.tumblr;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post extends EmptyPlaceholder implements Comparable
{
    /**
     * Post id; equals and compareTo look at nothing else.
     */
    public long id;
    public String reblogKey;
    public boolean liked;
    public ArrayList<Photo> photos;

    /**
     * Full post JSON; the getters read from it on each call, and toContentValues stores it as
     * text.
     */
    private JSONObject json;

    /**
     * Reads columns by position, so the query must select them in getColumnList order: id,
     * reblog_key, liked, json. liked is true only for a stored 1.
     */
    public Post(Cursor cursor) throws JSONException
    {
        id = cursor.getLong(0);
        reblogKey = cursor.getString(1);
        liked = cursor.getInt(2) == 1;
        json = new JSONObject(cursor.getString(3));

        // Photos are parsed only for photo posts; for other types photos stays null, which
        // hasGifPhoto checks.
        if (getPostType().equals("photo"))
        {
            photos = new ArrayList<Photo>();

            JSONArray photosArray = json.getJSONArray("photos");
            for (int i = 0; i < photosArray.length(); ++i)
            {
                photos.add(new Photo(photosArray.getJSONObject(i)));
            }
        }
    }

    public Post(JSONObject jsonObject) throws JSONException
    {
        id = jsonObject.getLong("id");
        reblogKey = jsonObject.getString("reblog_key");
        // A missing or non-boolean liked field leaves liked false instead of failing the whole
        // post.
        try {
            liked = jsonObject.getBoolean("liked");
        } catch (JSONException e) { } // ignore

        json = jsonObject;

        if (getPostType().equals("photo"))
        {
            photos = new ArrayList<Photo>();

            JSONArray photosArray = json.getJSONArray("photos");
            for (int i = 0; i < photosArray.length(); ++i)
            {
                photos.add(new Photo(photosArray.getJSONObject(i)));
            }
        }
    }

    /**
     * Returns null when the key is absent, so callers of the type and blog name getters must
     * handle null.
     */
    public String getJsonString(String key)
    {
        try {
            return json.getString(key);
        } catch (JSONException e) { }
        return null;
    }

    public String getJsonStringOrEmpty(String key)
    {
        String result = getJsonString(key);
        // org.json getString returns a JSON null as the text null, so both that and an absent key
        // map to an empty string.
        if (result == null || result.equals("null")) return "";
        return result;
    }

    public static String stripHtml(String in)
    {
        if (in != null) {
            // The pattern is non-greedy, so each tag is removed on its own: <b>hi</b> there
            // becomes hi there, rather than losing everything between the first < and the last >.
            return in.replaceAll("<.*?>", "");
        }
        return null;
    }

    public static String stripNewlines(String in)
    {
        if (in != null) {
            // Drops both line feeds and carriage returns without putting a space in their place:
            // a\r\nb becomes ab.
            return in.replaceAll("[\n\r]", "");
        }
        return null;
    }

    public int getJsonInt(String key)
    {
        // Absent values, and values org.json cannot read as a number, give 0.
        try {
            return json.getInt(key);
        } catch (JSONException e) { }
        return 0;
    }

    @Override
    public int compareTo(Object other)
    {
        try
        {
            Post that = (Post) other;
            // Higher ids sort first: posts with ids 5 and 9 sort as 9, then 5. A null or non-Post
            // argument throws inside the try and compares as equal.
            if (this.id < that.id) return 1;
            if (this.id > that.id) return -1;
        }
        catch (Exception e) { }
        return 0;
    }

    public ContentValues toContentValues()
    {
        ContentValues cv = new ContentValues();

        // Besides the four columns the Cursor constructor reads back, a cached_date in
        // milliseconds since the epoch is stored.
        cv.put("id", id);
        cv.put("reblog_key", reblogKey);
        cv.put("liked", liked ? 1 : 0);
        cv.put("json", json.toString());

        Date now = new Date();
        cv.put("cached_date", now.getTime());

        return cv;
    }

    public static String getTableName()
    {
        return "post";
    }

    public static String getColumnList()
    {
        return "id, reblog_key, liked, json";
    }

    public static String getCreateTableSql()
    {
        // _id is a local autoincrement key separate from the post id; each other column has a
        // default, so a row that lacks a value still inserts.
        return "create table if not exists " + getTableName() + "(" +
            "_id" + " integer primary key autoincrement " +
            "," + "id" + " " + "bigint default -1" +
            "," + "reblog_key" + " " + "text default null" +
            "," + "liked" + " " + "integer default -1" +
            "," + "json" + " " + "text default null" +
            "," + "cached_date" + " " + "bigint default -1" +
            ')';
    }

    public JSONObject getJson()
    { return json; }

    /**
     * Posts with the same id are equal whatever their JSON; a null or non-Post argument gives
     * false. PostList's indexOf checks rely on this to skip duplicates.
     */
    public boolean equals(Object other)
    {
        boolean result = false;
        try
        {
            Post post = (Post) other;
            if (this.id == post.id) result = true;
        }
        catch (Exception e) { }
        return result;
    }

    public String getPostType()
    {
        return getJsonString("type");
    }

    public String getBlogName()
    {
        return getJsonString("blog_name");
    }

    public String getRebloggedRootName()
    {
        return getJsonString("reblogged_root_name");
    }

    public String getPlayerEmbedCode()
    {
        try {
            // Uses the last entry of the player array; an empty array, a missing player key or a
            // missing embed_code all give an empty string.
            JSONArray players = json.getJSONArray("player");
            if (players.length() > 0) {
                JSONObject player = players.getJSONObject(players.length() - 1);
                return player.getString("embed_code");
            }
            return "";
        } catch (JSONException ex) {
            return "";
        }
    }

    /**
     * True if any photo's original image has a gif extension; non-photo posts, whose photos is
     * null, give false.
     */
    public boolean hasGifPhoto()
    {
        if(photos != null) {
            for (Photo photo : photos) {
                if (photo.isOriginalGif()) return true;
            }
        }

        return false;
    }

    /**
     * One size of a photo: its url, optional dimensions, and the download task for that url.
     */
    public class PhotoImage
    {
        public int width;
        public int height;
        public String url;
        private ImageDownloadTask loader;

        public PhotoImage(JSONObject obj) throws JSONException
        {
            // width and height stay 0 when absent, while a missing url throws out of this
            // constructor and then out of Photo and Post.
            try {
                width = obj.getInt("width");
            } catch (JSONException e) {
                // OK
            }
            try {
                height = obj.getInt("height");
            } catch (JSONException e) {
                // OK
            }
            url = obj.getString("url");
        }

        /**
         * Runs download on a pool thread and passes the bitmap, or null together with the caught
         * exception, to every registered listener on the main thread.
         */
        private class ImageDownloadTask extends AsyncTask<Void,Void,Bitmap>
        {
            private ArrayList<OnBitmapLoadedListener> callbacks;
            private Exception error;

            public ImageDownloadTask()
            {
                callbacks = new ArrayList<OnBitmapLoadedListener>();
            }

            protected Bitmap doInBackground(Void... args)
            {
                Bitmap map = null;

                try
                {
                    map = download();
                }
                catch (Exception e)
                {
                    error = e;
                }
                return map;
            }

            protected void onPostExecute(Bitmap result)
            {
                notifyCallbacks(result);
            }

            protected void notifyCallbacks(Bitmap bmp)
            {
                // Clearing loader lets the next load call create a fresh task, since an AsyncTask
                // instance can run only once.
                loader = null;

                for (OnBitmapLoadedListener listener : callbacks)
                {
                    listener.onBitmapLoaded(bmp, error);
                }
            }

            public void addCallback(OnBitmapLoadedListener callback)
            {
                // A listener registered twice is still notified once per download.
                if (!callbacks.contains(callback))
                {
                    callbacks.add(callback);
                }
            }
        }

        private Bitmap download() throws IOException
        {
            Log.v("tview", "loadImage: " + url);

            URL urlObj = new URL(url);
            URLConnection conn = urlObj.openConnection();
            conn.setUseCaches(true);
            conn.setConnectTimeout(60000);
            if (isGif()) {
                // GIFs are only read through completely here, no bitmap is decoded. A length of -1
                // is unknown, and the stream is read to its end.
                int total = conn.getContentLength();
                int received = 0;
                InputStream istream = conn.getInputStream();

                byte[] data = new byte[4096];

                while (total < 0 || received < total) {
                    // Each read asks for no more than the bytes still expected: with total 10000
                    // and 8192 received, at most 1808 bytes are read.
                    int read = istream.read(data, 0, total < 0 ? data.length : Math.min(total - received, data.length));
                    if ( -1 == read) break;
                    received += read;
                }

                istream.close();

                // A stream that ends before the announced length counts as a failed download and
                // reaches the listeners as their error.
                if (total >= 0 && received != total) {
                    throw new IOException();
                }
                // The url is passed to TumblrApi.evictCache after either branch. GIF downloads
                // then return null, so their listeners get a null bitmap and no error.
                TumblrApi.evictCache(url);
                return null;
            } else {
                // decodeStream returns null rather than throwing when the data is not an image,
                // and that null reaches the listeners with no error.
                Bitmap bmp = BitmapFactory.decodeStream(conn.getInputStream());
                TumblrApi.evictCache(url);

                return bmp;
            }
        }

        /**
         * If the file already exists, the listener is called at once with getCachedBitmap.
         * Otherwise the listener joins the current task, which is started unless it is already
         * running, so callers that overlap share one download.
         */
        public void load(OnBitmapLoadedListener listener)
        {
            // With no url the listener is never called.
            if (url == null) return;

            if (!isCached())
            {
                if (loader == null)
                {
                    loader = new ImageDownloadTask();
                }
                if (listener != null) loader.addCallback(listener);
                if (!this.isLoading())
                {
                    loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            else
            {
                if (listener != null) listener.onBitmapLoaded(getCachedBitmap(), null);
            }
        }

        public boolean isCached()
        {
            // A file that exists while a download is still running is not reported as cached.
            if (url == null || isLoading()) return false;

            File cacheFile = TumblrApi.getCacheFile(url);
            return cacheFile.exists();
        }

        /**
         * Only RUNNING counts as loading, so a PENDING task gives false and load will start it. A
         * FINISHED task is replaced with a new one, because an AsyncTask cannot be executed twice.
         */
        public boolean isLoading()
        {
            boolean result = false;
            if (loader != null)
            {
                AsyncTask.Status status = loader.getStatus();
                if (status == AsyncTask.Status.FINISHED)
                {
                    loader = new ImageDownloadTask();
                }
                else
                {
                    result = status == AsyncTask.Status.RUNNING;
                }
            }
            return result;
        }

        public Bitmap getCachedBitmap()
        {
            // Returns null while a download runs, when no file exists, or when the file does not
            // decode.
            if (url != null && !isLoading())
            {
                File cacheFile = TumblrApi.getCacheFile(url);

                Bitmap bmp = null;

                if (cacheFile.exists())
                {
                    FileInputStream fis = null;
                    try
                    {
                        fis = new FileInputStream(cacheFile);
                        bmp = BitmapFactory.decodeStream(fis);
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        if (fis != null)
                        {
                            try
                            {
                                fis.close();
                            }
                            catch (IOException e)
                            {
                            }
                        }
                    }

                    // an unreadable cache file is discarded
                    if (bmp == null)
                    {
                        cacheFile.delete();
                    }

                    return bmp;
                }
            }
            return null;
        }

        public File getCachedFile()
        {
            if (url != null && isCached())
            {
                return TumblrApi.getCacheFile(url);
            }
            return null;
        }

        public String getExtension()
        {
            if (url == null) return null;
            String result = url;
            // Takes the text after the last dot anywhere in the url, so a url with no dot gives
            // back the whole url, and a query string stays attached: x.gif?a=1 gives gif?a=1.
            int pos = result.lastIndexOf(".");
            if (pos != -1)
            {
                result = result.substring(pos + 1);
            }
            return result;
        }

        public boolean isGif()
        {
            return getExtension().equalsIgnoreCase("gif");
        }
    }

    /**
     * One photo of a post, built from its alt_sizes array plus an optional original_size entry.
     */
    public class Photo
    {
        public ArrayList<PhotoImage> sizes = new ArrayList<PhotoImage>();
        public PhotoImage original, medium, large;

        public Photo(JSONObject photo) throws JSONException
        {
            JSONArray array = photo.getJSONArray("alt_sizes");
            for (int i = 0; i < array.length(); ++i)
            {
                PhotoImage photoSize = new PhotoImage(array.getJSONObject(i));
                sizes.add(photoSize);

                // Each match overwrites the one before, so large ends as the last entry at least
                // 500 wide and medium as the last entry at least 100 wide. Widths 1280, 500, 250,
                // 100, 75 give large 500 and medium 100.
                if (photoSize.width >= 500)
                {
                    large = photoSize;
                }
                if (photoSize.width >= 100)
                {
                    medium = photoSize;
                }
            }
            // If no entry is wide enough, large falls back to the first entry and medium to the
            // last.
            if (large == null && sizes.size() > 0)
            {
                large = sizes.get(0);
            }
            if (medium == null && sizes.size() > 0)
            {
                medium = sizes.get(sizes.size() - 1);
            }
            // A missing or malformed original_size is ignored, and original then falls back to
            // large.
            try {
                JSONObject originalSizeInfo = photo.getJSONObject("original_size");
                original = new PhotoImage(originalSizeInfo);
            }
            catch (JSONException e) { }

            if (original == null) original = large;

            // Throws only when alt_sizes is empty, because otherwise the fallbacks fill all three
            // fields; the exception makes the Post constructor fail.
            if (medium == null || large == null || original == null)
            {
                throw new JSONException("photos");
            }
        }

        public boolean isOriginalGif()
        {
            // Decides by the file extension of the original image's url.
            return original.isGif();
        }
    }


    /**
     * Receives the bitmap, or null with the download's exception; a null bitmap with a null error
     * also happens for GIFs and for data that does not decode.
     */
    public interface OnBitmapLoadedListener
    {
        public void onBitmapLoaded(Bitmap bitmap, Exception error);
    }
}
