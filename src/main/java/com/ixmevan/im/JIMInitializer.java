package com.ixmevan.im;

import com.ixmevan.im.java7.Java7Base64Encoder;
import com.ixmevan.im.provider.BindProvider;
import com.ixmevan.im.provider.ProviderManager;
import com.ixmevan.im.provider.SessionProvider;
import com.ixmevan.im.util.AccessBase64;

/**
 * IM 启动管理
 */
public final class JIMInitializer {
    
    // 版本号; not a constant expression, so reading it (JIMConfiguration.getVersion) runs the static block
    static final String IM_VERSION = String.valueOf("1.0.0");

    /**
     * Not instantiable. All work is in the static block, which runs once when the class is
     * initialised.
     */
    private JIMInitializer() {
    }

    static {
        // 设置 Base64 编码器
        AccessBase64.setEncoder(Java7Base64Encoder.getInstance());
        
        // 预先注册 IQ Provider
        ProviderManager.addIQProvider("bind", "tsc:ietf:params:xml:ns:xmpp-bind", new BindProvider());
        // Registered under the same element and namespace pairs that
        // bindResourceAndEstablishSession checks.
        ProviderManager.addIQProvider("session", "tsc:ietf:params:xml:ns:xmpp-session", new SessionProvider());
    }
}
