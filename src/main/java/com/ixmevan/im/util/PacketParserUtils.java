package com.ixmevan.im.util;

import android.util.Xml;

import com.ixmevan.im.Connection;
import com.ixmevan.im.packet.ConditionError;
import com.ixmevan.im.packet.IQ;
import com.ixmevan.im.packet.Message;
import com.ixmevan.im.packet.Packet;
import com.ixmevan.im.packet.StreamError;
import com.ixmevan.im.provider.IQProvider;
import com.ixmevan.im.provider.ProviderManager;
import com.ixmevan.im.sasl.SASLStreamElements;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 解析工具: each parse method starts at an element's start tag and leaves the parser at its end
 * tag.
 */
public final class PacketParserUtils {

    private PacketParserUtils() {
    }

    /**
     * A namespace-aware pull parser reading the stream.
     */
    public static XmlPullParser newXmppParser(Reader reader) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(reader);
        return parser;
    }

    /**
     * Parses a message or an iq; anything else gives null.
     */
    public static Packet parseStanza(XmlPullParser parser, Connection connection) throws Exception {
        switch (parser.getName()) {
            case "message":
                return parseMessage(parser);
            case "iq":
                return parseIQ(parser, connection);
            default:
                return null;
        }
    }

    private static void parseCommonAttributes(XmlPullParser parser, Packet packet) {
        packet.setPacketID(parser.getAttributeValue("", "id"));
        packet.setTo(parser.getAttributeValue("", "to"));
        packet.setFrom(parser.getAttributeValue("", "from"));
    }

    private static Message parseMessage(XmlPullParser parser) throws Exception {
        Message message = new Message();
        parseCommonAttributes(parser, message);
        message.setType(parser.getAttributeValue("", "type"));
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
                if ("body".equals(parser.getName())) {
                    message.setBody(parser.nextText());
                } else if ("error".equals(parser.getName())) {
                    message.setError(parseError(parser));
                }
            }
        }
        return message;
    }

    /**
     * The child is parsed by the provider registered for it; otherwise the IQ keeps the child's
     * name, namespace and attributes, and is marked a module packet when a module of the
     * connection has that namespace.
     */
    private static IQ parseIQ(XmlPullParser parser, Connection connection) throws Exception {
        String id = parser.getAttributeValue("", "id");
        String to = parser.getAttributeValue("", "to");
        String from = parser.getAttributeValue("", "from");
        IQ.Type type = IQ.Type.fromString(parser.getAttributeValue("", "type"));
        IQ iq = null;
        ConditionError error = null;
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() != XmlPullParser.START_TAG || parser.getDepth() != depth + 1) {
                continue;
            }
            String name = parser.getName();
            String namespace = parser.getNamespace();
            if ("error".equals(name)) {
                error = parseError(parser);
                continue;
            }
            IQProvider<?> provider = ProviderManager.getIQProvider(name, namespace);
            if (provider != null) {
                iq = provider.parse(parser);
            } else {
                iq = new IQ(name, namespace);
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    iq.setChildAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                iq.setModule(connection != null && connection.getModule(namespace) != null);
            }
        }
        if (iq == null) {
            iq = new IQ();
        }
        iq.setPacketID(id);
        iq.setTo(to);
        iq.setFrom(from);
        iq.setType(type);
        iq.setError(error);
        return iq;
    }

    private static ConditionError parseError(XmlPullParser parser) throws Exception {
        String type = parser.getAttributeValue("", "type");
        String condition = null;
        String text = null;
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if ("text".equals(parser.getName())) {
                    text = parser.nextText();
                } else {
                    condition = parser.getName();
                }
            }
        }
        return new ConditionError(type, condition, text);
    }

    public static StreamError parseStreamError(XmlPullParser parser) throws Exception {
        ConditionError error = parseError(parser);
        return new StreamError(StreamError.Condition.fromString(String.valueOf(error.getCondition())),
                error.getText());
    }

    public static SASLStreamElements.SASLFailure parseSASLFailure(XmlPullParser parser) throws Exception {
        ConditionError error = parseError(parser);
        return new SASLStreamElements.SASLFailure(error.getCondition(), error.getText());
    }

    /**
     * The names of the mechanism elements.
     */
    public static List<String> parseMechanisms(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<String> mechanisms = new ArrayList<>();
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() == XmlPullParser.START_TAG && "mechanism".equals(parser.getName())) {
                mechanisms.add(parser.nextText());
            }
        }
        return mechanisms;
    }
}
