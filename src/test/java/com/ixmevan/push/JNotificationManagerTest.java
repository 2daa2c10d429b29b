/*
 * Creates three channels through JNotificationManager and checks them through the platform
 * NotificationManager. It then deletes channels, posts two default notifications and cancels them,
 * all in one test under Robolectric.
 */
package com.ixmevan.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.ixmevan.push.notification.JNotificationChannel;
import com.ixmevan.push.notification.JNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Job 17: the channel and cancel calls JNotificationManager offers to Java code. */
@RunWith(RobolectricTestRunner.class)
public class JNotificationManagerTest {

    /**
     * Derives name and description from the id, for example "chat" gives "chat name" and "chat
     * description".
     */
    static JNotificationChannel channel(String id) {
        JNotificationChannel channel = new JNotificationChannel();
        channel.setChannelID(id);
        channel.setName(id + " name");
        channel.setDescription(id + " description");
        return channel;
    }

    @Test
    public void createInspectDeleteChannelsAndCancelAll() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        JNotificationChannel chat = channel("chat");
        // The sound URI is passed through to the channel unchanged.
        chat.setSoundUrl("android.resource://com.ixmevan.push/raw/push_ding");
        JNotificationChannel news = channel("news");
        news.setImportance(JNotificationChannel.TYPE_LOW);
        JNotificationManager.createNotification(app, Arrays.asList(chat, news, channel("ads")));

        NotificationChannel created = manager.getNotificationChannel("chat");
        assertEquals("chat name", created.getName());
        assertEquals("chat description", created.getDescription());
        assertEquals("android.resource://com.ixmevan.push/raw/push_ding", created.getSound().toString());
        // A channel whose importance is never set gets the default importance.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, created.getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("news").getImportance());
        // A default-importance channel reports true; the "quiet" channel, made directly with
        // IMPORTANCE_NONE, reports false.
        assertTrue(JNotificationManager.isSuspendEnabled(app, "chat"));
        manager.createNotificationChannel(new NotificationChannel("quiet", "q", NotificationManager.IMPORTANCE_NONE));
        assertFalse(JNotificationManager.isSuspendEnabled(app, "quiet"));
        try {
            // An unknown id throws, and the message names the missing channel.
            JNotificationManager.isSuspendEnabled(app, "missing");
            fail("unknown channel accepted");
        } catch (Exception expected) {
            assertEquals("没有找到渠道=missing", expected.getMessage());
        }

        JNotificationManager.deleteChannel(app, new String[]{"chat"});
        assertNull(manager.getNotificationChannel("chat"));
        // After deleting "chat", three remain: "news", "ads" and "quiet".
        assertEquals(3, manager.getNotificationChannels().size());
        JNotificationManager.deleteAllChannel(app);
        assertEquals(0, manager.getNotificationChannels().size());

        // Two posts leave two notifications, so the second does not replace the first.
        JNotificationManager.showDefaultNotification(app, "a", "b", null);
        JNotificationManager.showDefaultNotification(app, "c", "d", null);
        assertEquals(2, shadowOf(manager).size());
        JNotificationManager.cancelAllNotification(app);
        assertEquals(0, shadowOf(manager).size());
    }
}
