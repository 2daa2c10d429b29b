/*
 * Runs the IM client as a sticky Android service that owns one TCP connection and a private looper
 * thread. The first start command launches the thread, which creates the Handler. If the static
 * connectionListener is set by then, the thread posts the building of the connection from the
 * config that listener returns. Bound clients reach registerModule, connect, login and disconnect
 * through the shared binder, and each is a no-op until the connection exists. Connect, login and
 * disconnect queue their connection calls on the looper thread.
 */
package com.ixmevan.im.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.ixmevan.im.ConnectionListener;
import com.ixmevan.im.module.Module;
import com.ixmevan.im.tcp.TCPConnection;
import com.ixmevan.im.tcp.TCPConnectionConfig;

import java.util.List;

public final class JIMService extends Service {
    private JIMBinder binder;
    protected TCPConnection connection;

    private Thread thread;
    private Handler handler;
    private boolean activeThread;
    /**
     * Static, so it must be assigned before the service's first start command; if it is still null
     * when the looper thread starts, only a message is printed and the connection is never built.
     */
    public static TCPConnectionListener connectionListener;
    private boolean initTcp;

    public interface TCPConnectionListener extends ConnectionListener {
        TCPConnectionConfig initConfig(JIMBinder binder);

        void initializedConnection();
    }

    /**
     * Creates the binder lazily so that onBind and onStartCommand hand out the same instance.
     */
    private JIMBinder getBinder() {
        if (binder == null)
            binder = new JIMBinder(this);
        return binder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getBinder();
        runningCommand();
        return START_STICKY;
    }

    private void runningCommand() {
        // Repeated start commands on this instance start the looper thread at most once.
        if (!activeThread) {
            activeThread = true;
            if (thread == null || !thread.isAlive()) {
                thread = new Thread(() -> {
                    Looper.prepare();
                    handler = new Handler();
                    if (connectionListener != null) {
                        initConnection();
                    } else
                        System.out.println("没有初始化监听对象");
                    Looper.loop();
                });
                thread.start();
            }
        }
    }

    private void initConnection() {
        // initTcp makes sure the connection is built and the listener registered only once.
        if (!initTcp && handler != null) {
            initTcp = true;
            // The connection is built on the looper thread. So whenever connection is non-null,
            // handler is non-null too.
            handler.post(() -> {
                if (connection == null)
                    connection = new TCPConnection(connectionListener.initConfig(getBinder()));
                connection.addConnectionListener(connectionListener);
                connectionListener.initializedConnection();
            });
        }
    }

    protected synchronized void registerModule(List<Module> modules) {
        if (connection == null || modules == null)
            return;
        try {
            // An exception from any module ends the loop, so later modules in the list are not
            // added and nothing is reported.
            for (Module module : modules) {
                connection.addModule(module);
            }
        } catch (Exception e) {
        }
    }

    protected synchronized void connect() {
        connect(0);
    }

    protected synchronized void connect(long delay) {
        if (connection == null)
            return;
        // Connection state is checked when the task runs, not when it is posted, so a connection
        // made in the meantime is not reconnected; failures go to the listener's connectionFailed.
        handler.postDelayed(() -> {
            if (connection.isConnected())
                return;
            try {
                connection.connect();
            } catch (Exception e) {
                if (connectionListener != null)
                    connectionListener.connectionFailed(e);
            }
        }, delay);
    }

    @Override
    public void onDestroy() {

    }

    protected Handler getHandler() {
        return handler;
    }

    public synchronized void disconnect() {
        if (handler == null || connection == null)
            return;
        handler.post(() -> {
            try {
                connection.disconnect();
            } catch (Exception e) {

            }
        });
    }

    protected synchronized void login(String username, String password, boolean secret) {
        if (handler == null || connection == null)
            return;
        // Credentials are written to the config on the caller's thread before the login task is
        // queued, so the posted login sees them.
        connection.getConfig().setUsername(username);
        connection.getConfig().setPassword(password);
        connection.getConfig().setSecret(secret);
        handler.post(() -> {
            try {
                connection.login();
            } catch (Exception e) {
                if (connectionListener != null)
                    connectionListener.connectionFailed(e);
            }
        });
    }
}
