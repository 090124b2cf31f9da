/*
 * Lists public posts for one tag with no user credentials, identified only by api_key. The
 * response is a bare array, so no response or total key is used and totalPosts stays -1. Paging
 * goes back in time using the last post's timestamp instead of an offset.
 */
package org.melberia.android.tumblr;

import java.util.ArrayList;
import java.util.List;

import org.melberia.android.pair.StringPair;

public class TaggedPostList extends PostList
{
    private String tag;

    public TaggedPostList(String tag)
    {
        super("http://api.tumblr.com/v2/tagged", null, null);
        this.tag = tag;
    }

    @Override
    protected String getResponseKey()
    {
        return null;
    }

    @Override
    protected String getTotalKey()
    {
        return null;
    }

    @Override
    protected List<StringPair> buildParams()
    {
        List<StringPair> params = new ArrayList<StringPair>();
        params.add(new StringPair("api_key", TumblrApi.getConsumerKey()));
        params.add(new StringPair("tag", tag));

        return params;
    }

    @Override
    protected List<StringPair> buildMoreParams()
    {
        List<StringPair> params = buildParams();
        // With no posts loaded, no before value is sent and the first page is requested again.
        if (posts.size() > 0) {
            Post lastPost = posts.get(posts.size() - 1);
            // A post without a timestamp sends before=0, since getJsonInt returns 0 for missing
            // keys.
            params.add(new StringPair("before", Integer.toString(lastPost.getJsonInt("timestamp"))));
        }
        return params;
    }
}
