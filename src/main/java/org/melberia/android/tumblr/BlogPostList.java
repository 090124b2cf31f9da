/*
 * Lists the posts of the blog named by host, putting the type filter into the request path instead
 * of a parameter, and adding the consumer key as api_key to every request.
 */
package org.melberia.android.tumblr;

import java.util.List;

import org.melberia.android.pair.StringPair;

public class BlogPostList extends PostList
{
    public BlogPostList(String host, Credentials creds, String typeFilter)
    {
        // The superclass gets null as its type filter, so buildParams adds no type parameter.
        super("https://api.tumblr.com/v2/blog/" + host + "/posts" + (typeFilter != null ? "/" + typeFilter : ""), creds, null);
    }

    protected List<StringPair> buildParams()
    {
        List<StringPair> params = super.buildParams();
        params.add(new StringPair("api_key", TumblrApi.getConsumerKey()));
        return params;
    }
}
