package com.ixmevan.im.provider;

import com.ixmevan.im.packet.Bind;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the bind result and the jid it carries.
 */
public class BindProvider extends IQProvider<Bind> {

    @Override
    public Bind parse(XmlPullParser parser) throws Exception {
        Bind bind = new Bind();
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() == XmlPullParser.START_TAG && "jid".equals(parser.getName())) {
                bind.setJid(parser.nextText());
            }
        }
        return bind;
    }
}
