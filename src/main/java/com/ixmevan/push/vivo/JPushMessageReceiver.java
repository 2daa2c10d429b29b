package com.ixmevan.push.vivo;

import android.content.Context;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

/**
 * Every callback is empty, so pass-through messages, clicks and reg IDs delivered here are
 * ignored. The token is read in JPushVivoToken once turnOnPush reports its state.
 */
public class JPushMessageReceiver extends OpenClientPushMessageReceiver {

    /**
     * 收到透传消息时回调
     * @see com.vivo.push.sdk.OpenClientPushMessageReceiver
     * @param context 应用上下文
     * @param message 透传内容
     */
    @Override
    public void onTransmissionMessage(Context context, UnvarnishedMessage message) {}

    /**
     * 通知消息被点击时回调
     * @param context 应用上下文
     * @param msg 通知消息
     */
    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg) {}

    /**
     * 收到 pushToken 时回调此接口，token 值可以通过<code>getRegId</code>获取.
     * @param context 应用上下文
     * @param regId token 值
     */
    @Override
    public void onReceiveRegId(Context context, String regId) {}

}
