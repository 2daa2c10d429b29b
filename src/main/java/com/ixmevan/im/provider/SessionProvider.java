package com.ixmevan.im.provider;

import com.ixmevan.im.packet.Session;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the session result, which has no content.
 */
public class SessionProvider extends IQProvider<Session> {

    @Override
    public Session parse(XmlPullParser parser) throws Exception {
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            // skip the content
        }
        return new Session();
    }
}
