/*
 * Exercises TumblrApi and Database against the server replies the test harness provides. It covers
 * login and user info, the two ways request fails (a refused HTTP call and a JSON meta status),
 * reblog and the like toggle, account bookkeeping with its current-account fallback, and the
 * stored rows for accounts, blogs and posts. The helper failure runs a call that must throw an
 * ApiException and hands the exception back for inspection. The helper post fetches one post by id
 * through a real signed request, so later steps work on server data rather than hand-built JSON.
 */
package org.melberia.android.tumblr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.junit.Test;
import org.melberia.android.Harness;
import org.melberia.android.pair.StringPair;

public class TumblrApiTest extends Harness {
    /**
     * Returns whatever the call threw, cast to ApiException; any other exception type fails the
     * test with a ClassCastException, and a call that returns normally fails it with the
     * AssertionError below. Because Runnable.run declares no checked exceptions, the calls wrapped
     * here can only throw unchecked ones, so ApiException is unchecked.
     */
    private static ApiException failure(Runnable call) {
        try {
            call.run();
        } catch (Exception e) {
            return (ApiException) e;
        }
        throw new AssertionError("no ApiException");
    }

    /**
     * Asks the posts endpoint of blog bob for a single id and wraps the first element of
     * response.posts in a Post; if no post comes back, getJSONObject(0) throws a JSONException
     * rather than returning null.
     */
    private static Post post(Credentials token, long id) throws Exception {
        return new Post(TumblrApi.request("GET", "https://api.tumblr.com/v2/blog/bob/posts",
                Arrays.asList(new StringPair("id", Long.toString(id))), token)
                .getJSONObject("response").getJSONArray("posts").getJSONObject(0));
    }

    @Test
    public void loginAndUserInfo() throws Exception {
        // A wrong password gives null instead of throwing.
        assertNull(TumblrApi.loginXAuth("alice", "wrong"));
        Credentials token = TumblrApi.loginXAuth("alice", "alice-pass");
        UserInfo info = TumblrApi.getUserInfo(token);
        assertEquals("alice", info.name);
        assertEquals(2, info.following);
        // blogIds joins the blog names with commas, here the primary blog alice first and then
        // alice-art.
        assertEquals("alice,alice-art", info.blogIds);
        Blog primary = info.getPrimaryBlog(app());
        assertEquals("alice", primary.name);
        // The host is the blog name followed by .tumblr.com, so alice gives alice.tumblr.com.
        assertEquals("alice.tumblr.com", primary.getHost());
        assertEquals("alice-art", info.findBlog(app(), "alice-art").name);
    }

