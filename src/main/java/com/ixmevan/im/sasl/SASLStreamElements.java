package com.ixmevan.im.sasl;

import com.ixmevan.im.packet.PlainStreamElement;
import com.ixmevan.im.xml.XmlUtils;

/**
 * The SASL elements of the stream, in namespace tsc:ietf:params:xml:ns:xmpp-sasl.
 */
public class SASLStreamElements {

    public static final String NAMESPACE = "tsc:ietf:params:xml:ns:xmpp-sasl";

    /**
     * Starts authentication with a mechanism and its first data.
     */
    public static class AuthMechanism implements PlainStreamElement {
        private final String mechanism;
        private final String data;

        public AuthMechanism(String mechanism, String data) {
            this.mechanism = mechanism;
            this.data = data;
        }

        @Override
        public CharSequence toXML() {
            StringBuilder builder = new StringBuilder("<auth");
            XmlUtils.attribute(builder, "xmlns", NAMESPACE);
            XmlUtils.attribute(builder, "mechanism", mechanism);
            return builder.append('>').append(XmlUtils.escape(data)).append("</auth>");
        }
    }

    /**
     * Answers a challenge.
     */
    public static class Response implements PlainStreamElement {
        private final String data;

        public Response(String data) {
            this.data = data;
        }

        @Override
        public CharSequence toXML() {
            return "<response xmlns=\"" + NAMESPACE + "\">" + XmlUtils.escape(data) + "</response>";
        }
    }

    /**
     * The server accepted the login; the data may be empty.
     */
    public static class Success {
        private final String data;

        public Success(String data) {
            this.data = data;
        }

        public String getData() {
            return data;
        }
    }

    /**
     * The server refused the login, with a condition such as not-authorized.
     */
    public static class SASLFailure {
        private final String condition;
        private final String text;

        public SASLFailure(String condition, String text) {
            this.condition = condition;
            this.text = text;
        }

        public String getSASLErrorString() {
            return condition;
        }

        @Override
        public String toString() {
            return condition + (text == null ? "" : " - " + text);
        }
    }
}
