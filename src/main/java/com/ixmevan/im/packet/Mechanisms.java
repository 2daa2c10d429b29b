/*
 * Holds the SASL mechanism names that the server lists in its stream features, under the standard
 * SASL namespace. The constructor keeps the given list itself rather than a copy.
 */
package com.ixmevan.im.packet;

import java.util.List;

/**
 * The stream feature that lists the SASL mechanisms the server offers.
 */
public class Mechanisms implements PacketExtension {

    public static final String ELEMENT = "mechanisms";
    public static final String NAMESPACE = "urn:ietf:params:xml:ns:xmpp-sasl";

    private final List<String> mechanisms;

    public Mechanisms(List<String> mechanisms) {
        this.mechanisms = mechanisms;
    }

    public List<String> getMechanisms() {
        return mechanisms;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }
}
