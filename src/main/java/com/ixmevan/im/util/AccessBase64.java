package com.ixmevan.im.util;

/**
 * Base64 through the encoder that JIMInitializer sets.
 */
public final class AccessBase64 {

    private static Encoder encoder;

    private AccessBase64() {
    }

    public static void setEncoder(Encoder encoder) {
        AccessBase64.encoder = encoder;
    }

    public static String encodeToString(byte[] bytes) {
        return encoder.encodeToString(bytes);
    }

    public static byte[] decode(String base64) {
        return encoder.decode(base64);
    }

    public interface Encoder {
        byte[] decode(String base64Message);

        String encodeToString(byte[] bytes);

        String encodeToStringWithoutPadding(byte[] bytes);

        byte[] encode(byte[] bytes);
    }
}
