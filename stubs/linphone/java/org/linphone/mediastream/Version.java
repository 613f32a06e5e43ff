// Stand-in for the SIP call engine's device checks (no device, no network), written from the app's callers.
package org.linphone.mediastream;

import android.os.Build;

/** Answers from the running Android version and processor count. */
public final class Version {
    private Version() {
    }

    public static boolean sdkStrictlyBelow(int sdk) {
        return Build.VERSION.SDK_INT < sdk;
    }

    /** More than one processor counts as a fast CPU. */
    public static boolean hasFastCpu() {
        return Runtime.getRuntime().availableProcessors() > 1;
    }
}
