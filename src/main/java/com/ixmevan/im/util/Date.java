package com.ixmevan.im.util;

/**
 * 时间
 */
public final class Date {

    private Date() {
    }

    /**
     * The current time in milliseconds.
     */
    public static long getTime() {
        return System.currentTimeMillis();
    }
}
