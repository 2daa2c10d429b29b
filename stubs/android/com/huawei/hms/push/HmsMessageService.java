/*
 * Stand-in for the Huawei HMS push SDK (push service not served here): the service the push
 * service calls with new tokens and token errors.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class HmsMessageService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onTokenError(Exception e, Bundle bundle) {
    }
}
