/*
 * Runs the app as if on a Fire TV. Before each test the package manager is made to report the
 * amazon.hardware.fire_tv feature and the Application's onCreate runs again, which sets
 * App.isFireTv. The tests check that settings drop the touch-only options and open links in the
 * in-app WebViewActivity, and that dashboard lists keep only photo posts.
 */
package org.melberia.android.tview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.melberia.android.Harness;
import org.melberia.android.WebViewActivity;
import org.melberia.android.tumblr.DashboardPostList;
import org.melberia.android.tumblr.Post;
import org.robolectric.Robolectric;

public class FireTvTest extends Harness {
    @Before
    public void onFireTv() {
        // The feature must be set before onCreate runs, because the flag asserted below is only
        // true after that call.
        shadowOf(app().getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        app().onCreate();
    }

    @Test
    public void settingsHideTouchOptionsAndLinksOpenTheInAppWebView() {
        assertTrue(App.isFireTv);
        // On Fire TV, fit_gif reads true even when asked with a false default, so GIFs get fitted
        // although the option itself is hidden.
        assertTrue(prefs().getBoolean("fit_gif", false));
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertNull(activity.findPreference("ShowPostInfo"));
        assertNull(activity.findPreference("fit_gif"));
        assertNull(activity.findPreference("gesture"));

        // Rather than an ACTION_VIEW for a browser, the support entry starts WebViewActivity and
        // passes the address in the url extra.
        SettingActivityTest.click(activity, activity.findPreference("about_support"));
        Intent support = shadowOf(app()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), support.getComponent().getClassName());
        assertEquals("http://developer.example/support", support.getStringExtra("url"));

        SettingActivityTest.click(activity, activity.findPreference("save_dropbox"));
        Intent dropbox = shadowOf(app()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), dropbox.getComponent().getClassName());
        String url = dropbox.getStringExtra("url");
        // Dropbox linking also goes through the web view: the url is Dropbox's connect page, with
        // the app key as the k parameter.
        assertTrue(url, url.startsWith("https://www.dropbox.com/1/connect?") && url.contains("k=YOUR_DROPBOX_APP_KEY"));
    }

    @Test
    public void postListsKeepPhotoPostsOnly() throws Exception {
        DashboardPostList list = new DashboardPostList(addAccount("alice", "alice-pass").accessToken, null);
        ArrayList<Post> loaded = new ArrayList<Post>();
        // refresh reports through a callback, so the test waits until it has added the posts; four
        // of the dashboard's posts are photo posts.
        list.refresh((all, added, status) -> loaded.addAll(all));
        waitFor(() -> !loaded.isEmpty());
        assertEquals(4, loaded.size());
        for (Post post : list.getPosts()) {
            assertEquals("photo", post.getPostType());
        }
    }
}
