package com.ixmevan.im.provider;

import com.ixmevan.im.packet.IQ;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the child element of a received IQ into its own IQ class.
 *
 * @param <I> the IQ it gives
 */
public abstract class IQProvider<I extends IQ> {

    /**
     * @param parser at the start tag of the child element; left at its end tag.
     */
    public abstract I parse(XmlPullParser parser) throws Exception;
}
