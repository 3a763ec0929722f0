/*
 * Checks that ColumnGridLayoutManager, given 2 columns for the screen width on an xlarge screen,
 * derives its span count from the list's actual width. It also checks that the count survives the
 * list being detached and attached again.
 */
package com.mivorio.dev476632.app488047;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge")
public class ColumnGridLayoutManagerTest {

    @Test
    public void aListAttachedAgainKeepsItsColumnCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        // Half as wide again as the screen: three columns have the width of two across the screen.
        frame.addView(list, new FrameLayout.LayoutParams(ThemeUtils.getScreenWidth(activity) * 3 / 2, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());

        frame.removeView(list);
        // Re-added without params, the list keeps the layout params it already had, so its width
        // is unchanged.
        frame.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }
}
