package com.mivorio.dev476632.app488047;

/**
 * Attribute sets read by the app's custom views.
 */
final class ViewAttributes {

    static final class Styleable {
        /** Index 0: the scrim drawn over the system-window insets. */
        static final int[] ScrimInsetsFrameLayout = { R.attr.insetForeground };
    }
}
