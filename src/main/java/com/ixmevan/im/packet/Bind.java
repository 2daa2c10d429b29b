/*
 * Builds the set IQ that binds a resource after login. newSet copies the resource, token and
 * optional device map from a ConnectionConfig, and getChildElementXML writes them inside a bind
 * element of the tsc bind namespace. The nested Feature is the stream feature that names the same
 * element and namespace.
 */
package com.ixmevan.im.packet;

import com.ixmevan.im.BindDevice;
import com.ixmevan.im.ConnectionConfig;
import com.ixmevan.im.xml.XmlUtils;

import java.util.Map;

/**
 * 资源绑定: binds the resource with the account's token and device.
 */
public class Bind extends IQ {

    public static final String ELEMENT = "bind";
    public static final String NAMESPACE = "tsc:ietf:params:xml:ns:xmpp-bind";

    private String resource;
    private String token;
    private Map<String, String> device;

    public Bind() {
        super(ELEMENT, NAMESPACE);
    }

    /**
     * Takes the config's values at call time, so a later setServer or setToken on the config does
     * not change a Bind already built.
     */
    public static Bind newSet(ConnectionConfig config) {
        Bind bind = new Bind();
        bind.setType(Type.set);
        bind.resource = config.getResource();
        bind.token = config.getToken();
        BindDevice bindDevice = config.getBindDevice();
        // Without a bind device, device stays null and no device element is written.
        if (bindDevice != null) {
            bind.device = bindDevice.toMap();
        }
        return bind;
    }

    @Override
    public CharSequence getChildElementXML() {
        StringBuilder builder = new StringBuilder("<bind xmlns=\"" + NAMESPACE + "\">");
        XmlUtils.element(builder, "resource", resource);
        XmlUtils.element(builder, "token", token);
        // Each map entry becomes one child element of device, named by its key, in the map's own
        // iteration order.
        if (device != null) {
            builder.append("<device>");
            for (Map.Entry<String, String> entry : device.entrySet()) {
                XmlUtils.element(builder, entry.getKey(), entry.getValue());
            }
            builder.append("</device>");
        }
        return builder.append("</bind>");
    }

    /**
     * The stream feature that offers binding.
     */
    public static final class Feature implements PacketExtension {
        /**
         * One shared instance serves, since the feature holds no state of its own and the
         * constructor is private.
         */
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
