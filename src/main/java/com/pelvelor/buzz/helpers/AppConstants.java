/*
 * Holds values that screens share while the app runs, as static fields read and written directly
 * by any screen. Nothing here is saved, so every field returns to its starting value when the
 * process restarts.
 */
package com.pelvelor.buzz.helpers;

import android.widget.EditText;
import android.widget.TextView;

/**
 * Values shared between the screens while the app runs (not saved: saved settings are in AppPrefs).
 */
public final class AppConstants {
    /** The service code sent in the X-API-Key header. */
    public static String apiKey;
    /** The company name shown in Home's header. */
    public static String companyName = "";
    /** "Wi_Fi" or "3G", sent with the service-code request. */
    public static String networkType = "Wi_Fi";
    /** Home's balance label. */
    public static TextView balanceView;
    /** The contacts page's search field. */
    public static EditText searchInput;
    /**
     * A shared counter that starts at 0; it has no other starting value.
     */
    public static int retryCount;
    /** Set while an incoming call is being shown. */
    public static boolean isIncomingCall;

    /**
     * The private constructor means the class is only a holder for static fields and is never
     * instantiated.
     */
    private AppConstants() {
    }
}
