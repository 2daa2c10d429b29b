/*
 * Stores chat messages in one encrypted SQLCipher database file per logged-in user, with one table
 * per peer inside it. initDatabase must run first, as it does through Messenger.initLogin, because
 * every other method returns null, false or an empty list while no database is open. Each read or
 * write first calls initTable, so a peer's table is created the first time it is used. Rows are
 * turned into fastjson objects by rawResults, in which every column becomes a string except res,
 * which is parsed into JSON.
 */
package com.ixmevan.im;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/** Messenger Database */
public final class MessengerDatabase {

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile MessengerDatabase instance;

    /** 数据库初始化状态 */
    private boolean initDatabase;

    /** 已打开数据库的用户 */
    private String databaseUsername;

    /**
     * Handle for the current user's file; it is replaced, and the old one closed, when
     * initDatabase gets another username.
     */
    private SQLiteDatabase database;

    /**
     * Lazy singleton shared by Messenger and any other caller.
     */
    public static MessengerDatabase getInstance() {
        if (instance == null) {
            synchronized (MessengerDatabase.class) {
                if (instance == null) {
                    instance = new MessengerDatabase();
                }
            }
        }
        return instance;
    }

    private MessengerDatabase() {

    }

    /**
     * 初始化数据库
     * @param context 上下文参数
     * @param username 当前用户
     */
    void initDatabase(Context context, String username) {
        /** 空判断 */
        if (context == null || username == null) {
            // With a null argument any open database stays as it is.
            return;
        }
        /** 已初始化则返回 */
        if (initDatabase) {
            // Another username closes the previous user's database and opens its own.
            if (username.equals(databaseUsername)) {
                // The same user calling again keeps the open handle, so repeated logins do not
                // reopen the file.
                return;
            }
            // initDatabase is true only after a successful open, so database is non-null here.
            database.close();
        }
        /** 当前用户的数据库文件目录 */
        String currentDatabasePath = "Openfast_" + (username) + ".db";

        /** 初始化数据库 LoadLibs */
        SQLiteDatabase.loadLibs(context);
        // Version 1 with empty callbacks: no schema is made at open time, because tables come from
        // initTable when first used.
        SQLiteOpenHelper openHelper = new SQLiteOpenHelper(context, currentDatabasePath, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };

        // instance is this object, since the class is a singleton.
        instance.database = openHelper.getWritableDatabase(password());

        /** 进入数据库初始化状态 */
        initDatabase = true;
        databaseUsername = username;

        System.out.println("======" + database.getPath());
    }

    private String password() {
        return null;
    }

    /** 用户数据表名称(带引号的标识符) */
    private static String tableName(String username) {
        // Builds a quoted SQL identifier and doubles embedded quotes; for example, username a"b
        // gives "chat_a""b", so the name cannot end the quoting early.
        return "\"" + ("chat_" + username).replace("\"", "\"\"") + "\"";
    }

