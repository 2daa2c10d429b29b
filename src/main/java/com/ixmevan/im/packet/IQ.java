package com.ixmevan.im.packet;

import com.ixmevan.im.xml.XmlUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求/应答包 (iq). It carries at most one child element, known by its name and namespace; a
 * received child that no provider parses keeps its attributes.
 */
public class IQ extends Packet {

    public enum Type {
        get, set, result, error;

        /**
         * A missing or unknown type reads as get.
         */
        public static Type fromString(String name) {
            try {
                return valueOf(name);
            } catch (Exception e) {
                return get;
            }
        }
    }

    private Type type = Type.get;
    private final String childElementName;
    private final String childElementNamespace;
    private final Map<String, String> childAttributes = new LinkedHashMap<>();

    /**
     * An IQ without a child element, such as a plain result.
     */
    public IQ() {
        this(null, null);
    }

    public IQ(String childElementName, String childElementNamespace) {
        this.childElementName = childElementName;
        this.childElementNamespace = childElementNamespace;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getChildElementNamespace() {
        return childElementNamespace;
    }

    public String getChildAttribute(String name) {
        return childAttributes.get(name);
    }

    public void setChildAttribute(String name, String value) {
        childAttributes.put(name, value);
    }

    /**
     * The child element, or null when there is none. Subclasses with content override this.
     */
    public CharSequence getChildElementXML() {
        if (childElementName == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder("<").append(childElementName);
        XmlUtils.attribute(builder, "xmlns", childElementNamespace);
        for (Map.Entry<String, String> entry : childAttributes.entrySet()) {
            XmlUtils.attribute(builder, entry.getKey(), entry.getValue());
        }
        return builder.append("/>");
    }

    @Override
    public CharSequence toXML() {
        StringBuilder builder = new StringBuilder("<iq");
        XmlUtils.attribute(builder, "type", type.name());
        appendCommonAttributes(builder);
        CharSequence child = getChildElementXML();
        if (child == null) {
            return builder.append("/>");
        }
        return builder.append('>').append(child).append("</iq>");
    }
}
