/*
 * Controls fullscreen on older releases using only window flags. setupUi can extend the layout
 * over the whole screen, and hideUi and showUi toggle FLAG_FULLSCREEN when bit value 2 is set in
 * flags. Unlike the Honeycomb variant, the visibility state and listener change at once on every
 * call, whether or not a window flag changed.
 */
package org.melberia.android.tview.fullscreen;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public class LegacyFullScreenHelper extends FullScreenHelper {

    private boolean uiVisible = true;

    protected LegacyFullScreenHelper(Activity activity, View rootView, int flags) {
        super(activity, rootView, flags);
    }

    @Override
    public void setupUi() {
		if ((flags & 1) == 0)		// lay the window out over the whole screen
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, 
										WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    public boolean isUiVisible() {
        return uiVisible;
    }

    @Override
    public void hideUi() {
		// When bit 2 is clear, only the listener and the state change; the window is untouched.
		if ((flags & 2) != 0)
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
											WindowManager.LayoutParams.FLAG_FULLSCREEN);
        listener.onUiVisibilityChanged(false);
        uiVisible = false;
    }

    @Override
    public void showUi() {
        // setFlags(0, FLAG_FULLSCREEN) clears just that bit and leaves the other window flags
        // alone.
        if ((flags & 2) != 0)
			activity.getWindow().setFlags(0,
											WindowManager.LayoutParams.FLAG_FULLSCREEN);
        listener.onUiVisibilityChanged(true);
        uiVisible = true;
    }

}
