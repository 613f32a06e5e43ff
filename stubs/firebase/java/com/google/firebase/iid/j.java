// Stand-in for the push-messaging service (no cloud), written from the app's callers.
package com.google.firebase.iid;

import android.content.SharedPreferences;

/** The preferences that hold the pending topic operations: a is the store, a() the queue. */
public final class j {
    public final SharedPreferences a;

    j(SharedPreferences preferences) {
        a = preferences;
    }

    /** The queue, "topic_operaion_queue": comma-separated entries such as "S!Android". */
    public String a() {
        return a.getString("topic_operaion_queue", "");
    }
}
