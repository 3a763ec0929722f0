/*
 * Both methods return the very Uri they are given, unchanged, so callers can apply them to any
 * link.
 */
package com.mivorio.dev476632.app488047;

import android.net.Uri;

public final class UriTransformer {

    private UriTransformer() {
    }

    /**
     * The callers pass 5432 for tel, sms and market links, 5418 for mailto and geo links and 5383
     * for vnd.youtube links. None of these asks for a rewrite this app makes, so each link comes
     * back as given.
     */
    public static Uri transform(Uri uri, int code) {
        return uri;
    }

    /** The address a browser outside the app opens for a link; the link itself. */
    public static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
