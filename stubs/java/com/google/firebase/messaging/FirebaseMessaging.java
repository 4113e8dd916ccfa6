// Stand-in for Firebase's FirebaseMessaging (com.google.firebase.messaging), the push service's topics;
// Google's push servers cannot be reached here. It records the topics subscribed to, in order.
package com.google.firebase.messaging;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    /**
     * FirebaseMessaging has no such method; it lets a caller see the topics in the order they were
     * first subscribed.
     */
    public synchronized List<String> getSubscribedTopics() {
        return new ArrayList<>(topics);
    }
}
