package com.ixmevan.im.tcp;

import com.ixmevan.im.ConnectionConfig;

/**
 * 基于TCP套接字的连接配置
 */
public class TCPConnectionConfig extends ConnectionConfig {

    public TCPConnectionConfig(String host, int port, String domain, String resource) {
        super(host, port, domain, resource);
    }
}
