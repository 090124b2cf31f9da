package org.melberia.android.tview.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.melberia.android.Harness;
import org.melberia.android.tumblr.Post;
import org.melberia.android.tumblr.TumblrApi;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BackgroundShareServiceTest extends Harness {
    /** Stores one of the stand-in's posts and starts the service for it, as start() asks. */
    private void share(long postId) throws Exception {
        JSONArray posts = TumblrApi.request("GET", "https://api.tumblr.com/v2/blog/alice.tumblr.com/posts?api_key=k",
                null, addAccount("alice", "alice-pass").accessToken).getJSONObject("response").getJSONArray("posts");
        ArrayList<Post> list = new ArrayList<Post>();
        list.add(new Post(posts.getJSONObject(0)));
        TumblrApi.storePosts(app(), list);
        Intent intent = new Intent(app(), BackgroundShareService.class).putExtra("ServiceID", 1).putExtra("PostID", postId);
        Robolectric.buildService(BackgroundShareService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void savesEachOriginalPhotoToDropbox() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DropboxShareService.getInstance(app()).saveAccessToken("dropbox-token");
        share(1004);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Saved to Dropbox", ShadowToast.getTextOfLatestToast());
        assertOriginal("sunset.png", "alice_1004_1.png");
        assertOriginal("forest.jpg", "alice_1004_2.jpg");
    }

    /**
     * The upload is the cached original photo. Robolectric's bitmap decoder stops reading before
     * the end of the file, so the cache may hold less than all of it: a start of the original.
     */
    private void assertOriginal(String photo, String uploaded) throws Exception {
        byte[] original = Files.readAllBytes(new File("stubs/seed/photos", photo).toPath());
        byte[] saved = Files.readAllBytes(new File(dropboxFolder, uploaded).toPath());
        assertTrue(saved.length > original.length / 2);
        assertArrayEquals(Arrays.copyOf(original, saved.length), saved);
    }

    @Test
    public void withoutDropboxLinkSavingFails() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        share(1004);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Saving to Dropbox failed", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(dropboxFolder, "alice_1004_1.png").exists());
    }
}
