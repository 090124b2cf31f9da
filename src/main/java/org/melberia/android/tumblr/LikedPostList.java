/*
 * Lists liked posts. With a blog name it reads that blog's likes, with the consumer key placed in
 * the URL; with a null blogName it reads the likes of the user behind the credentials. The posts
 * array sits under liked_posts and the total under liked_count. The type filter is removed from
 * the request parameters and applied locally while new posts are merged.
 */
package org.melberia.android.tumblr;

import java.util.ArrayList;
import java.util.List;

import org.melberia.android.pair.StringPair;

public class LikedPostList extends PostList
{
    public LikedPostList(Credentials creds, String blogName, String typeFilter)
    {
        super(blogName != null ? "https://api.tumblr.com/v2/blog/" + blogName + "/likes?api_key=" + TumblrApi.getConsumerKey() : "https://api.tumblr.com/v2/user/likes", creds, typeFilter);
    }

    protected String getResponseKey()
    {
        return "liked_posts";
    }

    protected ArrayList<Post> filterNewPosts(ArrayList<Post> posts)
    {
        ArrayList<Post> newPosts = new ArrayList<Post>();

        for (Post post : posts)
        {
            if (this.posts.indexOf(post) == -1)
            {
                if (!isFiltered(post))
                {
                    // the type parameter is not sent here, so the type is checked locally
                    if (typeFilter == null || post.getPostType().equals(typeFilter))
                    {
                        if (prepend) {
                            this.posts.add(newPosts.size(), post);
                        } else {
                            this.posts.add(post);
                        }
                        newPosts.add(post);
                    }
                }
                // offset counts every post not already in the list, including ones dropped by the
                // blog or type filter, so the next offset request continues after all of them.
                ++offset;
            }
        }
        return newPosts;
    }

    protected String getTotalKey()
    {
        return "liked_count";
    }

    protected List<StringPair> buildParams()
    {
        List<StringPair> params = super.buildParams();

        if (typeFilter != null)
        {
            for (StringPair pair : params)
            {
                if (pair.getName().equals("type"))
                {
                    // Breaking right after remove stops iterating a list that was just changed,
                    // which would otherwise throw ConcurrentModificationException.
                    params.remove(pair);
                    break;
                }
            }
        }
        return params;
    }
}
