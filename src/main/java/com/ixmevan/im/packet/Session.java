package com.ixmevan.im.packet;

/**
 * 会话建立: asked for after binding when the server offers it.
 */
public class Session extends IQ {

    public static final String ELEMENT = "session";
    public static final String NAMESPACE = "tsc:ietf:params:xml:ns:xmpp-session";

    public Session() {
        super(ELEMENT, NAMESPACE);
        setType(Type.set);
    }

    /**
     * The stream feature that offers a session.
     */
    public static final class Feature implements PacketExtension {
        public static final Feature INSTANCE = new Feature();

        private Feature() {
        }

        @Override
        public String getElementName() {
            return ELEMENT;
        }

        @Override
        public String getNamespace() {
            return NAMESPACE;
        }
    }
}
