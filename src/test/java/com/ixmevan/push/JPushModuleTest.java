/*
 * Exercises JPushModule and the push classes behind it under Robolectric. It covers token
 * registration chosen by ROM system properties, token failures, local notifications and their tap
 * path, push links, channel sounds and audio state. setUp clears the JPushToken and JPushAudio
 * singletons and the JS event registry, so each test starts without earlier listeners or tokens.
 * Recorder queues every payload, and next waits up to five seconds for one.
 */
package com.ixmevan.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.ixmevan.push.audio.JPushAudio;
import com.ixmevan.push.huawei.JPushMessageService;
import com.ixmevan.push.scheme.JPendingReceiver;
import com.ixmevan.push.scheme.JPushReceiver;
import com.ixmevan.push.uniapp.JPushHelper;
import com.ixmevan.push.uniapp.JPushModule;
import com.taobao.weex.WXSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/** Jobs 12-16 through JPushModule, as the uni-app host calls it. */
@RunWith(RobolectricTestRunner.class)
public class JPushModuleTest {

    /**
     * Each row holds a system property key, the value that marks its ROM (also the expected
     * version) and the expected device name; the row index is the ROM number setRom takes.
     */
    static final String[][] ROMS = {
            {"ro.build.version.emui", "EmotionUI_14.0.0", "HUAWEI"},
            {"ro.miui.ui.version.name", "V140", "MI"},
            {"ro.vivo.os.version", "13.0", "VIVO"},
            {"ro.build.version.opporom", "V14.0", "OPPO"},
    };

    /** Records every payload a module hands to JS. */
    static class Recorder implements UniJSCallback {
        /**
         * Payloads are cast to JSONObject, so any other payload type throws instead of being
         * recorded.
         */
        final BlockingQueue<JSONObject> payloads = new LinkedBlockingQueue<>();

        @Override
        public void invoke(Object data) {
            payloads.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            payloads.add((JSONObject) data);
        }

        JSONObject next() throws InterruptedException {
            JSONObject payload = payloads.poll(5, TimeUnit.SECONDS);
            assertNotNull("no callback", payload);
            return payload;
        }
    }

