/*
 * Stand-in for the Huawei HMS push SDK (push service not served here): hands out a token computed
 * from the app id and the package name.
 */
package com.huawei.hms.aaid;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public String getToken(String appId, String scope) {
        String seed = "hms/" + appId + "/" + scope + "/" + context.getPackageName();
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
