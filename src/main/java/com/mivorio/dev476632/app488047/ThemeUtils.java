package com.mivorio.dev476632.app488047;

import android.content.Context;
import android.content.res.Configuration;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** Large and extra-large screens, by the configuration's screen size class. */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The display width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
