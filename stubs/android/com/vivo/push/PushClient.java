/*
 * Stand-in for the vivo push SDK (push service not served here): turning push on reports state 0
 * and sets a reg id computed from the package name.
 */
package com.vivo.push;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushClient {
    private static PushClient instance;
    private final Context context;
    private String regId;

    private PushClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient(context);
        }
        return instance;
    }

    public void initialize() {
    }

    public void turnOnPush(IPushActionListener listener) {
        String seed = "vivo/" + context.getPackageName();
        regId = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        listener.onStateChanged(0);
    }

    public String getRegId() {
        return regId;
    }
}
