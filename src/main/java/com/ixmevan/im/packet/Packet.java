package com.ixmevan.im.packet;

import com.ixmevan.im.xml.XmlUtils;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 数据包: a stanza, with the id, addresses and error that every stanza may carry.
 */
public abstract class Packet implements Element {

    private static final String ID_PREFIX = UUID.randomUUID().toString().substring(0, 5) + "-";
    private static final AtomicLong ID_COUNTER = new AtomicLong();

    private String packetID = ID_PREFIX + ID_COUNTER.incrementAndGet();
    private String to;
    private String from;
    private ConditionError error;
    private boolean module;

    public String getPacketID() {
        return packetID;
    }

    public void setPacketID(String packetID) {
        this.packetID = packetID;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public ConditionError getError() {
        return error;
    }

    public void setError(ConditionError error) {
        this.error = error;
    }

    /**
     * True for a received IQ whose child namespace belongs to a module registered on the connection.
     */
    public boolean isModule() {
        return module;
    }

    public void setModule(boolean module) {
        this.module = module;
    }

    /**
     * Appends the id, to and from attributes that are set.
     */
    protected void appendCommonAttributes(StringBuilder builder) {
        XmlUtils.attribute(builder, "id", packetID);
        XmlUtils.attribute(builder, "to", to);
        XmlUtils.attribute(builder, "from", from);
    }
}
