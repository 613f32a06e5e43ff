// Stand-in for the push-messaging service (no cloud), written from the app's callers.
package com.google.firebase;

import android.content.Context;

/** Holds the app's Context, given once at the app's start by initializeApp. */
public final class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** Keeps the application context; a later call replaces it. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext();
        // A second call makes a new app here, while Firebase returns the default app it already
        // has.
        instance = new FirebaseApp(app != null ? app : context);
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseApp is not initialized: call FirebaseApp.initializeApp(Context) first");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
