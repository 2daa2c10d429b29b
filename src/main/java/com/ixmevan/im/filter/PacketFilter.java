/*
 * Predicate that decides whether a given packet is accepted.
 */
package com.ixmevan.im.filter;

import com.ixmevan.im.packet.Packet;

public interface PacketFilter {
	
	boolean accept(Packet packet);
}
