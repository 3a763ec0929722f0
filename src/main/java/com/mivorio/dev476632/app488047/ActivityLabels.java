/*
 * Looks up a screen's display label by its position in a string array resource, and falls back to
 * the app's name when the index is out of range.
 */
package com.mivorio.dev476632.app488047;

import android.content.Context;

public final class ActivityLabels {

    private ActivityLabels() {
    }

    /**
     * The label of the screen at index in activity_000_classes, from the parallel
     * activity_000_labels; the app's name for an index outside it, such as -1 for a screen not
     * found there.
     */
    public static String getLabel(Context context, int index) {
        String[] labels = context.getResources().getStringArray(R.array.activity_000_labels);
        // Example: with three labels, index 3 or -1 gives app_name and index 2 gives the third
        // label.
        if (index < 0 || index >= labels.length)
            return context.getString(R.string.app_name);
        return labels[index];
    }
}
