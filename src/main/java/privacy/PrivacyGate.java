/*
 * Reads Dart's saved privacy flag straight from the shared_preferences storage and keeps one
 * static AtomicBoolean. That way only one caller per class lifetime is granted the push start,
 * even when threads race.
 */
package privacy;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Decides whether the push application may start. Dart saves the privacy acceptance through
 * shared_preferences, so it is read where that plugin keeps a Dart bool.
 */
public final class PrivacyGate {
    private static final AtomicBoolean initialized = new AtomicBoolean();

    public static boolean isPrivacyAccepted(Context context) {
        // A missing file or key reads as false.
        return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getBoolean("flutter.privacy_accepted", false);
    }

    /**
     * True once per process: when privacy is accepted and the push application has not been
     * started yet. A true answer records that start.
     */
    public static boolean canInitialize(Context context) {
        // The flag is read first, so a call made before acceptance leaves initialized false, and a
        // later call can still win the compareAndSet.
        return isPrivacyAccepted(context) && initialized.compareAndSet(false, true);
    }

    public static boolean isInitialized() {
        return initialized.get();
    }
}
