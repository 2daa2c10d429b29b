/*
 * Holds the app version, device name and OS used to bind a device, and turns them into a map of
 * strings.
 */
package com.ixmevan.im;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 绑定设备所需要的数据
 */
public class BindDevice {

    private String appVersion;
    private String deviceName;
    private String os;

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOs() {
        return os;
    }

    /**
     * Keys are kept in the order os, version, name, and null fields are left out; with only os
     * set, the map has the single key os.
     */
    public Map<String, String> toMap() {
        Map<String, String> result = new LinkedHashMap<>();
        if (null != os) {
            result.put("os", os);
        }
        if (null != appVersion) {
            result.put("version", appVersion);
        }
        if (null != deviceName) {
            result.put("name", deviceName);
        }
        return result;
    }

}
