package com.ixmevan.im;

import com.ixmevan.im.filter.PacketFilter;
import com.ixmevan.im.packet.IQ;
import com.ixmevan.im.packet.Packet;
import com.ixmevan.im.packet.PacketExtension;
import com.ixmevan.im.packet.PlainStreamElement;

/**
 * A Connection represents the communication channel between Ixmevan IM client and applications.
 */
public interface Connection {

    /**
     * Returns current number of milliseconds to wait for a response from the server.
     *
     * @return the number of milliseconds to wait for a response from the server.
     */
    long getPacketReplyTimeout();

    /**
     * Sets or updates the number of milliseconds to wait for a response from the servers.
     *
     * @param timeout milliseconds to use as server reply timeout.
     */
    void setPacketReplyTimeout(long timeout);

    /**
     * Returns the configuration used by this connection.
     *
     * @return the configuration used by this connection.
     */
    ConnectionConfig getConfig();

    /**
     * Returns the host name of the server.
     *
     * @return the server's host name.
     */
    String getHost();

    /**
     * Returns the port to connect to the server.
     *
     * @return the server's port.
     */
    int getPort();

    /**
     * Returns true if the connection is connected.
     *
     * @return true if the connection is connected.
     */
    boolean isConnected();

    /**
     * Returns true if the connection is authenticated.
     *
     * @return true if the connection is authenticated.
     */
    boolean isAuthenticated();

    /**
     * Sends the specified packet to the server.
     *
     * @param packet the packet to send.
     * @throws JIMException.NotConnectedException
     */
    void sendPacket(Packet packet) throws JIMException.NotConnectedException;

    /**
     * Sends a PlainStreamElement rather than a Packet; NotConnectedException is declared as for
     * sendPacket.
     */
    void send(PlainStreamElement element) throws JIMException.NotConnectedException;

    /**
     * Registers a module of IQ handlers on this connection; getModule looks one up by namespace.
     */
    void addModule(com.ixmevan.im.module.Module<IQ> module);

    com.ixmevan.im.module.Module<IQ> getModule(String namespace);

    int getConnectionCounter();

    /**
     * element and namespace together name a feature; getFeature returns it as the requested
     * PacketExtension type.
     */
    boolean hasFeature(String element, String namespace);

    <F extends PacketExtension> F getFeature(String element, String namespace);

    /**
     * Creates a collector for packetFilter and sends packetToSend in one call. May throw
     * NotConnectedException.
     */
    PacketCollector createPacketCollectorAndSend(PacketFilter packetFilter, Packet packetToSend)
            throws JIMException.NotConnectedException;

    PacketCollector createPacketCollector(PacketFilter packetFilter);

    /**
     * Counterpart to the two create methods.
     */
    void removePacketCollector(PacketCollector packetCollector);

}
