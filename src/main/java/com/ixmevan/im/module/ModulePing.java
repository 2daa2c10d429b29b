/*
 * Answers the server's keep-alive pings. A single shared instance is registered under the tsc:ping
 * namespace, and it turns each received get IQ into an empty result IQ sent back on the same
 * connection.
 */
package com.ixmevan.im.module;

import com.ixmevan.im.Connection;
import com.ixmevan.im.JIMException;
import com.ixmevan.im.packet.IQ;

/**
 * 心跳模块: answers the server's ping with a result of the same id.
 */
public class ModulePing implements Module<IQ> {

    public static final String NAMESPACE = "tsc:ping";

    private static final ModulePing instance = new ModulePing();

    public static ModulePing getInstance() {
        return instance;
    }

    private ModulePing() {
    }

    @Override
    public void activate(Connection connection) {
    }

    @Override
    public String moduleNamespace() {
        return NAMESPACE;
    }

    @Override
    public void connectionDidReceived(Connection connection, IQ packet) {
        // Only a get is a ping, so a result or error of this namespace gets no reply and an answer
        // is never answered in turn.
        if (packet.getType() != IQ.Type.get) {
            return;
        }
        IQ pong = new IQ();
        pong.setType(IQ.Type.result);
        // The reply reuses the ping's id, which is how the sender pairs it with its request.
        pong.setPacketID(packet.getPacketID());
        pong.setTo(packet.getFrom());
        try {
            connection.sendPacket(pong);
        } catch (JIMException.NotConnectedException e) {
            // the connection is gone, so is the ping
        }
    }

    @Override
    public void connectionDidAuthenticate(Connection connection) {
    }
}
