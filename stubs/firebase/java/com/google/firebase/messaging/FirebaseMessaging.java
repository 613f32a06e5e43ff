// Stand-in for the push-messaging service (no cloud), written from the app's callers.
package com.google.firebase.messaging;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.util.regex.Pattern;

/**
 * Topic messaging. A subscription is queued as "S!topic" at the end of the comma-separated
 * "topic_operaion_queue" in the app's default SharedPreferences, where the real service would send
 * it on; here the queue is logged and kept, and nothing is sent.
 */
public final class FirebaseMessaging {
    private static final String TOPICS_PREFIX = "/topics/";
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static final String QUEUE_KEY = "topic_operaion_queue";
    /** Guards a read-and-write of the queue, so concurrent subscriptions cannot overwrite each other. */
    private static final Object QUEUE_LOCK = new Object();

    private final SharedPreferences preferences;

    private FirebaseMessaging(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /** Works on the Context given to FirebaseApp.initializeApp. */
    public static FirebaseMessaging getInstance() {
        // Each call makes a new object here, while Firebase's getInstance returns one shared
        // instance.
        return new FirebaseMessaging(PreferenceManager.getDefaultSharedPreferences(
                FirebaseApp.getInstance().getApplicationContext()));
    }

    /** A leading "/topics/" is dropped; a name outside [a-zA-Z0-9-_.~%]{1,900} throws IllegalArgumentException. */
    public void subscribeToTopic(String topic) {
        if (topic != null && topic.startsWith(TOPICS_PREFIX)) {
            topic = topic.substring(TOPICS_PREFIX.length());
        }
        if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic
                    + " does not match the allowed format " + TOPIC_NAME.pattern());
        }
        String queue;
        synchronized (QUEUE_LOCK) {
            queue = preferences.getString(QUEUE_KEY, "") + ",S!" + topic;
            preferences.edit().putString(QUEUE_KEY, queue).apply();
        }
        Log.i("FirebaseStandIn", "topic queue kept (no cloud): " + queue);
    }
}
