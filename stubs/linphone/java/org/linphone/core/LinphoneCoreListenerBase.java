// Stand-in for the SIP call engine (no device, no network), written from the app's callers.
package org.linphone.core;

/** Core events; every method is empty, for the app to override. */
public class LinphoneCoreListenerBase {
    /**
     * There are five events here, while Linphone's listener also has message, stats and other
     * callbacks.
     */
    public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
    }

    public void registrationState(LinphoneCore lc, LinphoneProxyConfig proxy, LinphoneCore.RegistrationState state, String message) {
    }

    public void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message) {
    }

    public void transferState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state) {
    }

    public void publishStateChanged(LinphoneCore lc, LinphoneEvent ev, PublishState state) {
    }
}
