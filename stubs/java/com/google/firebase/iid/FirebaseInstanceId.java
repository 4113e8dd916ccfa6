// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid), the push service's device identity;
// Google's push servers cannot be reached here. The token is made on the device: random, kept for the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        // Never null here, whereas Firebase's getToken returns null until a token has been
        // fetched.
        return token;
    }
}
