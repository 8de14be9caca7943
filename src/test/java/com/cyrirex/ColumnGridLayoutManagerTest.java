/*
 * Checks ColumnGridLayoutManager's span count by attaching a RecyclerView to a Robolectric
 * activity under a given device configuration. It then drains the main looper, so the count set
 * after layout can be read. Each call builds a fresh activity, list and manager, so the two width
 * checks in the tablet case share no state.
 */
package com.cyrirex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The span count follows the list's width on a tablet and stays as given on a phone. */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /** Attaches a list of the given width with 2 spans, lays it out and returns its span count. */
    private static int spanCountForWidth(int widthPixels) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        // Attached before layout: width 0, so the count is worked out after the global layout.
        activity.setContentView(list, new ViewGroup.LayoutParams(widthPixels, 300));
        assertEquals(2, manager.getSpanCount());
        // Idling the main looper runs the pending layout pass and its global layout callback.
        // Without it, the next line would still read the constructor's 2.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void tabletSpanCountFollowsListWidth() {
        // Columns as wide as 2 on the screen in portrait (800px / 2 = 400px): a list as wide as the
        // landscape screen is best parted in 3 (426px beats 320px); one half as wide keeps 2.
        assertEquals(3, spanCountForWidth(1280));
        assertEquals(2, spanCountForWidth(640));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void phoneKeepsSpanCount() {
        // Under a phone configuration, even a 2000px list is expected to keep the 2 spans passed
        // in, so the width rule is expected only under tablet qualifiers.
        assertEquals(2, spanCountForWidth(2000));
    }
}
