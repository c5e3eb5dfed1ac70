/*
 * Checks that a repeated onPrivacyAccepted on the zonelink/privacy channel is harmless. After
 * acceptance is saved, two calls both succeed with a null result, yet the chat plugin is added
 * once, push starts once, and the application records a start on acceptance.
 */
package com.galrator.zonelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 2.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyAcceptanceTest {
    @Test
    public void acceptanceRegistersChatSdkOnceAndStartsPushOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger dart = Launch.dart(activity);
        Launch.acceptPrivacy(activity);
        for (int call = 0; call < 2; call++) {
            BinaryMessenger.Reply reply = dart.call("zonelink/privacy", "onPrivacyAccepted", null);
            assertEquals("success", reply.status);
            assertNull(reply.result);
        }
        // added keeps every plugin given to the registry, duplicates included. So 1 means launch
        // added none and the second call registered nothing more.
        assertEquals(1, activity.getFlutterEngine().getPlugins().added.size());
        assertEquals(1, Launch.pushStarts());
        assertTrue(((MyApplication) activity.getApplication()).pushStartedOnAcceptance);
        assertEquals("notImplemented", dart.call("zonelink/privacy", "onPrivacyDeclined", null).status);
    }
}
