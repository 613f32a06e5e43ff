// Stand-in for the push-messaging service (no cloud), written from the app's callers.
package com.google.firebase.iid;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;

/** The app's instance id: a is the store, b the preferences whose a() gives the topic queue. */
public final class FirebaseInstanceId {
    public static i a;
    private static FirebaseInstanceId instance;

    public final j b;
    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
        b = new j(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /** The instance for the Context given to FirebaseApp.initializeApp (made again when that changes). */
    public static synchronized FirebaseInstanceId getInstance() {
        Context c = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.context != c) {
            instance = new FirebaseInstanceId(c);
            a = new i(instance.b);
        }
        return instance;
    }
}
