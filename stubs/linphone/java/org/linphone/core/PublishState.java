// Stand-in for the SIP call engine (no device, no network), written from the app's callers.
package org.linphone.core;

/** The state of a SIP PUBLISH; only named in a listener signature. */
public enum PublishState {
    None, Progress, Ok, Error, Expiring, Cleared
}
