/*
 * Checks MainActivity's start under Robolectric. The WebView should load portalUrl joined to
 * portalPath, fill the content view and show no action bar. A portalUrl with another scheme or no
 * host should make create throw before any WebView exists.
 */
package app.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.safecall.customer.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start: Robolectric launches MainActivity as the manifest declares it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsPortalInWebViewWithoutActionBar() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final String loaded = shadowOf(activity.webView).getLastLoadedUrl();
        System.out.println("MainActivity loaded " + loaded);

        // The base ends in '/' and the path starts with one, yet the expected URL has a single
        // slash between them.
        assertEquals("https://portal.example.com/directory", loaded);
        assertSame(activity.webView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("com.safecall.customer", activity.getPackageName());
        assertNull(activity.getActionBar());
    }

    @Test
    public void portalUrlWithOtherSchemeOrNoHostIsRefused() {
        for (final String url : new String[]{"ftp://portal.example.com/", "https:portal.example.com"}) {
            final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
            // The field is set before create, so onCreate reads the changed value; the second URL
            // has the https scheme but no host.
            controller.get().portalUrl = url;
            assertThrows(url, IllegalArgumentException.class, controller::create);
            // A null webView shows the URL is checked before the WebView is made.
            assertNull(controller.get().webView);
        }
    }
}
