/*
 * Reads the MI app ID and app key meta-data, each written as "name=value", and keeps the part
 * after "=". It registers with MiPushClient only when running in the app's main process, and
 * otherwise posts a failure. The constructor only starts registration. The token arrives later
 * through JPushMessageReceiver.onCommandResult.
 */
package com.ixmevan.push.mi;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.ixmevan.push.JPushToken;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;
import java.util.Map;

public class JPushMIToken {

    public JPushMIToken(Context context, Map<String,String> configData){

        String valueAppId,valueAppKey;
        valueAppId = configData.get(JPushToken.APP_NAME_MI_ID);
        valueAppKey = configData.get(JPushToken.APP_NAME_MI_KEY);
        if(valueAppId == null || valueAppKey == null){
            JPushToken.postFailure(new Exception("can't find {" + JPushToken.APP_NAME_MI_ID + "} or {" + JPushToken.APP_NAME_MI_KEY + "}"));
            return;
        }
        // Same split rule as the Huawei fetcher: "id=123" gives "123". A value without "=" fails
        // the length check below.
        String[] strAppId = valueAppId.split(JPushToken.APP_NAME_VALUE_SEPARATORS);
        String[] strAppKey = valueAppKey.split(JPushToken.APP_NAME_VALUE_SEPARATORS);
        if(strAppId.length < 2 || strAppKey.length < 2){
            JPushToken.postFailure(new Exception("Value format error"));
            return;
        }
        String appId = strAppId[1];
        String appKey = strAppKey[1];


        if (shouldInit(context)) {
            MiPushClient.registerPush(context, appId, appKey);
        } else {
            JPushToken.postFailure(new Exception("Unable to complete initialization"));
        }

    }

    // only register from the app's main process
    private boolean shouldInit(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        // With no ActivityManager, the process is treated as not the main one.
        if(am == null){
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getApplicationInfo().processName;
        int myPid = Process.myPid();
        // Needs an entry with this pid whose name equals the app's main process name. A secondary
        // process named like "<package>:remote" never matches.
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

}
