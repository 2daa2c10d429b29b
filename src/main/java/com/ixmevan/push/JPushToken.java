/*
 * A singleton collects the app's string meta-data, picks a vendor token fetcher by device name,
 * and relays tokens and errors to one registered callback. initService must run first: it stores
 * the callback, loads the meta-data into configData once, then constructs the fetcher for "EMUI",
 * "MIUI", "VIVO" or "OPPO". Fetchers and vendor services report back through the static postToken
 * and postFailure, which use the same singleton. Until a callback is set, their results are
 * dropped. postToken compares each token with the last one seen, to flag a change.
 */
package com.ixmevan.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ixmevan.push.huawei.JPushHuaweiToken;
import com.ixmevan.push.mi.JPushMIToken;
import com.ixmevan.push.oppo.JPushOppoToken;
import com.ixmevan.push.vivo.JPushVivoToken;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class JPushToken {

    /**
     * Zero-length array used only as the monitor for the double-checked lock in getInstance.
     */
    private static final byte[] LOCKER = new byte[0];
    private static JPushToken instance;
    /**
     * Set true by the constructor, so it turns true on the first getInstance and is never reset.
     */
    private static boolean initialized;
    /**
     * Manifest meta-data holding string values only, filled once by initService and passed as-is
     * to each vendor fetcher, which reads the key constants below.
     */
    private final Map<String,String> configData = new HashMap<String,String>();
    private final String deviceName;
    private final String version;
    private JPushTokenCallback pushTokenCallback;
    /**
     * Last token accepted by postToken, used to compute isNewToken.
     */
    private String oldToken = "";

    public static final String APP_NAME_HUAWEI_ID = "com.huawei.hms.client.appid";
    public static final String APP_NAME_MI_ID = "com.mi.push.app.id";
    public static final String APP_NAME_MI_KEY = "com.mi.push.app.key";
    public static final String APP_NAME_OPPO_KEY = "com.oppo.push.app.key";
    public static final String APP_NAME_SECRET_KEY = "com.oppo.push.app.secret";

    // meta-data values are written as "name=value"
    public static final String APP_NAME_VALUE_SEPARATORS = "=";

    public static JPushToken getInstance(){
        if(instance == null){
            synchronized (LOCKER) {
                if(instance == null){
                    instance = new JPushToken();
                }
            }
        }
        return instance;
    }

    private JPushToken(){
        deviceName = JDeviceUtil.getName();
        version = JDeviceUtil.getVersion();
        initialized = true;
    }

    public static boolean isInitialized(){
        return initialized;
    }

    /**
     * Both arguments must be non-null, or a failure is posted instead. Example: posting token A
     * twice reports isNewToken true the first time (A differs from the stored token) and false the
     * second.
     */
    public static void postToken(String device, String token){
        JPushToken jPushToken = getInstance();
        if(device != null && token != null){
            boolean isNewToken = !jPushToken.oldToken.equals(token);
            // Updated even when no callback is set, so a token posted before initService already
            // counts as seen.
            jPushToken.oldToken = token;
            if(jPushToken.pushTokenCallback != null){
                jPushToken.pushTokenCallback.onSuccess(device,jPushToken.version,token,isNewToken);
            }
        }else {
            if(jPushToken.pushTokenCallback != null){
                jPushToken.pushTokenCallback.onFailure(new Exception("device,token = null"));
            }
        }
    }

    public static void postFailure(Exception exception){
        JPushToken pushToken = getInstance();
        if(pushToken.pushTokenCallback != null){
            pushToken.pushTokenCallback.onFailure(exception);
        }
    }


    /**
     * A null context or callback returns silently, and no callback is told. Each call replaces the
     * callback, so later results go to the newest one.
     */
    public static void initService(Context context, JPushTokenCallback callback){
        if(context == null || callback == null){
            return;
        }
        JPushToken pushToken = getInstance();
        pushToken.pushTokenCallback = callback;
        // Meta-data is read only on the first successful load; later calls reuse configData.
        if(pushToken.configData.isEmpty()){
            try{
                ApplicationInfo appInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA);
                // With no meta-data in the manifest, metaData is null. The resulting exception
                // reaches onFailure, and the emptiness check below then reports a second failure.
                Set<String> keys = appInfo.metaData.keySet();
                for (String key : keys){
                    Object obj = appInfo.metaData.get(key);
                    // Non-string values such as numbers or booleans are skipped. Each string entry
                    // is stored and also echoed through onMetaData.
                    if(obj instanceof String){
                        String value = (String) obj;
                        pushToken.configData.put(key,value);
                        callback.onMetaData(key,value);
                    }
                }
            }catch (Exception e){
                callback.onFailure(e);
            }
        }
        if(pushToken.configData.isEmpty()){
            callback.onFailure(new Exception("No configuration parameters are available"));
            return;
        }

        // Each fetcher starts its own registration in its constructor, and the object is not kept.
        switch (pushToken.deviceName){
            case "EMUI": {
                new JPushHuaweiToken(context,pushToken.configData);
            }
            break;
            case "MIUI": {
                new JPushMIToken(context,pushToken.configData);
            }
            break;
            case "VIVO": {
                new JPushVivoToken(context,pushToken.configData);
            }
            break;
            case "OPPO": {
                new JPushOppoToken(context,pushToken.configData);
            }
            break;
            // Any other device name reports a failure, and no fetcher is started.
            default: callback.onFailure(new Exception("Other device not implemented"));break;
        }

    }



}