    @Test
    public void requestChecksHttpAndMetaStatus() throws Exception {
        Credentials alice = addAccount("alice", "alice-pass").accessToken;
        // No credentials are passed for this call; the api_key goes along as an ordinary parameter
        // next to the tag.
        JSONObject tagged = TumblrApi.request("GET", "https://api.tumblr.com/v2/tagged",
                Arrays.asList(new StringPair("tag", "tree"), new StringPair("api_key", "k")), null);
        assertEquals(1001, tagged.getJSONArray("response").getJSONObject(0).getLong("id"));

        ApiException http = failure(() -> TumblrApi.request("GET", "https://api.tumblr.com/v2/user/info", null,
                new Credentials("unknown", "token")));
        // A refused HTTP call gives statusCode -1 and puts the response text in message; the meta
        // case below is reported differently.
        assertEquals(-1, http.statusCode);
        assertTrue(http.message.contains("Not Authorized"));

        // Swaps the shared client for one whose interceptor answers every call with HTTP 200 and a
        // body whose meta status is 404, so only the meta check can make the request fail.
        TumblrApi.httpClient = new OkHttpClient.Builder().addInterceptor(chain -> new Response.Builder()
                .request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"),
                        "{\"meta\":{\"status\":404,\"msg\":\"Not Found\"},\"response\":[]}"))
                .build()).build();
        ApiException meta = failure(() -> TumblrApi.request("POST", "https://api.tumblr.com/v2/user/like", null, alice));
        // For a meta failure, statusCode is meta.status and message is meta.msg alone.
        assertEquals(404, meta.statusCode);
        assertEquals("Not Found", meta.message);
    }

    @Test
    public void reblogLikeAndUnlike() throws Exception {
        Credentials alice = addAccount("alice", "alice-pass").accessToken;
        Post sunset = post(alice, 1000);
        // Reblogs into queue state on alice-art's host with the tag text a,b; the newest stored
        // post shows the text split into a two-element tags array.
        TumblrApi.reblog(sunset, "<p>nice</p>", "a,b", "queue", false, "alice-art.tumblr.com", alice);
        JSONObject reblog = StandIns.tumblr.newestPost();
        assertEquals("alice-art", reblog.getString("blog_name"));
        assertEquals("queue", reblog.getString("state"));
        assertEquals("[\"a\",\"b\"]", reblog.getJSONArray("tags").toString());
        // Reblogging to bob's blog with alice's token is refused, and this message is the raw JSON
        // reply, so it is parsed to read meta.status 403.
        assertEquals(403, new JSONObject(failure(() -> TumblrApi.reblog(sunset, null, null, null, true, "bob", alice))
                .message).getJSONObject("meta").getInt("status"));

        // like uses the post's liked flag to choose a direction: false likes, so the refetched
        // post reads liked; setting the local flag to true makes the next call unlike.
        TumblrApi.like(sunset, alice);
        assertTrue(post(alice, 1000).liked);
        sunset.liked = true;
        TumblrApi.like(sunset, alice);
        assertFalse(post(alice, 1000).liked);

        // With a reblog key the server does not match, the call fails at the HTTP level, hence -1.
        sunset.reblogKey = "wrong";
        assertEquals(-1, failure(() -> TumblrApi.like(sunset, alice)).statusCode);
    }

    @Test
    public void accountsAreAddedFoundMadeCurrentAndRemoved() throws Exception {
        assertNull(TumblrApi.getCurrentAccount(app()));
        Account alice = addAccount("alice", "alice-pass");
        Credentials token = TumblrApi.loginXAuth("bob", "bob-pass");
        Account bob = new Account(TumblrApi.getUserInfo(token), token);
        assertFalse(TumblrApi.accountExists(app(), bob));
        TumblrApi.addAccount(app(), bob);
        assertTrue(TumblrApi.accountExists(app(), bob));
        assertEquals("alice", TumblrApi.getCurrentAccount(app()).name);
        TumblrApi.setCurrentAccount(app(), bob);
        assertEquals("bob", TumblrApi.getCurrentAccount(app()).name);

        // the current account falls back to the first stored one once it is gone
        TumblrApi.removeAccount(app(), bob);
        assertEquals(1, TumblrApi.getAccounts(app()).size());
        assertEquals("alice", TumblrApi.getCurrentAccount(app()).name);
        // Matching the token secrets shows the fallback is alice's stored account with her
        // credentials, not just an account of that name.
        assertEquals(alice.accessToken.getTokenSecret(), TumblrApi.getCurrentAccount(app()).accessToken.getTokenSecret());
    }

    @Test
    public void databaseStoresAccountsBlogsAndPosts() throws Exception {
        Account alice = addAccount("alice", "alice-pass");
        // Reads alice back by name so the stored fields can be compared with the Account that
        // addAccount returned.
        Account stored = Database.getAccount(app(), "alice");
        assertEquals(alice.accessToken.getToken(), stored.accessToken.getToken());
        assertEquals(alice.likes, stored.likes);
        ArrayList<Blog> blogs = stored.getBlogs(app());
        assertEquals(2, blogs.size());
        // The stored blogs come back with the primary one first.
        assertTrue(blogs.get(0).primary);
        assertFalse(blogs.get(1).primary);
        assertEquals("https://alice-art.tumblr.com/", blogs.get(1).url);

        stored.likes = 9;
        // updateAccount returns the number of rows changed: one for a name that exists.
        assertEquals(1, Database.updateAccount(app(), stored));
        assertEquals(9, Database.getAccount(app(), "alice").likes);

        Post sunset = post(alice.accessToken, 1000);
        // Storing the same post a second time with liked changed has to replace the row: getPost
        // then reads liked true, not the first copy.
        TumblrApi.storePosts(app(), new ArrayList<Post>(Arrays.asList(sunset)));
        sunset.liked = true;
        TumblrApi.storePosts(app(), new ArrayList<Post>(Arrays.asList(sunset)));
        Post read = TumblrApi.getPost(app(), 1000);
        assertTrue(read.liked);
        assertEquals(sunset.reblogKey, read.reblogKey);
        assertNotNull(read.photos.get(0).original.url);
        // An id that was never stored reads back as null.
        assertNull(TumblrApi.getPost(app(), 1));
        // deleteAccount returns the number of rows removed, after which the name is no longer
        // found.
        assertEquals(1, Database.deleteAccount(app(), "alice"));
        assertNull(Database.getAccount(app(), "alice"));
        // added again, the account finds its blogs by name and stores them once
        TumblrApi.addAccount(app(), alice);
        assertEquals(2, DatabaseUtils.queryNumEntries(new Database.TumblrDbHelper(app()).getReadableDatabase(), Blog.getTableName()));
    }
}
