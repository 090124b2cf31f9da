/*
 * Hides and shows the system bars through the root view's system UI visibility flags, using two
 * flag sets built from the constructor's bits. hideUi and showUi only request a change. The
 * visibility listener registered in setupUi reacts to what the system reports: it toggles the
 * action bar, notifies the listener and records uiVisible. If setupUi is never called, uiVisible
 * stays true and toggleUi always hides.
 */
package org.melberia.android.tview.fullscreen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HoneycombFullScreenHelper extends LegacyFullScreenHelper {

    private boolean uiVisible = true;
    private int hideFlags = 0;
    private int showFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    /**
     * A reported visibility containing this bit counts as hidden; it becomes
     * SYSTEM_UI_FLAG_HIDE_NAVIGATION when navigation hiding is enabled.
     */
    private int fullScreenMask = View.SYSTEM_UI_FLAG_LOW_PROFILE; 

    private View.OnSystemUiVisibilityChangeListener visibilityListener =
            new View.OnSystemUiVisibilityChangeListener() {

        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            // Before Jelly Bean the window's FLAG_FULLSCREEN is also set or cleared, together with
            // the action bar.
            if ((visibility & fullScreenMask) != 0) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					activity.getActionBar().hide();
					activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
				else {
					activity.getActionBar().hide();
				}
                listener.onUiVisibilityChanged(false);
                uiVisible = false;
			}
            else {
                // Writes hideFlags back to the view; that set holds only the layout flags chosen
                // in the constructor.
                view.setSystemUiVisibility(hideFlags);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					activity.getActionBar().show();
					activity.getWindow().setFlags(0,
			                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
				else {
					activity.getActionBar().show();
				}
                listener.onUiVisibilityChanged(true);
                uiVisible = true;
            }
        }

    };

    protected HoneycombFullScreenHelper(Activity activity,
            View rootView, int flags) {
        super(activity, rootView, flags);

        if ((this.flags & 2) != 0) {
            hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            showFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN |
                         View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        // The mask 6 matches bit value 2 or 4, so flags of 2 run both blocks. In that case
        // hideFlags gets both layout flags, showFlags adds the fullscreen and hide-navigation
        // flags, and fullScreenMask switches to hide-navigation. Flags of 1 leave hideFlags at 0
        // and showFlags at low-profile only.
        if ((this.flags & 6) != 0) {
            hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            showFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            fullScreenMask = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
    }

    @Override
    public void setupUi() {
        // Does not call the superclass setupUi, so the legacy window layout flags are not applied
        // here.
        view.setOnSystemUiVisibilityChangeListener(visibilityListener);
    }

    @Override
    public boolean isUiVisible() {
        return uiVisible;
    }

    @Override
    public void hideUi() {
        // showFlags carry the hiding flags, so applying them hides the bars. uiVisible changes
        // only when the visibility callback fires.
        view.setSystemUiVisibility(showFlags);
    }

    @Override
    public void showUi() {
        view.setSystemUiVisibility(hideFlags);
    }

}
