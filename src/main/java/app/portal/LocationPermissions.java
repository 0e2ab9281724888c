/*
 * Static helpers that request location permissions and read the fine or coarse permission status
 * for a PortalActivity.
 */
package app.portal;

import android.Manifest;

public abstract class LocationPermissions {
    public static void requestLocationPermissions(final PortalActivity activity, final String[] permissions) {
        // The result arrives in PortalActivity.onRequestPermissionsResult, which matches it by
        // REQUEST_GEO.
        activity.requestPermissions(permissions, PortalActivity.REQUEST_GEO);
    }

    public static int checkCoarseLocation(final PortalActivity activity) {
        return activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static int checkFineLocation(final PortalActivity activity) {
        return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
