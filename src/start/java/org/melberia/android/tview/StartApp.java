/*
 * Boots the app under Robolectric the way the launcher would and prints the first screen's
 * preference tree. It starts the local servers first, resolves the LAUNCHER activity from the
 * manifest through the package manager, and drives that activity to resumed. It then walks the
 * preference screen depth first. The servers are stopped in a finally block, so their ports are
 * released even when startup throws.
 */
package org.melberia.android.tview;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.TwoStatePreference;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melberia.android.tumblr.StandIns;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric as Android would: the manifest's Application, then the activity
 * that the manifest marks LAUNCHER, with the network on the stand-in servers. Prints what that
 * screen shows. Run it with: mvn -q test -Dtest=StartApp -Dmaven.test.redirectTestOutputToFile=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandIns.start(Files.createTempDirectory("dropbox").toFile());
        try {
            Application app = RuntimeEnvironment.getApplication();
            // getLaunchIntentForPackage resolves the manifest's LAUNCHER entry; its class name is
            // loaded by reflection, and asSubclass throws ClassCastException if it is not an
            // Activity.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs the full create, start, postCreate and resume sequence and makes the
            // activity visible.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            System.out.println("== " + activity.getTitle() + " (" + launcher.getSimpleName() + ")");
            // The launcher must be a PreferenceActivity for this cast to succeed.
            print(((PreferenceActivity) activity).getPreferenceScreen(), "");
        } finally {
            StandIns.stop();
        }
    }

    /**
     * Prints depth first, adding two spaces per nesting level. A checked two-state preference
     * inside a category prints as two spaces, "[x] ", its title, and then ": " with the summary
     * when one is set.
     */
    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference pref = group.getPreference(i);
            CharSequence summary = pref.getSummary();
            String box = pref instanceof TwoStatePreference ? (((TwoStatePreference) pref).isChecked() ? "[x] " : "[ ] ") : "";
            System.out.println(indent + box + pref.getTitle() + (summary != null ? ": " + summary : ""));
            if (pref instanceof PreferenceGroup) {
                print((PreferenceGroup) pref, indent + "  ");
            }
        }
    }
}
