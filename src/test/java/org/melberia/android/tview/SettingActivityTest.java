/*
 * Drives the launcher's settings screen through Robolectric. Each test starts SettingActivity,
 * taps preferences through the screen's list adapter, answers the dialogs they open, and then
 * checks the preferences, the Tumblr account database and the intents that were started. The
 * static click and press helpers are shared with FireTvTest and WidgetTest. The account group
 * always ends with a New account entry, so login taps the last child and fills in the dialog that
 * opens.
 */
package org.melberia.android.tview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.melberia.android.Harness;
import org.melberia.android.tumblr.TumblrApi;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SettingActivityTest extends Harness {
    /**
     * Kept so the Dropbox test can pause and resume the same activity.
     */
    private ActivityController<SettingActivity> controller;
    private SettingActivity activity;

    /**
     * Builds the activity through create, start and resume. Tests that need accounts add them
     * before calling this, so that the accounts appear in the list.
     */
    private void start() {
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        activity = controller.get();
    }

    private Preference pref(String key) {
        return activity.findPreference(key);
    }

    private String summary(String key) {
        return String.valueOf(pref(key).getSummary());
    }

    /** Taps a shown preference through its screen's list, as the user's tap reaches it. */
    static void click(PreferenceActivity activity, Preference pref) {
        // Drains the main looper first, so that a list rebuilt by an earlier action is current
        // before the adapter is searched.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceScreen screen = activity.getPreferenceScreen();
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches by identity and passes the list position as both position and id; the null
            // parent and view are enough for PreferenceScreen's click handler.
            if (adapter.getItem(i) == pref) {
                screen.onItemClick(null, null, i, i);
                // Idles again so the dialog or activity that the click posts exists before the
                // caller looks for it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A preference that is not among the root list's items fails the test instead of being
        // clicked some other way.
        throw new AssertionError("not shown: " + pref);
    }

    private void click(String key) {
        click(activity, pref(key));
    }

    /**
     * The newest AlertDialog shown in this test, as recorded by Robolectric.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the newest dialog. */
    static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title() {
        return String.valueOf(shadowOf(dialog()).getTitle());
    }

    /**
     * Titles of the account group's children in display order.
     */
    private String[] accountTitles() {
        PreferenceGroup group = (PreferenceGroup) pref("account");
        String[] titles = new String[group.getPreferenceCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = String.valueOf(group.getPreference(i).getTitle());
        }
        return titles;
    }

    /**
     * Taps New account, fills both fields and presses OK; the login completes later, so callers
     * wait on the account list or on a dialog title.
     */
    private void login(String username, String password) {
        PreferenceGroup group = (PreferenceGroup) pref("account");
        click(activity, group.getPreference(group.getPreferenceCount() - 1));
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.usernameField)).setText(username);
        ((EditText) login.findViewById(R.id.passwordField)).setText(password);
        ((AlertDialog) login).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void appStartsAndLauncherShowsSummaries() throws Exception {
        // The Application sweeps the old external cache folder and sets up the API
        File old = new File(Environment.getExternalStorageDirectory(), "org.melberia.tview/cache");
        // Creates old/a.jpg, giving onCreate a folder to sweep; both calls return true only when
        // the folder and file did not exist yet.
        assertTrue(new File(old, "a.jpg").getParentFile().mkdirs() && new File(old, "a.jpg").createNewFile());
        app().onCreate();
        // The folder is still there when onCreate returns, so the test waits until it is gone.
        waitFor(() -> !old.exists());
        assertFalse(App.isFireTv);
        // onCreate also makes cache/.nomedia under the internal cache directory.
        assertTrue(new File(app().getCacheDir(), "cache/.nomedia").exists());

        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(SettingActivity.class.getName(), launch.getComponent().getClassName());
        start();
        // With nothing chosen yet, each summary shows its default label.
        assertEquals("Primary blog", summary("reblog_to"));
        assertEquals("Published", summary("reblog_state"));
        assertEquals("None", summary("gesture_double_tap"));
        assertEquals("None", summary("gesture_longpress"));
        assertEquals("1.0", summary("about_version"));
        assertFalse(((CheckBoxPreference) pref("save_dropbox")).isChecked());
        assertEquals(Arrays.asList("New account"), Arrays.asList(accountTitles()));
    }

    @Test
    public void newAccountLogsInAndIsListed() throws Exception {
        start();
        login("alice", "alice-pass");
        // A second title means alice was inserted ahead of New account.
        waitFor(() -> accountTitles().length == 2);
        assertEquals(Arrays.asList("alice", "New account"), Arrays.asList(accountTitles()));
        assertEquals("alice", TumblrApi.getCurrentAccount(activity).name);
        assertEquals(2, TumblrApi.getAccount(activity, "alice").getBlogs(activity).size());
        // A successful login closes the login dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wrongPasswordAndSameAccountShowTheirDialogs() throws Exception {
        start();
        login("alice", "wrong");
        // A wrong password adds no account and opens a Login failed alert; pressing OK closes it
        // before the next login.
        waitFor(() -> "Login failed".equals(title()) && dialog().isShowing());
        press(AlertDialog.BUTTON_POSITIVE);

        login("alice", "alice-pass");
        waitFor(() -> accountTitles().length == 2);
        login("alice", "alice-pass");
        // A second login with the same name is refused with its own alert, and the stored accounts
        // stay at one.
        waitFor(() -> "This account is already added".equals(title()));
        assertEquals(1, TumblrApi.getAccounts(activity).size());
    }

    @Test
    public void deletingAnAccountRemovesItFromListAndDatabase() throws Exception {
        addAccount("alice", "alice-pass");
        addAccount("bob", "bob-pass");
        start();
        // Index 1 is bob: accounts are listed in the order they were added, with New account last.
        click(activity, ((PreferenceGroup) pref("account")).getPreference(1));
        assertEquals("Delete this account?", title());
        press(AlertDialog.BUTTON_POSITIVE);
        // After confirming, the list has already dropped bob, with no wait needed.
        assertEquals(Arrays.asList("alice", "New account"), Arrays.asList(accountTitles()));
        assertNull(TumblrApi.getAccount(activity, "bob"));
    }

    @Test
    public void reblogTargetIsChosenFromEveryBlog() throws Exception {
        start();
        click("reblog_to");
        // Without an account, the target picker is replaced by a No account alert.
        assertEquals("No account", title());
        dialog().dismiss();

        addAccount("alice", "alice-pass");
        click("reblog_to");
        // Entry 0 is the primary blog; every other entry is "account / blog", one for each blog of
        // each account.
        assertEquals(Arrays.asList("Primary blog", "alice / alice", "alice / alice-art"),
                Arrays.asList(shadowOf(dialog()).getItems()));
        // Item 2 stores the account name and the blog name under separate keys and shows them
        // together as the summary.
        shadowOf(dialog()).clickOnItem(2);
        assertEquals("alice", prefs().getString("ReblogToAccount", null));
        assertEquals("alice-art", prefs().getString("ReblogToBlog", null));
        assertEquals("alice / alice-art", summary("reblog_to"));

        click("reblog_to");
        shadowOf(dialog()).clickOnItem(0);
        // Choosing Primary blog removes the blog key rather than storing any value for it.
        assertFalse(prefs().contains("ReblogToBlog"));
        assertEquals("Primary blog", summary("reblog_to"));
    }

    @Test
    public void reblogStateIsStoredAndShown() {
        start();
        click("reblog_state");
        // Index 1 stores draft and shows Draft; index 2 shows Queue.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("draft", prefs().getString("reblog_state", null));
        assertEquals("Draft", summary("reblog_state"));
        click("reblog_state");
        shadowOf(dialog()).clickOnItem(2);
        assertEquals("Queue", summary("reblog_state"));
    }

    @Test
    public void dropboxIsLinkedOnReturnAndUnlinked() {
        start();
        CheckBoxPreference box = (CheckBoxPreference) pref("save_dropbox");
        // Ticking the box only starts Dropbox's AuthActivity; it stays unticked until a token
        // comes back.
        click("save_dropbox");
        Intent auth = shadowOf(app()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        assertFalse(box.isChecked());

        // the Dropbox app hands the token back to AuthActivity, then this screen resumes
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:")
                .putExtra("ACCESS_SECRET", "dropbox-token").putExtra("UID", "7");
        // Pausing and resuming makes the screen read AuthActivity.result: the ACCESS_SECRET extra
        // ends up as DROPBOX_ACCESS_TOKEN in the prefs file, and the box becomes ticked.
        controller.pause().resume();
        assertTrue(box.isChecked());
        assertEquals("dropbox-token", app().getSharedPreferences("prefs", 0).getString("DROPBOX_ACCESS_TOKEN", null));

        // Unticking removes the stored token.
        click("save_dropbox");
        assertFalse(box.isChecked());
        assertNull(app().getSharedPreferences("prefs", 0).getString("DROPBOX_ACCESS_TOKEN", null));
    }

    @Test
    public void gestureActionsAreStoredAsBits() {
        start();
        // This screen has no gesture_double_press entry.
        assertNull(pref("gesture_double_press"));
        click("gesture_double_tap");
        assertEquals("Double tap", title());
        // The dialog stays open and each item toggles one bit of GestureActionID_0, item i being 1
        // shifted left by i. Items 0 and 2 give 1 + 4 = 5, shown as Reblog, Save; ticking item 0
        // again clears its bit and leaves 4.
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(5, prefs().getInt("GestureActionID_0", 0));
        assertEquals("Reblog, Save", summary("gesture_double_tap"));
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(4, prefs().getInt("GestureActionID_0", 0));

        click("gesture_longpress");
        shadowOf(dialog()).clickOnItem(1);
        // Long press is stored under GestureActionID_2; item 1 sets bit 2, shown as Like, and
        // clicking it again clears it, shown as None.
        assertEquals(2, prefs().getInt("GestureActionID_2", 0));
        assertEquals("Like", summary("gesture_longpress"));
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("None", summary("gesture_longpress"));
    }

    @Test
    public void clearCacheEmptiesTheCacheFolder() throws Exception {
        File cache = new File(app().getCacheDir(), "cache");
        // A file in cache/ gives the clear something to delete.
        assertTrue(new File(cache, "123.jpg").createNewFile());
        start();
        click("other_clear_cache");
        assertEquals("Clear the cache?", title());
        // Confirming shows a ProgressDialog while the files are removed; once it closes, cache/
        // has no entries left at all.
        press(AlertDialog.BUTTON_POSITIVE);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog);
        waitFor(() -> !spinner.isShowing());
        assertEquals(0, cache.list().length);
    }

    @Test
    public void aboutEntriesOpenTheirAddresses() {
        start();
        String[][] links = {{"about_support", "http://developer.example/support"},
                {"about_melberia", "http://developer.example/"},
                {"other_radar_widget", "http://developer.example/radar_widget"},
                {"privacy_policy", "http://developer.example/privacy_policy"}};
        // Off Fire TV, each about entry starts ACTION_VIEW with its address as the data URI.
        for (String[] link : links) {
            click(link[0]);
            Intent view = shadowOf(app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(link[1]), view.getData());
        }

        click("license");
        Intent license = shadowOf(app()).getNextStartedActivity();
        assertEquals(OssLicensesMenuActivity.class.getName(), license.getComponent().getClassName());
        // Starts the licenses screen with the intent it was given; the first text in its scroll
        // view lists OkHttp.
        OssLicensesMenuActivity screen = Robolectric.buildActivity(OssLicensesMenuActivity.class, license).setup().get();
        assertEquals("License", screen.getTitle().toString());
        ViewGroup scroll = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().contains("OkHttp"));
    }
}
