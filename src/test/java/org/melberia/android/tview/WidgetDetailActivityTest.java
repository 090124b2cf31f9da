/*
 * Opens WidgetDetailActivity for a post id and checks what it shows and what its touch gestures
 * do. Before each test alice's dashboard is fetched and stored, so some posts are already in the
 * database when the activity opens. The gesture helpers synthesize MotionEvents at one point, with
 * timings chosen to read as a tap, a double tap or a long press. GestureActionID_0 (double tap)
 * and GestureActionID_2 (long press) hold bit sets that choose the actions: 1 reblog, 2 like, 4
 * save.
 */
package org.melberia.android.tview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.melberia.android.Harness;
import org.melberia.android.tumblr.Account;
import org.melberia.android.tumblr.Post;
import org.melberia.android.tumblr.StandIns;
import org.melberia.android.tumblr.TumblrApi;
import org.melberia.android.tview.service.BackgroundShareService;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WidgetDetailActivityTest extends Harness {
    private Account alice;

    /** Stores alice's dashboard, as the widget does when it fetches photos. */
    @Before
    public void storeDashboard() throws Exception {
        alice = addAccount("alice", "alice-pass");
        // Uses the same dashboard request and Post parsing that feed the widget, then stores every
        // post from the reply.
        JSONArray posts = TumblrApi.request("GET", "https://api.tumblr.com/v2/user/dashboard", null, alice.accessToken)
                .getJSONObject("response").getJSONArray("posts");
        ArrayList<Post> list = new ArrayList<Post>();
        for (int i = 0; i < posts.length(); i++) {
            list.add(new Post(posts.getJSONObject(i)));
        }
        TumblrApi.storePosts(app(), list);
    }

    private static WidgetDetailActivity open(long postId) {
        Intent intent = new Intent(app(), WidgetDetailActivity.class).putExtra("post_id", postId);
        return Robolectric.buildActivity(WidgetDetailActivity.class, intent).setup().get();
    }

    private static ImageView image(WidgetDetailActivity activity) {
        return (ImageView) activity.findViewById(R.id.detail_image);
    }

    /**
     * Sends one event at (100, 100), with an event time offset milliseconds after downTime.
     */
    private static void touch(WidgetDetailActivity activity, int action, long downTime, long offset) {
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + offset, action, 100, 100, 0));
    }

    /**
     * Two 50 ms presses that start 150 ms apart, close enough together to count as a double tap.
     */
    private static void doubleTap(WidgetDetailActivity activity) {
        long t = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.ACTION_DOWN, t, 0);
        touch(activity, MotionEvent.ACTION_UP, t, 50);
        touch(activity, MotionEvent.ACTION_DOWN, t + 150, 0);
        touch(activity, MotionEvent.ACTION_UP, t + 150, 50);
    }

    /**
     * With release, the press is a 50 ms tap and the one-second idle lets the delayed single-tap
     * handling run. Without it, the finger is held for a full second so the long press fires
     * before the up event.
     */
    private static void pressAndWait(WidgetDetailActivity activity, boolean release) {
        long t = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.ACTION_DOWN, t, 0);
        if (release) touch(activity, MotionEvent.ACTION_UP, t, 50);
        // idleFor advances the main looper's clock, which runs callbacks posted with a delay of up
        // to one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        if (!release) touch(activity, MotionEvent.ACTION_UP, t, 1000);
    }

    @Test
    public void storedPostShowsItsPhotoAndCaptionAndTapTogglesFullScreen() throws Exception {
        WidgetDetailActivity activity = open(1000);
        waitFor(() -> image(activity).getDrawable() != null);
        assertEquals(ImageView.ScaleType.FIT_CENTER, image(activity).getScaleType());
        TextView caption = (TextView) activity.findViewById(R.id.detail_caption);
        assertEquals("Sunset overthe sea", caption.getText().toString());
        assertEquals(View.VISIBLE, caption.getVisibility());

        View decor = activity.getWindow().getDecorView();
        // A single tap switches to full screen, which shows as the FULLSCREEN flag on the decor
        // view.
        pressAndWait(activity, true);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void postOnlyTheServerHasIsFetchedAndAGifFitsOnlyWhenAsked() throws Exception {
        // With ShowPostInfo off the caption is hidden; a GIF is shown unscaled, with CENTER, until
        // fit_gif is set.
        prefs().edit().putBoolean("ShowPostInfo", false).commit();
        WidgetDetailActivity gif = open(1003);
        // The activity fetches the post from the server and stores it, so getPost then finds it in
        // the database.
        waitFor(() -> TumblrApi.getPost(app(), 1003) != null);
        assertEquals(ImageView.ScaleType.CENTER, image(gif).getScaleType());
        assertEquals(View.GONE, gif.findViewById(R.id.detail_caption).getVisibility());
        waitFor(() -> image(gif).getDrawable() != null);

        prefs().edit().putBoolean("fit_gif", true).commit();
        assertEquals(ImageView.ScaleType.FIT_CENTER, image(open(1003)).getScaleType());

        // An id that can be found nowhere finishes the activity with a Load failed toast.
        WidgetDetailActivity missing = open(5);
        waitFor(missing::isFinishing);
        assertEquals("Load failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doubleTapLikesAndSavesAndLongPressReblogsToTheChosenBlog() throws Exception {
        // 2 | 4 makes a double tap like and save, and 1 makes a long press reblog; reblogs go to
        // alice-art as drafts.
        prefs().edit().putInt("GestureActionID_0", 2 | 4).putInt("GestureActionID_2", 1)
                .putString("ReblogToAccount", "alice").putString("ReblogToBlog", "alice-art")
                .putString("reblog_state", "draft").commit();
        WidgetDetailActivity activity = open(1000);

        doubleTap(activity);
        waitFor(() -> "Like changed".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject likes = TumblrApi.request("GET", "https://api.tumblr.com/v2/user/likes", null, alice.accessToken)
                .getJSONObject("response");
        assertEquals(1000, likes.getJSONArray("liked_posts").getJSONObject(0).getLong("id"));
        assertTrue(TumblrApi.getPost(app(), 1000).liked);
        // Save starts BackgroundShareService with ServiceID 1 and the post's id.
        Intent save = shadowOf(app()).getNextStartedService();
        assertEquals(BackgroundShareService.class.getName(), save.getComponent().getClassName());
        assertEquals(1, save.getIntExtra("ServiceID", 0));
        assertEquals(1000, save.getLongExtra("PostID", 0));

        // Holding the press fires the long press, which reblogs.
        pressAndWait(activity, false);
        waitFor(() -> "Reblogged".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject reblog = StandIns.tumblr.newestPost();
        assertEquals("alice-art", reblog.getString("blog_name"));
        assertEquals("draft", reblog.getString("state"));

        // liked already: the next double tap unlikes
        ShadowToast.reset();
        doubleTap(activity);
        waitFor(() -> "Like changed".equals(ShadowToast.getTextOfLatestToast()));
        // The second like call went the other way, so the server's like count drops back to zero.
        assertEquals(0, TumblrApi.request("GET", "https://api.tumblr.com/v2/user/likes", null, alice.accessToken)
                .getJSONObject("response").getInt("liked_count"));
    }

    @Test
    public void withoutAnAccountReblogAndLikeSaySo() throws Exception {
        TumblrApi.removeAccount(app(), alice);
        // 1 | 2 asks for reblog and like, and both need an account, so the double tap shows one No
        // account toast for each and starts no service.
        prefs().edit().putInt("GestureActionID_0", 1 | 2).commit();
        WidgetDetailActivity activity = open(1000);
        doubleTap(activity);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("No account", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedService());
        assertNotNull(activity);
    }
}
