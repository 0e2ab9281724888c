/*
 * Owns the WebView and the state its navigation and chrome clients share. onCreate checks the
 * portal URL supplied by MainActivity, configures and wires the WebView, then restores saved
 * history or loads the start page. Location and file requests parked by PortalChromeClient are
 * answered in onRequestPermissionsResult and onActivityResult, or as denied or empty in onDestroy.
 */
package app.portal;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.safecall.customer.MainActivity;

import kotlin.collections.SetsKt;

import java.util.Objects;
import java.util.Set;

/** Hosts the Directory portal, whose URL and start path come from MainActivity, in a WebView. */
public abstract class PortalActivity extends Activity {
    static final int REQUEST_FILE = 2011;

    static final int REQUEST_GEO = 2012;

    /**
     * Lowercase hosts outside the portal origin that PortalNavigationClient still loads inside the
     * WebView, over HTTPS on port 443 only.
     */
    public static final Set<String> trustedHosts = SetsKt.setOf(
            "accounts.zoho.in", "payments.zoho.in", "api.razorpay.com", "checkout.razorpay.com", "rzp.io"
    );

    public WebView webView;

    public GeolocationPermissions.Callback geoCallback;

    /**
     * Holds the WebView's file-chooser callback from onShowFileChooser until the picker result;
     * null when none is pending.
     */
    public ValueCallback<Uri[]> fileCallback;

    public String geoOrigin;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires this activity to be a MainActivity, which supplies portalUrl and
        // portalPath.
        final MainActivity activity = (MainActivity) this;
        final String portalUrl = activity.portalUrl;
        final Uri portal = Uri.parse(portalUrl);
        // A URL without a host or with another scheme fails onCreate before any WebView is
        // created.
        if (portal.getHost() == null || !SetsKt.setOf("https", "http").contains(portal.getScheme())) {
            throw new IllegalArgumentException(
                    "The Directory portal URL must use HTTP or HTTPS and include a host."
            );
        }

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.getSettings().setGeolocationEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WebSettingsApi26.apply(webView.getSettings());
        }
        webView.setWebViewClient(new PortalNavigationClient(this));
        webView.setWebChromeClient(new PortalChromeClient(this));

        final Bundle restored = savedInstanceState == null
                ? null
                : savedInstanceState.getBundle("directory-portal-webview");
        // restoreState returns null when the bundle holds no usable state, so a failed restore
        // falls back to a fresh load.
        if (restored == null || webView.restoreState(restored) == null) {
            // Drop trailing slashes from the base URL before appending the start path.
            int end = portalUrl.length();
            while (end > 0 && portalUrl.charAt(end - 1) == '/') {
                end--;
            }
            webView.loadUrl(portalUrl.substring(0, end) + activity.portalPath);
        }
        setContentView(webView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            webView.setOnApplyWindowInsetsListener(new SystemBarsPaddingListener());
            webView.requestApplyInsets();
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        if (webView != null) {
            final Bundle webViewState = new Bundle();
            webView.saveState(webViewState);
            outState.putBundle("directory-portal-webview", webViewState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_FILE) return;
        // A cancelled pick or a missing data URI yields null, which tells the page no file was
        // chosen.
        final Uri result = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (fileCallback != null) {
            fileCallback.onReceiveValue(result == null ? null : new Uri[]{result});
        }
        // Clearing after delivery keeps onDestroy or a later chooser from answering the same
        // callback twice.
        fileCallback = null;
    }

    @Override
    public final void onBackPressed() {
        // Back walks the WebView history before leaving the activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onDestroy() {
        // Pending chooser and location prompts are answered as empty and denied before the WebView
        // is destroyed.
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
        }
        fileCallback = null;

        if (geoCallback != null) {
            geoCallback.invoke(geoOrigin, false, false);
        }
        geoCallback = null;
        geoOrigin = null;
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_GEO) return;

        // Either fine or coarse location being granted is enough.
        boolean granted = false;
        // An empty grantResults leaves granted false; for fine denied and coarse granted, {-1, 0}
        // stops at 0.
        for (final int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                granted = true;
                break;
            }
        }
        if (geoCallback != null) {
            geoCallback.invoke(geoOrigin, granted, false);
        }
        geoCallback = null;
        geoOrigin = null;
    }

    /**
     * Only scheme, host and effective port are compared, exactly as Uri returns them; any path on
     * the portal origin matches.
     */
    public final boolean isPortalUrl(final Uri url) {
        final Uri portal = Uri.parse(((MainActivity) this).portalUrl);
        return Objects.equals(url.getScheme(), portal.getScheme())
                && Objects.equals(url.getHost(), portal.getHost())
                && effectivePort(url) == effectivePort(portal);
    }

    public static int effectivePort(final Uri url) {
        return url.getPort() >= 0 ? url.getPort() : "https".equals(url.getScheme()) ? 443 : 80;
    }
}
