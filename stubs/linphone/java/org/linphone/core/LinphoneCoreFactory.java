// Stand-in for the SIP call engine (no device, no network), written from the app's callers.
package org.linphone.core;

import android.content.Context;

/** Makes cores, addresses and auth infos. */
public class LinphoneCoreFactory {
    private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();

    public static LinphoneCoreFactory instance() {
        return INSTANCE;
    }

    /** A core whose accounts and settings are read from, and saved to, the Context's files folder. */
    public LinphoneCore createLinphoneCore(Context context) {
        return new LinphoneCore(context);
    }

    /** Parses sip:/sips: URIs (user, host, port, parameters such as ;transport=), optionally "Name" <uri>. */
    public LinphoneAddress createLinphoneAddress(String address) throws LinphoneCoreException {
        return new LinphoneAddress(address);
    }

    public LinphoneAuthInfo createAuthInfo(String username, String userId, String password, String ha1,
                                           String realm, String domain) {
        return new LinphoneAuthInfo(username, userId, password, ha1, realm, domain);
    }

    LinphoneAddress parse(String address) {
        try {
            return new LinphoneAddress(address);
        } catch (LinphoneCoreException e) {
            return null;
        }
    }
}
