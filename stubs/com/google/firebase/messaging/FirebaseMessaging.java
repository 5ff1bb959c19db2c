package com.google.firebase.messaging;

import android.util.Base64;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

/**
 * Stand-in for Firebase Cloud Messaging's client: its tokens come from Google's servers through
 * Play services, which can't be had here. The token is made on this device, at random, once for
 * the process.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Never fails in this stub, while the real token task can fail, for example when Play services
     * is unavailable.
     */
    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
        return new Task<>(token);
    }
}
