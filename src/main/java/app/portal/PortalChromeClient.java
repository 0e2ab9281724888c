/*
 * Answers the portal page's geolocation and file-picker requests. Location is denied to non-portal
 * origins, granted at once when allowed, and otherwise parked in PortalActivity's geoOrigin and
 * geoCallback until the permission result arrives. File requests park the WebView callback in
 * fileCallback and open the system document picker, which is answered in onActivityResult.
 */
package app.portal;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class PortalChromeClient extends WebChromeClient {
    public final PortalActivity activity;

    public PortalChromeClient(final PortalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        if (!activity.isPortalUrl(Uri.parse(origin))) {
            callback.invoke(origin, false, false);
            return;
        }
        // Below Android 6.0 there is no runtime check, and either fine or coarse suffices; the
        // final false asks the WebView not to remember the decision.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || LocationPermissions.checkFineLocation(activity) == PackageManager.PERMISSION_GRANTED
                || LocationPermissions.checkCoarseLocation(activity) == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, false);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // onRequestPermissionsResult, or onDestroy if the activity ends first, answers this
            // stored callback.
            activity.geoOrigin = origin;
            activity.geoCallback = callback;
            LocationPermissions.requestLocationPermissions(activity, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            });
        } else {
            callback.invoke(origin, false, false);
        }
    }

    @Override
    public boolean onShowFileChooser(
            final WebView webView,
            final ValueCallback<Uri[]> callback,
            final FileChooserParams fileChooserParams
    ) {
        // A chooser still waiting is answered with null before being replaced, so no callback is
        // left unanswered.
        if (activity.fileCallback != null) activity.fileCallback.onReceiveValue(null);
        activity.fileCallback = callback;

        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(
                Intent.EXTRA_MIME_TYPES,
                new String[]{"image/jpeg", "application/pdf"}
        );
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

        try {
            activity.startActivityForResult(intent, PortalActivity.REQUEST_FILE);
            return true;
        } catch (final ActivityNotFoundException ignored) {
            activity.fileCallback = null;
            return false;
        }
    }
}
