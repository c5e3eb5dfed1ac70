/*
 * Receives files shared from other apps, copies them into the app cache off the UI thread, and
 * hands their descriptions to Dart over a method channel, while holding back the chat SDK plugin
 * until privacy is accepted. onCreate and onNewIntent pass each intent to handleIntent, which
 * gathers distinct URIs and queues prepareAndDeliver on a single-thread executor; copySharedFiles
 * does the copying, and deliverSharedFiles runs back on the UI thread. Each result is buffered in
 * pendingSharedFiles and also pushed as "onSharedFiles" when the channel exists, so Dart can pull
 * a share delivered before it was listening with "getInitialSharedFiles". A second
 * "zonelink/privacy" channel registers the chat plugin and starts MyApplication on acceptance.
 */
package com.galrator.zonelink;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.tencent.chat.tencent_cloud_chat_sdk.TencentCloudChatSdkPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.FilesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import privacy.PrivacyGate;

public final class MainActivity extends FlutterActivity {
    public static final Companion Companion = new Companion();
    /**
     * Set once in the static initializer and passed as the excluded set to GatedPluginRegistrant
     * before privacy is accepted.
     */
    public static final String sdkPluginClassName;
    /**
     * Per-share cap: URIs at positions 0 to 8 are copied, and later ones become "too_many" issues,
     * so 12 URIs give at most 9 files and 3 such issues.
     */
    public final int maxFiles = 9;
    public final String channelName = "zonelink/incoming_share";
    /**
     * A single thread copies shares one at a time, in the order their intents arrived.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Guarded by its own monitor, since it is appended on delivery and drained by the share
     * channel handler.
     */
    public final List<Map<String, Object>> pendingSharedFiles = new ArrayList<>();
    /**
     * Null before configureFlutterEngine and after onDestroy; deliverSharedFiles checks it before
     * pushing.
     */
    public MethodChannel channel;

    public static final String getSdkPluginClassName() {
        return sdkPluginClassName;
    }

    public static final void onPrivacyMethodCall(FlutterEngine flutterEngine, MainActivity activity, MethodCall call, MethodChannel.Result result) {
        if ("onPrivacyAccepted".equals(call.method)) {
            // Adding only when absent keeps a repeated "onPrivacyAccepted" call from registering
            // the plugin twice.
            if (!flutterEngine.getPlugins().has(TencentCloudChatSdkPlugin.class)) {
                flutterEngine.getPlugins().add(new TencentCloudChatSdkPlugin());
            }
            Application current = activity.getApplication();
            // Any other Application type gets only the plugin registration.
            if (current instanceof MyApplication) {
                ((MyApplication) current).onPrivacyAccepted();
            }
            result.success(null);
            return;
        }
        result.notImplemented();
    }

