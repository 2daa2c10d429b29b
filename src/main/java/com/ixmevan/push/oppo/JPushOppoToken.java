/*
 * Registers the device with the HeytapPushManager push service from within the constructor and
 * reports through JPushToken. A token is posted with the JPushTokenCallback.OPPO tag on
 * registration. postFailure is called when the key or secret is missing, badly formatted, or a
 * call throws. Both meta values must split into at least two parts, and the second part is the one
 * used.
 */
package com.ixmevan.push.oppo;

import android.content.Context;

import com.ixmevan.push.JPushToken;
import com.ixmevan.push.JPushTokenCallback;
import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.Map;

/**
 * 获取OPPO手机推送Token
 */
public class JPushOppoToken {
    public JPushOppoToken(Context context, Map<String,String> meta) {
        String appKey = meta.get(JPushToken.APP_NAME_OPPO_KEY);
        String appSecret = meta.get(JPushToken.APP_NAME_SECRET_KEY);
        if (appKey == null || appSecret == null){
            JPushToken.postFailure(new Exception("can't find {com.oppo.push.app.key} or {com.oppo.push.app.secret}"));
            return ;
        }
        // 解析配置读取
        String[] splitKey = appKey.split(JPushToken.APP_NAME_VALUE_SEPARATORS);
        String[] splitSecret = appSecret.split(JPushToken.APP_NAME_VALUE_SEPARATORS);
        if (splitKey.length < 2 || splitSecret.length < 2){
            JPushToken.postFailure(new Exception("Value format error"));
            return ;
        }
        // Only index 1 is kept, so a value that splits into "a", "b" and "c" uses "b" and ignores
        // the rest.
        appKey = splitKey[1];
        appSecret = splitSecret[1];
        try {
            // 初始化OPPO
            HeytapPushManager.init(context, true);
            // When the device does not support this push service, neither a token nor a failure is
            // posted.
            if (HeytapPushManager.isSupportPush()) {
                HeytapPushManager.register(context, appKey, appSecret, new ICallBackResultService() {
                    @Override
                    public void onRegister(int responseCode, String registerID) {
                        // The token registerID is posted whatever the responseCode is.
                        JPushToken.postToken(JPushTokenCallback.OPPO, registerID);
                    }
                    @Override
                    public void onUnRegister(int responseCode) {

                    }
                    @Override
                    public void onSetPushTime(int responseCode, String pushTime) {

                    }
                    @Override
                    public void onGetPushStatus(int responseCode, int status) {

                    }
                    @Override
                    public void onGetNotificationStatus(int responseCode, int status) {

                    }
                });
                HeytapPushManager.requestNotificationPermission();
            }
        }catch (Exception e){
            JPushToken.postFailure(e);
        }
    }

}
