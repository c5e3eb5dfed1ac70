/*
 * Checks launch on both sides of acceptance. With no saved flag, launch starts no push and the
 * engine lacks the chat plugin. With the flag saved, repeated Application.onCreate calls start
 * push once and a new activity registers the plugin.
 */
package com.galrator.zonelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tencent.chat.tencent_cloud_chat_sdk.TencentCloudChatSdkPlugin;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 1 and 3. The push start is process state kept between these tests, so they run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PrivacyGateTest {
    @Test
    public void a_launchBeforeAcceptanceStartsNoPushAndLeavesChatSdkOut() {
        // Fresh preferences hold no privacy_accepted key, so PrivacyGate reads false.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, Launch.pushStarts());
        assertFalse(activity.getFlutterEngine().getPlugins().has(TencentCloudChatSdkPlugin.class));
    }

    @Test
    public void b_launchWithAcceptanceSavedStartsPushOnceAndRegistersChatSdk() {
        Application application = RuntimeEnvironment.getApplication();
        Launch.acceptPrivacy(application);
        // The process starts again, with the acceptance saved; a second start is not a second push start.
        application.onCreate();
        // The test expects this second call to find the gate already taken and log no second
        // start.
        application.onCreate();
        assertEquals(1, Launch.pushStarts());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getFlutterEngine().getPlugins().has(TencentCloudChatSdkPlugin.class));
    }
}
