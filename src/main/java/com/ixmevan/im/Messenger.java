/*
 * Routes incoming packets by type and sends outgoing chat messages through one process-wide
 * instance, keeping every message in the per-user database from MessengerDatabase. The connection
 * layer must call connectionDidAuthenticate and initLogin first: the stored connection decides
 * whether sending is possible, and initLogin opens the database. Incoming "chat" packets are
 * stored and then passed to the message listener. "receipt" packets mark a stored message as sent
 * and are published through UniMessageHelper. Outgoing messages are always written to the database
 * first, so the stored row id doubles as the packet id that later receipts refer back to.
 */
package com.ixmevan.im;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.ixmevan.im.message.MessageFileMedia;
import com.ixmevan.im.message.MessageListener;
import com.ixmevan.im.message.MessageMedia;
import com.ixmevan.im.message.NotificationMessageListener;
import com.ixmevan.im.packet.Message;
import com.ixmevan.im.uniapp.UniMessageHelper;

/**
 * 在线聊天调用类
 * @see MessageFileMedia 消息媒体类型
 * @see MessageMedia 消息媒体类型
 * @see NotificationMessageListener 通知消息监听接口
 */
public final class Messenger {

    /**
     * Volatile so the double-checked locking in getInstance never exposes a half-built instance to
     * another thread.
     */
    private static volatile Messenger instance;

    /**
     * Set only by connectionDidAuthenticate; while null, isConnected is false and packet sends
     * throw.
     */
    private Connection connection;

    /**
     * Either listener may be null, and each dispatch checks for null before calling it.
     */
    private MessageListener messageListener;
    private NotificationMessageListener notificationListener;

    /** [当前用户] */
    private String myUsername;

    /** 应用包名 */
    private String appPackageName = "com.ixmevan.app";

    /**
     * Lazy double-checked singleton; the lock is taken only while no instance exists yet.
     */
    public static Messenger getInstance() {
        if (instance == null) {
            synchronized (Messenger.class) {
                if (instance == null) {
                    instance = new Messenger();
                }
            }
        }
        return instance;
    }

    private Messenger() {

    }

    /** 应用包名 */
    public final String getAppPackageName() {
        return appPackageName;
    }

    public void setNotificationListener(NotificationMessageListener notificationListener) {
        this.notificationListener = notificationListener;
    }

    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    /** 当连接认证成功后,保存连接对象 */
    void connectionDidAuthenticate(Connection connection) {
        this.connection = connection;
    }

    /** 初始化,连接账号成功,登录成功 */
    void initLogin(Context context, String username) {
        // Stored before the null check, so a null context still records the username that sendSave
        // later uses for writeFiles.
        this.myUsername = username;

        /* 空判断 */
        if (context == null || username == null) { return; }

        /* 获取应用包名 */
        appPackageName = context.getPackageName();

        // Each user has a database file of their own.
        MessengerDatabase.getInstance().initDatabase(context, username);
    }

    /** 接收消息的回调 */
    void filterReceivedMessage(Message packet) {

        /* 空类型,过滤 */
        if (packet == null) { return; }

        /* 获取消息类型 */
        String type = packet.getType();
        // A switch on a null String throws NullPointerException, so a packet without a type is
        // dropped here.
        if (type == null) { return;}

        switch (type) {

            /** 服务端通知消息 */
            case "notification": {
                /* 将接收消息转发给通知监听实例 */
                if (notificationListener != null) {
                    // Only the raw body is forwarded, unparsed and unstored.
                    notificationListener.onReceivedMessage(packet.getBody());
                }
                break;
            }

            /** 消息状态回执 */
            case "receipt": {
                // Receipts update the stored message that the packet id names.
                messageReceipt(packet);
                break;
            }

            /** 正常线上聊天消息 */
            case "chat": {
                messageReceived(packet);
                break;
            }

            /** 群消息 */
            case "groupchat": {
                // Group packets are printed and otherwise ignored.
                System.out.println(".......");
                break;
            }

            default: {
                // Unknown types are only logged.
                System.out.println("找不处理消息类型 -> " + type);
            }
        }
    }

