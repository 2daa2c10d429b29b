/*
 * A process-wide singleton drives IM login as a state machine over the STATE_ constants. login or
 * autoLogin fills the shared account, sets STATE_CONNECTING and starts JIMService once through
 * initService. The service then calls back through the inner JIMConnectionListener, which sets the
 * state and calls runningHandler. runningHandler takes the next step for that state: connect,
 * authenticate, register modules, or handle a failure and schedule reconnects. Login listeners are
 * always called on the main thread. setAppHelper must come before login, because connecting, the
 * token and the network check all use the helper's context.
 */
package com.ixmevan.im;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.ixmevan.im.account.Account;
import com.ixmevan.im.account.AccountManager;
import com.ixmevan.im.packet.StreamError;
import com.ixmevan.im.sasl.SASLErrorException;
import com.ixmevan.im.service.JIMBinder;
import com.ixmevan.im.service.JIMHelper;
import com.ixmevan.im.service.JIMService;
import com.ixmevan.im.tcp.TCPConnectionConfig;
import com.ixmevan.im.util.DeviceFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppIxmevan {

    private static AppIxmevan instance;
    /**
     * Monitor for the double-checked creation in getInstance; the empty array is only a lock
     * object.
     */
    private static final byte[] LOCKER = new byte[0];

    /**
     * A copy-on-write list lets notifyLoginListener iterate over a snapshot, so a listener may add
     * or remove listeners inside its own callback.
     */
    private final List<JIMLoginListener> loginListeners = new CopyOnWriteArrayList<>();
    /**
     * Loaded once in the constructor and then changed in place by login. The same object is saved
     * through putAccount after a successful login.
     */
    private final Account account;
    private JIMHelper appHelper;
    private JIMBinder binder;
    /**
     * Created once in initConfig from the account; later logins only update its server and token.
     */
    private TCPConnectionConfig connectionConfig;
    private JIMException.LoginException loginException;
    private JIMConnectionListener connectionListener;
    /**
     * Reconnect attempts since the last successful login. reconnect does nothing while this is
     * zero or below, and STATE_LOGGED resets it to zero.
     */
    private int tryReconnectCounter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by initializedConnection. Until then startConnect just starts the service, and the
     * first connect step waits for that callback.
     */
    private boolean initializedService;
    /**
     * Once true, a failure that is neither SASL nor a conflict schedules a reconnect instead of
     * reporting loginFail.
     */
    private boolean firstLogged;//第一次登录成功时

    /**
     * 初始状态
     */
    public static final int STATE_DISCONNECTED = 1;

    /**
     * 连接中
     */
    public static final int STATE_CONNECTING = 2;

    /**
     * 已连接
     */
    public static final int STATE_CONNECTED = 3;

    /**
     * 已登录
     */
    public static final int STATE_LOGGED = 4;

    /**
     * 登录失败
     */
    public static final int STATE_FAILED = 5;

    /**
     * 尝试重新连接
     */
    public static final int STATE_RETRY = 6;

    private int state = STATE_DISCONNECTED;

    public static AppIxmevan getInstance() {
        if (instance == null) {
            synchronized (LOCKER) {
                if (instance == null) {
                    instance = new AppIxmevan();
                }
            }
        }
        return instance;
    }

    /**
     * Takes the account that AccountManager reports as logged in; autoLogin uses its isLoginValid
     * to decide whether to reconnect.
     */
    private AppIxmevan() {
        this.account = AccountManager.getInstance().loginAccount();
    }

    public int getState() {
        return state;
    }

    public Account getAccount() {
        return account;
    }

    public JIMException.LoginException getLoginException() {
        return loginException;
    }

    /**
     * 添加一个登录监听
     *
     * @param listener JIMLoginListener
     */
    public void addLoginListener(JIMLoginListener listener) {
        // Null and duplicate listeners are ignored, so each listener is called at most once per
        // event.
        if (listener != null && !loginListeners.contains(listener)) {
            loginListeners.add(listener);
        }
    }

    /**
     * 删除一个登录监听
     *
     * @param listener JIMLoginListener
     */
    public boolean removeLoginListener(JIMLoginListener listener) {
        if (listener != null) {
            return loginListeners.remove(listener);
        }
        return false;
    }


    /**
     * 通知登录监听
     *
     * @param methodType 方法类型
     */
    private void notifyLoginListener(int methodType) {
        notifyLoginListener(methodType, null);
    }

    /**
     * 通知登录监听，非主线程时切换到主线程回调
     */
    private void notifyLoginListener(int methodType, Object value) {
        // The thread is checked once. On the main thread every listener is called before this
        // returns; otherwise each call is posted separately to mainHandler and runs later.
        boolean isMain = isMainThread();
        for (JIMLoginListener listener : loginListeners) {
            if (isMain) {
                threadLoginListener(listener, methodType, value);
            } else {
                this.mainHandler.post(() -> threadLoginListener(listener, methodType, value));
            }
        }
    }

    /**
     * 回调单个登录监听
     *
     * @param listener   JIMLoginListener
     * @param methodType 方法类型
     */
    private void threadLoginListener(JIMLoginListener listener, int methodType, Object value) {
        // Maps a state code to a callback: CONNECTING gives logging, LOGGED gives loginSuccess
        // with the sysid and token, and FAILED gives loginFail only when value is a
        // LoginException. In that last case the exception is also kept for getLoginException. Any
        // other code is ignored.
        switch (methodType) {
            case STATE_CONNECTING://连接中
                listener.logging();
                break;
            case STATE_LOGGED://登录成功
                listener.loginSuccess(account.getSysid(), account.getToken());
                break;
            case STATE_FAILED://登录失败
                if (null != value && value instanceof JIMException.LoginException) {
                    loginException = (JIMException.LoginException) value;
                    listener.loginFail(loginException);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 自动登录
     *
     * @return boolean
     */
    public static boolean autoLogin() {
        // Returns true when the state is not DISCONNECTED, since another state means a login is
        // already under way. It also returns true after starting a connect for a valid stored
        // account. It returns false only when disconnected with an invalid account.
        AppIxmevan app = AppIxmevan.getInstance();
        if (app.state != STATE_DISCONNECTED) {
            return true;
        }
        if (app.account.isLoginValid()) {
            app.state = STATE_CONNECTING;
            app.notifyLoginListener(STATE_CONNECTING);
            app.startConnect();
            return true;
        }
        return false;
    }

    /**
     * IM登录
     *
     * @param host     域名
     * @param port     端口
     * @param domain   域
     * @param resource 资源
     * @param account  账号
     * @param password 密码
     */
    public static void login(String host, int port, String domain, String resource, String account, String password) {
        AppIxmevan app = AppIxmevan.getInstance();
        // A call while connecting, connected or retrying is dropped silently, with no listener
        // callback.
        if (app.state != STATE_DISCONNECTED) {
            return;
        }
        if (null == app.appHelper) {
            app.notifyLoginListener(STATE_FAILED,
                    new JIMException.LoginException(
                            "Cannot be appHelper null",
                            JIMLoginListener.IM_ERROR_PARAM)
            );
            return;
        }
        Account loginAccount = app.account;
        loginAccount.setHost(host);
        loginAccount.setPort(port);
        loginAccount.setDomain(domain);
        loginAccount.setAccount(account);
        loginAccount.setPassword(password);
        loginAccount.setResource(resource);
        // The token comes from getToken for this account name and is null if the helper's context
        // lookup throws.
        loginAccount.setToken(app.getToken(account));
        loginAccount.setSecret(false);
        // Checked only after every field is set, so a rejected login leaves the shared account
        // holding the new values.
        if (!loginAccount.isLoginValid()) {
            app.notifyLoginListener(STATE_FAILED,
                    new JIMException.LoginException(
                            "Login account info error",
                            JIMLoginListener.IM_ERROR_PARAM)
            );
            return;
        }
        // The connection keeps the config built at the first login; this login's values replace
        // its server, resource and token.
        if (null != app.connectionConfig) {
            app.connectionConfig.setServer(host, port, domain, resource);
            app.connectionConfig.setToken(loginAccount.getToken());
        }
        // The state is set before listeners hear CONNECTING, so a listener that calls login again
        // is turned away.
        app.state = STATE_CONNECTING;
        app.notifyLoginListener(STATE_CONNECTING);
        app.startConnect();
    }

    /**
     * The first call only starts the service, and the connect itself follows from
     * initializedConnection. Once the service is up, runningHandler runs at once and, in
     * STATE_CONNECTING, calls binder.connect. If the service cannot start, the state goes back to
     * DISCONNECTED and failure code 100 is reported.
     */
    private void startConnect() {
        if (initService()) {
            if (initializedService) {
                runningHandler();
            }
        } else {
            state = STATE_DISCONNECTED;
            notifyLoginListener(
                    STATE_FAILED,
                    new JIMException.LoginException(
                            "Unable to initialize service thread",
                            100)
            );
        }
    }

    /**
     * 判断是否在主线程
     *
     * @return boolean
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    private void runningHandler() {
        runningHandler(null);
    }

    /**
     * errorObject is read only in STATE_FAILED. Until initConfig has stored the binder, every
     * binder step here is skipped.
     */
    private void runningHandler(Object errorObject) {
        switch (this.state) {
            case STATE_DISCONNECTED:
                if (account.isLoginValid()) {
                    if (null != this.binder) {
                        // A dropped connection with valid credentials retries after 500 ms on the
                        // binder's handler.
                        this.binder.getHandler().postDelayed(this::tryReconnect, 500);
                    }
                }
                break;
            case STATE_CONNECTING:
                if (null != this.binder) {
                    this.binder.connect();
                }
                break;
            case STATE_CONNECTED:
                if (null != this.binder) {
                    this.binder.login(account.getAccount(), account.getPassword(), account.isSecret());
                }
                break;
            case STATE_LOGGED:
                //登录成功，重置重连计数
                this.firstLogged = true;
                this.tryReconnectCounter = 0;
                AccountManager.getInstance().putAccount(account);
                try {
                    // Any exception here, including one from a null helper, is swallowed, so
                    // module setup never blocks the success callback.
                    this.binder.registerModule(appHelper.initModule(account));
                } catch (Exception e) {
                    //don't care
                }
                // Once per login, whatever the number of listeners.
                if (null != appHelper) {
                    Messenger.getInstance().initLogin(appHelper.getContext(), account.getSysid());
                }
                notifyLoginListener(STATE_LOGGED);
                break;
            case STATE_FAILED:
                // The state is reset before any listener runs, so a failure callback may call
                // login again.
                this.state = STATE_DISCONNECTED;
                if (errorObject instanceof Exception) {
                    Exception exception = (Exception) errorObject;
                    if (exception instanceof SASLErrorException) {
                        // A SASL failure with the text not-authorized gives IM_ERROR_AUTH_FAILED;
                        // any other SASL text gives IM_ERROR_CONNECTION_FAILED. Either way the
                        // client logs out and does not reconnect.
                        String message = ((SASLErrorException) exception).getSASLFailure().getSASLErrorString();
                        int errorCode = JIMLoginListener.IM_ERROR_CONNECTION_FAILED;
                        if (null != message && message.equals("not-authorized")) {
                            errorCode = JIMLoginListener.IM_ERROR_AUTH_FAILED;
                        }
                        logout(null);
                        notifyLoginListener(STATE_FAILED, new JIMException.LoginException(exception.getMessage(), errorCode));
                        return;
                    }
                    if (exception instanceof PacketException.StreamErrorException) {
                        try {
                            StreamError streamError = ((PacketException.StreamErrorException) exception).getStreamError();
                            /*
                             * If the new connection causes the old connection to conflict,
                             * it will fail to log in. In order to avoid multiple online,
                             * the connection will be disconnected.
                             */
                            if (streamError.getCondition() == StreamError.Condition.conflict) {
                                // A conflict logs out and reports -20, with a default text when
                                // the server sends none. Other stream errors, or one without
                                // detail, go on as any other exception below.
                                String text = streamError.getDescriptiveText();
                                if (null == text) {
                                    text = "Login conflict";
                                }
                                logout(null);
                                notifyLoginListener(STATE_FAILED, new JIMException.LoginException(text, JIMLoginListener.IM_ERROR_CONFLICT_FAILED));
                                return;
                            }
                        } catch (Exception e) {
                            //don't care
                        }
                    }
                    // Other exceptions reconnect after 500 ms only after a past successful login;
                    // before that the failure is reported. A non-Exception errorObject only resets
                    // the state.
                    if (this.firstLogged) {
                        if (!account.isLoginValid() || null == binder) {
                            return;
                        }
                        binder.getHandler().postDelayed(this::tryReconnect, 500);
                    } else {
                        notifyLoginListener(STATE_FAILED, new JIMException.LoginException(exception.getMessage(), JIMLoginListener.IM_ERROR_CONNECTION_FAILED));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置自动登录加载器
     *
     * @param helper JIMHelper
     */
    public void setAppHelper(JIMHelper helper) {
        // Besides storing the helper, loads saved accounts from its context; a null helper only
        // clears the field.
        this.appHelper = helper;
        if (null != helper) {
            AccountManager.getInstance().loadAccount(helper.getContext());
        }
    }

    private synchronized boolean initService() {
        // A non-null listener marks the service as started, so the service is started only once.
        if (null != this.connectionListener) {
            return true;
        }
        try {
            connectionListener = new JIMConnectionListener();
            // Published through the static field before startService, so the service can reach
            // this instance's callbacks.
            JIMService.connectionListener = connectionListener;
            Context context = this.appHelper.getContext();
            Intent intent = new Intent(context, JIMService.class);
            context.startService(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True only when an active network exists and is available; no active network or any exception
     * gives false.
     */
    private boolean networkEnable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) this.appHelper.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
            if (activeNetInfo != null) {
                return activeNetInfo.isAvailable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reports IM_ERROR_NETWORK_FAILED once, then blocks the calling thread, polling every second,
     * until a network is available. It then reconnects with no delay.
     */
    private void waitingNetwork() {
        this.notifyLoginListener(STATE_FAILED, new JIMException.LoginException(
                "The current network is not available",
                JIMLoginListener.IM_ERROR_NETWORK_FAILED)
        );
        while (!networkEnable()) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                //don't care
            }
        }
        tryReconnectCounter++;
        reconnect(0);
    }

    /**
     * The counter sets the delay. For example, 0 becomes 1 and connects at once, and 1 becomes 2
     * and waits 5000 ms. Every later attempt also waits 5000 ms until a login resets the counter.
     */
    private void tryReconnect() {
        if (!networkEnable()) {
            waitingNetwork();
            return;
        }
        tryReconnectCounter++;
        long delay = 5000;
        if (tryReconnectCounter == 1) {
            delay = 0;
        }
        reconnect(delay);
    }

    /**
     * Sets STATE_RETRY, which runningHandler has no step for, so progress depends on the service's
     * next connected or failed callback.
     */
    private void reconnect(long delayTime) {
        if (tryReconnectCounter <= 0) {
            return;
        }
        if (null != this.binder) {
            notifyLoginListener(STATE_CONNECTING);
            this.state = STATE_RETRY;
            this.binder.connect(delayTime);
        }
    }

    /**
     * 安全退出
     *
     * @param action 安全退出回调
     */
    public static void logout(JIMLogoutListener action) {
        // When already disconnected with an invalid account, this only calls logoutFail. Otherwise
        // the teardown is posted to the main thread and runs after this returns.
        final AppIxmevan app = AppIxmevan.getInstance();
        if (app.state == STATE_DISCONNECTED && !app.account.isLoginValid()) {
            if (null != action) {
                action.logoutFail(new Exception("Server not connected"));
            }
            return;
        }
        try {
            app.mainHandler.post(() -> {
                app.state = STATE_DISCONNECTED;
                try {
                    JIMBinder binder = app.binder;
                    if (null != binder) {
                        binder.disconnect();
                    }
                } catch (Exception e) {
                    //don't care
                }
                try {
                    AccountManager.getInstance().logoutAccount();
                } catch (Exception e) {
                    //don't care
                }
                // logoutSuccess is called even if disconnect or logoutAccount threw; logoutFail
                // comes only when the post itself throws.
                if (null != action) {
                    action.logoutSuccess();
                }
            });
        } catch (Exception e) {
            if (null != action) {
                action.logoutFail(e);
            }
        }
    }


    /**
     * Returns null on any exception, including when no helper has been set.
     */
    public String getToken(String account) {
        try {
            return DeviceFactory.getAppidMD5(this.appHelper.getContext(), account);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Receives the service's callbacks. Each one sets the state first and then calls
     * runningHandler, moving the login from CONNECTING to CONNECTED to LOGGED, or into failure
     * handling.
     */
    private class JIMConnectionListener implements JIMService.TCPConnectionListener {

        @Override
        public TCPConnectionConfig initConfig(JIMBinder binder) {
            // Storing the binder here is what allows runningHandler's binder steps to run.
            AppIxmevan.this.binder = binder;
            // Built once from the account; login() points it at each later login's server.
            if (null == AppIxmevan.this.connectionConfig) {
                AppIxmevan.this.connectionConfig = new TCPConnectionConfig(
                        AppIxmevan.this.account.getHost(),
                        AppIxmevan.this.account.getPort(),
                        AppIxmevan.this.account.getDomain(),
                        AppIxmevan.this.account.getResource()
                );
                AppIxmevan.this.connectionConfig.setToken(account.getToken());
                AppIxmevan.this.connectionConfig.setBindDevice(appHelper.bindDevice());
            }
            return AppIxmevan.this.connectionConfig;
        }

        @Override
        public void initializedConnection() {
            // initializedConnection sets STATE_CONNECTING so that runningHandler's next step is
            // binder.connect.
            AppIxmevan.this.initializedService = true;
            AppIxmevan.this.state = STATE_CONNECTING;
            AppIxmevan.this.runningHandler();
        }

        @Override
        public void connected(final Connection connection) {
            AppIxmevan.this.state = STATE_CONNECTED;
            AppIxmevan.this.runningHandler();
        }

        @Override
        public void authenticated(Connection connection) {
            AppIxmevan.this.state = STATE_LOGGED;
            try {
                // The sysid is copied before runningHandler, so loginSuccess receives it; a
                // failure here leaves the old value.
                AppIxmevan.this.account.setSysid(connection.getConfig().getSysId());
            } catch (Exception e) {
                //don't care
            }
            AppIxmevan.this.runningHandler();
        }

        @Override
        public void disconnect() {
            AppIxmevan.this.state = STATE_DISCONNECTED;
            // runningHandler then schedules a reconnect if the account is still valid.
            AppIxmevan.this.runningHandler();
        }

        @Override
        public void connectionFailed(Exception e) {
            // connectionFailed and connectionClosedOnError are handled the same way: the exception
            // is passed to the STATE_FAILED branch.
            AppIxmevan.this.state = STATE_FAILED;
            AppIxmevan.this.runningHandler(e);
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            AppIxmevan.this.state = STATE_FAILED;
            AppIxmevan.this.runningHandler(e);
        }

    }

}
