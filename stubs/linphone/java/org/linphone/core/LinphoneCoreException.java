// Stand-in for the SIP call engine (no device, no network), written from the app's callers.
package org.linphone.core;

/** Thrown for text that is not a SIP address and for an unknown payload type. */
public class LinphoneCoreException extends Exception {
    /**
     * Linphone's exception can also take a cause.
     */
    public LinphoneCoreException(String message) {
        super(message);
    }
}
