/*
 * Produces the fixed header that opens the client's XML stream, with the client namespace as
 * default.
 */
package com.ixmevan.im.packet;

/**
 * 打开IM网络流: the client's stream header.
 */
public class StreamOpen implements PlainStreamElement {

    public static final String CLIENT_NAMESPACE = "tenschat:client";

    @Override
    public CharSequence toXML() {
        // The start tag is left open (it ends with ">", not "/>"), so the elements written after
        // it nest inside it.
        return "<stream:stream xmlns=\"" + CLIENT_NAMESPACE
                + "\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">";
    }
}
