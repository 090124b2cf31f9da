/*
 * Covers the home-screen widget's life cycle. WidgetSettingActivity stores choices under
 * preference keys suffixed with the widget id and broadcasts an update, which schedules a
 * repeating alarm. Each time the alarm fires, the widget shows the next photo post from the id
 * list kept in WidgetPosts_<id>. Boot and delete broadcasts reschedule ready widgets or remove
 * their alarm and keys. The addWidget helper creates a widget and confirms the settings screen
 * with the default choices; fire sends the first scheduled alarm's PendingIntent and drains the
 * main looper.
 */
package org.melberia.android.tview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceGroup;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.melberia.android.Harness;
import org.melberia.android.tumblr.Account;
import org.melberia.android.tumblr.TumblrApi;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class WidgetTest extends Harness {
    private static AppWidgetManager widgets() {
        return AppWidgetManager.getInstance(app());
    }

    private static List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Opens the configure screen the way the launcher does; a null id leaves the widget-id extra
     * out.
     */
    private static WidgetSettingActivity settings(Integer widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        if (widgetId != null) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId.intValue());
        return Robolectric.buildActivity(WidgetSettingActivity.class, intent).setup().get();
    }

    /** A new widget on the home screen, set up with the default choices. */
    private static int addWidget() {
        // Idles after OK so the update broadcast is handled and its alarm scheduled before the
        // caller checks.
        int id = shadowOf(widgets()).createWidget(WidgetProvider.class, R.layout.appwidget);
        settings(id).findViewById(R.id.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    private static String text(int widgetId, int viewId) {
        return ((TextView) shadowOf(widgets()).getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private static String ids(int widgetId) {
        return prefs().getString("WidgetPosts_" + widgetId, null);
    }

    private static void fire() throws Exception {
        // Fires only the first alarm, which is enough while a single widget exists.
        alarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingUpAWidgetStoresItsChoicesAndAsksForAnUpdate() throws Exception {
        Account alice = addAccount("alice", "alice-pass");
        addAccount("bob", "bob-pass");
        WidgetSettingActivity activity = settings(7);
        PreferenceGroup accounts = (PreferenceGroup) activity.findPreference("widget_loading");
        assertEquals(2, accounts.getPreferenceCount());
        // The second account starts ticked; the entries act as a single choice, so ticking alice
        // unticks it.
        assertTrue(((CheckBoxPreference) accounts.getPreference(1)).isChecked());

        SettingActivityTest.click(activity, accounts.getPreference(0));
        assertTrue(((CheckBoxPreference) accounts.getPreference(0)).isChecked());
        assertFalse(((CheckBoxPreference) accounts.getPreference(1)).isChecked());
        SettingActivityTest.click(activity, activity.findPreference("widget_period"));
        assertEquals(Arrays.asList("30 sec", "1 min", "2 min", "3 min", "5 min", "10 min", "15 min", "30 min", "1 hour"),
                Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("30 sec", activity.findPreference("widget_period").getSummary());
        // Clicking ShowPostInfo turns it off, which is stored as WidgetShowPostInfo_7 false.
        SettingActivityTest.click(activity, activity.findPreference("ShowPostInfo"));
        activity.findViewById(R.id.btnOK).performClick();

        assertTrue(prefs().getBoolean("WidgetIsReady_7", false));
        // The period is stored in seconds, so the 30 sec choice stores 30.
        assertEquals(30, prefs().getInt("WidgetPeriod_7", 0));
        assertFalse(prefs().getBoolean("WidgetShowPostInfo_7", true));
        assertEquals(alice.accessToken.getToken(), prefs().getString("WidgetAccountAccessTokenKey_7", null));
        assertEquals(alice.accessToken.getTokenSecret(), prefs().getString("WidgetAccountAccessTokenSecret_7", null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Finishing also broadcasts ACTION_APPWIDGET_UPDATE for widget 7 alone.
        Intent update = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(7, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
    }

    @Test
    public void setUpWithoutAccountOrWidgetIdCloses() throws Exception {
        // With no account, the screen shows a No account toast and closes.
        WidgetSettingActivity activity = settings(3);
        assertTrue(activity.isFinishing());
        assertEquals("No account", ShadowToast.getTextOfLatestToast());

        addAccount("alice", "alice-pass");
        assertTrue(settings(null).isFinishing());

        activity = settings(3);
        // Cancel returns RESULT_CANCELED and leaves no WidgetIsReady key behind.
        activity.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(prefs().contains("WidgetIsReady_3"));
    }

    @Test
    public void updateSchedulesAnAlarmThatShowsTheNextPhoto() throws Exception {
        addAccount("alice", "alice-pass");
        int id = addWidget();
        assertEquals(1, alarms().size());
        // The alarm interval is the stored period in seconds times 1000, so the default gives
        // 300000 ms (5 minutes) and a period of 60 gives 60000 below.
        assertEquals(300000, alarms().get(0).interval);

        fire();
        // The info bar becomes visible once a post is on screen.
        waitFor(() -> shadowOf(widgets()).getViewFor(id).findViewById(R.id.widget_info_bar).getVisibility() == View.VISIBLE);
        // the dashboard's photo posts, newest first; the last is shown first and not kept
        assertEquals("[1004,1003,1001]", ids(id));
        assertEquals("bob:", text(id, R.id.text_caption));
        assertEquals("Sunset overthe sea", text(id, R.id.text_description));
        View image = shadowOf(widgets()).getViewFor(id).findViewById(R.id.widget_imageView);
        assertNotNull(((ImageView) image).getDrawable());

        // Clicking the photo opens the detail screen for the shown post, 1000.
        image.performClick();
        Intent detail = shadowOf(app()).getNextStartedActivity();
        assertEquals(WidgetDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1000, detail.getLongExtra("post_id", 0));
    }

    @Test
    public void storedIdsAreUsedUpFromTheEndThenNewerPostsFetched() throws Exception {
        addAccount("alice", "alice-pass");
        int id = addWidget();
        fire();
        waitFor(() -> "[1004,1003,1001]".equals(ids(id)));

        // Each fire takes the last stored id, shows it and drops it: 1001 is shown here and 1003
        // on the next fire.
        fire();
        assertEquals("[1004,1003]", ids(id));
        waitFor(() -> "Forest".equals(text(id, R.id.text_description)));
        fire();
        assertEquals("[1004]", ids(id));
        // the GIF post, not cached yet: its download hands back no bitmap, the cache file is shown
        waitFor(() -> "Dancing".equals(text(id, R.id.text_description)));
        ImageView image = (ImageView) shadowOf(widgets()).getViewFor(id).findViewById(R.id.widget_imageView);
        assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // the last id is shown and kept, and only posts newer than it are fetched after it
        Account alice = TumblrApi.getAccount(app(), "alice");
        // alice reblogs 1001 to her primary blog, which adds a newer post to the dashboard.
        TumblrApi.reblog(TumblrApi.getPost(app(), 1001), null, null, null, true, "alice.tumblr.com", alice.accessToken);
        fire();
        waitFor(() -> "Two views".equals(text(id, R.id.text_description)));
        waitFor(() -> "[1005]".equals(ids(id)));
    }

    @Test
    public void bootSchedulesReadyWidgetsAgainAndDeletingRemovesThem() throws Exception {
        int id = shadowOf(widgets()).createWidget(WidgetProvider.class, R.layout.appwidget);
        // A widget marked ready with a 60-second period, but with no alarm scheduled yet.
        prefs().edit().putBoolean("WidgetIsReady_" + id, true).putInt("WidgetPeriod_" + id, 60)
                .putString("WidgetPosts_" + id, "[1]").commit();
        assertEquals(0, alarms().size());

        // The boot broadcast schedules an alarm for each widget marked ready.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms().size());
        assertEquals(60000, alarms().get(0).interval);

        // Deleting the widget cancels its alarm and removes its preference keys.
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app(), WidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, alarms().size());
        assertFalse(prefs().contains("WidgetIsReady_" + id));
        assertFalse(prefs().contains("WidgetPosts_" + id));
    }
}
