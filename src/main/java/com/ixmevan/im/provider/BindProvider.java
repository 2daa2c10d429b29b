package com.ixmevan.im.provider;

import com.ixmevan.im.packet.Bind;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the bind result; the connection only waits for it.
 */
public class BindProvider extends IQProvider<Bind> {

    @Override
    public Bind parse(XmlPullParser parser) throws Exception {
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            // skip the content
        }
        return new Bind();
    }
}
