package com.ixmevan.push;

import java.lang.reflect.Method;

/**
 * Tells the ROM (the names JPushToken switches on) and its version from system properties.
 */
public class JDeviceUtil {

    private static final String[][] ROMS = {
            {"EMUI", "ro.build.version.emui"},
            {"MIUI", "ro.miui.ui.version.name"},
            {"VIVO", "ro.vivo.os.version"},
            {"OPPO", "ro.build.version.opporom"},
    };

    private JDeviceUtil(){
    }

    /** "EMUI", "MIUI", "VIVO", "OPPO", or "UNKNOWN" for any other ROM. */
    public static String getName(){
        for (String[] rom : ROMS){
            if (!getProperty(rom[1]).isEmpty()){
                return rom[0];
            }
        }
        return JPushTokenCallback.UNKNOWN;
    }

    /** The ROM's version property, or the Android release for other ROMs. */
    public static String getVersion(){
        for (String[] rom : ROMS){
            String value = getProperty(rom[1]);
            if (!value.isEmpty()){
                return value;
            }
        }
        return android.os.Build.VERSION.RELEASE;
    }

    // android.os.SystemProperties is a hidden API, so it is reached through reflection.
    private static String getProperty(String key){
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            String value = (String) get.invoke(null, key);
            return value == null ? "" : value;
        } catch (Exception e){
            return "";
        }
    }
}
