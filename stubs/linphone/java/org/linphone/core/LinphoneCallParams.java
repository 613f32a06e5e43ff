// Stand-in for the SIP call engine (no device, no network), written from the app's callers.
package org.linphone.core;

/** The media parameters of a call. */
public class LinphoneCallParams {
    /**
     * Only the video flag is kept here, while Linphone's call params carry much more.
     */
    private boolean video;

    public LinphoneCallParams() {
    }

    public boolean getVideoEnabled() {
        return video;
    }

    public void setVideoEnabled(boolean enabled) {
        video = enabled;
    }

    LinphoneCallParams copy() {
        LinphoneCallParams p = new LinphoneCallParams();
        p.video = video;
        return p;
    }
}
