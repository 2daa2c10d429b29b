package com.ixmevan.im;

/**
 * connected comes before authenticated. disconnect, connectionFailed and connectionClosedOnError
 * each end the session.
 */
public interface ConnectionListener {

    /**
     * 连接到远程服务器成功后，可能没有对客户端进行身份验证，
     * 但是已经可以与服务器进行通信。
     *
     * @param connection 当前连接
     */
    void connected(final Connection connection);

    /**
     * 客户端已通过远程服务器的身份验证，并且可以与之通信。
     *
     * @param connection 当前连接
     */
    void authenticated(Connection connection);

    /**
     * 与远程服务器的连接丢失。
     */
    void disconnect();

    /**
     * The connection has failed to connect or to log in.
     *
     * @param e the connection failed exception.
     */
    void connectionFailed(Exception e);

    /**
     * The connection experienced an error that caused it to terminate.
     *
     * @param e the exception
     */
    void connectionClosedOnError(Exception e);

}
