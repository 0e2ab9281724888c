/*
 * Turns on the WebSettings that API 26 adds for the portal page.
 */
package app.portal;

import android.webkit.WebSettings;

public final class WebSettingsApi26 {
    public static void apply(final WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
    }
}
