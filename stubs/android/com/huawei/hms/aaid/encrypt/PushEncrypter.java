/*
 * Stand-in for the Huawei HMS push SDK (not served here): AES-GCM with a random key kept in the
 * app's private preferences; the text is Base64 of IV + cipher text.
 */
package com.huawei.hms.aaid.encrypt;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PushEncrypter {
    private static final String KEY_FILE = "push_encrypter";
    private static final int IV_LENGTH = 12;

    public static String encrypter(Context context, String plain) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(context), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypter(Context context, String encrypted) throws GeneralSecurityException {
        byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(context), new GCMParameterSpec(128, in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static synchronized SecretKey key(Context context) throws GeneralSecurityException {
        SharedPreferences preferences = context.getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE);
        String stored = preferences.getString("key", null);
        if (stored == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            stored = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            preferences.edit().putString("key", stored).commit();
        }
        return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
    }
}
