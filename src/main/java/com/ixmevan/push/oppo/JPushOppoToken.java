package com.ixmevan.push.oppo;

import android.content.Context;

import com.ixmevan.push.JPushToken;
import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.Map;

/**
 * 获取OPPO手机推送Token
 */
public class JPushOppoToken {
    /**
     * Missing or badly formed settings are reported through JPushToken.postFailure and the
     * constructor returns early; it never throws.
     */
    public JPushOppoToken(Context context, Map<String,String> meta) {
        String appKey = meta.get("com.oppo.push.app.key");
        String appSecret = meta.get("com.oppo.push.app.secret");
        if (appKey == null || appSecret == null){
            JPushToken.postFailure(new Exception("can't find {com.oppo.push.app.key} or {com.oppo.push.app.secret}"));
            return ;
        }
        // 解析配置读取
        String[] splitKey = appKey.split("=");
        String[] splitSecret = appSecret.split("=");
        // Values must have the form "prefix=value". Only the text after the first '=' (up to any
        // second '=') is used, so "appkey=abc" gives "abc".
        if (splitKey.length < 2 || splitSecret.length < 2){
            JPushToken.postFailure(new Exception("Value format error"));
            return ;
        }
        appKey = splitKey[1];
        appSecret = splitSecret[1];
        try {
            // 初始化OPPO
            HeytapPushManager.init(context, true);
            // When push is not supported, neither a token nor a failure is posted.
            if (HeytapPushManager.isSupportPush()) {
                HeytapPushManager.register(context, appKey, appSecret, new ICallBackResultService() {
                    @Override
                    public void onRegister(int i, String s) {
                        // The token s is posted whatever the result code i is.
                        JPushToken.postToken("OPPO", s);
                    }
                    @Override
                    public void onUnRegister(int i) {

                    }
                    @Override
                    public void onSetPushTime(int i, String s) {

                    }
                    @Override
                    public void onGetPushStatus(int i, int i1) {

                    }
                    @Override
                    public void onGetNotificationStatus(int i, int i1) {

                    }
                });
                HeytapPushManager.requestNotificationPermission();
            }
        }catch (Exception e){
            JPushToken.postFailure(e);
        }
    }

}
