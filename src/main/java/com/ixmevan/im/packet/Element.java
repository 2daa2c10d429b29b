package com.ixmevan.im.packet;

/**
 * Anything written to the stream.
 */
public interface Element {

    CharSequence toXML();
}
