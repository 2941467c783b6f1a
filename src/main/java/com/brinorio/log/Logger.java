/*
 * Wraps one Android log tag for error, warn, info and trace calls; get builds a new instance each
 * time instead of caching.
 */
package com.brinorio.log;

import android.util.Log;

/**
 * A named logger writing to the Android log.
 */
public class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger get(String tag) {
        return new Logger(tag);
    }

    public void error(Throwable e) {
        // String.valueOf gives the text "null" when the throwable has no message, so it still
        // logs.
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }

    public void error(String message) {
        Log.e(tag, message);
    }

    public void error(String message, Throwable e) {
        Log.e(tag, message, e);
    }

    public void warn(String message, Throwable e) {
        Log.w(tag, message, e);
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    public void trace(String message) {
        // Trace maps to Android's verbose level.
        Log.v(tag, message);
    }
}
