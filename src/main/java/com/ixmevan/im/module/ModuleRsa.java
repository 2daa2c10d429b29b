package com.ixmevan.im.module;

import com.ixmevan.im.Connection;
import com.ixmevan.im.JIMException;
import com.ixmevan.im.account.AccountManager;
import com.ixmevan.im.packet.IQ;
import com.ixmevan.im.util.AccessBase64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 密码保护模块: after a login with a plain password it asks the server for its RSA public key,
 * and the stored account keeps only the password encrypted with it, marked secret. The server
 * accepts that secret form at the next login.
 */
public class ModuleRsa implements Module<IQ> {

    public static final String NAMESPACE = "tsc:rsa";

    private static final ModuleRsa instance = new ModuleRsa();

    public static ModuleRsa getInstance() {
        return instance;
    }

    private ModuleRsa() {
    }

    @Override
    public void activate(Connection connection) {
    }

    @Override
    public String moduleNamespace() {
        return NAMESPACE;
    }

    @Override
    public void connectionDidAuthenticate(Connection connection) {
        if (connection.getConfig().isSecret()) {
            return;
        }
        IQ request = new IQ("rsa", NAMESPACE);
        try {
            connection.sendPacket(request);
        } catch (JIMException.NotConnectedException e) {
            // asked again at the next login
        }
    }

    @Override
    public void connectionDidReceived(Connection connection, IQ packet) {
        String key = packet.getChildAttribute("key");
        String password = connection.getConfig().getPassword();
        if (packet.getType() != IQ.Type.result || key == null || password == null || connection.getConfig().isSecret()) {
            return;
        }
        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(AccessBase64.decode(key)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] secret = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            AccountManager.getInstance().setRsaPassword(AccessBase64.encodeToString(secret));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