    Application app;
    JPushModule m;

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        JPushHelper.eventCallback.clear();
        app = RuntimeEnvironment.getApplication();
        // Android sets it from the manifest; Robolectric leaves the context's copy null.
        app.getApplicationInfo().processName = app.getPackageName();
        m = new JPushModule();
        m.mWXSDKInstance = new WXSDKInstance(app);
    }

    /**
     * Nulls the instance field of both singletons so objects built under an earlier test or ROM
     * are not reused.
     */
    static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{JPushToken.class, JPushAudio.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Makes the device the ROM at ROMS[rom], or no known ROM for -1. */
    static void setRom(int rom) throws Exception {
        resetSingletons();
        for (int i = 0; i < ROMS.length; i++) {
            ShadowSystemProperties.override(ROMS[i][0], i == rom ? ROMS[i][1] : "");
        }
    }

    @Test
    public void initPushServiceSendsTheTokenOfEachVendor() throws Exception {
        Recorder tokens = new Recorder();
        m.pushListenerToken("t", tokens);
        // One listener receives the token for every ROM in turn.
        for (int rom = 0; rom < ROMS.length; rom++) {
            setRom(rom);
            m.initPushService();
            if (rom == 1) {
                // Xiaomi's token comes by broadcast to the manifest's receiver, on the main looper.
                assertTrue(tokens.payloads.isEmpty());
            }
            // Running the main looper delivers the broadcast that carries the second ROM's token.
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject payload = tokens.next();
            assertEquals(ROMS[rom][2], payload.getString("device"));
            assertEquals(ROMS[rom][1], payload.getString("version"));
            assertFalse(payload.getString("token").isEmpty());
        }
    }

    @Test
    public void huaweiRefreshedTokenReachesTheSameListener() throws Exception {
        Recorder tokens = new Recorder();
        m.pushListenerToken("t", tokens);
        setRom(0);
        m.initPushService();
        tokens.next();
        // A refreshed token from the message service goes to the listener already registered.
        Robolectric.buildService(JPushMessageService.class).create().get().onNewToken("refreshed");
        JSONObject payload = tokens.next();
        assertEquals("HUAWEI", payload.getString("device"));
        assertEquals("refreshed", payload.getString("token"));
    }

    @Test
    public void pushTokenReportsMissingOrBadSettingsAndOtherRoms() throws Exception {
        // Edits the installed package's meta-data, where JPushToken reads its settings.
        Bundle meta = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.remove(JPushToken.APP_NAME_HUAWEI_ID);
        meta.putString(JPushToken.APP_NAME_MI_KEY, "5412000000001");
        // With its id key removed, the first ROM fails naming that key; the second ROM's key now
        // holds a value in a format it rejects.
        assertEquals("can't find {com.huawei.hms.client.appid}", failureOn(0));
        assertEquals("Value format error", failureOn(1));
        assertEquals("Other device not implemented", failureOn(-1));
        // With no meta-data at all, the third ROM reports that nothing is configured.
        meta.clear();
        assertEquals("No configuration parameters are available", failureOn(2));
    }

    /** The first failure JPushToken reports on this ROM. */
    String failureOn(int rom) throws Exception {
        setRom(rom);
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        JPushToken.initService(app, new JPushTokenCallback() {
            @Override
            public void onMetaData(String key, String value) {
            }

            @Override
            public void onSuccess(String device, String version, String token, boolean isNewToken) {
                results.add("token " + token);
            }

            @Override
            public void onFailure(Exception exception) {
                results.add(exception.getMessage());
            }
        });
        return results.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void tappedNotificationReachesTriggerListener() throws Exception {
        m.initPushService();
        Recorder notifications = new Recorder();
        Recorder result = new Recorder();
        m.triggerListenerNotification("n", notifications);
        JSONObject args = new JSONObject();
        args.put("title", "Hello");
        args.put("content", "World");
        args.put("data", "{\"id\":7}");
        m.sendNotification(args, result);
        // A successful send answers nothing on its callback.
        assertTrue(result.payloads.isEmpty());

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Hello", posted.extras.getString(Notification.EXTRA_TITLE));
        // The tap is simulated by starting JPendingReceiver with the intent saved in the
        // notification's content intent.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        Robolectric.buildActivity(JPendingReceiver.class, tap).setup();

        JSONObject payload = notifications.next();
        // remote "0" marks a local notification, and its data string is passed through unchanged.
        assertEquals("0", payload.getString("remote"));
        assertEquals("Hello", payload.getString("title"));
        assertEquals("World", payload.getString("content"));
        assertEquals("{\"id\":7}", payload.getString("data"));
    }

    @Test
    public void sendNotificationRefusesEmptyFieldsAndMissingPermission() throws Exception {
        Recorder result = new Recorder();
        JSONObject args = new JSONObject();
        args.put("title", "");
        args.put("content", "World");
        m.sendNotification(args, result);
        // An empty title is refused before any permission check.
        assertEquals("title 和 content 不能为空", result.next().getString("error"));

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        shadowOf(manager).setNotificationsEnabled(false);
        args.put("title", "Hello");
        m.sendNotification(args, result);
        // With notifications disabled the call reports the error and posts nothing.
        assertEquals("通知权限未开启", result.next().getString("error"));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void pushLinkReachesTriggerListenerAsRemote() throws Exception {
        m.initPushService();
        Recorder notifications = new Recorder();
        m.triggerListenerNotification("n", notifications);
        // The data parameter is URI-encoded JSON, decoded on arrival.
        Uri link = Uri.parse("ixmevan://push?data=" + Uri.encode("{\"k\":\"v\"}"));
        Robolectric.buildActivity(JPushReceiver.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        JSONObject payload = notifications.next();
        assertEquals("v", payload.getString("k"));
        assertEquals("1", payload.getString("remote"));
        // The payload is the data's own keys plus remote "1", so one key in data gives two.
        assertEquals(2, payload.size());
    }

    @Test
    public void playSoundAndSoundListUseTheShippedChannels() throws Exception {
        // Robolectric's MediaPlayer plays only sources it was told about.
        int ding = app.getResources().getIdentifier("push_ding", "raw", app.getPackageName());
        Uri dingUri = Uri.parse("android.resource://com.ixmevan.push/raw/" + ding);
        // MediaInfo(200, 0) gives the source a 200 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, dingUri), new ShadowMediaPlayer.MediaInfo(200, 0));
        Recorder result = new Recorder();
        m.playSound("message", result);
        // A shipped channel plays and answers code "1"; an unknown channel answers "0".
        assertEquals("1", result.next().getString("code"));
        m.playSound("no-such-channel", result);
        assertEquals("0", result.next().getString("code"));

        m.notificationAudioSounds(result);
        JSONObject sounds = result.next();
        // Exactly two channels are listed, keyed "message" and "call", each with its name,
        // description and sound URI.
        assertEquals(2, sounds.size());
        assertEquals("Messages", sounds.getJSONObject("message").getString("name"));
        assertEquals("Incoming calls", sounds.getJSONObject("call").getString("desc"));
        int chime = app.getResources().getIdentifier("push_chime", "raw", app.getPackageName());
        assertEquals("android.resource://com.ixmevan.push/raw/" + chime,
                sounds.getJSONObject("call").getString("sound"));
    }

    @Test
    public void mutedAudibleAndVolumeFollowRingerModeAndMusicVolume() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        ShadowAudioManager shadow = shadowOf(audio);
        // With a maximum of 10, the volume is reported as a percentage: 5 gives "50.0".
        shadow.setStreamMaxVolume(10);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        Recorder result = new Recorder();
        m.isMuted(result);
        assertEquals("0", result.next().getString("code"));
        m.isAudible(result);
        assertEquals("1", result.next().getString("audible"));
        m.audioVolume(result);
        assertEquals("50.0", result.next().getString("current"));

        // 4 of 10, that is 40%, already counts as not audible.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        m.isAudible(result);
        assertEquals("0", result.next().getString("audible"));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        // Vibrate mode reports muted and not audible even at full music volume.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        m.isMuted(result);
        assertEquals("1", result.next().getString("code"));
        m.isAudible(result);
        assertEquals("0", result.next().getString("audible"));
    }
}