    /**
     * 初始化数据表
     * @param username 当前用户
     * @return 是否成功
     */
    public boolean initTable(String username) {
        // Every data method calls this first; "if not exists" makes repeat calls leave an existing
        // table unchanged.
        if (database == null || username == null) { return false; }

        /** 数据表名称 */
        String table = tableName(username);

        String sql;
        try {
            // Column order here fixes the indexes 0 to 6 that rawResults reads from "select *".
            sql = "create table if not exists " + table + " ('msgId' INTEGER PRIMARY KEY AUTOINCREMENT, 'status' INTEGER NOT NULL, 'type' TEXT NOT NULL, 'message' TEXT, 'res' TEXT, 'time' TEXT, 'desc' INTEGER NOT NULL)";
            instance.database.execSQL(sql);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 插入消息
     * @param username 当前用户
     * @param status 消息状态 {-2:未连接, -1:写入失败, 1:发送中, 2:已发送, 100:接收}
     * @param type 消息类型
     * @param message 消息内容
     * @param res 资源
     * @param time 本地创建时间
     * @param desc 是否本地发出的消息 {0:接收 1:本地}
     * @return 插入结果
     */
    public String insert(String username, int status, String type, String message, String res, String time, boolean desc) {

        /** 初始化数据表 */
        if (!initTable(username) || database == null || username == null) { return null; }

        /** 数据表名称 */
        String table = tableName(username);

        // Empty or null text and resources are stored as "", so a row never holds NULL for them.
        message = TextUtils.isEmpty(message) ? "" : message;
        res = TextUtils.isEmpty(res) ? "" : res;

        try {
            /** 写入数据 */
            ContentValues value = new ContentValues();
            value.put("status", status);
            value.put("type", type);
            value.put("message", message);
            value.put("res", res);
            value.put("time", time);
            // The flag is stored as "1" or "0" in the INTEGER column, and rawResults reads it back
            // as a string.
            value.put("desc", desc ? "1" : "0");

            /* 返回插入结果 */
            return String.valueOf(instance.database.insert(table, null, value));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null result tells callers such as Messenger.sendSave that nothing was stored.
        return null;
    }

    /**
     * Reads every remaining row of the cursor by column index into a JSON object, adding a key
     * only when its value is non-null. The cursor is left open for the caller to close.
     */
    private List<JSONObject> rawResults(Cursor cursor, String username) {
        List<JSONObject> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            JSONObject object = new JSONObject();

            /** 用户名称 */
            if (username != null) {
                object.put("username", username);
            }

            /** 消息ID */
            String msgId = cursor.getString(0);
            if (msgId != null) {
                object.put("msgId", msgId);
            }

            /** 消息状态 */
            String status = cursor.getString(1);
            if (status != null) {
                object.put("status", status);
            }

            /** 消息类型 */
            String msgType = cursor.getString(2);
            if (msgType != null) {
                object.put("type", msgType);
            }

            /** 消息内容 */
            String message = cursor.getString(3);
            if (message != null) {
                object.put("message", message);
            }

            /** 资源 */
            String res = cursor.getString(4);
            if (TextUtils.isEmpty(res)) {
                // res is always an object: empty text gives {}.
                object.put("res", new JSONObject());
            } else {
                try {
                    // Text that does not parse also falls back to {} in the catch below, so one
                    // bad row does not break the whole read.
                    object.put("res", JSONObject.parse(res));
                } catch (Exception e) {
                    object.put("res", new JSONObject());
                }
            }

            /** 创建时间 */
            String time = cursor.getString(5);
            if (time != null) {
                object.put("time", time);
            }

            /** 是否本地消息 */
            String desc = cursor.getString(6);
            if (desc != null) {
                object.put("desc", desc);
            }

            result.add(object);
        }

        return result;
    }

    /**
     * 读取一条消息
     * @param username 用户当前
     * @param msgId 消息ID
     * @return 消息内容
     */
    public JSONObject read(String username, String msgId) {
        // AUTOINCREMENT ids are positive, so "-1" matches no row and a null id gives a null
        // result.
        if (msgId == null) { msgId = "-1"; }

        /** 初始化数据表 */
        if (!initTable(username) || database == null || username == null) { return null; }

        /** 数据表名称 */
        String table = tableName(username);

        String sql;
        try {
            /** 读取数据 */
            sql = "select * from " + table + " where msgId=? limit 1";
            // The id is bound as a parameter; only the quoted table name is concatenated.
            Cursor cursor = instance.database.rawQuery(sql, new Object[]{msgId});

            List<JSONObject> result = rawResults(cursor, username);

            cursor.close();

            if (result.size() > 0) {
                return result.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 读取消息
     * @param username 当前用户
     * @param limit 读取条数
     * @param cid 比对ID
     * @return 消息内容
     */
    public List<JSONObject> read(String username, int limit, int cid) {

        /** 初始化数据表 */
        if (!initTable(username) || database == null || username == null) { return new ArrayList<>(); }

        /** 数据表名称 */
        String table = tableName(username);

        String sql;
        try {
            // Pages backwards through the table. With limit 20 and cid 100 it returns the rows
            // below id 100, newest first, that is ids 99 down to 80 when all exist.
            sql = "select * from " + table + " where msgId<? order by msgId desc limit " + limit;
            Cursor cursor = instance.database.rawQuery(sql, new Object[]{cid});

            List<JSONObject> result = rawResults(cursor, username);

            cursor.close();

            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * 删除消息
     * @param username 当前用户
     * @param msgId 消息ID
     * @return 是否删除成功
     */
    public boolean remove(String username, String msgId) {
        /** 初始化数据表 */
        if (!initTable(username) || database == null || username == null) { return false; }

        /** 数据表名称 */
        String table = tableName(username);

        String sql;
        try {
            sql = "delete from " + table + " where msgId=?";
            // Returns true even when no row matches the id; false only means the statement threw.
            instance.database.execSQL(sql, new Object[]{msgId});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 更新消息状态
     * @param username 用户名
     * @param msgId 消息ID
     * @param status 消息状态
     */
    public void updateStatus(String username, String msgId, int status) {
        /** 初始化数据表 */
        if (!initTable(username) || database == null || username == null) { return; }

        /** 数据表名称 */
        String table = tableName(username);

        String sql;
        try {
            sql = "update " + table + " set status=? where msgId=?";
            // No result is returned, so callers read the row back to see the outcome.
            instance.database.execSQL(sql, new Object[]{status, msgId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新消息
     * @param username 用户名
     * @param msgId 消息ID
     * @param status 消息状态
     * @param message 消息内容
     */
    public void updateMessage(String username, String msgId, int status, String message) {
        /** 初始化数据表 */
        if (!initTable(username) || database == null || username == null) { return; }

        /** 数据表名称 */
        String table = tableName(username);

        String sql;
        try {
            sql = "update " + table + " set status=?, message=? where msgId=?";
            // Used by a resend to reset the status and replace the text in one statement.
            instance.database.execSQL(sql, new Object[]{status, message, msgId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新资源
     * @param username 用户名
     * @param msgId 消息ID
     * @param res 资源内容
     */
    public void updateRes(String username, String msgId, String res) {
        /** 初始化数据表 */
        if (!initTable(username) || database == null || username == null) { return; }

        /** 数据表名称 */
        String table = tableName(username);

        String sql;
        try {
            sql = "update " + table + " set res=? where msgId=?";
            // res is the JSON text from MessageFileMedia.res(), and rawResults parses it when the
            // row is read.
            instance.database.execSQL(sql, new Object[]{res, msgId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
