/*
 * Stateless helpers that read the screen size and resolve theme attributes for a Context or Theme.
 */
package com.mivorio.dev476632.app488047;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** Large and extra-large screens, by the configuration's screen size class. */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The mask keeps only the size bits, and the size classes rise from small through xlarge,
        // so >= LARGE covers large and xlarge.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The display width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The resource a theme attribute points at, or 0 when it does not resolve. */
    public static int resolveAttributeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, attribute references are followed; resourceId stays 0 when the
        // final value is a literal rather than a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme createTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        // The new theme starts empty, so this style alone sets its attributes; force true lets the
        // style overwrite them.
        theme.applyStyle(themeId, true);
        return theme;
    }

    /** The theme's primary text color. */
    public static int getPrimaryTextColor(Resources.Theme theme) {
        TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = values.getColor(0, 0xDFFFFFFF);
        // Once recycled, the array must not be read again, so the color is copied out first.
        values.recycle();
        return color;
    }
}
