/*
 * Pages through the dashboard of the user behind the credentials, asking for each further page by
 * the id of the last loaded post instead of by offset.
 */
package org.melberia.android.tumblr;

import java.util.List;

import org.melberia.android.pair.StringPair;

public class DashboardPostList extends PostList
{
    public DashboardPostList(Credentials creds, String typeFilter)
    {
        super("https://api.tumblr.com/v2/user/dashboard", creds, typeFilter);
    }

    protected List<StringPair> buildMoreParams()
    {
        List<StringPair> params = buildParams();
        // With no posts loaded, no before_id is sent and the first page is requested again.
        if (posts.size() > 0) {
            params.add(new StringPair("before_id", "" + posts.get(posts.size() - 1).id));
        }
        return params;
    }
}
