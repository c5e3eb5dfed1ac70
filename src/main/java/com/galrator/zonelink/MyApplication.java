package com.galrator.zonelink;

import android.annotation.SuppressLint;

import com.tencent.chat.flutter.push.tencent_cloud_chat_push.application.TencentCloudChatPushApplication;

import privacy.PrivacyGate;

/**
 * Application whose push startup waits until privacy has been accepted.
 */
public class MyApplication extends TencentCloudChatPushApplication {
    /**
     * True once privacy acceptance has started the push application.
     */
    public boolean pushStartedOnAcceptance;

    public void onPrivacyAccepted() {
        // Does nothing when PrivacyGate reports initialization already done.
        if (!PrivacyGate.isInitialized() && initializeApp()) {
            pushStartedOnAcceptance = true;
        }
    }

    // The push application is only started once privacy has been accepted.
    @Override
    @SuppressLint("MissingSuperCall")
    public void onCreate() {
        if (PrivacyGate.isPrivacyAccepted(this)) {
            initializeApp();
        }
    }

    /**
     * Starts the push application only when PrivacyGate allows it, and returns whether it started.
     */
    public final boolean initializeApp() {
        if (!PrivacyGate.canInitialize(this)) {
            return false;
        }
        super.onCreate();
        return true;
    }

}
