/*
 * Routes log messages: once a LogInterface is installed, info, debug, warning and error go to it
 * whatever the enabled flag says; otherwise they reach android.util.Log only while enabled is
 * true. With the defaults, no interface and logging disabled, nothing is logged.
 */
package com.veldevo.BsSDK;

import android.util.Log;

public class BsLog {

    public static void setLogInterface(LogInterface li) {
        BsLog.logInterface = li;
    }

    public static void info(String tag, String msg) {
        if (BsLog.logInterface != null) {
            BsLog.logInterface.logi(tag, msg);
        } else if (enabled) {
            Log.i(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (BsLog.logInterface != null) {
            BsLog.logInterface.logd(tag, msg);
        } else if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void warning(String tag, String msg) {
        if (BsLog.logInterface != null) {
            BsLog.logInterface.logw(tag, msg);
        } else if (enabled) {
            Log.w(tag, msg);
        }
    }

    /**
     * The interface receives only the exception message, while Log.w is given the exception itself
     * and so logs its stack trace.
     */
    public static void warning(String tag, Exception e) {
        if (BsLog.logInterface != null) {
            BsLog.logInterface.logw(tag, e.getMessage());
        } else if (enabled) {
            Log.w(tag, e);
        }
    }

    public static void error(String tag, String msg) {
        if (BsLog.logInterface != null) {
            BsLog.logInterface.loge(tag, msg);
        } else if (enabled) {
            Log.e(tag, msg);
        }
    }

    /**
     * Verbose never goes to the interface; it reaches Log only while enabled.
     */
    public static void verbose(String tag, String msg) {
        if (enabled) {
            Log.v(tag, msg);
        }
    }

    public static boolean isEnable() {
        return enabled;
    }

    public static void setEnable(boolean enable) {
        enabled = enable;
    }

    static private boolean enabled = false;

    static private LogInterface logInterface = null;

    public interface LogInterface {
        void    logi(String tag, String msg);
        void    logd(String tag, String msg);
        void    logw(String tag, String msg);
        void    loge(String tag, String msg);
    }
}
