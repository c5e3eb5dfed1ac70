/*
 * Starts the app once under Robolectric for a manual run. It turns -Dshare paths into a SEND or
 * SEND_MULTIPLE intent, then prints each call pushed on the share channel, the queued shares, and
 * the plugin and push state before and after an optional acceptance. The static helpers serve the
 * other tests too: settle drains the copy executor and main looper, dart gives the engine's
 * messenger, acceptPrivacy writes the flag PrivacyGate reads, and pushStarts counts push log
 * lines.
 */
package com.galrator.zonelink;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.tencent.chat.tencent_cloud_chat_sdk.TencentCloudChatSdkPlugin;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;

/**
 * The app's start: Robolectric plays Android and starts the app from its manifest, and this class
 * plays Dart. Run as the README says: mvn -q test -Dtest=Launch [-Dshare=a.txt,b.jpg] [-Daccept=true]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        // An unset property splits into one empty string, which is skipped, so no -Dshare means a
        // plain MAIN launch.
        for (String path : System.getProperty("share", "").split(",")) {
            if (!path.isEmpty()) {
                // Relative paths resolve against the working directory.
                uris.add(Uri.fromFile(new File(path).getAbsoluteFile()));
            }
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (uris.size() == 1) {
            intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else if (uris.size() > 1) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle(activity);
        BinaryMessenger dart = dart(activity);
        for (MethodCall call : dart.invoked(activity.channelName)) {
            System.out.println(call.method + ": " + call.arguments);
        }
        System.out.println("getInitialSharedFiles: " + dart.call(activity.channelName, "getInitialSharedFiles", null).result);
        printGate(activity);
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        if (Boolean.getBoolean("accept")) {
            acceptPrivacy(activity);
            System.out.println("onPrivacyAccepted: " + dart.call("zonelink/privacy", "onPrivacyAccepted", null).status);
            printGate(activity);
        }
    }

    private static void printGate(MainActivity activity) {
        System.out.println("chat SDK plugin registered: " + activity.getFlutterEngine().getPlugins().has(TencentCloudChatSdkPlugin.class));
        // Any log line under the push tag counts, so this stays true after the first start.
        System.out.println("push started: " + (pushStarts() > 0));
    }

    static BinaryMessenger dart(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Waits for the shares already handed to the copy thread, then delivers them on the UI thread. */
    static void settle(MainActivity activity) throws Exception {
        // get() blocks until this empty task has run, and rethrows its failure wrapped in
        // ExecutionException.
        activity.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves the acceptance as Dart's shared_preferences does. */
    static void acceptPrivacy(Context context) {
        // commit() writes synchronously, so PrivacyGate's next read sees the flag. The file name
        // and key must match the ones PrivacyGate reads.
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("flutter.privacy_accepted", true).commit();
    }

    /** How often the push application has started, from the push stand-in's log. */
    static int pushStarts() {
        // Counts every line under that tag, whatever its level or message.
        return ShadowLog.getLogsForTag("TencentCloudChatPush").size();
    }
}
