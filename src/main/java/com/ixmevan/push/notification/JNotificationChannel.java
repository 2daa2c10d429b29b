/*
 * Holds the settings of one notification channel. JNotificationManager.createNotification reads
 * them through the getters to build a system channel, and playSound can play the channel's sound
 * on its own. No value is checked when it is set; the manager decides how each value is used.
 */
package com.ixmevan.push.notification;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

/**
 * 通知权限配置项
 * SDK 26 之后功能
 */
public class JNotificationChannel {
    // 静默
    public static final int TYPE_LOW = 1;
    // 默认
    public static final int TYPE_DEFAULT = 2;
    // 最高
    public static final int TYPE_HIGH = 3;
    // 渠道Id
    private String channelID;
    // 名称
    private CharSequence name;
    // 描述
    private String description;
    // 级别
    private int importance = TYPE_DEFAULT;
    // 提示音
    private String soundUrl;

    /**
     * 设置渠道ID（必选）
     * @param channelID 渠道ID
     */
    public void setChannelID(String channelID) {
        this.channelID = channelID;
    }
    public String getChannelID() {
        return channelID;
    }
    /**
     * 设置渠道名称（必选）
     * @param name 名称
     */
    public void setName(CharSequence name) {
        this.name = name;
    }
    public CharSequence getName() {
        return name;
    }

    /**
     * 设置渠道描述（必选）
     * @param description 描述
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * 设置渠道重要性，默认中等（可选）
     * @param importance [TYPE_LOW,TYPE_DEFAULT,TYPE_HIGH]
     */
    public void setImportance(int importance) {
        // Any int is stored here. createNotification treats every value other than TYPE_LOW and
        // TYPE_HIGH the same as TYPE_DEFAULT.
        this.importance = importance;
    }

    public int getImportance() {
        return importance;
    }

    /**
     * 设置渠道提示音文件地址（可选）
     * @param soundUrl 地址
     */
    public void setSoundUrl(String soundUrl) {
        this.soundUrl = soundUrl;
    }

    public String getSoundUrl() {
        return soundUrl;
    }

    /**
     * 播放渠道提示音
     * @return 播放成功返回true，否则返回false
     */
    public boolean playSound(Context context){
        if (TextUtils.isEmpty(soundUrl) || context == null){
            return false;
        }
        try {
            // The address is parsed as a Uri and played as a ringtone. If getRingtone gives null,
            // the call to play throws, and the catch below turns that, like any other failure,
            // into false.
            Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(soundUrl));
            ringtone.play();
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
}
