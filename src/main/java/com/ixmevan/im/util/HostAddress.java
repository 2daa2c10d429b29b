package com.ixmevan.im.util;

/**
 * A server address to try, with the exception that made it fail.
 */
public class HostAddress {

    private final String host;
    private final int port;
    private Exception exception;

    public HostAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * For example "'127.0.0.1:5222' failed because: java.net.ConnectException: Connection refused".
     */
    public String getErrorMessage() {
        return "'" + host + ":" + port + "' failed because: " + exception;
    }
}
