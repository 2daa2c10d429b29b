package com.ixmevan.im;

/**
 * JIM基本配置
 */
public class JIMConfiguration {

    /**
     * IM版本
     *
     * @return String
     */
    public static String getVersion() {
        return JIMInitializer.IM_VERSION;
    }

    /**
     * 默认数据包回复超时（毫秒）
     */
    private static final int defaultPacketReplyTimeout = 10000;

    /**
     * 获取数据包回复超时 - 默认10秒.
     *
     * @return int
     */
    public static int getDefaultPacketReplyTimeout() {
        return defaultPacketReplyTimeout;
    }


    /**
     * 默认 packetCollectorSize, 5000 包
     */
    private static final int packetCollectorSize = 5000;

    /**
     * 获取数据包收集器大小
     *
     * @return int
     */
    public static int getPacketCollectorSize() {
        return packetCollectorSize;
    }

}
