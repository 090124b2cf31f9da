/*
 * Fetches one post by id without user credentials, sending the consumer key as api_key. fetchPost
 * runs the request on the AsyncTask pool and calls the listener on the main thread with the parsed
 * Post or the exception. fetchPostJson is the blocking request that fetchPost uses, and it returns
 * the raw response object.
 */
package org.melberia.android.tumblr;

import android.os.AsyncTask;

import okhttp3.Request;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostFetcher
{
    public static void fetchPost(long postId, OnPostFetchedListener listener)
    {
        FetchTask task = new FetchTask(postId, listener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static JSONObject fetchPostJson(String consumerKey, long postId) throws IOException, JSONException
    {
        // limit=1 together with id asks for just that post.
        String url = "https://api.tumblr.com/v2/blog/demo-blog.example/posts?api_key=" + consumerKey+"&limit=1&id=" + postId;
        // execute blocks the calling thread, so this must not run on the Android main thread,
        // which does not allow network calls.
        String resultStr = TumblrApi.getHttpClient().newCall(new Request.Builder().url(url).get().build()).execute().body().string();
        return new JSONObject(resultStr);
    }

    public static interface OnPostFetchedListener
    {
        void onPostFetched(Post post, Exception exception);
    }

    private static class FetchTask extends AsyncTask<Void, Void, Void>
    {
        private long postId;
        private Post post;
        private OnPostFetchedListener listener;
        private Exception error;

        public FetchTask(long postId, OnPostFetchedListener listener)
        {
            this.postId = postId;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                JSONObject result = fetchPostJson(TumblrApi.getConsumerKey(), postId);
                JSONObject meta = result.getJSONObject("meta");
                // A missing status stays 0, which is not 2xx, so neither post nor error is set and
                // the listener receives two nulls.
                int status = 0;
                try
                {
                    status = meta.getInt("status");
                }
                catch (JSONException e) { }
                // Integer division keeps only the hundreds digit: 200 and 204 pass, while 404
                // gives 4 and fails.
                if (status / 100 == 2)
                {
                    JSONObject response = result.getJSONObject("response");
                    JSONArray postArray = response.getJSONArray("posts");
                    // An empty posts array throws here and reaches the listener as the error.
                    JSONObject postJson = postArray.getJSONObject(0);
                    post = new Post(postJson);
                }
            }
            catch (Exception e)
            {
                error = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            listener.onPostFetched(post, error);
        }
    }
}
