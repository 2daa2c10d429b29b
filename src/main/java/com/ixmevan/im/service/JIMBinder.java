/*
 * Gives bound clients a handle onto the IM service. Each public call forwards to the JIMService it
 * was built with, and that service queues the connection work on its own looper thread. The
 * forwarding calls do nothing when no service is held.
 */
package com.ixmevan.im.service;

import android.os.Binder;
import android.os.Handler;

import com.ixmevan.im.module.Module;

import java.util.List;

public class JIMBinder extends Binder {
    private final JIMService service;

    JIMBinder(JIMService service) {
        this.service = service;
    }

    public void registerModule(List<Module> modules) {
        if (service == null)
            return;
        service.registerModule(modules);
    }

    public void connect() {
        if (service == null)
            return;
        service.connect();
    }

    public void connect(long delay) {
        if (service == null)
            return;
        service.connect(delay);
    }

    public void disconnect() {
        if (service == null)
            return;
        service.disconnect();
    }

    public void login(String username, String password, boolean secret) {
        if (service == null)
            return;
        service.login(username, password, secret);
    }

    /**
     * This call has no null check. It returns the service's looper Handler, which is null until
     * the service thread has started.
     */
    public Handler getHandler() {
        return service.getHandler();
    }
}
