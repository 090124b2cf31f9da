/*
 * Exercises the PostList kinds against the seeded local Tumblr server: dashboard, blog, liked and
 * tagged lists, plus PostFetcher. load starts a refresh or a load-more, then waits on the main
 * looper until the listener has set status. It records the list, the new posts and the status
 * code, where 0 means success and -1 means failure. Each test checks the listed ids, how paging
 * moves on from the last post, and the offset and totalPosts counters, including pages where
 * filtering or duplicates drop posts.
 */
package org.melberia.android.tumblr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.melberia.android.Harness;

public class PostListTest extends Harness {
    private ArrayList<Post> listed;
    private ArrayList<Post> added;
    /**
     * Integer.MIN_VALUE marks "listener not called yet", since real codes are 0 or -1.
     */
    private int status;

    /** Refreshes or loads more and waits for the listener; returns the ids now listed. */
    private List<Long> load(PostList list, boolean refresh) throws Exception {
        added = null;
        status = Integer.MIN_VALUE;
        PostList.OnPostsLoadedListener listener = (all, newPosts, code) -> {
            listed = all;
            added = newPosts;
            status = code;
        };
        if (refresh) list.refresh(listener); else list.loadMore(listener);
        // The request runs in the background, so the list reports loading as soon as the call
        // returns.
        assertTrue(list.isLoading());
        waitFor(() -> status != Integer.MIN_VALUE);
        List<Long> ids = new ArrayList<Long>();
        for (Post post : list.getPosts()) ids.add(post.id);
        return ids;
    }

    private static Post fetch(long id) throws Exception {
        Post[] result = new Post[1];
        Exception[] error = new Exception[1];
        boolean[] done = new boolean[1];
        // One-element arrays hold the results because a lambda can only capture effectively final
        // locals.
        PostFetcher.fetchPost(id, (post, e) -> {
            result[0] = post;
            error[0] = e;
            done[0] = true;
        });
        waitFor(() -> done[0]);
        // Rethrows the listener's exception so a test sees the fetch error itself.
        if (error[0] != null) throw error[0];
        return result[0];
    }

    @Test
    public void dashboardPagesByTheLastListedId() throws Exception {
        Credentials alice = addAccount("alice", "alice-pass").accessToken;
        DashboardPostList dashboard = new DashboardPostList(alice, "photo");
        // The "photo" type leaves out 1002, which the untyped list below does return.
        assertEquals(Arrays.asList(1004L, 1003L, 1001L, 1000L), load(dashboard, true));
        assertEquals(0, status);
        assertEquals(4, added.size());

        DashboardPostList paged = new DashboardPostList(alice, null);
        // With 1003 as the only listed post, load-more asks for posts before it and appends 1002,
        // 1001 and 1000.
        paged.addPost(dashboard.getPosts().get(1));
        assertEquals(Arrays.asList(1003L, 1002L, 1001L, 1000L), load(paged, false));
        // The listener receives the list's own post collection, not a copy.
        assertSame(paged.getPosts(), listed);

        // Rejected credentials give status -1, a null list of new posts and nothing listed.
        assertEquals(Arrays.asList(), load(new DashboardPostList(new Credentials("bad", "token"), null), true));
        assertEquals(-1, status);
        assertNull(added);
    }

    @Test
    public void blogListTakesTypeInThePathAndCountsOffsetPastFilteredPosts() throws Exception {
        // Both a full host and a bare blog name are accepted.
        BlogPostList photos = new BlogPostList("bob.tumblr.com", null, "photo");
        assertEquals(Arrays.asList(1000L), load(photos, true));
        assertEquals(1, photos.totalPosts);

        BlogPostList all = new BlogPostList("bob", null, null);
        // The filter hides every post of bob, yet offset still advances by the 2 posts fetched.
        all.setBlogFilter(new ArrayList<String>(Arrays.asList("bob")));
        assertEquals(Arrays.asList(), load(all, true));
        assertEquals(2, all.offset);
        assertEquals(2, all.totalPosts);

        // a new post moves the blog's posts down: the next page repeats one, which is dropped
        BlogPostList bob = new BlogPostList("bob", null, null);
        assertEquals(Arrays.asList(1002L, 1000L), load(bob, true));
        // The reblog adds a post at the top of bob's blog, so the page at offset 2 returns 1000
        // again; it is dropped as a duplicate and offset stays 2.
        TumblrApi.reblog(bob.getPosts().get(1), null, null, null, true, "bob",
                addAccount("bob", "bob-pass").accessToken);
        assertEquals(Arrays.asList(1002L, 1000L), load(bob, false));
        assertEquals(0, added.size());
        assertEquals(2, bob.offset);

        // addPostAt raises offset by one, from 2 to 3.
        bob.addPostAt(bob.getPosts().get(1), 0);
        assertEquals(3, bob.offset);
    }

    @Test
    public void likedListChecksTheTypeLocally() throws Exception {
        Account alice = addAccount("alice", "alice-pass");
        BlogPostList bob = new BlogPostList("bob", null, null);
        load(bob, true);
        for (Post post : bob.getPosts()) TumblrApi.like(post, alice.accessToken);

        LikedPostList liked = new LikedPostList(alice.accessToken, null, "photo");
        // Alice liked 1002 and 1000; the photo type is checked locally after fetching, so only
        // 1000 is listed while offset and totalPosts count both.
        assertEquals(Arrays.asList(1000L), load(liked, true));
        assertEquals(2, liked.offset);
        assertEquals(2, liked.totalPosts);
        assertEquals(Arrays.asList(1000L, 1002L), load(new LikedPostList(alice.accessToken, "alice", null), true));
        // without an account, the api_key in the blog likes url is what lets the request through
        assertEquals(Arrays.asList(1000L, 1002L), load(new LikedPostList(null, "alice", null), true));
        assertEquals(0, status);
    }

    @Test
    public void taggedListPagesByTimestamp() throws Exception {
        TaggedPostList sky = new TaggedPostList("sky");
        assertEquals(Arrays.asList(1004L, 1002L, 1000L), load(sky, true));
        // A tagged list has no total, so totalPosts stays -1.
        assertEquals(-1, sky.totalPosts);

        TaggedPostList paged = new TaggedPostList("sky");
        paged.addPost(sky.getPosts().get(0));
        // Paging after 1004 by its timestamp adds 1002 and 1000, so two posts are new.
        assertEquals(Arrays.asList(1004L, 1002L, 1000L), load(paged, false));
        assertEquals(2, added.size());
    }

    @Test
    public void fetchPostGetsOnePostByIdOrTheError() throws Exception {
        Post post = fetch(1001);
        assertEquals("demo-blog", post.getBlogName());
        assertEquals(1, post.photos.size());
        // For id 1000 the listener gets a null post and no exception.
        assertNull(fetch(1000));

        // Every request now fails with an IOException, which reaches the listener unchanged; the
        // next test's setup installs a fresh client.
        TumblrApi.httpClient = new OkHttpClient.Builder().addInterceptor(chain -> {
            throw new IOException("offline");
        }).build();
        try {
            fetch(1001);
            throw new AssertionError("no error");
        } catch (IOException expected) {
            assertEquals("offline", expected.getMessage());
        }
    }
}
