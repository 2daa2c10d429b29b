package com.ixmevan.im.packet;

import com.ixmevan.im.xml.XmlUtils;

/**
 * 消息包. The type is a string: chat, receipt, notification or groupchat.
 */
public class Message extends Packet {

    private String type;
    private String body;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * The user part of the from address: "alice@ixmevan/mobile" and "alice" both give "alice".
     */
    public String getFromUsername() {
        String from = getFrom();
        if (from == null) {
            return null;
        }
        int end = from.indexOf('@');
        if (end < 0) {
            end = from.indexOf('/');
        }
        return end < 0 ? from : from.substring(0, end);
    }

    @Override
    public CharSequence toXML() {
        StringBuilder builder = new StringBuilder("<message");
        XmlUtils.attribute(builder, "type", type);
        appendCommonAttributes(builder);
        if (body == null) {
            return builder.append("/>");
        }
        builder.append('>');
        XmlUtils.element(builder, "body", body);
        return builder.append("</message>");
    }
}
