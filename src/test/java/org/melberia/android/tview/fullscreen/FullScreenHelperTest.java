package org.melberia.android.tview.fullscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullScreenHelperTest {
    private final List<Boolean> told = new ArrayList<Boolean>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void systemUiHidesAndShowsAndTellsTheListener() {
        View decor = activity.getWindow().getDecorView();
        FullScreenHelper helper = FullScreenHelper.create(activity, decor, 2);
        assertTrue(helper instanceof HoneycombFullScreenHelper);
        helper.setListener(told::add);
        helper.setupUi();

        helper.toggleUi();
        int hidden = decor.getSystemUiVisibility();
        assertTrue((hidden & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertTrue((hidden & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0);
        decor.dispatchSystemUiVisibilityChanged(hidden); // the system reports the change
        assertFalse(helper.isUiVisible());
        assertFalse(activity.getActionBar().isShowing());

        helper.toggleUi();
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        decor.dispatchSystemUiVisibilityChanged(decor.getSystemUiVisibility());
        assertTrue(helper.isUiVisible());
        assertTrue(activity.getActionBar().isShowing());
        assertEquals(Arrays.asList(false, true), told);
    }

    @Test
    public void legacyHelperSetsTheWindowFlags() {
        FullScreenHelper helper = new LegacyFullScreenHelper(activity, activity.getWindow().getDecorView(), 2);
        helper.setListener(told::add);
        helper.setupUi();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) != 0);

        helper.hideUi();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        helper.toggleUi();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(Arrays.asList(false, true), told);
    }
}
