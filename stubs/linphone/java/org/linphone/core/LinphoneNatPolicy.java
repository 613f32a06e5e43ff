// Stand-in for the SIP call engine (no device, no network), written from the app's callers.
package org.linphone.core;

/** NAT traversal settings of a core. */
public class LinphoneNatPolicy {
    /**
     * Only stores the UPnP flag, and nothing here acts on it, unlike the real engine, which uses
     * it for NAT traversal.
     */
    private boolean upnp;

    LinphoneNatPolicy() {
    }

    public void enableUpnp(boolean enable) {
        upnp = enable;
    }
}
