/*
 * Static fields shared across screens: the notification manager and the estimate price data.
 */
package com.ixnelio.user.utils;

import android.app.NotificationManager;

import org.json.JSONArray;

public class Conts {
    public static NotificationManager manager;//消息通知
    public static JSONArray gs_info;//估算的工种价格
}
