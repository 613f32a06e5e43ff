// Stand-in for the push-messaging service (no cloud), written from the app's callers.
package com.google.firebase.iid;

/**
 * The instance-id store. b.a is the app's default SharedPreferences
 * (PreferenceManager.getDefaultSharedPreferences), which holds the "topic_operaion_queue" key.
 */
public final class i {
    /** Guards a read-and-write of the queue. */
    public static final Object a = new Object();

    public final j b;

    i(j preferences) {
        b = preferences;
    }
}
