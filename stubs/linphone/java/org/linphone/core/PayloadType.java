// Stand-in for the SIP call engine (no device, no network), written from the app's callers.
package org.linphone.core;

/** A codec of the core's list; its enable flag is read with LinphoneCore.isPayloadTypeEnabled. */
public class PayloadType {
    /**
     * Holds only a codec's name, rate and enable flag. Nothing here encodes or decodes media,
     * unlike the real engine.
     */
    private final String mime;
    private final int rate;
    boolean enabled;

    PayloadType(String mime, int rate, boolean enabled) {
        this.mime = mime;
        this.rate = rate;
        this.enabled = enabled;
    }

    public String getMime() {
        return mime;
    }

    public int getRate() {
        return rate;
    }

    @Override
    public String toString() {
        return mime + "/" + rate;
    }
}
