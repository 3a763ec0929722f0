/*
 * Static checks and display formatting for links.
 */
package com.mivorio.dev476632.app488047;

import android.net.Uri;

public final class UriUtils {

    private UriUtils() {
    }

    /** A link to one of the app's own screens, mivorio://Screen/page (see LinkUtils.openMivorioLink). */
    public static boolean isMivorioLink(Uri uri) {
        // The scheme comparison is exact and case-sensitive, and a Uri with no scheme gives false.
        return "mivorio".equals(uri.getScheme());
    }

    /** The link as a reader would type it, with escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A tel: link with its number as the dialer takes it. */
    public static Uri toDialUri(Uri uri) {
        // The scheme-specific part comes back decoded, so tel:%2B123 gives the number +123 before
        // fromParts encodes it again.
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }

    /** The app's own pages, those it ships as assets, stay in the app. */
    public static boolean shouldStayInApp(Uri uri) {
        return uri.toString().startsWith("file:///android_asset/");
    }

    /** Shortens a long address for a toast. */
    public static String formatForDisplay(String text) {
        // A 61-character text gives its first 59 characters plus an ellipsis, 60 in all; texts of
        // 60 or fewer stay as they are.
        return text.length() > 60 ? text.substring(0, 59) + "\u2026" : text;
    }
}
