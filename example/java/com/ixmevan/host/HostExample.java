package com.ixmevan.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The host example: plays the uni-app app's part, and the part of Android that Robolectric leaves
 * to its caller. Run it as: example/host CALLS_FILE [BUILD_PROPERTY=VALUE ...]
 *
 * Each line of the calls file is one of:
 *   Module.method [ARGUMENTS]  calls the module's @UniJSMethod method; ARGUMENTS is a JSON array,
 *                              or one JSON object; every callback parameter gets a callback that
 *                              prints what it receives, marked with the call's line
 *   wait SECONDS               runs the loopers for that long
 *   tap                        taps the newest notification: opens the activity it names
 *   open URI                   opens the activity that a link names, such as a push link
 *   # ...                      a comment
 * The modules are JIModule and JPushModule.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private static final Map<String, String> MODULES = Map.of(
            "JIModule", "com.ixmevan.im.uniapp.JIModule",
            "JPushModule", "com.ixmevan.push.uniapp.JPushModule");

    private final Map<String, UniModule> modules = new HashMap<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private Application application;
    private long lastTurn;

    public static void main(String[] args) {
        System.setProperty("host.calls", args[0]);
        System.setProperty("host.props", String.join("\n", List.of(args).subList(1, args.length)));
        Result result = JUnitCore.runClasses(HostExample.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // what a device has and Robolectric leaves out: the main process's name, and a media
        // player that can play the app's sounds
        application.getApplicationInfo().processName = application.getPackageName();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // the app's launcher activity, which a tap or a push link starts before push is initialized
        ComponentName launcher = new ComponentName(application, Launcher.class);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(launcher, main);
        lastTurn = System.currentTimeMillis();
        for (String property : System.getProperty("host.props", "").split("\n")) {
            int split = property.indexOf('=');
            if (split > 0) {
                ShadowSystemProperties.override(property.substring(0, split), property.substring(split + 1));
            }
        }
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("host.calls")));
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            if (words[0].equals("wait")) {
                runLoopers(Math.round(Double.parseDouble(rest) * 1000));
            } else if (words[0].equals("tap")) {
                tapNotification();
            } else if (words[0].equals("open")) {
                openLink(rest);
            } else {
                call(words[0], rest, "line " + (i + 1) + " " + words[0]);
            }
            runLoopers(0);
        }
    }

    private void call(String target, String arguments, String label) throws Exception {
        String[] names = target.split("\\.");
        UniModule module = modules.get(names[0]);
        if (module == null) {
            module = (UniModule) Class.forName(MODULES.get(names[0])).getDeclaredConstructor().newInstance();
            module.mWXSDKInstance = new WXSDKInstance(application);
            modules.put(names[0], module);
        }
        JSONArray values = arguments.isEmpty() ? new JSONArray()
                : arguments.startsWith("[") ? JSON.parseArray(arguments) : new JSONArray(List.of(JSON.parseObject(arguments)));
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(names[1]) || !method.isAnnotationPresent(UniJSMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] parameters = new Object[types.length];
            int next = 0;
            for (int p = 0; p < types.length; p++) {
                parameters[p] = types[p].isAssignableFrom(UniJSCallback.class) ? new PrintingCallback(label)
                        : next < values.size() ? values.getObject(next++, types[p]) : null;
            }
            method.invoke(module, parameters);
            return;
        }
        System.out.println("no method " + target);
    }

    /**
     * Runs the main looper with Robolectric's clock following real time, so that delayed posts on
     * every looper come due, and starts each service and activity asked for, until the time has passed.
     */
    private void runLoopers(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastTurn));
            lastTurn = now;
            Intent intent;
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                try {
                    Class<? extends android.app.Service> service =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class);
                    services.add(Robolectric.buildService(service, intent).create().startCommand(0, 1));
                } catch (ClassNotFoundException e) {
                    System.out.println("no service " + intent);
                }
            }
            while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null) {
                    openActivity(intent.getComponent().getClassName(), intent);
                } else {
                    System.out.println("no activity opens " + intent);
                }
            }
            Thread.sleep(Math.min(50, Math.max(0, end - System.currentTimeMillis())));
        } while (System.currentTimeMillis() < end);
    }

    private void tapNotification() throws Exception {
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        if (notifications.isEmpty()) {
            System.out.println("no notification to tap");
            return;
        }
        Intent intent = shadowOf(notifications.get(notifications.size() - 1).contentIntent).getSavedIntent();
        openActivity(intent.getComponent().getClassName(), intent);
    }

    private void openLink(String uri) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(application.getPackageName());
        ResolveInfo info = application.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            System.out.println("no activity opens " + uri);
            return;
        }
        openActivity(info.activityInfo.name, intent);
    }

    private void openActivity(String className, Intent intent) throws Exception {
        System.out.println("opening " + className);
        Robolectric.buildActivity(Class.forName(className).asSubclass(android.app.Activity.class), intent).setup();
    }

    /** The app's own launcher activity. */
    public static final class Launcher extends Activity {
    }

    /**
     * Prints every payload, marked with the call it answers.
     */
    private static final class PrintingCallback implements UniJSCallback {
        private final String label;

        PrintingCallback(String label) {
            this.label = label;
        }

        @Override
        public void invoke(Object data) {
            System.out.println("[" + label + "] " + JSON.toJSONString(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }
    }
}
