/*
 * Drives MainActivity's WebView through the WebViewClient and WebChromeClient that onCreate
 * installs, reading outcomes from Robolectric shadows. The helpers fake a navigation, a
 * geolocation prompt and a file-chooser request. Every callback answer is recorded in answers, so
 * tests can assert the order of answers across several prompts and activity destruction.
 */
package app.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.safecall.customer.MainActivity;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Each job of the portal, through the clients that onCreate sets on MainActivity's WebView. */
@RunWith(RobolectricTestRunner.class)
public class PortalActivityTest {
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * setup() runs create, start and resume, so the WebView and its clients exist before any test
     * body runs.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final ShadowActivity shadowActivity = shadowOf(activity);
    /** What each geolocation or file callback was answered with, in order. */
    private final List<Object> answers = new ArrayList<>();

    /**
     * The proxy returns the parsed Uri from every method, which is what getUrl needs. A true
     * result means the client took the link away from the WebView.
     */
    private boolean navigate(final String url) {
        final WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        return shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, request);
    }

    /**
     * Only the allow flag is recorded; origin and retain are dropped.
     */
    private void promptLocation(final String origin) {
        shadowOf(activity.webView).getWebChromeClient()
                .onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(allow));
    }

    /**
     * The params argument is null, so the MIME types asserted later must come from the activity
     * itself.
     */
    private boolean showFileChooser() {
        return shadowOf(activity.webView).getWebChromeClient()
                .onShowFileChooser(activity.webView, answers::add, null);
    }

    @Test
    public void recreationRestoresHistoryWithoutReloading() {
        shadowOf(activity.webView).pushEntryToHistory("https://portal.example.com/directory/item");
        controller.recreate();

        final WebView webView = controller.get().webView;
        // One entry, the restored item, with no start page loaded on top of it.
        assertEquals(1, webView.copyBackForwardList().getSize());
        // The restored page, not a fresh load of the start page.
        assertEquals("https://portal.example.com/directory/item", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void portalAndTrustedHttpsPagesStayInside() {
        // An explicit port 443 still counts as the portal, and host matching ignores case, as the
        // mixed-case host shows.
        assertFalse(navigate("https://portal.example.com/other/page"));
        assertFalse(navigate("https://portal.example.com:443/other"));
        assertFalse(navigate("https://Checkout.RAZORPAY.com/pay"));
        assertFalse(navigate("https://rzp.io:443/l/x"));
        assertNull(shadowActivity.getNextStartedActivity());
    }

    @Test
    public void webMailAndPhoneLinksOpenElsewhere() {
        // Each URL goes out as ACTION_VIEW: plain http to an allowed host, a non-443 port on an
        // allowed host or on the portal, and the mailto, tel and upi schemes.
        for (final String url : new String[]{"http://checkout.razorpay.com/pay", "https://checkout.razorpay.com:8443/pay",
                "https://portal.example.com:8443/", "mailto:help@example.com", "tel:+911234567890", "upi://pay?pa=a@b"}) {
            assertTrue(url, navigate(url));
            final Intent started = shadowActivity.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(url), started.getData());
        }
    }

    @Test
    public void intentLinksStartOnlyUpi() {
        assertTrue(navigate("intent://pay?pa=a@b#Intent;scheme=upi;package=in.upi.app;end"));
        final Intent started = shadowActivity.getNextStartedActivity();
        assertEquals(Uri.parse("upi://pay?pa=a@b"), started.getData());
        assertEquals("in.upi.app", started.getPackage());

        // The component and launchFlags from the URL are dropped. 0x3 would set
        // FLAG_GRANT_READ_URI_PERMISSION (0x1) and FLAG_GRANT_WRITE_URI_PERMISSION (0x2), so both
        // bits are checked clear.
        assertTrue(navigate("intent://pay?pa=a@b#Intent;scheme=upi;component=in.upi.app/.Pay;launchFlags=0x3;end"));
        final Intent cleaned = shadowActivity.getNextStartedActivity();
        assertEquals(Uri.parse("upi://pay?pa=a@b"), cleaned.getData());
        assertNull(cleaned.getComponent());
        assertEquals(0, cleaned.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

        // These URLs are consumed but start nothing: an intent for https, an intent with no
        // scheme, and javascript: and file: URLs.
        for (final String url : new String[]{"intent://example.com/#Intent;scheme=https;end", "intent:#Intent;X.k=v;end",
                "javascript:alert(1)", "file:///sdcard/a.pdf"}) {
            assertTrue(url, navigate(url));
            assertNull(url, shadowActivity.getNextStartedActivity());
        }
    }

    @Test
    public void linkWithoutHandlerShowsToast() {
        // checkActivities(true) makes starting an unresolvable intent fail, as on a device with no
        // matching app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(navigate("upi://pay?pa=a@b"));
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void geolocationForOtherOriginOrWithPermissionIsAnsweredAtOnce() {
        // The other origin is refused without asking. After that, coarse location alone lets the
        // portal origin through at once, giving [false, true] with no permission request.
        promptLocation("https://other.example.org/");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        promptLocation("https://portal.example.com/");

        assertEquals(List.of(false, true), answers);
        assertNull(shadowActivity.getLastRequestedPermission());
    }

    @Test
    public void geolocationWaitsForPermissionResult() {
        // Without permission the prompt is held, and both location permissions are requested under
        // REQUEST_GEO.
        promptLocation("https://portal.example.com/");
        final ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        assertEquals(PortalActivity.REQUEST_GEO, request.requestCode);
        assertArrayEquals(LOCATION, request.requestedPermissions);

        // A result under another request code leaves the held callback unanswered.
        activity.onRequestPermissionsResult(PortalActivity.REQUEST_FILE, LOCATION, new int[]{0, 0});
        assertEquals(List.of(), answers);
        // Results arrive as the permission activity's result. Granting one of the two answers
        // true, denying both answers false, and a dismissed dialog also answers false.
        answerPermissions(new int[]{-1, 0});
        promptLocation("https://portal.example.com/");
        answerPermissions(new int[]{-1, -1});
        promptLocation("https://portal.example.com/");
        answerPermissions(null);
        promptLocation("https://portal.example.com/");
        assertEquals(List.of(true, false, false), answers);
        // The last prompt is still pending here, so destroying the activity answers it false.
        controller.destroy();

        assertEquals(List.of(true, false, false, false), answers);
    }

    /** Delivers the permission dialog's result as the system does; null is a dismissed dialog. */
    private void answerPermissions(final int[] results) {
        // Replies to the permission-request activity Robolectric recorded, using the platform's
        // extra keys for names and results.
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                results == null ? null : new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", LOCATION)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void fileChooserPicksOneDocument() {
        assertTrue(showFileChooser());
        final Intent picker = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        // Only JPEG and PDF are offered.
        assertArrayEquals(new String[]{"image/jpeg", "application/pdf"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        final Uri file = Uri.parse("content://docs/1");
        // The single data Uri comes back as a one-element array.
        activity.onActivityResult(PortalActivity.REQUEST_FILE, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, (Uri[]) answers.get(0));
    }

    @Test
    public void fileChooserAnswersNullWhenNothingIsPicked() {
        // Cancelling and an OK result without data each answer null. The two back-to-back requests
        // plus destroy yield two more nulls, so no callback is left hanging.
        showFileChooser();
        activity.onActivityResult(PortalActivity.REQUEST_FILE, Activity.RESULT_CANCELED, null);
        showFileChooser();
        activity.onActivityResult(PortalActivity.REQUEST_FILE, Activity.RESULT_OK, new Intent());
        showFileChooser();
        showFileChooser();
        controller.destroy();

        assertEquals(4, answers.size());
        answers.forEach(Assert::assertNull);
    }

    @Test
    public void fileChooserWithoutPickerAppIsDeclined() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With no picker app the request is declined and no callback is kept.
        assertFalse(showFileChooser());
        assertNull(activity.fileCallback);
    }

    @Test
    public void backWalksWebViewHistoryBeforeLeaving() {
        // Back steps through the WebView's history while it can go back, and finishes the activity
        // only once it cannot.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void systemBarInsetsBecomePadding() {
        final WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 24, 3, 48)).build();
        // The insets object comes back unchanged and unconsumed, and its left, top, right and
        // bottom values of 1, 24, 3, 48 become the WebView's padding.
        assertSame(insets, activity.webView.dispatchApplyWindowInsets(insets));
        assertEquals(List.of(1, 24, 3, 48), List.of(activity.webView.getPaddingLeft(),
                activity.webView.getPaddingTop(), activity.webView.getPaddingRight(), activity.webView.getPaddingBottom()));
        assertFalse(insets.isConsumed());
    }
}
