/*
 * Stand-in for the Xiaomi Mi Push SDK (push service not served here): the app's receiver, which
 * turns a command broadcast into a MiPushCommandMessage for onCommandResult and
 * onReceiveRegisterResult.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MiPushCommandMessage message = new MiPushCommandMessage(intent);
        onCommandResult(context, message);
        if ("register".equals(message.getCommand())) {
            onReceiveRegisterResult(context, message);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
