// Plain stand-in for the chat SDK's Flutter plugin, which in the real app talks to the chat service.
package com.tencent.chat.tencent_cloud_chat_sdk;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class TencentCloudChatSdkPlugin implements FlutterPlugin {
}