    public static final void onShareMethodCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        if ("getInitialSharedFiles".equals(call.method)) {
            List pending;
            // Snapshot and clear happen under one lock, so an append cannot land between them and
            // be dropped; with nothing pending Dart receives an empty list.
            synchronized (activity.pendingSharedFiles) {
                pending = CollectionsKt.toList(activity.pendingSharedFiles);
                activity.pendingSharedFiles.clear();
            }
            result.success(pending);
            return;
        }
        result.notImplemented();
    }

    public static final void prepareAndDeliver(MainActivity activity, String id, List uris) {
        // Runs on the executor thread; the result is posted to the UI thread because Flutter
        // method channels must be invoked on the platform thread.
        Map copiedShare = activity.copySharedFiles(id, uris);
        activity.runOnUiThread(() -> deliverSharedFiles(activity, copiedShare));
    }

    public static final void deliverSharedFiles(MainActivity activity, Map copiedShare) {
        // A share finished after the activity is destroyed is neither buffered nor sent.
        if (!activity.isDestroyed()) {
            synchronized (activity.pendingSharedFiles) {
                activity.pendingSharedFiles.add(copiedShare);
            }
            MethodChannel current = activity.channel;
            if (current != null) {
                // Sent as a one-element list, the same shape getInitialSharedFiles returns.
                current.invokeMethod("onSharedFiles", CollectionsKt.listOf(copiedShare));
            }
        }
    }

    // Shared content:// and file:// URIs must not be treated as deep links.
    @Override
    public boolean shouldHandleDeeplinking() {
        // onNewIntent calls setIntent first, so this sees the latest intent.
        Intent intent = getIntent();
        Uri data = intent != null ? intent.getData() : null;
        if (isSharedFile(data)) {
            return false;
        }
        return super.shouldHandleDeeplinking();
    }

    /**
     * Whether the data is a content:// or file:// URI: a shared file, not a deep link.
     */
    public static final boolean isSharedFile(Uri data) {
        String rawScheme = data != null ? data.getScheme() : null;
        // Lowercasing with Locale.ROOT lets "CONTENT" match; a null URI or scheme yields false.
        String scheme = rawScheme != null ? rawScheme.toLowerCase(Locale.ROOT) : null;
        return "content".equals(scheme) || "file".equals(scheme);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Once accepted, the default registration runs; otherwise every plugin except the chat SDK
        // is registered.
        if (PrivacyGate.isPrivacyAccepted(this)) {
            super.configureFlutterEngine(flutterEngine);
        } else {
            // The chat SDK plugin stays unregistered until privacy is accepted.
            GatedPluginRegistrant.registerWith(flutterEngine, SetsKt.setOf(sdkPluginClassName));
        }
        // The handler captures this engine so the chat plugin can be added to it later.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "zonelink/privacy").setMethodCallHandler((call, result) -> onPrivacyMethodCall(flutterEngine, this, call, result));
        this.channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.channelName);
        this.channel.setMethodCallHandler((call, result) -> onShareMethodCall(this, call, result));
    }

    public final Map<String, Object> copySharedFiles(String id, List<? extends Uri> list) {
        // One directory per share under cache/incoming_share, named by the UUID from handleIntent,
        // so concurrent shares never mix files.
        File directory = new File(new File(getCacheDir(), "incoming_share"), id);
        directory.mkdirs();
        List accepted = new ArrayList();
        List rejected = new ArrayList();
        int index = 0;
        for (Uri uri : list) {
            // Counts every URI, including rejected ones, so prefixes follow the input order.
            int fileIndex = index;
            index++;
            // The unsanitized name is what issues report; only the on-disk name is sanitized.
            String fileName = queryDisplayName(uri);
            if (fileName == null) {
                fileName = "shared_file";
            }
            if (fileIndex >= this.maxFiles) {
                rejected.add(createIssue(fileName, "too_many"));
            } else {
                String stableFileName = sanitizeFileName(fileName, fileIndex);
                // The index prefix keeps two files both named "a.jpg" apart as "0_a.jpg" and
                // "1_a.jpg".
                File copied = new File(directory, fileIndex + "_" + stableFileName);
                try {
                    // A file:// URI into the app's own data directory is not opened, so its private files are never shared.
                    InputStream inputStream = "file".equals(uri.getScheme()) && (new File(uri.getPath()).getCanonicalPath() + "/").startsWith(new File(getApplicationInfo().dataDir).getCanonicalPath() + "/") ? null : getContentResolver().openInputStream(uri);
                    long bytesCopied;
                    // openInputStream may also return null, which takes the same -1 path.
                    if (inputStream != null) {
                        // Both streams close even on failure; an exception mid-copy reaches the
                        // catch, which deletes the partial file.
                        try (InputStream input = inputStream; FileOutputStream output = new FileOutputStream(copied)) {
                            byte[] buffer = new byte[8192];
                            bytesCopied = 0;
                            while (true) {
                                int read = input.read(buffer);
                                if (read < 0) {
                                    break;
                                }
                                bytesCopied += read;
                                output.write(buffer, 0, read);
                            }
                        }
                    } else {
                        bytesCopied = -1;
                    }
                    // Positive counts are accepted, 0 becomes "empty", and -1 becomes
                    // "read_failed"; the output file is deleted in both failure cases.
                    if (bytesCopied > 0) {
                        String mimeType = getContentResolver().getType(uri);
                        if (mimeType == null) {
                            mimeType = "application/octet-stream";
                        }
                        // sizeBytes is a Long holding the bytes actually copied, not a size
                        // reported by the provider.
                        accepted.add(MapsKt.mapOf(TuplesKt.to("path", copied.getAbsolutePath()), TuplesKt.to("fileName", stableFileName), TuplesKt.to("sizeBytes", bytesCopied), TuplesKt.to("mimeType", mimeType)));
                    } else {
                        copied.delete();
                        rejected.add(createIssue(fileName, bytesCopied == 0 ? "empty" : "read_failed"));
                    }
                } catch (Exception e) {
                    copied.delete();
                    rejected.add(createIssue(fileName, "read_failed"));
                }
            }
        }
        // The share directory is kept only when at least one file survives.
        if (accepted.isEmpty()) {
            FilesKt.deleteRecursively(directory);
        }
        // Both lists can be empty; Dart still receives the id.
        return MapsKt.mapOf(TuplesKt.to("id", id), TuplesKt.to("files", accepted), TuplesKt.to("issues", rejected));
    }

    public final void handleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
        } else {
            action = null;
        }
        List<Uri> list;
        if (action != null) {
            switch (action) {
                case "android.intent.action.SEND":
                    list = CollectionsKt.listOfNotNull(getSingleStream(intent));
                    break;
                case "android.intent.action.VIEW":
                    list = isSharedFile(intent.getData()) ? CollectionsKt.listOfNotNull(intent.getData()) : CollectionsKt.emptyList();
                    break;
                case "android.intent.action.SEND_MULTIPLE":
                    list = getMultipleStreams(intent);
                    break;
                default:
                    list = CollectionsKt.emptyList();
                    break;
            }
        } else {
            list = CollectionsKt.emptyList();
        }
        // Duplicate URIs in one intent are copied only once.
        List<Uri> uris = CollectionsKt.distinct(list);
        if (!uris.isEmpty()) {
            // A fresh UUID per intent names both the share and its cache directory.
            String id = UUID.randomUUID().toString();
            this.executor.execute(() -> prepareAndDeliver(this, id, uris));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        // Already queued copies still run, but their results are dropped by the isDestroyed check.
        this.executor.shutdown();
        MethodChannel current = this.channel;
        if (current != null) {
            // Detaching the handler stops the engine from calling into a destroyed activity.
            current.setMethodCallHandler(null);
        }
        this.channel = null;
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Updating the stored intent first keeps shouldHandleDeeplinking from acting on the
        // previous one.
        setIntent(intent);
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    public final Map<String, String> createIssue(String fileName, String reason) {
        return MapsKt.mapOf(TuplesKt.to("fileName", fileName), TuplesKt.to("reason", reason));
    }

    public final String queryDisplayName(Uri uri) {
        // Only the display name column is requested; a null cursor, missing column or query
        // exception falls back to the URI path.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex("_display_name");
                if (nameIndex >= 0) {
                    return cursor.getString(nameIndex);
                }
            }
        } catch (Exception e) {
            // Fall back to the last path segment of the URI.
        }
        String lastPathSegment = uri.getLastPathSegment();
        if (lastPathSegment != null) {
            // A decoded last segment can still contain slashes, so only the text after the last
            // one is used.
            return StringsKt.substringAfterLast(lastPathSegment, '/', lastPathSegment);
        }
        return null;
    }

    public final String sanitizeFileName(String name, int ordinal) {
        // Both separators are stripped, so "..\\x/evil.txt" becomes "evil.txt"; then control and
        // reserved characters become "_", giving "a:b?.txt" as "a_b_.txt".
        String afterSlash = StringsKt.substringAfterLast(name, '/', name);
        String lastSegment = StringsKt.substringAfterLast(afterSlash, '\\', afterSlash);
        String sanitized = new Regex("[\\x00-\\x1F<>:\"/|?*]").replace(lastSegment, "_");
        // Trimmed and capped at 180 characters; a blank name at index 3 becomes "shared_file_3".
        String baseName = StringsKt.take(StringsKt.trim(sanitized).toString(), 180);
        if (baseName.length() != 0) {
            return baseName;
        }
        return "shared_file_" + ordinal;
    }

    public final Uri getSingleStream(Intent intent) {
        // API 33 provides the typed getParcelableExtra; older versions use the untyped one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra("android.intent.extra.STREAM", Uri.class);
        }
        return intent.getParcelableExtra("android.intent.extra.STREAM");
    }

    public final List<Uri> getMultipleStreams(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            List streams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM", Uri.class);
            // A missing extra yields an empty list rather than null.
            if (streams == null) {
                return CollectionsKt.emptyList();
            }
            return streams;
        }
        List streams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
        if (streams == null) {
            return CollectionsKt.emptyList();
        }
        return streams;
    }

    static {
        // Resolved once when the class loads.
        sdkPluginClassName = TencentCloudChatSdkPlugin.class.getName();
    }

    public static final class Companion {
        /**
         * Gives callers holding only the Companion instance access to the same plugin class name.
         */
        public final String getPluginClassName() {
            return MainActivity.getSdkPluginClassName();
        }
    }
}
