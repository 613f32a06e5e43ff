// Stand-in for the SIP call engine (no device, no network), written from the app's callers.
package org.linphone.core;

/** A SIP event; only named in a listener signature. */
public class LinphoneEvent {
}
