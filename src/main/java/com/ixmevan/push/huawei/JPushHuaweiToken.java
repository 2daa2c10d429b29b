/*
 * Reads the Huawei app ID meta-data, written as "name=value", and keeps the part after "=". It
 * then requests an HMS token on a new thread. The token or the error goes to JPushToken under the
 * HUAWEI label. A missing or malformed entry posts a failure, and no request is made.
 */
package com.ixmevan.push.huawei;

import android.content.Context;

import com.ixmevan.push.JPushToken;
import com.ixmevan.push.JPushTokenCallback;
import com.huawei.hms.aaid.HmsInstanceId;

import java.util.Map;

public class JPushHuaweiToken {

    private String mAppId;
    private Context mContext;

    public JPushHuaweiToken(Context context, Map<String,String> configData){

        String valueAppId;
        valueAppId = configData.get(JPushToken.APP_NAME_HUAWEI_ID);
        if(valueAppId == null){
            JPushToken.postFailure(new Exception("can't find {" + JPushToken.APP_NAME_HUAWEI_ID + "}"));
            return;
        }
        // Example: "appid=12345" splits into ["appid","12345"], so mAppId is "12345". A value
        // without "=" yields one element and is rejected.
        String[] strAppId = valueAppId.split(JPushToken.APP_NAME_VALUE_SEPARATORS);
        if(strAppId.length < 2){
            JPushToken.postFailure(new Exception("Value format error"));
            return;
        }

        mAppId = strAppId[1];
        mContext = context;

        // getToken runs off the caller's thread, so the JPushToken callbacks arrive on this new
        // thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    String token = HmsInstanceId.getInstance(mContext).getToken(mAppId, "HCM");
                    JPushToken.postToken(JPushTokenCallback.HUAWEI,token);
                } catch (Exception e) {
                    JPushToken.postFailure(e);
                }
            }
        }.start();
    }

}
