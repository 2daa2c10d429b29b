package com.ixmevan.im.xml;

/**
 * XML 工具
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /**
     * The key of a stream feature: for example "bind" and "ns" give "bind#ns".
     */
    public static String generateKey(String element, String namespace) {
        return element + '#' + namespace;
    }

    /**
     * Escapes text for an element's content or an attribute value.
     */
    public static String escape(CharSequence text) {
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': builder.append("&lt;"); break;
                case '>': builder.append("&gt;"); break;
                case '&': builder.append("&amp;"); break;
                case '"': builder.append("&quot;"); break;
                case '\'': builder.append("&apos;"); break;
                default: builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Appends name="value" when the value is not null.
     */
    public static void attribute(StringBuilder builder, String name, String value) {
        if (value != null) {
            builder.append(' ').append(name).append("=\"").append(escape(value)).append('"');
        }
    }

    /**
     * Appends &lt;name&gt;text&lt;/name&gt; when the text is not null.
     */
    public static void element(StringBuilder builder, String name, String text) {
        if (text != null) {
            builder.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append('>');
        }
    }
}
