/*
 * Stand-in for Firebase Instance ID, which no package registry serves. The token is an id made
 * once per run.
 */
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Device token stand-in: one random id for the life of the process.
 */
public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
