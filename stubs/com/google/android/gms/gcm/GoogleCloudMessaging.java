// Stand-in for Play services' GoogleCloudMessaging (push service registration): each registration
// hands out a new random registration id; no push service is reached.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();

    public static GoogleCloudMessaging getInstance(Context context) {
        return INSTANCE;
    }

    public String register(String senderId) throws IOException {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
