/*
 * Keeps a growing list of posts from one API endpoint and loads it page by page on the AsyncTask
 * pool. refresh clears the list and fetches the first page. loadMore fetches the next page, by
 * default using an offset that counts the server posts already seen. Subclasses change the URL,
 * the request and paging parameters, and the JSON keys for the posts array and the total. Each
 * load reaches its listener on the main thread after the new posts are merged in without
 * duplicates and with filtered posts left out.
 */
package org.melberia.android.tumblr;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.melberia.android.pair.StringPair;
import org.melberia.android.tview.App;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostList
{
    protected String baseUrl;
    protected Credentials credentials;
    protected ArrayList<Post> posts;
    /**
     * Number of server posts used up so far, including filtered ones; buildMoreParams sends it as
     * offset.
     */
    protected int offset;
    protected ArrayList<String> blogFilter;
    protected String typeFilter;
    /**
     * Total reported by the server, or -1 when it is unknown or absent.
     */
    protected long totalPosts;
    /**
     * When true, new posts go to the front in their received order; refresh and loadMore both set
     * it to false.
     */
    protected boolean prepend;
    /**
     * Set when a load task is created and cleared just before that task's listener is called.
     */
    protected boolean loading;

    public static interface OnPostsLoadedListener
    {
        public void onPostsLoaded(ArrayList<Post> allPosts, ArrayList<Post> newPosts, int status);
    }

    public boolean isLoading()
    {
        return loading;
    }

    protected class PostsLoadTask extends AsyncTask<Void, Void, ArrayList<Post>>
    {
        protected OnPostsLoadedListener listener;
        protected List<StringPair> params;
        protected Exception error;

        public PostsLoadTask(OnPostsLoadedListener listener, List<StringPair> params)
        {
            this.listener = listener;
            this.params = params;

            // Setting the flag here marks the list busy even before the task starts executing.
            PostList.this.loading = true;
        }

        @Override
        protected ArrayList<Post> doInBackground(Void... voids)
        {
            ArrayList<Post> posts = null;

            try
            {
                // Only the request runs on the pool thread; merging into the shared list waits for
                // onPostExecute on the main thread.
                posts = requestPosts(params);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                error = e;
            }

            return posts;
        }

        @Override
        protected void onPostExecute(ArrayList<Post> result)
        {
            // status is 0 on success, the ApiException code for an ApiException, and -1 for any
            // other error. The first listener argument is the whole list, the second this batch's
            // new posts, which is null on error.
            ArrayList<Post> newPosts = null;
            int status = 0;

            if (error == null)
            {
                newPosts = filterNewPosts(result);
            }
            else
            {
                try {
                    status = ((ApiException)error).statusCode;
                } catch (Exception e) {
                    status = -1;
                }
            }

            PostList.this.loading = false;

            listener.onPostsLoaded(PostList.this.posts, newPosts, status);
        }
    }

    protected String getResponseKey()
    {
        return "posts";
    }

    /**
     * Duplicates are found through Post.equals, so a post whose id is already listed is neither
     * added nor counted in offset. Inserting at newPosts.size() keeps the batch in received order:
     * a batch A, B on a list holding X gives A, B, X.
     */
    protected ArrayList<Post> filterNewPosts(ArrayList<Post> posts)
    {
        ArrayList<Post> newPosts = new ArrayList<Post>();

        for (Post post : posts)
        {
            if (this.posts.indexOf(post) == -1)
            {
                if (!isFiltered(post))
                {
                    if (prepend) {
                        this.posts.add(newPosts.size(), post);
                    } else {
                        this.posts.add(post);
                    }
                    newPosts.add(post);
                }
                // Filtered posts still advance offset, so the next page starts after them on the
                // server.
                ++offset;
            }
        }
        return newPosts;
    }

    /**
     * Blocking request through TumblrApi.request. A JSONException thrown here reaches the listener
     * with status -1, because it is not an ApiException.
     */
    protected ArrayList<Post> requestPosts(List<StringPair> params) throws JSONException
    {
        JSONObject result = TumblrApi.request("GET", baseUrl, params, credentials);
        JSONArray postsArray = null;
        JSONObject response = null;

        // without a response key the posts are the response itself
        if (getResponseKey() == null)
        {
            postsArray = result.getJSONArray("response");
        }
        else
        {
            response = result.getJSONObject("response");
            postsArray = response.getJSONArray(getResponseKey());
        }

        ArrayList<Post> posts = new ArrayList<Post>();
        for (int i = 0; i < postsArray.length(); ++i)
        {
            JSONObject post = postsArray.getJSONObject(i);
            posts.add(new Post(post));
        }


        // With no response key, response stays null and this lookup throws, so totalPosts becomes
        // -1; a missing total key has the same result.
        try
        {
            totalPosts = response.getInt(getTotalKey());
        }
        catch (Exception e)
        {
            totalPosts = -1;
        }

        return posts;
    }

    /**
     * totalPosts starts at -1, meaning unknown, and blogFilter starts empty, so no blog is hidden.
     */
    protected PostList(String baseUrl, Credentials credentials, String typeFilter)
    {
        this.baseUrl = baseUrl;
        this.credentials = credentials;
        this.typeFilter = typeFilter;
        this.posts = new ArrayList<Post>();
        this.blogFilter = new ArrayList<String>();
        this.totalPosts = -1;
    }

    public void addPostAt(Post post, int pos)
    {
        posts.add(pos, post);
        // offset becomes the list size, so the next loadMore continues after the listed posts:
        // with 20 posts the offset is 20.
        offset = posts.size();
    }

    public void refresh(OnPostsLoadedListener listener)
    {
        offset = 0;
        // A new list replaces the old one, so a caller still holding an earlier getPosts result
        // keeps the old posts.
        posts = new ArrayList<Post>();
        prepend = false;

        PostsLoadTask task = new PostsLoadTask(listener, buildRefreshParams());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected boolean isFiltered(Post post)
    {
        // When App.isFireTv is set, every non-photo post is hidden.
        if (App.isFireTv && !post.getPostType().equals("photo")) return true;

        for (String blogName : blogFilter)
        {
            // blog_name must match a filter entry exactly, including case.
            if (post.getJsonString("blog_name").equals(blogName)) return true;
        }

        return false;
    }

    protected String getTotalKey()
    {
        return "total_posts";
    }

    public void setBlogFilter(ArrayList<String> blogFilter)
    {
        // Keeps the caller's list itself, so later changes to it apply to the following loads.
        this.blogFilter = blogFilter;
    }

    public void addPost(Post post)
    {
        posts.add(post);
        offset = posts.size();
    }

    public void loadMore(OnPostsLoadedListener listener)
    {
        prepend = false;

        PostsLoadTask task = new PostsLoadTask(listener, buildMoreParams());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected List<StringPair> buildParams()
    {
        // Returns a new mutable list on each call, so subclasses can add or remove entries; limit
        // asks for 50 posts per page.
        List<StringPair> params = new ArrayList<StringPair>();

        if (typeFilter != null)
        {
            params.add(new StringPair("type", typeFilter));
        }

        params.add(new StringPair("limit", "50"));
        params.add(new StringPair("reblog_info", "true"));

        return params;
    }

    protected List<StringPair> buildRefreshParams()
    {
        return buildParams();
    }

    protected List<StringPair> buildMoreParams()
    {
        List<StringPair> params = buildParams();
        // Offset paging is the default; the dashboard and tagged lists replace it with their own
        // parameters.
        params.add(new StringPair("offset", Integer.toString(offset)));
        return params;
    }

    public ArrayList<Post> getPosts()
    {
        return posts;
    }
}
