/*
 * Checks under Robolectric that ProxySettingsSp saves, reads and deletes plain values, and that
 * secure values are stored without their plain text yet read back intact.
 */
package com.ixmevan.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.huawei.hms.push.plugin.base.prefs.ProxySettingsSp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 19: ProxySettingsSp's plain and secure values. */
@RunWith(RobolectricTestRunner.class)
public class ProxySettingsSpTest {

    @Test
    public void plainAndSecureValuesRoundTrip() {
        Application app = RuntimeEnvironment.getApplication();
        // Resets the static instance field so getInstance does not hand back one left by an
        // earlier test.
        ProxySettingsSp.instance = null;
        ProxySettingsSp sp = ProxySettingsSp.getInstance(app);

        assertTrue(sp.save("host", "proxy.example:8080"));
        assertEquals("proxy.example:8080", sp.get("host"));
        assertTrue(sp.delete("host"));
        // A deleted key reads back as an empty string, not null; an empty key makes save fail.
        assertEquals("", sp.get("host"));
        assertFalse(sp.save("", "x"));

        assertTrue(sp.saveSecureData("password", "s3cret"));
        // Reads the raw preference entry to see what saveSecureData wrote.
        String stored = app.getSharedPreferences("proxy_settings_info", 0).getString("password", null);
        assertFalse(stored.isEmpty());
        assertNotEquals("s3cret", stored);
        assertFalse(stored.contains("s3cret"));
        assertEquals("s3cret", sp.getSecureData("password"));
        assertEquals("", sp.getSecureData("absent"));
    }
}
