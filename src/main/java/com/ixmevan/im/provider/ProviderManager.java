/*
 * A process-wide registry of IQ providers, keyed by child element name and namespace together;
 * registering a second provider under the same pair replaces the first.
 */
package com.ixmevan.im.provider;

import com.ixmevan.im.xml.XmlUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The IQ providers, by child element name and namespace.
 */
public final class ProviderManager {

    /**
     * A concurrent map, so providers can be added and looked up from different threads without
     * extra locking.
     */
    private static final Map<String, IQProvider<?>> iqProviders = new ConcurrentHashMap<>();

    private ProviderManager() {
    }

    public static void addIQProvider(String elementName, String namespace, IQProvider<?> provider) {
        iqProviders.put(XmlUtils.generateKey(elementName, namespace), provider);
    }

    public static IQProvider<?> getIQProvider(String elementName, String namespace) {
        // Returns null when no provider is registered for the pair.
        return iqProviders.get(XmlUtils.generateKey(elementName, namespace));
    }
}
