/*
 * Key-value store over the preferences file "proxy_settings_info", kept as one process-wide
 * instance, with plain and encrypted string reads and writes. getInstance must run before
 * getSecureData or saveSecureData, because those pass the static appContext it sets to
 * PushEncrypter. Every method rejects a null or empty key first: reads return "" and writes or
 * deletes return false.
 */
package com.huawei.hms.push.plugin.base.prefs;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.aaid.encrypt.PushEncrypter;
import com.huawei.hms.aaid.utils.PushPreferences;
import com.huawei.hms.support.log.HMSLog;

public final class ProxySettingsSp extends PushPreferences {
    public static final String TAG;

    public static Context appContext;

    public static ProxySettingsSp instance;

    public ProxySettingsSp(Context context) {
        super(context,"proxy_settings_info");
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. Later calls ignore
     * their context argument and return the cached object.
     */
    public static synchronized ProxySettingsSp getInstance(Context context) {
        if (instance == null) {
            appContext = context.getApplicationContext();
            instance = new ProxySettingsSp(context.getApplicationContext());
        }
        return instance;
    }

    public boolean delete(String spKey) {
        if (TextUtils.isEmpty(spKey)) {
            return false;
        }
        return removeKey(spKey);
    }

    public String get(String spKey) {
        if (TextUtils.isEmpty(spKey)) {
            return "";
        }
        return getString(spKey);
    }

    /**
     * Decrypts the stored value. Any exception from reading or decrypting is logged and returns
     * "", so callers see the same result as for an empty value.
     */
    public String getSecureData(String spKey) {
        if (TextUtils.isEmpty(spKey)) {
            return "";
        }
        try {
            return PushEncrypter.decrypter(appContext, getString(spKey));
        } catch (Exception e) {
            HMSLog.e(TAG, "getSecureData" + e.getMessage());
            return "";
        }

    }

    public boolean save(String spKey, String spValue) {
        if (TextUtils.isEmpty(spKey)) {
            return false;
        }
        return saveString(spKey, spValue);
    }

    /**
     * Encrypts before storing. If encryption throws, the error is logged and false is returned
     * without writing.
     */
    public boolean saveSecureData(String spKey, String value) {
        if (TextUtils.isEmpty(spKey)) {
            return false;
        }

        try {
            return saveString(spKey, PushEncrypter.encrypter(appContext, value));
        } catch (Exception e) {
            HMSLog.e(TAG, "saveSecureData" + e.getMessage());
        }
        return false;
    }

    static {
        TAG = "ProxySettingsSp";
    }
}
