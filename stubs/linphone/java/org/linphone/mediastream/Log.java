// Stand-in for the SIP call engine's logger (no device, no network), written from the app's callers.
package org.linphone.mediastream;

/** Joins its arguments with spaces and writes them to android.util.Log; a last Throwable is logged as such. */
public final class Log {
    private static final String TAG = "SipEngine";

    private Log() {
    }

    public static void d(Object... args) {
        android.util.Log.d(TAG, text(args), error(args));
    }

    public static void i(Object... args) {
        android.util.Log.i(TAG, text(args), error(args));
    }

    public static void w(Object... args) {
        android.util.Log.w(TAG, text(args), error(args));
    }

    public static void e(Object... args) {
        android.util.Log.e(TAG, text(args), error(args));
    }

    private static Throwable error(Object[] args) {
        return args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    }

    private static String text(Object[] args) {
        StringBuilder b = new StringBuilder();
        int n = error(args) == null ? args.length : args.length - 1;
        for (int i = 0; i < n; i++) {
            if (i > 0) b.append(' ');
            b.append(args[i]);
        }
        return b.toString();
    }
}
