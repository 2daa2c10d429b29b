/*
 * Stand-in for the OPPO (HeyTap) push SDK (push service not served here): register calls
 * onRegister(0, token) with a token computed from the app key, the app secret and the package name.
 */
package com.heytap.msp.push;

import android.content.Context;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HeytapPushManager {
    private static Context appContext;

    public static void init(Context context, boolean debug) {
        appContext = context.getApplicationContext();
    }

    public static boolean isSupportPush() {
        return appContext != null;
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        String seed = "oppo/" + appKey + "/" + appSecret + "/" + context.getPackageName();
        callback.onRegister(0, UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
    }

    public static void requestNotificationPermission() {
    }
}
