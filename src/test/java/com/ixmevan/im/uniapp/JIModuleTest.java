/*
 * Drives JIModule's JS-facing calls under Robolectric against a local IMServer. The server starts
 * once per JVM from a temporary accounts file whose users each have password "pw-<user>" and
 * system id "sys-<user>". Before each test, restartApp disconnects and clears the app singletons
 * and listener registries by reflection, then registers fresh logging, success and fail recorders.
 * Answers land in Recorder queues, and next pumps the main looper and starts any requested service
 * until one arrives. Each test logs in as users no other test uses, so accounts held by the shared
 * server do not overlap between tests.
 */
package com.ixmevan.im.uniapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmevan.im.AppIxmevan;
import com.ixmevan.im.Messenger;
import com.ixmevan.im.MessengerDatabase;
import com.ixmevan.im.account.Account;
import com.ixmevan.im.account.AccountManager;
import com.ixmevan.im.packet.Message;
import com.ixmevan.im.service.JIMBinder;
import com.ixmevan.im.service.JIMService;
import com.ixmevan.im.tcp.TCPConnection;
import com.ixmevan.im.tcp.TCPConnectionConfig;
import com.taobao.weex.WXSDKInstance;

import imserver.IMServer;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The IM jobs through JIModule, as an app calls them, against the IM server stand-in. Each test
 * starts the app anew (its singletons) and logs in with its own account.
 */
@RunWith(RobolectricTestRunner.class)
public class JIModuleTest {

    private static IMServer server;
    /**
     * Kept so a restarted server can load the same accounts.
     */
    private static File accounts;

    private Application application;
    private JIModule module;
    private Recorder logging;
    private Recorder success;
    private Recorder fail;

    /**
     * Turns each payload into a fastjson tree with JSON.toJSON, so tests can cast answers to
     * JSONObject or JSONArray and compare them with database rows.
     */
    static final class Recorder implements UniJSCallback {
        final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<>();

        @Override
        public void invoke(Object data) {
            received.add(JSON.toJSON(data));
        }