    /** [回执] 消息报文到账回执 */
    private void messageReceipt(Message packet) {
        /* 参数检测 */
        if (packet == null) { return; }

        /* 回执的消息ID 无效则返回 */
        String msgId = packet.getPacketID();
        // The receipt's packet id is the local row id that sendMessage set as the outgoing packet
        // id.
        if (TextUtils.isEmpty(msgId)) { return; }

        /* 回执对象 */
        String from = packet.getFromUsername();
        // The sender username selects which per-peer table holds the message.
        if (TextUtils.isEmpty(from)) { return; }

        /* 更新消息状态为已发 */
        MessengerDatabase.getInstance().updateStatus(from, msgId, MessageMedia.MessageSendStatusSent);

        JSONObject message = MessengerDatabase.getInstance().read(from, msgId);
        // An empty object is still published, so listeners hear about the receipt even when the
        // row cannot be read.
        if (message == null) { message = new JSONObject(); }

        /* 通过 回执监听 事件发布到上层窗体容器 */
        UniMessageHelper.sendEvent(UniMessageHelper.ListenerSendMessageStatusEvent, message);
    }

    /** [接收] 接收消息的回调 */
    private void messageReceived(Message packet) {
        /* 参数检测 */
        if (packet == null) { return; }
        // An empty body would make parseObject return null, so it is dropped before parsing.
        if (TextUtils.isEmpty(packet.getBody())) { return; }

        String from = packet.getFromUsername();
        if (TextUtils.isEmpty(from)) { return; }

        try {
            // A malformed or null body makes the code below throw. The catch at the end prints
            // why such a message is dropped.
            JSONObject paramJson = JSONObject.parseObject(packet.getBody());

            // The body is JSON with "type" and "message" keys, the same shape that sendMessage
            // builds.
            String msgType = paramJson.getString("type");
            if (TextUtils.isEmpty(msgType)) { return; }

            String body = paramJson.getString("message");
            if (body == null) { body = ""; }

            /* 接收到的消息,写入本地数据库 */
            String msgId = MessengerDatabase.getInstance().insert(from, MessageMedia.MessageSendStatusReceived, msgType, body, null, MessageMedia.newTime(), false);

            // The row is read back so the listener gets the stored shape, with msgId, status, a
            // parsed res and time, rather than the raw packet.
            JSONObject message = MessengerDatabase.getInstance().read(from, msgId);
            // A failed insert returns a null id, which read maps to "-1"; no row has that id, so
            // the listener is skipped.
            if (message == null) { return; }

            /* 将接收消息转发给消息监听实例 */
            if (this.messageListener != null) {
                this.messageListener.onReceivedMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the media files under the given user and saves the new res string, then returns the
     * updated row. Returns null when an argument is empty or null.
     */
    public JSONObject updateMessageRes(String username, String msgId, MessageFileMedia messageMedia) {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(msgId) || messageMedia == null) { return null; }

        /** 写入文件 */
        messageMedia.writeFiles(username);

        /** 更改资源 */
        String res = messageMedia.res();
        if (res == null) { res = ""; }
        MessengerDatabase.getInstance().updateRes(username, msgId, res);

        /** 查询消息 */
        return MessengerDatabase.getInstance().read(username, msgId);
    }

    /** 写入消息到数据库,返回是否在线 */
    public boolean sendSave(MessageMedia messageMedia) {

        // Connection state is taken before the insert, and a failed insert below forces it to
        // false, so true means connected and stored.
        boolean online = isConnected();

        /* 标识是否是本地消息 */
        messageMedia.desc = true;

        /* 生成新的消息创建时间 */
        messageMedia.time = MessageMedia.newTime();

        /** 写入文件 */
        if (myUsername != null && messageMedia instanceof MessageFileMedia) {
            ((MessageFileMedia) messageMedia).writeFiles(myUsername);
        }

        /* 插入消息到数据库 */
        String messageID = MessengerDatabase.getInstance().insert(messageMedia.username, messageMedia.status, messageMedia.msgType(), messageMedia.text, messageMedia.res(), messageMedia.time, messageMedia.desc);

        /* 插入的结果不为空,表示插入成功 */
        if (!TextUtils.isEmpty(messageID)) {
            // The database row id becomes the message id, and sendMessage reuses it as the packet
            // id.
            messageMedia.msgId = messageID;
        }
        /* 插入失败 */
        else {
            messageMedia.msgId = "-1";
            // Status -1 matches the documented "write failed" value of the insert status column.
            messageMedia.status = -1;
            online = false;
        }

        return online;
    }

    
    /**
     * The status is chosen from the connection state before saving, so an offline message is
     * stored as failed and never sent.
     */
    public void sendMessage(MessageMedia messageMedia) {

        /* 查看连接状态 */
        messageMedia.status = isConnected() ? MessageMedia.MessageSendStatusSending : MessageMedia.MessageSendStatusFail;

        // sendSave fills in msgId, time and desc before the packet is built.
        boolean online = sendSave(messageMedia);

        /** 已连接且写入成功时发送 */
        if (online) {
            /* 发送消息文本 */
            try {
                JSONObject messageJson = new JSONObject();
                messageJson.put("type", messageMedia.msgType());
                messageJson.put("message", messageMedia.text);

                Message packet = new Message();
                packet.setBody(messageJson.toJSONString());
                packet.setType("chat");
                packet.setPacketID(messageMedia.msgId);
                packet.setTo(messageMedia.username);

                // When there is no connection this throws, and the catch only prints it.
                sendMessage(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This resends a stored message. A message with status 2 is returned unchanged. Otherwise the
     * text is saved, the status is reset to 1 and the message is sent again. When it cannot be
     * sent, the returned row shows status -2.
     */
    public JSONObject sendMessage(String username, String msgId, String text) {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(msgId)) { return null; }

        JSONObject message = MessengerDatabase.getInstance().read(username, msgId);
        if (message == null) { return message; }

        /* 如果消息已发送成功,则返回该消息 */
        if (message.getInteger("status") == MessageMedia.MessageSendStatusSent) { return message; }

        /* 文本内容的空判断 */
        if (text == null) { text = ""; }

        /* 更新消息状态和内容 */
        MessengerDatabase.getInstance().updateMessage(username, msgId, MessageMedia.MessageSendStatusSending, text);

        /* 查询最新消息 */
        message = MessengerDatabase.getInstance().read(username, msgId);
        // The row is read again so the returned object shows the new text and status.
        if (message == null) { return message; }

        /* 消息转发 */
        try {
            /* 解出消息的内容 */
            String type = message.getString("type");
            String body = message.getString("message");
            if (body == null) { body = ""; }

            /* 封装消息 */
            JSONObject messageJson = new JSONObject();
            messageJson.put("type", type);
            messageJson.put("message", body);

            Message packet = new Message();
            packet.setBody(messageJson.toJSONString());
            packet.setType("chat");
            packet.setPacketID(msgId);
            packet.setTo(username);

            // Throws when there is no connection, which sends control to the catch that records
            // the failure.
            sendMessage(packet);

        } catch (Exception e) {
            e.printStackTrace();
            /* 未连接,记录为未发送 */
            MessengerDatabase.getInstance().updateStatus(username, msgId, MessageMedia.MessageSendStatusFail);
            message = MessengerDatabase.getInstance().read(username, msgId);
        }

        return message;
    }

    /**
     * Every outgoing packet goes through here, and a missing connection becomes a checked
     * exception for the callers to handle.
     */
    private void sendMessage(Message packet) throws Exception {
        if (connection == null) {
            throw new Exception("未连接服务器 {Server not connected}");
        }
        connection.sendPacket(packet);
    }

    /** 判断当前是否是主线程 */
    public boolean isMainThread() {
        // Looper.myLooper() is null on a thread without a looper, so such threads report false.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /** 是否已连接 */
    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }
}
