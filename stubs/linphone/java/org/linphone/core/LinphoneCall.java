// Stand-in for the SIP call engine (no device, no network), written from the app's callers.
package org.linphone.core;

/** One call of the core: outgoing (LinphoneCore.invite) or incoming (LinphoneCore.receiveCall). */
public class LinphoneCall {
    /**
     * There are five states here, while Linphone's call states also include ringing, connected,
     * streams running, paused and more.
     */
    public enum State {
        IncomingReceived, OutgoingInit, CallEnd, Error, CallReleased
    }

    private final LinphoneAddress remote;
    State state;
    private boolean camera;
    LinphoneCallParams params = new LinphoneCallParams();
    int updates;

    LinphoneCall(LinphoneAddress remote, State state) {
        this.remote = remote;
        this.state = state;
    }

    public LinphoneAddress getRemoteAddress() {
        return remote;
    }

    public boolean cameraEnabled() {
        return camera;
    }

    public void enableCamera(boolean enabled) {
        camera = enabled;
    }

    public LinphoneCallParams getCurrentParamsCopy() {
        return params.copy();
    }

    /** Stand-in only: how many times LinphoneCore.updateCall renegotiated this call. */
    public int getUpdateCount() {
        return updates;
    }
}
