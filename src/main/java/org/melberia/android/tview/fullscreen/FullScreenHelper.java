/*
 * Provides a fullscreen controller whose factory picks a system-UI-flag implementation on
 * Honeycomb and later, or a window-flag one on older releases. Callers get an instance from
 * create, call setupUi once, and then drive it with hideUi, showUi or toggleUi. Subclasses report
 * each visibility change to the shared listener.
 */
package org.melberia.android.tview.fullscreen;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Abstraction on UI fullscreen mode.
 *
 */
public abstract class FullScreenHelper {

    public interface FullScreenListener {
        void onUiVisibilityChanged(boolean isVisible);
    }

    private static FullScreenListener NO_OP_LISTENER = new FullScreenListener() {
        public void onUiVisibilityChanged(boolean isVisible) {
            // NO-OP
        }
    };

    protected Activity activity;
    protected View view;
	protected int flags;

    /**
     * Starts as the no-op listener so subclasses can call it without a null check;
     * setListener(null) restores it.
     */
    protected FullScreenListener listener = NO_OP_LISTENER;

    protected FullScreenHelper(Activity activity, View rootView, int flags) {
        this.activity = activity;
        this.view = rootView;
		this.flags = flags;
    }

    /**
     * The root view and flags are passed through unchanged, and each subclass decides how to read
     * the flag bits.
     */
    public static FullScreenHelper create(Activity activity,
            View rootView, int flags) {
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new HoneycombFullScreenHelper(activity, rootView, flags);
        } else {
            return new LegacyFullScreenHelper(activity, rootView, flags);
        }
    }

    public abstract void setupUi();

    public void setListener(FullScreenListener listener) {
        this.listener = (listener == null) ? NO_OP_LISTENER : listener;
    }

    public abstract boolean isUiVisible();

    public abstract void hideUi();
    public abstract void showUi();

    /**
     * Relies on the subclass's visibility state. On Honeycomb and later that state flips only
     * after the system visibility callback has run.
     */
    public void toggleUi() {
        if (isUiVisible()) {
            hideUi();
        } else {
            showUi();
        }
    }

}
