package com.ixmevan.im.packet;

/**
 * A stream element that is not a stanza, such as the stream open or the SASL elements.
 */
public interface PlainStreamElement extends Element {
}
