// Stand-in for the push-messaging service (no cloud), written from the app's callers.
package com.google.firebase.messaging;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.regex.Pattern;

/** Topic messaging; the app queues topic subscriptions through b (see FirebaseInstanceId). */
public final class FirebaseMessaging {
    /** The allowed topic names. */
    public static final Pattern a = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    public final FirebaseInstanceId b;

    private FirebaseMessaging(FirebaseInstanceId instanceId) {
        b = instanceId;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseInstanceId.getInstance());
    }
}
