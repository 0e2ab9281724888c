/*
 * Turns the system-bar insets into view padding so portal content is not drawn under the status or
 * navigation bars.
 */
package app.portal;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/** Pads the portal view around Android 15+ edge-to-edge system bars. */
public final class SystemBarsPaddingListener implements View.OnApplyWindowInsetsListener {
    @Override
    public WindowInsets onApplyWindowInsets(final View view, final WindowInsets insets) {
        final Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        // Returns the insets unchanged rather than consumed.
        return insets;
    }
}
