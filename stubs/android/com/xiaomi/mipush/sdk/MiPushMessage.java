/*
 * Stand-in for the Xiaomi Mi Push SDK (not served here): a push message. No messages are pushed
 * here, so it carries nothing.
 */
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
}
