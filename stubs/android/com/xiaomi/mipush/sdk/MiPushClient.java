/*
 * Stand-in for the Xiaomi Mi Push SDK (push service not served here): registration answers with a
 * "register" command broadcast to the app's PushMessageReceiver, its token computed from the app
 * id, the app key and the package name.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

public class MiPushClient {
    static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    public static void registerPush(Context context, String appId, String appKey) {
        String seed = "mi/" + appId + "/" + appKey + "/" + context.getPackageName();
        ArrayList<String> arguments = new ArrayList<>();
        arguments.add(UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(MiPushCommandMessage.KEY_COMMAND, "register");
        intent.putExtra(MiPushCommandMessage.KEY_RESULT_CODE, 0L);
        intent.putStringArrayListExtra(MiPushCommandMessage.KEY_COMMAND_ARGUMENTS, arguments);
        context.sendBroadcast(intent);
    }
}
