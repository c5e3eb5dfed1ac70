// Plain stand-in for the chat push plugin's application: where the real one starts push, it logs that push
// started.
package com.tencent.chat.flutter.push.tencent_cloud_chat_push.application;

import android.app.Application;
import android.util.Log;

public class TencentCloudChatPushApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("TencentCloudChatPush", "push started");
    }
}
