/*
 * Callback for JPushToken: meta-data entries, tokens with device label and version, and failures.
 */
package com.ixmevan.push;

public interface JPushTokenCallback {

    /**
     * Labels passed as the device argument of onSuccess.
     */
    String HUAWEI = "HUAWEI";
    String MI = "MI";
    String OPPO = "OPPO";
    String UNKNOWN = "UNKNOWN";
    String VIVO = "VIVO";

    void onMetaData(String key,String value);
    void onSuccess(String device , String version ,String token , boolean isNewToken);
    void onFailure(Exception exception);
}
