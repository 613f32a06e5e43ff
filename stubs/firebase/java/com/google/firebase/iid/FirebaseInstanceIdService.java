// Stand-in for the push-messaging service (no cloud), written from the app's callers.
package com.google.firebase.iid;

import android.util.Log;

/** Where the real service would send the topic queue on: here the queue is logged and left as it is. */
public final class FirebaseInstanceIdService {
    private FirebaseInstanceIdService() {
    }

    public static void a(String queue) {
        Log.i("FirebaseStandIn", "topic queue kept (no cloud): " + queue);
    }
}
