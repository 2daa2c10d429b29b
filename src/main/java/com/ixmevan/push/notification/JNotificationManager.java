/*
 * Static helpers around the system notification service: checking whether notifications are
 * allowed, opening the settings screens, creating, checking and deleting channels, and posting a
 * local notification that opens JPendingReceiver when tapped. Channel work needs Android 8.0 or
 * later, as tested by isUsable. The methods that throw check the system version, the input and the
 * manager before doing any work, while deleteChannel and deleteAllChannel silently do nothing on
 * older systems. showDefaultNotification first tries to create the "default" channel, then posts
 * under an id taken from the shared counter notifyAutoId.
 */
package com.ixmevan.push.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ixmevan.push.scheme.JPendingReceiver;

import java.util.List;

public class JNotificationManager {

    /**
     * Holds the next notification id. The post-increment in showDefaultNotification gives 1 to the
     * first notification, 2 to the next and so on, so a new one never replaces an earlier one. As
     * a static field it starts again at 1 in each new process.
     */
    private static int notifyAutoId = 1;

    private JNotificationManager(){

    }
    /**
     * 是否支持使用通知通道
     * @return true支持一些高级功能，否则不支持
     */
    public static boolean isUsable(){
        // Notification channels exist from API 26 (VERSION_CODES.O). Below that, every channel
        // method here either throws or does nothing.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O;
    }
    /**
     * 获取系统音量
     * @return 返回一个元素为2的数组[系统当前音量，最大音量]
     */
    public static int[] audioVolume(Context context){
        // Returns null when there is no audio service or reading the notification stream fails.
        // Otherwise a stream at 5 of a maximum 7, for example, gives [5, 7].
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null){
            return null;
        }
        try {
            return new int[]{audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION), audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)};
        }catch (Exception ignored){}
        return null;
    }
    /**
     * 获取是否允许应用通知
     * @param context 上下文
     * @return 通知状态
     */
    public static boolean isEnabled(Context context) {
        try {
            // Any failure is reported as false, the same as notifications being turned off.
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        } catch (Exception ignored) {}
        return false;
    }
    /**
     * 打开设置通知页
     * @param context 上下文
     */
    public static void openSetting(Context context) {
        try {
            // Each branch picks the most specific settings screen its Android version offers. The
            // 6.0 to 7.1 branch passes the package and uid under plain string keys.
            Intent intent = new Intent();
            // Android 8.0 及以上直接拉起应用的通知设置页面
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            // 6.0 - 7.1
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            } else {
                // 更低版本打开应用详情页
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            }
            // NEW_TASK allows starting from a context that is not an Activity, such as the
            // application context. If no screen handles the intent, startActivity throws and the
            // catch drops the request silently.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) {}
    }
    /**
     * 打开设置通知页
     *
     * @param context   上下文
     * @param channelId 需要查看的渠道ID
     */
    public static void openChannelSetting(Context context, String channelId) throws Exception {
        if (!isUsable()){
            throw new Exception("系统版本过低不支持通知渠道");
        }
        if (TextUtils.isEmpty(channelId)){
            throw new Exception("channelId不能为空");
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null){
            throw new Exception("无法获取NotificationManager");
        }
        // Looking the channel up first means a wrong id is reported as an exception, not as a
        // settings screen for a channel that doesn't exist.
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        if (channel == null){
            throw new Exception("没有找到渠道="+channelId);
        }
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    /**
     * 获取应用是否开启通知渠道
     * @param channelId 渠道ID
     * @return 是否允许
     */
    public static boolean isSuspendEnabled(Context context, String channelId) throws Exception {
        // The checks run in the same order as in openChannelSetting. They throw on an old system,
        // an empty id, no manager or an unknown channel, so false comes back only for an existing
        // channel the user turned off.
        if (!isUsable()){
            throw new Exception("系统版本过低不支持通知渠道");
        }
        if (TextUtils.isEmpty(channelId)){
            throw new Exception("channelId不能为空");
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null){
            throw new Exception("无法获取NotificationManager");
        }
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        if (channel == null){
            throw new Exception("没有找到渠道="+channelId);
        }
        // A channel the user has turned off has IMPORTANCE_NONE; any other importance is allowed.
        return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }
    /**
     * 创建通知渠道
     * @param context 上下文
     * @param channels 渠道数据
     * @throws Exception 执行失败
     */
    public static void createNotification(Context context, List<JNotificationChannel> channels) throws Exception {
        if (!isUsable()){
            throw new Exception("系统版本过低不支持通知渠道");
        }
        if (channels.isEmpty()){
            throw new Exception("创建渠道不能为空");
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null){
            throw new Exception("无法获取NotificationManager");
        }
        // Each entry becomes one system channel with badge, lights and vibration on. When an id
        // already exists, the system applies only some changes, such as name and description, so
        // sound and most other settings are fixed by the first creation.
        for (JNotificationChannel info: channels){
            // TYPE_LOW, TYPE_DEFAULT and TYPE_HIGH give the system's low, default and high
            // importance; any other value gives the default.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            if (info.getImportance() == JNotificationChannel.TYPE_LOW) {
                importance = NotificationManager.IMPORTANCE_LOW;
            } else if (info.getImportance() == JNotificationChannel.TYPE_HIGH) {
                importance = NotificationManager.IMPORTANCE_HIGH;
            }
            NotificationChannel channel = new NotificationChannel(info.getChannelID(),info.getName(),importance);
            channel.setDescription(info.getDescription());
            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.enableVibration(true);
            // SECRET keeps these notifications off a secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            if (!TextUtils.isEmpty(info.getSoundUrl())) {
                // Without an address the channel keeps the system's default notification sound.
                channel.setSound(Uri.parse(info.getSoundUrl()), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            }
            manager.createNotificationChannel(channel);
        }
    }
    /**
     * 创建默认渠道
     * @param context 上下文
     * @throws Exception 执行失败
     */
    public static void createDefaultNotification(Context context) throws Exception {
        if (!isUsable()){
            throw new Exception("系统版本过低不支持通知渠道");
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null){
            throw new Exception("无法获取NotificationManager");
        }
        // The id "default" must match the channel id the builder uses in showDefaultNotification.
        // High importance lets these notifications pop up on screen, and setSound(null, null)
        // makes the channel silent.
        NotificationChannel channel = new NotificationChannel("default","本地通知", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("本地通知提醒");
        channel.setShowBadge(false);
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
    }

    /**
     * 显示一个默认通知，点击可启动App
     * @param context 上下文
     * @param title 标题
     * @param content 内容
     * @param data 消息数据
     * @throws Exception 执行失败
     */
    public static void showDefaultNotification(Context context, String title, String content, String data) throws Exception {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null){
            throw new Exception("无法获取NotificationManager");
        }
        try {
            // Errors are dropped so that posting still goes on, for instance below Android 8.0,
            // where no channel is needed.
            createDefaultNotification(context);
        }catch (Exception ignored){

        }
        Intent intent = new Intent(context, JPendingReceiver.class);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        if (data != null){
            intent.putExtra("data", data);
        }
        // A tap opens JPendingReceiver with title, content and, when given, data as extras.
        // FLAG_UPDATE_CURRENT writes this call's extras into any matching PendingIntent that
        // already exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PackageManager pm = context.getPackageManager();
        // If the package can't be found, this throws PackageManager.NameNotFoundException to the
        // caller. The application icon then serves as the small icon.
        ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setSmallIcon(info.icon);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        // Each call posts a separate notification under a new id, and setAutoCancel removes it
        // once tapped.
        manager.notify(notifyAutoId ++, builder.build());
    }

    /**
     * 取消所有通知
     * @param context 上下文
     */
    public static void cancelAllNotification(Context context){
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null){
            return;
        }
        manager.cancelAll();
    }

    /**
     * 删除指定通知渠道
     * @param context 上下文
     * @param ids 渠道ID
     */
    public static void deleteChannel(Context context, String[] ids){
        // Below Android 8.0 nothing happens; otherwise each listed id is deleted in array order.
        if (isUsable()) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            for (String id : ids) {
                manager.deleteNotificationChannel(id);
            }
        }
    }

    /**
     * 删除所有通知渠道
     * @param context 上下文
     */
    public static void deleteAllChannel(Context context) throws Exception {
        if (isUsable()) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // getNotificationChannels lists only this app's channels, so each of them, including
            // "default", is removed.
            List<NotificationChannel> channels = manager.getNotificationChannels();
            for (NotificationChannel channel : channels) {
                String id = channel.getId();
                if (id != null) {
                    manager.deleteNotificationChannel(id);
                }
            }
        }
    }
}
