/*
 * Routes each navigation the portal WebView attempts: returning false loads it in place, and
 * returning true keeps it out of the WebView. Portal-origin URLs, and HTTPS links on port 443 to
 * the trusted hosts in PortalActivity, stay inside. Upi links, and intent links whose data uses
 * upi, are handed to another app, and other http, https, mailto and tel links open externally. A
 * missing handler app shows a short toast.
 */
package app.portal;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import kotlin.collections.SetsKt;

import java.net.URISyntaxException;
import java.util.Locale;

public final class PortalNavigationClient extends WebViewClient {
    public final PortalActivity activity;

    public PortalNavigationClient(final PortalActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        final Uri url = request.getUrl();
        if (activity.isPortalUrl(url)) return false;
        if ("https".equals(url.getScheme()) && PortalActivity.effectivePort(url) == 443) {
            final String host = url.getHost();
            // Lowercasing with Locale.ROOT makes the lookup case-insensitive against the lowercase
            // entries of trustedHosts.
            if (host != null && PortalActivity.trustedHosts.contains(host.toLowerCase(Locale.ROOT))) {
                return false;
            }
        }

        if ("upi".equals(url.getScheme())) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, url);
            try {
                activity.startActivity(intent);
            } catch (final ActivityNotFoundException e) {
                Toast.makeText(activity, "No app can open this link.", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        if ("intent".equals(url.getScheme())) {
            final Intent parsedIntent;
            try {
                parsedIntent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
            } catch (final URISyntaxException ignored) {
                return true;
            }

            // Only an intent whose data uses upi is started, without its component, selector or
            // URI grant flags; other intent URIs are cancelled without launching anything.
            if ("upi".equals(parsedIntent.getData() == null ? null : parsedIntent.getData().getScheme())) {
                parsedIntent.setComponent(null);
                parsedIntent.setSelector(null);
                parsedIntent.setFlags(parsedIntent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                try {
                    activity.startActivity(parsedIntent);
                } catch (final ActivityNotFoundException e) {
                    Toast.makeText(activity, "No app can open this link.", Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
        if (SetsKt.setOf("https", "http", "mailto", "tel").contains(url.getScheme())) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, url);
            try {
                activity.startActivity(intent);
            } catch (final ActivityNotFoundException e) {
                Toast.makeText(activity, "No app can open this link.", Toast.LENGTH_SHORT).show();
            }
        }

        return true;
    }
}
