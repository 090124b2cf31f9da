/*
 * Application entry point that, at startup, turns on crash reporting and detects Fire TV hardware,
 * forcing the fit_gif preference on there. It then empties an external-storage cache folder on a
 * background thread and initializes TumblrApi with a cache path inside the app's private cache
 * directory.
 */
package org.melberia.android.tview;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;

import org.melberia.android.tumblr.TumblrApi;

public class App extends Application {
    /**
     * Set only in onCreate, so it reads false until the application has been created.
     */
    public static boolean isFireTv;
    public static void logDebug(String msg) {
        Log.d("tview", msg);
    }
    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this,new Crashlytics() );
        // パッケージマネージャを経由して特定のハードウェアを搭載しているかをチェック
        isFireTv = getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
        if(isFireTv) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // On Fire TV this overwrites any stored fit_gif value on every launch.
            prefs.edit().putBoolean("fit_gif", true).apply();
        }

        // File deletion runs off the main thread, so TumblrApi.init below does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/org.melberia.tview/cache/";
                File file = new File(path);
                String[] children = file.list();
                // list() returns null when the folder is missing or unreadable, which skips the
                // cleanup.
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        File f = new File(file, children[i]);
                        // delete() fails on a non-empty subfolder, which ends the thread before
                        // the folder itself is removed.
                        boolean success = f.delete();
                        if (!success) {
                            // Deletion failed, bail out
                            return;
                        }
                    }
                    file.delete();
                }
            }
        }).start();

        TumblrApi.init("YOUR_TUMBLR_CONSUMER_KEY","YOUR_TUMBLR_CONSUMER_SECRET",getApplicationContext().getCacheDir() + "/cache/",getApplicationContext());
    }
}
