/*
 * Lazily builds one shared instance whose constructor creates a log directory under the app's
 * private files folder.
 */
package com.ixnelio.user.utils;

import android.content.Context;

import java.io.File;

/**
 * 日志保存目录
 */
public class LogcatHelper {
    private static LogcatHelper INSTANCE = null;
    private String pathLogcat;

    private LogcatHelper(Context context) {
        pathLogcat = context.getFilesDir().getAbsolutePath() + File.separator + "log";
        new File(pathLogcat).mkdirs();
    }

    public static LogcatHelper getInstance(Context context) {
        // Only the first context passed is used to build the path; later calls return the same
        // instance. mkdirs does nothing if the folder already exists.
        if (INSTANCE == null) {
            INSTANCE = new LogcatHelper(context);
        }
        return INSTANCE;
    }
}
