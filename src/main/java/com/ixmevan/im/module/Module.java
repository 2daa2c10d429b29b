package com.ixmevan.im.module;

import com.ixmevan.im.Connection;
import com.ixmevan.im.packet.IQ;

/**
 * 功能模块: handles the IQs whose child namespace is its own, on the connections it is added to.
 *
 * @param <T> the IQ it receives
 */
public interface Module<T extends IQ> {

    /**
     * Called when the module is added to a connection.
     */
    void activate(Connection connection);

    /**
     * The child namespace of the IQs this module handles.
     */
    String moduleNamespace();

    /**
     * An IQ of this module's namespace was received.
     */
    void connectionDidReceived(Connection connection, T packet);

    /**
     * The connection has logged in.
     */
    void connectionDidAuthenticate(Connection connection);
}
