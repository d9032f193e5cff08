/*
 * Holds one static flag that starts as false.
 */
package com.ixnelio.user.utils;

public class Qvalue {
    public static boolean isServerWork = false;//AiRenService是否在运行
}
