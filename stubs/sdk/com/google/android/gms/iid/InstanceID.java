package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Play services' InstanceID (the push service can't be reached here): the app
 * instance has one random push token.
 */
public class InstanceID {
    private static final InstanceID INSTANCE = new InstanceID();
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static InstanceID getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * The arguments are ignored, so every sender and scope gets the same token; InstanceID gives a
     * token per sender and scope.
     */
    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        return token;
    }
}
