package com.ixmevan.im.filter;

import com.ixmevan.im.packet.Packet;

/**
 * Accepts the packets whose id equals the given packet's id, such as the reply to a request.
 */
public class PacketIDFilter implements PacketFilter {

    private final String packetID;

    public PacketIDFilter(Packet packet) {
        this.packetID = packet.getPacketID();
    }

    @Override
    public boolean accept(Packet packet) {
        return packetID != null && packetID.equals(packet.getPacketID());
    }
}