        /**
         * Kept-alive listeners record exactly like one-shot answers.
         */
        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }
    }

    @Before
    public void startServerAndApp() throws Exception {
        // Lazy because the server is static: only the first test in the JVM writes the accounts
        // file and starts it.
        if (server == null) {
            accounts = File.createTempFile("accounts", ".txt");
            StringBuilder lines = new StringBuilder();
            for (String user : "ann ben cat dan eve fay gus hal ivy joe kim lee max nat".split(" ")) {
                // Each line is "user password sysid", for example "ann pw-ann sys-ann".
                lines.append(user).append(" pw-").append(user).append(" sys-").append(user).append('\n');
            }
            Files.writeString(accounts.toPath(), lines);
            // Port 0 lets the server take any free port; tests read it back through getPort.
            server = IMServer.start(0, accounts, 1);
        }
        application = RuntimeEnvironment.getApplication();
        restartApp();
    }

    /** As if the app's process had ended without a logout and started again. */
    private void restartApp() throws Exception {
        // Reads the binder only when the AppIxmevan singleton is still set; after a reset there is
        // no connection to close.
        Object binder = staticField(AppIxmevan.class, "instance") == null ? null : field(AppIxmevan.getInstance(), "binder");
        if (binder != null) {
            ((JIMBinder) binder).disconnect();
            // Gives the disconnect time to run before the singletons it uses are cleared below.
            Thread.sleep(300);
        }
        Object database = staticField(MessengerDatabase.class, "instance") == null ? null : field(MessengerDatabase.getInstance(), "database");
        // Closes the SQLCipher handle so the next MessengerDatabase instance opens its own rather
        // than leaving the old one open.
        if (database != null) {
            ((net.sqlcipher.database.SQLiteDatabase) database).close();
        }
        // Nulling each instance field makes the next getInstance build a new singleton, as a fresh
        // process would.
        for (Class<?> singleton : new Class<?>[]{AppIxmevan.class, AccountManager.class, MessengerDatabase.class}) {
            setStaticField(singleton, "instance", null);
        }
        // These static registries would otherwise still hold the previous module's recorders and
        // deliver events to them.
        setStaticField(UniLoginListener.class, "loginManager", null);
        UniLoginListener.loginListeners.clear();
        UniMessageHelper.eventCallback.clear();
        module = new JIModule();
        module.mWXSDKInstance = new WXSDKInstance(application);
        // The fields are reassigned here, so anything the old recorders received is no longer seen
        // by assertions.
        module.loginListenerLogging("logging", logging = new Recorder());
        module.loginListenerSuccess("success", success = new Recorder());
        module.loginListenerFail("fail", fail = new Recorder());
    }

    /**
     * getDeclaredField finds only fields declared on the given class itself, not inherited ones.
     */
    private static Object staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStaticField(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Looks the field up on the runtime class of owner, so the field must be declared there.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private Object next(Recorder recorder) throws Exception {
        return next(recorder, 0);
    }

    /**
     * Runs the main looper, moving Robolectric's clock on by clockStep each turn, and starts the
     * services asked for, until the recorder gets something.
     */
    private Object next(Recorder recorder, long clockStep) throws Exception {
        // 200 turns, each waiting up to 50 ms on the queue, give a callback at least about ten
        // seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            // A zero step runs only tasks already due; a positive step also moves the clock so
            // delayed tasks such as reconnect attempts can fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockStep));
            // Robolectric only records startService calls, so the test builds JIMService with the
            // recorded intent and runs its start command itself.
            Intent intent = shadowOf(application).getNextStartedService();
            if (intent != null) {
                Robolectric.buildService(JIMService.class, intent).create().startCommand(0, 1);
            }
            Object data = recorder.received.poll(50, TimeUnit.MILLISECONDS);
            if (data != null) {
                return data;
            }
        }
        throw new AssertionError("no callback");
    }

    private JSONObject nextObject(Recorder recorder) throws Exception {
        return (JSONObject) next(recorder);
    }

    /**
     * Resolves the public method by name with (JSONObject, UniJSCallback) parameters; a new
     * recorder per call keeps its answer apart from listener events.
     */
    private JSONObject call(String method, JSONObject json) throws Exception {
        Recorder answer = new Recorder();
        JIModule.class.getMethod(method, JSONObject.class, UniJSCallback.class).invoke(module, json, answer);
        return nextObject(answer);
    }

    /**
     * Arguments alternate key and value: json("a", 1, "b", 2) gives {"a":1,"b":2}; an odd count
     * throws on the missing value.
     */
    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    /**
     * Passes a null callback, so the outcome appears only on the logging, success and fail
     * recorders.
     */
    private JSONObject login(String user, String password, int port) {
        JSONObject account = json("host", "127.0.0.1", "port", port, "domain", "ixmevan",
                "resource", "mobile", "username", user, "password", password);
        module.login(account, null);
        return account;
    }

    private void loginOk(String user) throws Exception {
        login(user, "pw-" + user, server.getPort());
        // The server reports the account's system id, "sys-<user>", as the username.
        assertEquals("sys-" + user, nextObject(success).getString("username"));
    }

    /**
     * A second client with resource "pc" on the same server, used to send chats or to log in as
     * the same user.
     */
    private TCPConnection peer(String user) throws Exception {
        TCPConnection peer = new TCPConnection(new TCPConnectionConfig("127.0.0.1", server.getPort(), "ixmevan", "pc"));
        peer.connect();
        peer.getConfig().setUsername(user);
        peer.getConfig().setPassword("pw-" + user);
        peer.login();
        return peer;
    }

    private interface Action {
        void run() throws Exception;
    }

    /**
     * The finally restores System.out even when an assertion inside the action fails.
     */
    private String stdout(Action action) throws Exception {
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream original = System.out;
        System.setOut(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            System.setOut(original);
        }
        return captured.toString();
    }

    @Test
    public void loginReportsLoggingThenSuccessOrTheFailureCode() throws Exception {
        // A null password is refused before any connection: code 100 arrives on fail with no
        // logging message.
        login("ann", null, server.getPort());
        JSONObject missing = nextObject(fail);
        assertEquals(100, missing.getIntValue("code"));
        assertEquals("Login account info error", missing.getString("message"));

        // A wrong password gets as far as the server, so logging comes first and then fail with
        // code -10.
        login("ann", "wrong", server.getPort());
        assertEquals("正在发起登录...", nextObject(logging).getString("message"));
        assertEquals(-10, nextObject(fail).getIntValue("code"));

        login("ann", "pw-ann", server.getPort());
        nextObject(logging);
        JSONObject loggedIn = nextObject(success);
        assertEquals("sys-ann", loggedIn.getString("username"));
        // loginInfo is itself a JSON string and must be parsed again to reach sysid.
        assertEquals("sys-ann", JSON.parseObject(loggedIn.getString("loginInfo")).getString("sysid"));
    }

    @Test
    public void loginWithoutServerReportsConnectionFailure() throws Exception {
        int port;
        // Binding port 0 and closing the socket leaves a port with no listener, so the connect
        // fails with code -1.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        login("ben", "pw-ben", port);
        assertEquals(-1, nextObject(fail).getIntValue("code"));
    }

    @Test
    public void autoLoginAfterRestartUsesTheSecretPassword() throws Exception {
        loginOk("cat");
        // After a successful login, the stored account's password is replaced by a different,
        // secret one.
        assertNotEquals("pw-cat", awaitSecretPassword().getPassword());

        // Restart without logout, so the stored secret password is still there for autoLogin.
        restartApp();
        Recorder answer = new Recorder();
        module.autoLogin(answer);
        // Code "1" means autoLogin found an account and started a login, whose outcome then comes
        // on success.
        assertEquals("1", nextObject(answer).getString("code"));
        assertEquals("sys-cat", nextObject(success).getString("username"));
        assertTrue(fail.received.isEmpty());
    }

    /**
     * The password is replaced asynchronously after success, so this waits before asserting.
     */
    private Account awaitSecretPassword() throws InterruptedException {
        Account stored = AccountManager.getInstance().loginAccount();
        await(stored::isSecret);
        assertTrue(stored.isSecret());
        return stored;
    }

    /** Polls for up to five seconds; the caller asserts what it waited for. */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 100 checks, 50 ms apart, wait at most about five seconds; the loop ends early once the
        // condition holds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void lostConnectionComesBackByItselfWithTheSecretPassword() throws Exception {
        loginOk("max");
        awaitSecretPassword();
        // Captures the server's standard output to see how the reconnect authenticated.
        String serverLog = stdout(() -> {
            int port = server.getPort();
            server.close();
            // Restarting on the old port lets the client's reconnect find a server again.
            server = IMServer.start(port, accounts, 1);
            // A 50 ms clock step lets the client's delayed reconnect tasks run on the main looper.
            assertEquals("正在发起登录...", ((JSONObject) next(logging, 50)).getString("message"));
            assertEquals("sys-max", ((JSONObject) next(success, 50)).getString("username"));
        });
        // The server log line proves the automatic relogin used the stored secret password, not
        // "pw-max".
        assertTrue(serverLog, serverLog.contains("max: auth ok (secret password)"));
        assertTrue(fail.received.isEmpty());
    }

    @Test
    public void logoutKeepsOnlyTheUsername() throws Exception {
        loginOk("dan");
        Recorder answer = new Recorder();
        // The first logout succeeds; afterwards autoLogin answers "0" because no login data is
        // kept, and a second logout finds no connection.
        module.logout(answer);
        assertEquals("ok", nextObject(answer).getString("success"));
        module.autoLogin(answer);
        assertEquals("0", nextObject(answer).getString("code"));
        module.logout(answer);
        assertEquals("Server not connected", nextObject(answer).getString("error"));

        // The account is stored in SharedPreferences under the username; sorting its keys with
        // TreeSet gives a stable string to compare.
        JSONObject stored = JSON.parseObject(application.getSharedPreferences("com.ixmevan.im.accounts", 0).getString("dan", null));
        assertEquals("[date, username]", new java.util.TreeSet<>(stored.keySet()).toString());
        // Even after a restart, the kept username alone is not enough for autoLogin.
        restartApp();
        module.autoLogin(answer);
        assertEquals("0", nextObject(answer).getString("code"));
    }

    @Test
    public void secondLoginElsewhereEndsThisOneWithConflict() throws Exception {
        loginOk("eve");
        // Logging in as eve from the peer ends this client's session with code -20 on fail, while
        // the peer stays authenticated.
        TCPConnection elsewhere = peer("eve");
        assertEquals(-20, nextObject(fail).getIntValue("code"));
        assertTrue(elsewhere.isAuthenticated());
        Recorder answer = new Recorder();
        module.autoLogin(answer);
        // After the conflict, autoLogin answers "0", as it does after a logout.
        assertEquals("0", nextObject(answer).getString("code"));
        elsewhere.disconnect();
    }

    @Test
    public void serverNotificationReachesTheListener() throws Exception {
        Recorder notifications = new Recorder();
        // Registered before login so the listener is in place when the server's notice arrives.
        module.notificationMessageListener("n", notifications);
        loginOk("fay");
        server.notify("fay", "<b>maintenance</b> & more");
        // Markup and ampersand arrive unchanged in the message field.
        assertEquals("<b>maintenance</b> & more", nextObject(notifications).getString("message"));
    }

    @Test
    public void sentMessageIsStoredAndItsReceiptMarksItSent() throws Exception {
        // gus is online through a peer, so the server can return a receipt for hal's message.
        TCPConnection gus = peer("gus");
        loginOk("hal");
        Recorder status = new Recorder();
        module.listenerSendMessageStatus("st", status);

        JSONObject sent = call("sendMessage", json("username", "gus", "message", json("text", "hi gus")));
        // The immediate answer has status 1; the later receipt carries the same msgId with status
        // "2" and the message object serialized as a string.
        assertEquals(1, sent.getIntValue("status"));
        JSONObject receipt = nextObject(status);
        assertEquals(sent.getString("msgId"), receipt.getString("msgId"));
        assertEquals("2", receipt.getString("status"));
        assertEquals("{\"text\":\"hi gus\"}", receipt.getString("message"));

        // To an unknown user no receipt comes; resending with the same msgId replaces the text and
        // keeps status "1".
        JSONObject offline = call("sendMessage", json("username", "nobody", "message", "are you there"));
        JSONObject resent = call("sendMessage", json("username", "nobody", "message", "again", "msgId", offline.getString("msgId")));
        assertEquals("again", resent.getString("message"));
        assertEquals("1", resent.getString("status"));
        assertNull(status.received.poll(300, TimeUnit.MILLISECONDS));
        // An empty username is refused with an error instead of being sent.
        assertEquals("username 不能为空", call("sendMessage", json("username", "", "message", "x")).getString("error"));

        gus.disconnect();
        Recorder answer = new Recorder();
        module.logout(answer);
        next(answer);
        // logout answers before its disconnect has run on the service's thread.
        await(() -> !Messenger.getInstance().isConnected());
        JSONObject later = call("sendMessage", json("username", "gus", "message", "later"));
        // With no connection a send is stored with status -2, and a resend of that msgId stays at
        // "-2".
        assertEquals(-2, later.getIntValue("status"));
        JSONObject notResent = call("sendMessage", json("username", "gus", "message", "later", "msgId", later.getString("msgId")));
        assertEquals("-2", notResent.getString("status"));
    }

    @Test
    public void anotherAccountOnAnotherServerAfterLogoutGetsItsOwnServerAndDatabase() throws Exception {
        // A second server whose only account is pam, with system id "other-pam".
        File otherAccounts = File.createTempFile("other", ".txt");
        Files.writeString(otherAccounts.toPath(), "pam pw-pam other-pam\n");
        IMServer other = IMServer.start(0, otherAccounts, 0);
        try {
            loginOk("nat");
            // Leaves a row for zed in nat's database before switching accounts.
            call("sendMessage", json("username", "zed", "message", "from nat"));
            Recorder answer = new Recorder();
            module.logout(answer);
            next(answer);

            login("pam", "pw-pam", other.getPort());
            assertEquals("other-pam", nextObject(success).getString("username"));
            Recorder history = new Recorder();
            module.loadHistory(json("username", "zed"), history);
            // pam sees no history with zed, so the messages nat stored are not in the database pam
            // uses.
            assertEquals(0, ((JSONArray) next(history)).size());
        } finally {
            other.close();
        }
    }

    @Test
    public void chatFromAnotherUserIsStoredAndDelivered() throws Exception {
        TCPConnection ivy = peer("ivy");
        loginOk("joe");
        Recorder received = new Recorder();
        module.listenerReceivedMessage("r", received);

        Message chat = new Message();
        chat.setType("chat");
        chat.setTo("joe");
        // The body is a JSON string whose message field is what the listener reports.
        chat.setBody("{\"type\":\"text\",\"message\":\"hi joe <3\"}");
        ivy.sendPacket(chat);
        JSONObject row = nextObject(received);
        assertEquals("ivy", row.getString("username"));
        assertEquals("100", row.getString("status"));
        assertEquals("0", row.getString("desc"));
        assertEquals("hi joe <3", row.getString("message"));
        // The delivered row equals the row read back from MessengerDatabase by sender and msgId,
        // so it was stored before delivery.
        assertEquals(row, MessengerDatabase.getInstance().read("ivy", row.getString("msgId")));
        ivy.disconnect();
    }

    @Test
    public void savedFilesAreCopiedAndHistoryPagesDeletesAndAttaches() throws Exception {
        loginOk("kim");
        File photo = File.createTempFile("photo", ".png");
        Files.writeString(photo.toPath(), "png");
        // Three sources: a file: URL, a plain path and a missing path.
        JSONObject files = json("a", json("file", "file://" + photo, "attribute", json("w", "1")),
                "b", json("file", photo.getPath()), "c", json("file", "/no/such/file"));
        JSONObject saved = call("savePhotoMessage", json("username", "zed", "message", "pics"), files);
        JSONObject fileRes = saved.getJSONObject("res").getJSONObject("file_res");
        // Only the two existing files are copied; the missing one is left out of file_res.
        assertEquals(2, fileRes.size());
        for (String key : new String[]{"a", "b"}) {
            File copy = new File(fileRes.getJSONObject(key).getString("file"));
            // Copies land under the account's own photo folder, named by its system id.
            assertTrue(copy.getPath().contains("/sys-kim/photo/"));
            assertEquals("png", Files.readString(copy.toPath()));
        }
        // The attribute object passed with a file comes back with its copy.
        assertEquals("1", fileRes.getJSONObject("a").getJSONObject("attribute").getString("w"));
        assertEquals("voice", call("saveVoiceMessage", json("username", "zed"), json()).getString("type"));
        // The third message, so this conversation now has msgIds 1 to 3.
        call("sendMessage", json("username", "zed", "message", "three"));

        Recorder history = new Recorder();
        // Pages run newest first: limit 2 gives msgIds 3 and 2.
        module.loadHistory(json("username", "zed", "limit", "2"), history);
        JSONArray page = (JSONArray) next(history);
        assertEquals("3", page.getJSONObject(0).getString("msgId"));
        assertEquals("2", page.getJSONObject(1).getString("msgId"));
        // lastId 2 returns only rows older than msgId 2, here the single row 1.
        module.loadHistory(json("username", "zed", "lastId", "2"), history);
        assertEquals(1, ((JSONArray) next(history)).size());

        // After deleting msgId 2 the full history is 3 then 1.
        assertEquals("1", call("deleteMessage", json("username", "zed", "msgId", "2")).getString("isDeleted"));
        module.loadHistory(json("username", "zed"), history);
        JSONArray rest = (JSONArray) next(history);
        assertEquals(2, rest.size());
        assertEquals("1", rest.getJSONObject(1).getString("msgId"));

        // Attaching a resource to an existing message copies the file and reports the copy's path.
        JSONObject updated = call("updateMessageRes", json("username", "zed", "msgId", "3", "type", "voice"),
                json("v", json("file", photo.getPath())));
        assertTrue(new File(updated.getJSONObject("res").getJSONObject("file_res").getJSONObject("v").getString("file")).isFile());
        // A missing source file fails the update with an error instead of an empty resource.
        assertEquals("没有找到资源文件", call("updateMessageRes", json("username", "zed", "msgId", "3"),
                json("v", json("file", "/no/such/file"))).getString("error"));
    }

    /**
     * Overload for methods taking an extra files object before the callback.
     */
    private JSONObject call(String method, JSONObject json, JSONObject files) throws Exception {
        Recorder answer = new Recorder();
        JIModule.class.getMethod(method, JSONObject.class, JSONObject.class, UniJSCallback.class).invoke(module, json, files, answer);
        return nextObject(answer);
    }

    @Test
    public void serverPingIsAnswered() throws Exception {
        ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // Capture must be in place before login, since the server logs the pong while the session
        // runs.
        System.setOut(new PrintStream(serverLog, true));
        try {
            loginOk("lee");
            // The server logs a pong line once the client has answered its ping, which can take a
            // moment after login.
            await(() -> serverLog.toString().contains("pong lee ping-"));
        } finally {
            System.setOut(original);
        }
        assertTrue(serverLog.toString(), serverLog.toString().contains("pong lee ping-"));
    }

    @Test
    public void printAndTestWriteToStandardOutput() throws Exception {
        // print and test write straight to standard output and answer through no callback, so
        // their output is captured.
        String out = stdout(() -> {
            module.print("hello");
            module.test();
        });
        assertTrue(out.contains("print =====hello"));
        assertTrue(out.contains("Test print"));
        assertFalse(out.contains("error"));
    }
}
