/*
 * A base class for tests that need a fresh Robolectric app with the local servers behind TumblrApi
 * and the Dropbox client. Before each test it creates a new Dropbox folder, starts the servers,
 * and clears static state that would otherwise carry over from the previous test's Application.
 * After each test it stops the servers. waitFor drives the main looper, because asynchronous work
 * in the app delivers its results there.
 */
package org.melberia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dropbox.core.android.AuthActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.melberia.android.tumblr.Account;
import org.melberia.android.tumblr.Credentials;
import org.melberia.android.tumblr.StandIns;
import org.melberia.android.tumblr.TumblrApi;
import org.melberia.android.tview.service.DropboxShareService;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs each test on a fresh app with the stand-in servers of stubs/ behind its network. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected File dropboxFolder;

    @Before
    public void startStandIns() throws Exception {
        dropboxFolder = Files.createTempDirectory("dropbox").toFile();
        StandIns.start(dropboxFolder);
        // static state that outlives one test's Application
        Field instance = DropboxShareService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AuthActivity.result = null;
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Runs the main looper until the condition holds, as background tasks post their results. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails the test after 15 seconds instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Runs the tasks queued on the paused main looper; callbacks that background threads
            // post to it only run here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Logs in on the stand-in and stores the account as current, as SettingActivity.login does. */
    protected static Account addAccount(String name, String password) throws Exception {
        // These are blocking calls on the test thread, against the local Tumblr server.
        Credentials token = TumblrApi.loginXAuth(name, password);
        Account account = new Account(TumblrApi.getUserInfo(token), token);
        TumblrApi.addAccount(app(), account);
        TumblrApi.setCurrentAccount(app(), account);
        return account;
    }
}
