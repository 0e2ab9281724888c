/*
 * The app's start: the portal activity with the deployment's portal URL and start path.
 */
package com.safecall.customer;

import app.portal.PortalActivity;

/** Launches the Directory portal; portalUrl and portalPath are where the portal is set. */
public class MainActivity extends PortalActivity {
    /** The portal's base URL, HTTP or HTTPS with a host. */
    public String portalUrl = "https://portal.example.com/";

    /** The start path appended to portalUrl, beginning with '/'. */
    public String portalPath = "/directory";
}
