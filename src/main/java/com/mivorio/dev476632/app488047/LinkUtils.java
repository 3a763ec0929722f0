/*
 * Turns links into actions: an sms or smsto link into a SENDTO intent, a mivorio link into
 * starting one of the app's own screens by class name, and a web address into a browsable VIEW
 * intent.
 */
package com.mivorio.dev476632.app488047;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class LinkUtils {

    private LinkUtils() {
    }

    /** A message to the number of an sms: or smsto: link; a body=... query becomes the text. */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        String part = uri.getSchemeSpecificPart();
        int query = part.indexOf('?');
        // Example: the part "12345?body=Hi" gives the number "12345", and the query after the '?'
        // is read below.
        String number = query < 0 ? part : part.substring(0, query);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, number, null));
        if (query >= 0) {
            // Parsing the query again as a URI lets getQueryParameter decode it. With no body
            // parameter, no extra is added.
            String body = Uri.parse("?" + part.substring(query + 1)).getQueryParameter("body");
            if (body != null)
                intent.putExtra("sms_body", body);
        }
        return intent;
    }

    /**
     * Opens mivorio://Screen/page: the screen's class, relative to the package, with the page as
     * its NAVIGATION_PAGE. False when the link names no screen or none can be started.
     */
    public static boolean openMivorioLink(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.length() == 0)
            return false;
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
        intent.putExtra("com.mivorio.dev476632.app488047.NAVIGATION_PAGE", uri.getPath());
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Hands the address to a browser; throws ActivityNotFoundException when there is none. */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Only activities that declare the browsable category can receive this intent.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        context.startActivity(intent);
    }
}
