/*
 * A Robolectric shadow of Activity that sends showDialog, dismissDialog and removeDialog to
 * Activity's own implementations through reflector @Direct calls. This lets the framework call
 * onCreateDialog(int, Bundle), where the app builds its dialogs. The one-argument showDialog goes
 * through the two-argument form with null args, and its boolean result is dropped.
 */
package org.melberia.android.tview;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Lets Android's own managed-dialog code run under Robolectric. Robolectric's ShadowActivity
 * builds a dialog with onCreateDialog(int) alone, while the app's activities build theirs in
 * onCreateDialog(int, Bundle), as Android calls it; so showDialog, dismissDialog and removeDialog
 * go to the real Activity methods here.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {
    /**
     * Robolectric injects the shadowed activity here; every reflector call targets it.
     */
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void showDialog(int id) {
        reflector(ManagedDialogs.class, activity).showDialog(id, null);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ManagedDialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ManagedDialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ManagedDialogs.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
