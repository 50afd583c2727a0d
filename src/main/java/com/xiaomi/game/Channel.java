/*
 * Holds the mutable channel id that is sent with every page URL and subscribe request.
 */
package com.xiaomi.game;

public final class Channel {
    // 替换为渠道提供的渠道号
    public static String channel = "meng_100_1_android";
}
