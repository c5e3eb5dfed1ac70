/*
 * Runs MainActivity under Robolectric with file shares written to a temporary folder. It reads
 * back what the activity pushed on the share channel through the engine's messenger and checks the
 * copies under the cache's incoming_share folder. Every launch or new intent goes through
 * Launch.settle, so the copies on the activity's executor and their main-thread delivery are done
 * before any assertion reads the pushed list.
 */
package com.galrator.zonelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Jobs 4 to 6, and the rules the share intake rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingShareTest {
    /**
     * pushed() reads only this name's recorded calls, so a name that differs from the one
     * MainActivity invokes on gives empty lists.
     */
    private static final String CHANNEL = "zonelink/incoming_share";

    /**
     * JUnit creates this folder before each test and deletes it after, so shared sources sit
     * outside the app's own directories.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Uri file(String name, String content) throws Exception {
        return Uri.fromFile(Files.writeString(new File(folder.getRoot(), name).toPath(), content).toFile());
    }

    /**
     * Copies into an ArrayList because putParcelableArrayListExtra takes only an ArrayList.
     */
    private static Intent sendMultiple(List<Uri> uris) {
        return new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(uris));
    }

    private static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        // setup() runs the activity through create, start and resume before settling.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Launch.settle(controller.get());
        return controller;
    }

    private static ActivityController<MainActivity> newIntent(ActivityController<MainActivity> controller, Intent intent) throws Exception {
        // Delivers the intent to onNewIntent of the same activity instance.
        controller.newIntent(intent);
        Launch.settle(controller.get());
        return controller;
    }

    /** What Android pushed to Dart over the channel: the shares, or the routes. */
    private static List<Object> pushed(MainActivity activity, String channel) {
        List<Object> pushed = new ArrayList<>();
        for (MethodCall call : Launch.dart(activity).invoked(channel)) {
            // A list argument, the shares of one onSharedFiles call, is flattened, while a single
            // value such as a route string is added whole. Shares from launch and from new intents
            // thus end up in one list, in push order.
            pushed.addAll(call.arguments instanceof List ? (List<?>) call.arguments : List.of(call.arguments));
        }
        return pushed;
    }

    private static File directory(MainActivity activity, Object share) {
        // The cast fails if a share is not a Map; the id picks the share's own copy folder.
        return new File(activity.getCacheDir(), "incoming_share/" + ((Map<?, ?>) share).get("id"));
    }

    private static List<?> files(Object share) {
        return (List<?>) ((Map<?, ?>) share).get("files");
    }

    @Test
    public void sharesAtLaunchAndOnNewIntentReachDart() throws Exception {
        // Two files in one SEND_MULTIPLE at launch: a.txt holds 5 bytes, b.jpg 3.
        ActivityController<MainActivity> controller = launch(sendMultiple(List.of(file("a.txt", "hello"), file("b.jpg", "jpg"))));
        // A single-Uri ACTION_SEND arriving later must become a second, separate share.
        MainActivity activity = newIntent(controller, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file("c.txt", "c"))).get();
        List<Object> shares = pushed(activity, CHANNEL);
        // Index 1 is the call made for the new intent, so later shares use onSharedFiles too.
        assertEquals("onSharedFiles", Launch.dart(activity).invoked(CHANNEL).get(1).method);
        // Copies are named <position>_<original name>, with the position counting from 0 within
        // each share: a.txt becomes 0_a.txt, b.jpg 1_b.jpg, and c.txt in the next share 0_c.txt.
        File copied = new File(directory(activity, shares.get(0)), "0_a.txt");
        // The entry holds the copy's absolute path, the original name, a Long size (5L for
        // "hello") and a mime type. The test expects application/octet-stream even for a .txt
        // file.
        assertEquals(Map.of("path", copied.getAbsolutePath(), "fileName", "a.txt", "sizeBytes", 5L, "mimeType", "application/octet-stream"),
                files(shares.get(0)).get(0));
        assertEquals("hello", Files.readString(copied.toPath()));
        assertTrue(new File(directory(activity, shares.get(0)), "1_b.jpg").isFile());
        assertTrue(new File(directory(activity, shares.get(1)), "0_c.txt").isFile());
    }

    @Test
    public void queuedSharesAreHandedOutOnce() throws Exception {
        MainActivity activity = launch(sendMultiple(List.of(file("a.txt", "a")))).get();
        // The first hand-out returns exactly the shares pushed at launch.
        assertEquals(pushed(activity, CHANNEL), Launch.dart(activity).call(CHANNEL, "getInitialSharedFiles", null).result);
        // A second call gets an empty list, so the queue is cleared on hand-out.
        assertEquals(Collections.emptyList(), Launch.dart(activity).call(CHANNEL, "getInitialSharedFiles", null).result);
        // Methods the share handler does not serve answer notImplemented.
        assertEquals("notImplemented", Launch.dart(activity).call(CHANNEL, "getSharedText", null).status);
    }

    @Test
    public void sharedFilesAreNoDeepLinks() throws Exception {
        String web = "https://example.com/chat";
        MainActivity activity = newIntent(launch(new Intent(Intent.ACTION_VIEW, Uri.parse(web))), new Intent(Intent.ACTION_VIEW, file("a.txt", "a"))).get();
        // FlutterActivity pushes an intent's data here whenever deep linking is on, so one entry
        // shows the file intent was kept out of routing.
        assertEquals(List.of(web), pushed(activity, "flutter/navigation"));
        assertEquals(1, pushed(activity, CHANNEL).size());
        MainActivity content = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/file/7"))).get();
        assertEquals(Collections.emptyList(), pushed(content, "flutter/navigation"));
    }

    @Test
    public void eachDistinctUriGivesOneFileOrIssue() throws Exception {
        // Index 0 is an empty file; index 1 names a file never written, so reading it fails.
        List<Uri> uris = new ArrayList<>(List.of(file("empty.txt", ""), Uri.fromFile(new File(folder.getRoot(), "missing.txt"))));
        // Eight readable files, f2 to f9, bring the list to 10 distinct Uris.
        for (int index = 2; index < 10; index++) {
            uris.add(file("f" + index + ".txt", "data"));
        }
        // An 11th Uri repeats f2.txt and must add neither a copy nor an issue.
        uris.add(uris.get(2));
        ActivityController<MainActivity> controller = launch(sendMultiple(uris));
        // Written into the app's private files directory after launch, to be shared back to the
        // app itself.
        File secret = Files.writeString(new File(controller.get().getFilesDir(), "secret.txt").toPath(), "secret").toFile();
        MainActivity activity = newIntent(controller, sendMultiple(List.of(uris.get(0), Uri.fromFile(secret)))).get();
        List<Object> shares = pushed(activity, CHANNEL);
        // Of the 10 distinct Uris, two give issues and eight are readable, but only f2 to f8 are
        // copied, which makes 7.
        assertEquals(7, files(shares.get(0)).size());
        // Issues follow input order, each built by createIssue(name, code): empty.txt is empty,
        // missing.txt fails to read, and f9.txt, the first one past the limit, is too_many.
        assertEquals(Arrays.asList(activity.createIssue("empty.txt", "empty"), activity.createIssue("missing.txt", "read_failed"),
                activity.createIssue("f9.txt", "too_many")), ((Map<?, ?>) shares.get(0)).get("issues"));
        // Exactly 7 entries on disk: nothing is left behind for the empty, missing, duplicate or
        // refused sources.
        assertEquals(7, directory(activity, shares.get(0)).list().length);
        // The second share yields no copies from either the empty file or the private file, and no
        // folder is created for it.
        assertEquals(Collections.emptyList(), files(shares.get(1)));
        assertFalse(directory(activity, shares.get(1)).exists());
    }

    @Test
    public void plainLaunchMakesNoShareAndNamesAreSanitized() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(Collections.emptyList(), pushed(activity, CHANNEL));
        assertEquals("x_.txt", activity.sanitizeFileName("../x?.txt", 0));
        assertEquals("shared_file_3", activity.sanitizeFileName("   ", 3));
    }

    @Test
    public void shareFinishedAfterDestroyIsDropped() throws Exception {
        // Built but not yet set up, so the executor can be blocked before the share is handed to
        // it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, sendMultiple(List.of(file("a.txt", "a"))));
        MainActivity activity = controller.get();
        // The copy waits until the activity is destroyed.
        CompletableFuture<Void> destroyed = new CompletableFuture<>();
        // Occupies the executor until the future completes, putting the share's copy after
        // destroy.
        activity.executor.execute(destroyed::join);
        // awaitTermination below can return true only after a shutdown, so the test expects
        // destroy to shut the executor down.
        controller.setup().destroy();
        destroyed.complete(null);
        assertTrue(activity.executor.awaitTermination(10, TimeUnit.SECONDS));
        // Runs any delivery the copy posted to the main thread, so a late push would show up
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // Neither queued for getInitialSharedFiles nor pushed: the finished copy is discarded.
        assertTrue(activity.pendingSharedFiles.isEmpty());
        assertEquals(Collections.emptyList(), pushed(activity, CHANNEL));
    }
}
