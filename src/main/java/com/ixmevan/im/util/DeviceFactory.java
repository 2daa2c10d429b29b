package com.ixmevan.im.util;

import android.content.Context;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * 设备信息
 */
public final class DeviceFactory {

    private DeviceFactory() {
    }

    /**
     * The token of an account in this app: the hex MD5 of the app's package name and the account.
     */
    public static String getAppidMD5(Context context, String account) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5")
                .digest((context.getPackageName() + ":" + account).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * The app's version name, or null when it can't be read.
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getBrandModel() {
        return Build.BRAND + " " + Build.MODEL;
    }

    public static String getOS() {
        return Build.VERSION.RELEASE;
    }
}
