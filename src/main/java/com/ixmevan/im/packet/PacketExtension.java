package com.ixmevan.im.packet;

/**
 * An element known by its name and namespace, such as a stream feature.
 */
public interface PacketExtension {

    String getElementName();

    String getNamespace();
}
