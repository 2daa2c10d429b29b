/*
 * HMS message service that forwards tokens pushed by HMS to JPushToken under the HUAWEI label, and
 * token errors as failures.
 */
package com.ixmevan.push.huawei;

import android.os.Bundle;

import com.ixmevan.push.JPushToken;
import com.ixmevan.push.JPushTokenCallback;
import com.huawei.hms.push.HmsMessageService;

public class JPushMessageService extends HmsMessageService {

    // 当系统收到Token时，会调用这个接口
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Covers tokens that HMS delivers later or refreshes, besides the one JPushHuaweiToken
        // requests directly.
        JPushToken.postToken(JPushTokenCallback.HUAWEI,token);
    }

    /**
     * Token errors are printed and posted as a failure.
     */
    @Override
    public void onTokenError(Exception e, Bundle bundle) {
        e.printStackTrace();
        JPushToken.postFailure(e);
    }



}
