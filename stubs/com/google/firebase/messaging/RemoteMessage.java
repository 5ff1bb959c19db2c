package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (Google Play services can't be had
 * here): a push made from its data map.
 */
public class RemoteMessage {
    private final Map<String, String> data;

    /**
     * The real RemoteMessage is built from a Bundle or its Builder.
     */
    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }
}
