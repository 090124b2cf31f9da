/*
 * Drives WebViewActivity directly through its webView and webClient fields. It checks that http
 * and https addresses load, that another scheme or a load error shows a "Load failed" dialog, and
 * that the dialog closes the screen only when the initial address could not be loaded. It also
 * runs the Dropbox link flow, where a redirect is accepted only when its state matches the one
 * startLink sent.
 */
package org.melberia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.melberia.android.tview.App;
import org.melberia.android.tview.service.DropboxShareService;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class WebViewActivityTest extends Harness {
    private static WebViewActivity open(String url) {
        Intent intent = new Intent(app(), WebViewActivity.class).putExtra("url", url);
        // The address travels in the "url" extra; setup() drives the activity to resumed, so
        // loading has already been attempted when this returns.
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static void pressOk(String expectedTitle) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(expectedTitle, shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click handler's queued work before the caller checks isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsHttpAddressesAndClosesOnAnotherScheme() {
        WebViewActivity web = open("https://developer.example/support");
        assertEquals("https://developer.example/support", shadowOf(web.webView).getLastLoadedUrl());

        WebViewActivity ftp = open("ftp://developer.example/file");
        // A non-http scheme is never loaded, and pressing OK on its dialog finishes the activity.
        assertNull(shadowOf(ftp.webView).getLastLoadedUrl());
        pressOk("Load failed");
        assertTrue(ftp.isFinishing());
    }

    @Test
    public void loadErrorsShowADialogThatKeepsTheScreen() {
        WebViewActivity web = open("http://developer.example/");
        // The request and error arguments are null, so the client's handling cannot depend on
        // them.
        web.webClient.onReceivedError(web.webView, null, null);
        pressOk("Load failed");
        assertFalse(web.isFinishing());

        // Returning true means the WebView does not try to open the address itself; the dialog
        // appears, but the screen stays.
        assertTrue(web.webClient.shouldOverrideUrlLoading(web.webView, "mailto:dev@developer.example"));
        pressOk("Load failed");
        assertFalse(web.isFinishing());
    }

    @Test
    public void dropboxRedirectWithTheStateSentStoresTheTokenAndCloses() {
        // With isFireTv set, startLink starts an activity whose "url" extra carries the
        // authorization address; that address is read back and opened here.
        App.isFireTv = true;
        DropboxShareService.getInstance(app()).startLink(Robolectric.buildActivity(Activity.class).setup().get());
        String url = shadowOf(app()).getNextStartedActivity().getStringExtra("url");
        WebViewActivity web = open(url);
        // The redirect ends at "state=", so the text appended after it decides whether it is
        // accepted.
        String redirect = "db-YOUR_DROPBOX_APP_KEY://1/connect?oauth_token=oauth2:&oauth_token_secret=dropbox-token&uid=7&state=";
        // A state other than the one sent is refused: the screen stays open and no token is
        // stored.
        web.webClient.shouldOverrideUrlLoading(web.webView, redirect + "oauth2:forged");
        assertFalse(web.isFinishing());
        assertFalse(DropboxShareService.getInstance(app()).isLinked());

        // The state is taken from the query of the address startLink built, so it matches; the
        // token is stored and the screen closes.
        assertTrue(web.webClient.shouldOverrideUrlLoading(web.webView, redirect + Uri.parse(url).getQueryParameter("state")));
        assertTrue(web.isFinishing());
        assertTrue(DropboxShareService.getInstance(app()).isLinked());
    }
}
