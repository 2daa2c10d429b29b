/*
 * Stand-in for the Huawei HMS SDK's logger (not served here): hands on to android.util.Log.
 */
package com.huawei.hms.support.log;

import android.util.Log;

public class HMSLog {
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
