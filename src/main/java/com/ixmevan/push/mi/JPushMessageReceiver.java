/*
 * MiPush receiver that converts "register" command results into JPushToken token or failure posts.
 * The string form of each clicked or arrived notification goes into a public static field.
 * Pass-through messages and register results are left unhandled.
 */
package com.ixmevan.push.mi;

import android.content.Context;

import com.ixmevan.push.JPushToken;
import com.ixmevan.push.JPushTokenCallback;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class JPushMessageReceiver extends PushMessageReceiver {

    /**
     * Holds the text of the latest clicked or arrived notification, overwritten on each event.
     */
    public static String TestData = "";



    //接收小米消息
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        TestData = message.toString();
    }

    //通知消息
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        TestData = message.toString();
    }
    //命令消息回调
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        if("register".equals(command)){   //设备注册结果返回
            // Result code 0 means success, and the token is the first command argument. Missing
            // arguments give a null token, which postToken reports as a failure.
            if(message.getResultCode() == 0L){//注册成功
                List<String> commandArguments = message.getCommandArguments();
                String token = (commandArguments != null && commandArguments.size() > 0  ? commandArguments.get(0) : null);
                JPushToken.postToken(JPushTokenCallback.MI,token);
            }else {//注册失败
                // Non-zero result codes become a failure that carries the code.
                JPushToken.postFailure(new Exception("小米获取Token失败，errorCode = "+message.getResultCode()));
            }
        }

    }

    /**
     * Pass-through messages are ignored.
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {

    }

    /**
     * Left empty, because the registration result is handled only in onCommandResult.
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {

    }

}
